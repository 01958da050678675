package fenlerio.maxim.appFolders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import fenlerio.maxim.appFolders.activity.FolderBrowser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the app's background threads finish and runs what they post to the main looper.
 */
public class AppTestSupport {

    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static FolderBrowser startFolderBrowser(Intent intent) {
        final FolderBrowser browser = Robolectric.buildActivity(FolderBrowser.class, intent).setup().get();
        // The loading layout goes when the items arrive: a grid or list, or the empty folder text.
        final ViewGroup content = browser.findViewById(android.R.id.content);
        waitUntil(() -> content.getChildAt(0) instanceof AdapterView || content.getChildAt(0) instanceof TextView);
        return browser;
    }

    public static List<String> listedTitles(Activity activity) {
        final AdapterView<?> list = findAdapterView(activity.getWindow().getDecorView());
        final List<String> result = new ArrayList<String>();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            result.add(((Item) list.getItemAtPosition(i)).getTitle());
        }
        return result;
    }

    /**
     * Every text the view shows, itself and its descendants, in layout order.
     */
    public static List<String> texts(View view) {
        final List<String> result = new ArrayList<String>();
        if (view instanceof TextView) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /**
     * Saves a folder through the app's data manager and returns its id.
     */
    public static int createFolder(final int parentId, final String parentPath, final String name) throws Exception {
        final int[] id = new int[1];
        DataUtil.performWriteDataActionInCurrentThread(AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
            public void process(AFDataManager data) {
                try {
                    id[0] = data.saveFolder(parentId, parentPath, name);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return id[0];
    }

    public static void waitUntil(Callable<Boolean> condition) {
        final long deadline = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    fail("condition not reached");
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static AdapterView<?> waitForList(final Activity activity) {
        waitUntil(() -> findAdapterView(activity.getWindow().getDecorView()) != null);
        return findAdapterView(activity.getWindow().getDecorView());
    }

    private static AdapterView<?> findAdapterView(View view) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
