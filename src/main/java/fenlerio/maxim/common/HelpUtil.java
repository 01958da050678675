/*
 * Builds intents for support tasks: an email composed through a chooser and the app-store details
 * page for a package. It also writes a device report. printSystemInfo writes one "name: value"
 * line per item into the caller's StringBuilder through appendValue, which also passes each value
 * to a ValuesHashCalculator, so the closing Hash line is computed from the same values that were
 * printed above it.
 */
package fenlerio.maxim.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.version.VersionUtil;
import fenlerio.maxim.common.util.ValuesHashCalculator;

public class HelpUtil {

    public static void sendEmail(
            Context context,
            String address,
            String theme,
            String text,
            String emailChooserTitle
    ) {
        // ACTION_SENDTO with a mailto: URI offers only apps that handle mailto links; the address
        // is appended without escaping.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        i.putExtra(Intent.EXTRA_SUBJECT, theme);

        // A null body adds no EXTRA_TEXT extra, while the subject is always put, even when null.
        if (text != null) {
            i.putExtra(Intent.EXTRA_TEXT, text);
        }

        // The new-task flags let a non-activity context start the chooser.
        context.startActivity(IntentUtil.newTask(Intent.createChooser(i, emailChooserTitle)));
    }

    public static void openMarketFor(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(createMarketLink(packageName)));

        // If no app handles market: URIs, the user sees a toast and the call returns normally.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.android_market_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static String createMarketLink(String packageName) {
        return "market://details?id=" + packageName;
    }

    public static void printSystemInfo(Context context, StringBuilder out) {
        ValuesHashCalculator hashCalculator = new ValuesHashCalculator();

        // SDK and RELEASE combine into a value such as "8 (2.2)".
        appendValue(hashCalculator, out, "Android version", Build.VERSION.SDK + " ("+ Build.VERSION.RELEASE + ")");
        appendValue(hashCalculator, out, "Application version", getVersion(context));
        appendValue(hashCalculator, out, "Manufacturer", VersionUtil.getIndependentAdapter().getManufacturer());
        appendValue(hashCalculator, out, "Model", Build.MODEL);
        appendValue(hashCalculator, out, "Device", Build.DEVICE);
        appendValue(hashCalculator, out, "Board", Build.BOARD);
        appendValue(hashCalculator, out, "Brand", Build.BRAND);
        appendValue(hashCalculator, out, "Product", Build.PRODUCT);
        appendValue(hashCalculator, out, "Configuration", context.getResources().getConfiguration().toString());
        appendValue(hashCalculator, out, "Screen", getScreenInfo(context));
        // getDimension returns a float in pixels, so this prints a value such as 48.0 and not an
        // integer.
        appendValue(hashCalculator, out, "Icon size", context.getResources().getDimension(android.R.dimen.app_icon_size));
        appendValue(hashCalculator, out, "Tags", Build.TAGS);

        // The hash line is written last, after every appendValue call has kept its value in the
        // calculator.
        out.append("Hash: ").append(hashCalculator.calcHash()).append("\n");
    }

    private static final String UNKNOWN = "<unknown>";

    public static String getVersion(Context context) {
        String result = UNKNOWN;

        // If the package manager cannot find this app's own package, the exception is swallowed
        // and "<unknown>" is returned.
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    /**
     * Produces text such as "{ 480x800 density=1.5 scaledDensity=1.5 xDpi=240.0 yDpi=240.0 }";
     * appendValue prints the returned builder through its toString.
     */
    private static StringBuilder getScreenInfo(Context context) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        StringBuilder result = new StringBuilder("{ ");

        result.append(metric.widthPixels).append("x").append(metric.heightPixels);
        result.append(" density=").append(metric.density);
        result.append(" scaledDensity=").append(metric.scaledDensity);
        result.append(" xDpi=").append(metric.xdpi);
        result.append(" yDpi=").append(metric.ydpi);
        result.append(" }");

        return result;
    }

    /**
     * StringBuilder.append(Object) prints null as "null"; the same object, not its text, is passed
     * to the hash calculator.
     */
    private static void appendValue(ValuesHashCalculator hashCalculator, StringBuilder out, String name, Object value) {
        out.append(name).append(": ").append(value).append("\n");
        hashCalculator.keepValue(value);
    }
}
