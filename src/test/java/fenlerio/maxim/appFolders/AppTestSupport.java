/*
 * Helpers shared by the Robolectric tests that install fake packages, start activities, press list
 * rows, menus and dialog buttons, and read results back from views, toasts and the app's data
 * store. Most actions end by idling the main looper, so work posted there runs before the next
 * step looks at the screen. waitUntil covers work done off the main thread: it alternates looper
 * passes and short sleeps until a condition holds and no progress dialog shows, and fails after
 * twenty seconds. The read and write helpers take data processors whose lambdas fill arrays or
 * lists, and the helpers read those right after the call returns.
 */
package fenlerio.maxim.appFolders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import fenlerio.maxim.appFolders.activity.FolderBrowser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.FolderItem;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as its user and the host do: starts screens, presses menus and answers dialogs,
 * and lets the background threads finish and run what they post to the main looper.
 */
public class AppTestSupport {

    /**
     * Package names of the fake apps that installApp registers; they exist only in the shadow
     * package manager.
     */
    public static final String MAIL = "com.example.mail";
    public static final String CHESS = "com.example.chess";

    /**
     * The launcher intent of the app under test, resolved for its own package, so a test can start
     * the entry activity the way the home screen does.
     */
    public static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Formats the string resource with the given arguments, so tests compare toasts and extras
     * with the exact text the app builds.
     */
    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /**
     * Runs the tasks queued on the main looper, so results posted from background threads reach
     * the views before assertions run.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the condition holds and no progress dialog shows: the awaited action is over,
     * and so is any reload with progress that it ends in, before the next menu or dialog opens.
     */
    public static void waitUntil(Callable<Boolean> condition) {
        // Wall-clock limit of twenty seconds; past it the test fails instead of hanging.
        final long deadline = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Idle first, so the condition sees whatever the background work has posted so
                // far.
                idle();
                // Even when the condition already holds, for example a new title is listed, the
                // wait goes on while a progress dialog is still up for the reload.
                if (condition.call() && !progressShowing()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    // fail throws an AssertionError, which is not an Exception, so the catch below
                    // lets it through unchanged with this message.
                    fail("condition not reached");
                }
                // The short sleep gives background threads time to progress between looper passes.
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // Exceptions from the condition, and an interrupted sleep, are rethrown unchecked so
            // callers need not declare them.
            throw new RuntimeException(e);
        }
    }

    private static boolean progressShowing() {
        // isShowing is checked as well, so a progress dialog that was shown earlier and already
        // closed does not keep the wait going.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Installs a package with one launcher activity, "Main", labelled label.
     */
    public static ComponentName installApp(String packageName, String label, int versionCode) {
        // The launcher activity's class is the package name plus .Main, for example
        // com.example.mail.Main, which the shortcut test expects.
        final ComponentName name = new ComponentName(packageName, packageName + ".Main");
        final ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        // nonLocalizedLabel supplies the label without a resource, so the app shows the given
        // text, such as Mail, as the title.
        applicationInfo.nonLocalizedLabel = label;
        final ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = name.getClassName();
        activityInfo.applicationInfo = applicationInfo;
        final PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        // Installing the same package again with a higher version code and a new label is how the
        // tests simulate an update.
        packageInfo.versionCode = versionCode;
        packageInfo.applicationInfo = applicationInfo;
        final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(packageInfo);
        packageManager.addOrUpdateActivity(activityInfo);
        // The MAIN action with the LAUNCHER category makes the activity match a query for
        // launchable activities.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(name, filter);
        return name;
    }

    /**
     * Folder id 0 is the top folder, whose path the tests give as Applications.
     */
    public static Intent openFolderIntent(int folderId) {
        return new Intent("fenlerio.maxim.appFolders.intent.OPEN_FOLDER")
                .putExtra("fenlerio.maxim.appFolders.FolderBrowser.folderId", folderId);
    }

    public static FolderBrowser startFolderBrowser(Intent intent) {
        // setup drives the activity through creation to resume; its items arrive later, hence the
        // wait for content.
        final FolderBrowser browser = Robolectric.buildActivity(FolderBrowser.class, intent).setup().get();
        waitForContent(browser);
        return browser;
    }

    /**
     * The loading layout goes when the items arrive: a grid or list, or the empty folder text.
     */
    public static void waitForContent(Activity browser) {
        // The first child of the content frame is the loading layout until the items come, then an
        // AdapterView or the TextView for an empty folder.
        final ViewGroup content = browser.findViewById(android.R.id.content);
        waitUntil(() -> content.getChildAt(0) instanceof AdapterView || content.getChildAt(0) instanceof TextView);
    }

    /**
     * Starts the activity that from started last, checking its class.
     */
    public static <T extends Activity> T startNext(Activity from, Class<T> activityClass) {
        // Each call takes the next started intent from the shadow's queue, so a second call sees a
        // later start.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    public static AdapterView<?> waitForList(final Activity activity) {
        // The wait needs an AdapterView that already has an adapter; see findAdapterView.
        waitUntil(() -> findAdapterView(activity.getWindow().getDecorView()) != null);
        final AdapterView<?> list = findAdapterView(activity.getWindow().getDecorView());
        // A fixed 480 by 2000 pixel measure and layout makes the rows exist as child views, which
        // contextMenu and choose reach through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    public static List<String> listedTitles(Activity activity) {
        final AdapterView<?> list = findAdapterView(activity.getWindow().getDecorView());
        final List<String> result = new ArrayList<String>();
        // With no list yet the result is empty; rows are cast to Item, so this only fits lists
        // whose rows are Item objects.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            result.add(((Item) list.getItemAtPosition(i)).getTitle());
        }
        return result;
    }

    public static int positionOf(Activity activity, String title) {
        // indexOf picks the first match, so with two items of the same title the first one is
        // used.
        final int position = listedTitles(activity).indexOf(title);
        assertTrue(title + " is not listed", position >= 0);
        return position;
    }

    public static void click(Activity activity, String title) {
        final AdapterView<?> list = waitForList(activity);
        // The click passes no row view and id 0, only the position.
        list.performItemClick(null, positionOf(activity, title), 0);
    }

    /**
     * Long-presses the listed item and chooses the context menu item; false when it is disabled.
     */
    public static boolean contextMenu(Activity activity, String title, int itemId) {
        final AdapterView<?> list = waitForList(activity);
        final int position = positionOf(activity, title);
        // An AdapterView keeps child views only for shown rows, so the child index is the position
        // minus the first visible position.
        list.getChildAt(position - list.getFirstVisiblePosition()).showContextMenu();
        return chooseFromMenu(itemId);
    }

    /**
     * Chooses the item of the open context menu; false when it is disabled.
     */
    public static boolean chooseFromMenu(int itemId) {
        final AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter items = menuDialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            final MenuItem item = (MenuItem) items.getItem(i);
            if (item.getItemId() == itemId) {
                // Read before clicking: the disabled item is still clicked, and the caller learns
                // from the false result that it was disabled.
                final boolean enabled = item.isEnabled();
                menuDialog.getListView().performItemClick(null, i, i);
                // Dismissing closes the menu dialog; idle then runs what the choice posted.
                menuDialog.dismiss();
                idle();
                return enabled;
            }
        }
        fail("no such menu item");
        // Unreached, since fail throws; it only satisfies the compiler.
        return false;
    }

    /**
     * Presses the row that shows the text, in a chooser or the settings.
     */
    public static void choose(Activity activity, String text) {
        final AdapterView<?> list = waitForList(activity);
        final int position = rowOf(list, text);
        // Passing the real row view and its item id lets listeners that read either behave as on a
        // real tap.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * The texts of every row of the activity's list.
     */
    public static List<String> rowTexts(Activity activity) {
        final AdapterView<?> list = waitForList(activity);
        final List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with no view to reuse builds a fresh row for each position, which may add
            // several texts.
            result.addAll(texts(((ListAdapter) list.getAdapter()).getView(i, null, list)));
        }
        return result;
    }

    public static int rowOf(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Disabled rows never match, so a greyed folder in a chooser cannot be chosen and
            // asking for it fails with the AssertionError below.
            if (((ListAdapter) list.getAdapter()).isEnabled(i) && texts(((ListAdapter) list.getAdapter()).getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    public static void pressOk(Activity chooser) {
        chooser.findViewById(R.id.ok_button).performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static RoboMenu optionsMenu(Activity activity) {
        // A fresh menu each call, created and then prepared, so item visibility reflects the
        // activity's current state.
        final RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    public static void option(Activity activity, int itemId) {
        final MenuItem item = optionsMenu(activity).findItem(itemId);
        // A hidden item fails the test; otherwise selection goes straight to onOptionsItemSelected
        // without showing a menu.
        assertTrue("option not shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        idle();
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types the text into the open input dialog, sets its checkbox if it has one, and presses OK.
     */
    public static void answer(String text, boolean checked) {
        type(text, checked);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    public static void type(String text, boolean checked) {
        final AlertDialog dialog = latestDialog();
        // The first EditText found depth first gets the text; a dialog without an editor fails
        // here with a NullPointerException.
        final EditText editor = (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
        editor.setText(text);
        final CheckBox checkBox = (CheckBox) find(dialog.getWindow().getDecorView(), CheckBox.class);
        // The checkbox is optional, so plain input dialogs work too.
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * Closes the security information and then the change notes that the first screen shows.
     */
    public static void closeFirstStartDialogs() {
        // Each press acts on the alert dialog that was shown last.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    public static void press(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Every text the view shows, itself and its descendants, in layout order.
     */
    public static List<String> texts(View view) {
        final List<String> result = new ArrayList<String>();
        // EditText, Button and CheckBox are TextView subclasses, so their texts are collected too.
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

    public static String title(Activity browser) {
        return ((TextView) browser.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Saves a folder through the app's data manager and returns its id.
     */
    public static int createFolder(final int parentId, final String parentPath, final String name) throws Exception {
        // A one-element array lets the lambda hand the new id back; the value is read only after
        // write returns.
        final int[] id = new int[1];
        write(data -> {
            try {
                id[0] = data.saveFolder(parentId, parentPath, name);
            } catch (Exception e) {
                // Checked exceptions from saveFolder are rethrown unchecked from inside the
                // processor.
                throw new RuntimeException(e);
            }
        });
        return id[0];
    }

    /**
     * Titles of the folder's subfolders, sorted.
     */
    public static List<String> childFolders(int folderId) throws Exception {
        final List<FolderItem> children = new ArrayList<FolderItem>();
        read(data -> data.loadChildFolders(folderId, "", children));
        final List<String> result = new ArrayList<String>();
        for (FolderItem child : children) {
            result.add(child.getTitle());
        }
        // Sorting makes the result independent of load order, so tests can compare with lists such
        // as Games, Games (2).
        Collections.sort(result);
        return result;
    }

    public static int childFolderId(int folderId, String title) throws Exception {
        final int[] id = {-1};
        // The child's path is built from the parent's stored path and the title, then looked up;
        // the assertion below fails unless a non-negative id came back.
        read(data -> id[0] = data.findFolderIdByPath(AFUtil.createFolderPath(data.getFolderPath(folderId), title), -1));
        assertTrue(title + " not found", id[0] >= 0);
        return id[0];
    }

    public static Set<Integer> foldersOf(ComponentName app) throws Exception {
        final List<Set<Integer>> result = new ArrayList<Set<Integer>>();
        read(data -> result.add(data.getAppFolderIds(app)));
        // get(0) throws when the processor added nothing.
        return result.get(0);
    }

    public static byte[] iconOf(int folderId) throws Exception {
        final byte[][] icon = new byte[1][];
        read(data -> icon[0] = data.getFolderIcon(folderId));
        return icon[0];
    }

    public static byte[] pngBytes() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 ARGB bitmap compressed as PNG at quality 100 gives real image bytes for icon
        // data.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static void write(DataProcessor<AFDataManager> processor) throws Exception {
        DataUtil.performWriteDataActionInCurrentThread(AFApplication.getInstance(), processor);
    }

    public static void read(DataProcessor<AFDataManager> processor) throws Exception {
        DataUtil.performReadDataActionInCurrentThread(AFApplication.getInstance(), processor);
    }

    public static View find(View view, Class<?> viewClass) {
        // Depth-first search that returns the view itself when it matches, else the first match in
        // child order, or null.
        if (viewClass.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), viewClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static AdapterView<?> findAdapterView(View view) {
        final View found = find(view, AdapterView.class);
        // An AdapterView without an adapter counts as absent, so waits continue until the adapter
        // is set; only the first AdapterView found is considered.
        return found != null && ((AdapterView<?>) found).getAdapter() != null ? (AdapterView<?>) found : null;
    }
}
