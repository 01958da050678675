/*
 * Resolves the app's own launcher intent, lets Proxy handle it under Robolectric, then builds
 * whichever activity Proxy started and prints its class, title and the texts of each list row. The
 * second screen gets Proxy's intent unchanged, so it sees the same extras a real start would pass.
 */
package fenlerio.maxim.appFolders;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenlerio.maxim.appFolders.activity.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher entry, as a launcher would, and prints the screen that opens:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The intent comes from the package manager, so what runs is whatever entry the manifest
        // declares rather than a hand-built intent.
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        final Proxy proxy = Robolectric.buildActivity(Proxy.class, launch).setup().get();

        // The host starts whatever the entry asked for.
        final Intent next = shadowOf(proxy).getNextStartedActivity();
        // asSubclass fails with ClassCastException if the started component is not an Activity.
        final Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // Rows are read only after AppTestSupport.waitForList hands back the screen's list view.
        final AdapterView<?> list = AppTestSupport.waitForList(screen);

        final View title = screen.findViewById(R.id.title);
        System.out.println("Opened: " + screenClass.getSimpleName());
        // Falls back to the activity title when the layout has no TextView with id title.
        System.out.println("Title: " + (title instanceof TextView ? ((TextView) title).getText() : screen.getTitle()));
        final ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view for each position.
            System.out.println("  " + String.join(" | ", AppTestSupport.texts(adapter.getView(i, null, list))));
        }
    }
}
