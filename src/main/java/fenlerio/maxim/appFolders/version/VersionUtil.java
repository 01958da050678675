/*
 * Selects, once, the VersionDependentTools implementation for the device's API level and returns
 * it from a static getter. The implementations form an inheritance chain from CupcakeTools up to
 * GingerbreadTools. Each subclass overrides only what its level adds and inherits the rest, so on
 * older levels the missing operations are no-ops or fallbacks.
 */
package fenlerio.maxim.appFolders.version;

import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.common.ActivityUtil;
import fenlerio.maxim.common.IntentUtil;

public class VersionUtil {

    /**
     * It is built during class initialization, so every caller shares one instance and the level
     * check runs only once.
     */
    private static final VersionDependentTools myIndependentAdapter = createIndependentAdapter();

    public static VersionDependentTools getIndependentAdapter() {
        return myIndependentAdapter;
    }

    private static VersionDependentTools createIndependentAdapter() {
        // Build.VERSION.SDK is a string. If it cannot be parsed, -1 stays, which is below every
        // version code, so the chain falls through to CupcakeTools.
        int buildVersion = -1;
        try {
            buildVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            // ignore
        }
        // The checks run from the lowest level up. For example, API 8 is not below DONUT (4),
        // ECLAIR (5) or FROYO (8) but is below GINGERBREAD (9), so it gets FroyoTools. API 9 and
        // above get GingerbreadTools.
        return
                buildVersion < Build.VERSION_CODES.DONUT ? new CupcakeTools() :
                        buildVersion < Build.VERSION_CODES.ECLAIR ? new DonutTools() :
                                buildVersion < Build.VERSION_CODES.FROYO ? new EclairTools() :
                                        buildVersion < Build.VERSION_CODES.GINGERBREAD ? new FroyoTools() :
                                                new GingerbreadTools();
    }

    private static class GingerbreadTools extends FroyoTools {

        public int showApplicationInfo(Context activity, String packageName) {
            // Opens the app details settings screen through a package-scheme URI in a new task,
            // instead of the explicit Settings component launch it inherits.
            Uri packageUri = Uri.parse(Constants.SCHEME_PACKAGE + packageName);
            Intent intent = IntentUtil.newTask(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
            return ActivityUtil.startExternalActivity(activity, intent);
        }
    }

    private static class FroyoTools extends EclairTools {

        /**
         * Tells the backup service that data for the package has changed; the levels below do
         * nothing here.
         */
        public void onDataChanged(final String packageName) {
            BackupManager.dataChanged(packageName);
        }

        /**
         * Changes the extra key read by the inherited component-based showApplicationInfo.
         * GingerbreadTools overrides that method and no longer uses this key.
         */
        protected String getPackageAttrName() {
            return "pkg";
        }
    }

    private static class EclairTools extends DonutTools {

        /**
         * setScrollbarFadingEnabled and FLAG_ACTIVITY_NO_ANIMATION both need API 5, so they first
         * appear at this level.
         */
        @Override
        public void enableScrollBarFading(final View view) {
            view.setScrollbarFadingEnabled(true);
        }

        @Override
        public void setNoAnimation(Intent intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
    }

    private static class DonutTools extends CupcakeTools {

        @Override
        public String getManufacturer() {
            // Build.MANUFACTURER exists from API 4, which is why the Cupcake fallback returns a
            // fixed placeholder.
            return Build.MANUFACTURER;
        }
    }

    private static class CupcakeTools implements VersionDependentTools {

        /**
         * This empty body, like setNoAnimation and onDataChanged below, is the fallback for levels
         * that lack the API.
         */
        public void enableScrollBarFading(final View view) {
        }

        public String getManufacturer() {
            return "<Manufacturer unavailable>";
        }

        public int showApplicationInfo(Context activity, String packageName) {
            ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails");
            Intent intent = IntentUtil.createLaunchIntent(componentName);
            // The key comes from getPackageAttrName, so FroyoTools passes the package under "pkg"
            // while older levels use the settings-specific key.
            intent.putExtra(getPackageAttrName(), packageName);
            return ActivityUtil.startExternalActivity(activity, intent);
        }

        protected String getPackageAttrName() {
            return "com.android.settings.ApplicationPkgName";
        }

        public void setNoAnimation(Intent intent) {
        }

        public void onDataChanged(String packageName) {
        }
    }
}
