/*
 * Robolectric tests that drive the folder browser screen through its options menu, context menus,
 * dialogs and row clicks, then check what it lists, which activities or intents it starts, which
 * toasts appear and what the stored data holds. Each test installs apps and creates folders with
 * the shared helpers, then starts a browser on folder 0, the root titled "Applications". It acts,
 * then waits for the browser's reload before asserting. Database state is set or checked inside
 * read and write callbacks, so those checks do not depend on what the screen shows.
 */
package fenlerio.maxim.appFolders;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fenlerio.maxim.appFolders.activity.FolderBrowser;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.object.FolderViewType;

import static fenlerio.maxim.appFolders.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {

    @Test
    public void browsingListsFoldersThenInstalledAppsAndOpensOrLaunchesThem() throws Exception {
        // installApp returns the component the browser should launch, so the test keeps it to
        // compare with the started intent.
        final ComponentName chess = installApp(CHESS, "Chess", 1);
        installApp(MAIL, "mail", 1);
        // createFolder takes the parent id, the parent's path and the new name, and returns the
        // new folder's id, which is checked against the intent extra below.
        final int games = createFolder(0, "Applications", "Games");

        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));
        // The expected order puts the subfolder before every app entry, and the app's own "App
        // Folders" entry sits among the installed apps.
        assertEquals(Arrays.asList("Games", "App Folders", "Chess", "mail"), listedTitles(root));

        click(root, "Games");
        // startNext builds the activity from the intent the root just started, so the child screen
        // really runs with that intent.
        final FolderBrowser gamesBrowser = startNext(root, FolderBrowser.class);
        waitForContent(gamesBrowser);
        assertEquals("Applications/Games", title(gamesBrowser));
        // The -1 fallback makes a missing extra fail the comparison instead of reading as folder
        // 0.
        assertEquals(games, gamesBrowser.getIntent().getIntExtra("fenlerio.maxim.appFolders.FolderBrowser.folderId", -1));
        // A new folder has no entries, so the only text on the whole content view is the
        // empty-folder message.
        assertEquals(Arrays.asList(string(R.string.empty_folder_text)), texts(gamesBrowser.findViewById(android.R.id.content)));

        // The app's own entry runs the start again.
        click(root, "App Folders");
        assertEquals(0, startNext(root, FolderBrowser.class).getIntent().getIntExtra("fenlerio.maxim.appFolders.FolderBrowser.folderId", -1));

        // Launching an app closes every open browser, including the child one, because closing
        // folders on launch is on by default.
        click(root, "Chess");
        assertEquals(chess, shadowOf(root).getNextStartedActivity().getComponent());
        assertTrue(root.isFinishing());
        assertTrue(gamesBrowser.isFinishing());
    }

    @Test
    public void newFolderNeedsANameAndRefusesAnExistingOne() {
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        option(root, R.id.new_folder_menu_item);
        // The positive button stays disabled while the name field is empty, so an unnamed folder
        // can't be created.
        assertFalse(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        answer("Games", false);
        waitUntil(() -> listedTitles(root).contains("Games"));

        option(root, R.id.new_folder_menu_item);
        answer("Games", false);
        // The toast names the full path of the clashing folder, parent included.
        waitUntil(() -> string(R.string.folder_already_exists, "Applications/Games").equals(ShadowToast.getTextOfLatestToast()));
        // Counting titles proves that no second "Games" was added next to the toast.
        assertEquals(1, Collections.frequency(listedTitles(root), "Games"));
    }

    @Test
    public void renamesFoldersAndAppsAndRestoresAnAppsDefaultName() throws Exception {
        installApp(MAIL, "Mail", 1);
        createFolder(0, "Applications", "Games");
        createFolder(0, "Applications", "Work");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        contextMenu(root, "Games", R.id.rename_menu_item);
        answer("Play", false);
        waitUntil(() -> listedTitles(root).contains("Play"));

        contextMenu(root, "Play", R.id.rename_menu_item);
        answer("Work", false);
        // Renaming onto an existing name is refused, and the toast shows the path of the folder
        // being renamed, "Applications/Play", not the target's path.
        waitUntil(() -> string(R.string.folder_already_exists, "Applications/Play").equals(ShadowToast.getTextOfLatestToast()));

        contextMenu(root, "Mail", R.id.rename_menu_item);
        answer("Post", false);
        waitUntil(() -> listedTitles(root).contains("Post"));

        contextMenu(root, "Post", R.id.restore_default_name_menu_item);
        // The confirmation quotes both the custom title and the default one.
        assertTrue(texts(latestDialog()).contains(string(R.string.restore_app_default_name_confirmation, "Post", "Mail")));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> listedTitles(root).contains("Mail"));
        // Once the default title is back, the restore entry is no longer offered for that app.
        assertFalse(contextMenu(root, "Mail", R.id.restore_default_name_menu_item));
    }

    @Test
    public void deletesAppsFoldersWithSubfoldersAndSelectedItems() throws Exception {
        final ComponentName chess = installApp(CHESS, "Chess", 1);
        installApp(MAIL, "Mail", 1);
        final int games = createFolder(0, "Applications", "Games");
        final int puzzles = createFolder(games, "Applications/Games", "Puzzles");
        createFolder(0, "Applications", "Work");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));
        // Chess is copied into Games while staying in the root, so deleting it from Games below
        // must remove only that one placement.
        write(data -> data.copyItems(Collections.<Integer>emptySet(), Collections.singleton(chess), Collections.singleton(games)));

        final FolderBrowser gamesBrowser = startFolderBrowser(openFolderIntent(games));
        contextMenu(gamesBrowser, "Chess", R.id.delete_menu_item);
        assertTrue(texts(latestDialog()).contains(string(R.string.delete_application_confirmation, "Chess")));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> listedTitles(gamesBrowser).equals(Arrays.asList("Puzzles")));
        // The app record survives, still mapped to folder 0.
        assertEquals(Collections.singleton(0), foldersOf(chess));

        contextMenu(root, "Games", R.id.delete_menu_item);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !listedTitles(root).contains("Games"));
        final boolean[] exists = new boolean[1];
        // The array lets the lambda hand a value out of the read callback.
        read(data -> exists[0] = data.folderExists(puzzles));
        // Deleting Games also deleted its subfolder Puzzles.
        assertFalse(exists[0]);

        // Mail, left in no folder, goes back to the default folder, which is this one.
        option(root, R.id.selection_mode_menu_item);
        click(root, "Work");
        click(root, "Mail");
        // With a selection active, delete from the context menu acts on every selected item, both
        // the folder and the app.
        contextMenu(root, "Mail", R.id.delete_menu_item);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !listedTitles(root).contains("Work"));
        waitUntil(() -> string(R.string.not_in_folder_apps_were_restored_in_the_default_folder).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(listedTitles(root).contains("Mail"));
    }

    @Test
    public void selectionModeSelectsByClickAllAndNoneUntilLaunchModeIsBack() {
        final ComponentName mail = installApp(MAIL, "Mail", 1);
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        option(root, R.id.selection_mode_menu_item);
        // Creating folders is hidden while selecting.
        assertFalse(optionsMenu(root).findItem(R.id.new_folder_menu_item).isVisible());
        click(root, "Mail");
        assertEquals(Arrays.asList("Mail"), checkedTitles(root));
        // In selection mode a click toggles the check mark and launches nothing.
        assertNull(shadowOf(root).getNextStartedActivity());

        option(root, R.id.select_all_menu_item);
        // Select all also checks the app's own entry; there are no folders here.
        assertEquals(Arrays.asList("App Folders", "Mail"), checkedTitles(root));
        option(root, R.id.select_none_menu_item);
        assertEquals(Collections.emptyList(), checkedTitles(root));

        option(root, R.id.launch_mode_menu_item);
        click(root, "Mail");
        assertEquals(mail, shadowOf(root).getNextStartedActivity().getComponent());
    }

    @Test
    public void viewTypeIsSharedByAllFoldersOrKeptPerFolder() throws Exception {
        installApp(MAIL, "Mail", 1);
        final int work = createFolder(0, "Applications", "Work");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));
        assertTrue(waitForList(root) instanceof GridView);

        // While the view type is shared, which is the default, switching to a list changes the
        // shared default rather than the folder's own type.
        option(root, R.id.list_menu_item);
        assertTrue(waitForList(root) instanceof ListView);
        assertEquals(FolderViewType.LIST, AFPreferences.getDefaultFolderViewType());

        // With sharing turned off, each folder shows its stored type, and the folders still hold
        // GRID.
        AFPreferences.toggleMustShareFolderViewType();
        // Mail is placed in Work so the folder has an entry to show; an empty folder shows only
        // the empty text, as the first test proves.
        write(data -> data.copyItems(Collections.<Integer>emptySet(), Collections.singleton(new ComponentName(MAIL, MAIL + ".Main")), Collections.singleton(work)));
        final FolderBrowser workBrowser = startFolderBrowser(openFolderIntent(work));
        assertTrue(waitForList(workBrowser) instanceof GridView);
        option(workBrowser, R.id.list_menu_item);
        waitUntil(() -> waitForList(workBrowser) instanceof ListView);
        final FolderViewType[] views = new FolderViewType[2];
        read(data -> {
            views[0] = data.getFolderViewType(work);
            views[1] = data.getFolderViewType(0);
        });
        assertEquals(FolderViewType.LIST, views[0]);
        // Only Work stored LIST; the root keeps GRID even though it was shown as a list while
        // sharing was on.
        assertEquals(FolderViewType.GRID, views[1]);
    }

    @Test
    public void appActionsOpenMarketQrCodeInfoAndUninstall() throws Exception {
        installApp(MAIL, "Mail", 1);
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        contextMenu(root, "Mail", R.id.open_in_market_menu_item);
        // The market link uses the app's package name.
        assertEquals("market://details?id=" + MAIL, shadowOf(root).getNextStartedActivity().getDataString());

        contextMenu(root, "Mail", R.id.application_info_menu_item);
        final Intent info = shadowOf(root).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        assertEquals("package:" + MAIL, info.getDataString());

        contextMenu(root, "Mail", R.id.uninstall_menu_item);
        final Intent uninstall = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + MAIL, uninstall.getDataString());

        contextMenu(root, "Mail", R.id.show_qr_code_menu_item);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        assertEquals("Mail", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        // The QR image is the only ImageView in the dialog, so find picks it out of the decor
        // view.
        final ImageView imageView = (ImageView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class);
        final Bitmap image = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = new int[width * height];
        // getPixels fills the array row by row with a stride of one row width, which is the layout
        // RGBLuminanceSource expects.
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        final String link = new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        // The QR code encodes the same market link as the open-in-market action.
        assertEquals("market://details?id=" + MAIL, link);
    }

    @Test
    public void refreshFollowsThePackageManagerAndExitClosesEveryScreen() {
        installApp(MAIL, "Mail", 1);
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));
        // A second screen is kept open to show that exit closes screens other than the browser
        // too.
        final Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        installApp(CHESS, "Chess", 1);
        // Chess was installed and Mail removed after the root loaded, so only a refresh can bring
        // the list in line with the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(MAIL);
        option(root, R.id.refresh_menu_item);
        waitUntil(() -> listedTitles(root).equals(Arrays.asList("App Folders", "Chess")));

        option(root, R.id.exit_menu_item);
        assertTrue(root.isFinishing());
        assertTrue(settings.isFinishing());
    }

    /**
     * Collects the titles drawn in the checked color, which is how the browser marks selected
     * rows. Each row view is built fresh from the adapter with no view to reuse, and every row is
     * assumed to be a TextView.
     */
    private static List<String> checkedTitles(FolderBrowser browser) {
        final AdapterView<?> list = waitForList(browser);
        final int checkedColor = RuntimeEnvironment.getApplication().getResources().getColor(R.color.checked_item_label_text_color);
        final List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            final TextView label = (TextView) ((ListAdapter) list.getAdapter()).getView(i, null, list);
            if (label.getCurrentTextColor() == checkedColor) {
                result.add(label.getText().toString());
            }
        }
        return result;
    }
}
