/*
 * Tests the screens reached from a folder's context menu: copying and moving into chosen folders,
 * choosing apps for a folder and folders for an app, the default and start folders, and home
 * screen shortcuts. Each test builds folders directly in the store, opens the top folder in a
 * FolderBrowser, drives the menu, takes the chooser it started with startNext, picks rows by the
 * folder path they show and presses OK. Results are read back from toasts, the store, and the
 * broadcasts or result intents the app sends.
 */
package fenlerio.maxim.appFolders;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.activity.AppChooser;
import fenlerio.maxim.appFolders.activity.FolderBrowser;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.activity.Proxy;

import static fenlerio.maxim.appFolders.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

    @Test
    public void copiesAnAppAFolderAndSeveralItemsIntoChosenFolders() throws Exception {
        final ComponentName mail = installApp(MAIL, "Mail", 1);
        // Work also gets its own Games, so a later copy of Games into Work has to pick another
        // name.
        final int games = createFolder(0, "Applications", "Games");
        final int work = createFolder(0, "Applications", "Work");
        createFolder(work, "Applications/Work", "Games");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        contextMenu(root, "Mail", R.id.copy_to_menu_item);
        chooseAndConfirm(root, "Applications/Games");
        assertEquals(string(R.string.application_was_successfully_copied), toast());
        // Copying adds a folder to the app's set; it stays in the top folder too.
        assertEquals(new HashSet<Integer>(Arrays.asList(0, games)), foldersOf(mail));

        contextMenu(root, "Games", R.id.copy_to_menu_item);
        chooseAndConfirm(root, "Applications/Work");
        assertEquals(string(R.string.folder_was_successfully_copied), toast());
        // The copy into a folder that already holds Games is named Games (2), and it carries
        // Games' apps along.
        assertEquals(Arrays.asList("Games", "Games (2)"), childFolders(work));
        final int copy = childFolderId(work, "Games (2)");
        final Set<ComponentName> copiedApps = new HashSet<ComponentName>();
        read(data -> data.loadFolderAppNames(copy, copiedApps));
        assertTrue(copiedApps.contains(mail));

        // In selection mode the clicks select Games and the App Folders entry instead of opening
        // them, and copy then takes both.
        option(root, R.id.selection_mode_menu_item);
        click(root, "Games");
        click(root, "App Folders");
        contextMenu(root, "Games", R.id.copy_to_menu_item);
        chooseAndConfirm(root, "Applications/Work/Games");
        assertEquals(string(R.string.items_were_successfully_copied), toast());
        // The selected Games arrives inside Work/Games as its only subfolder.
        assertEquals(Arrays.asList("Games"), childFolders(childFolderId(work, "Games")));
    }

    @Test
    public void moveGreysTheSourceAndTheMovedSubtreeAndNeedsAFolder() throws Exception {
        createFolder(0, "Applications", "Games");
        final int work = createFolder(0, "Applications", "Work");
        createFolder(work, "Applications/Work", "Old");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        // Moving Work greys the folder it sits in, Work itself and Work/Old, leaving only
        // Applications/Games to choose.
        contextMenu(root, "Work", R.id.move_to_menu_item);
        final FolderChooser chooser = startNext(root, FolderChooser.class);
        final ListView list = (ListView) waitForList(chooser);
        final List<String> enabled = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().isEnabled(i)) {
                enabled.addAll(texts(list.getAdapter().getView(i, null, list)));
            }
        }
        assertEquals(Arrays.asList("Applications/Games"), enabled);

        // OK with nothing chosen shows a toast and keeps the chooser open.
        pressOk(chooser);
        assertEquals(string(R.string.please_choose_at_least_one_folder), toast());
        assertFalse(chooser.isFinishing());

        // Select all leaves out the greyed folders.
        option(chooser, R.id.select_all_menu_item);
        pressOk(chooser);
        waitUntil(chooser::isFinishing);
        assertEquals(string(R.string.folder_was_successfully_moved), toast());
        // Work left the top folder and now sits under Games with Old still inside it.
        assertEquals(Arrays.asList("Games"), childFolders(0));
        final int moved = childFolderId(childFolderId(0, "Games"), "Work");
        assertEquals(Arrays.asList("Old"), childFolders(moved));
    }

    @Test
    public void choosesAppsForAFolderAndFoldersForAnApp() throws Exception {
        final ComponentName mail = installApp(MAIL, "Mail", 1);
        final ComponentName chess = installApp(CHESS, "Chess", 1);
        final int games = createFolder(0, "Applications", "Games");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        contextMenu(root, "Games", R.id.choose_apps_menu_item);
        final AppChooser appChooser = startNext(root, AppChooser.class);
        // News is installed after the chooser opened, so only the refresh can list it.
        installApp("com.example.news", "News", 1);
        option(appChooser, R.id.refresh_menu_item);
        waitUntil(() -> rowTexts(appChooser).contains("News"));
        // Each choose toggles a row; two rows chosen here.
        choose(appChooser, "Chess");
        choose(appChooser, "Mail");
        pressOk(appChooser);
        waitUntil(appChooser::isFinishing);
        assertEquals(string(R.string.folder_apps_were_successfully_updated), toast());
        final Set<ComponentName> gamesApps = new HashSet<ComponentName>();
        read(data -> data.loadFolderAppNames(games, gamesApps));
        assertEquals(new HashSet<ComponentName>(Arrays.asList(mail, chess)), gamesApps);

        contextMenu(root, "Mail", R.id.choose_folders_menu_item);
        final FolderChooser folderChooser = startNext(root, FolderChooser.class);
        waitForList(folderChooser);
        // The chooser opens with Mail's current folders checked; choosing Applications unchecks
        // it, leaving Games only.
        assertEquals(Arrays.asList("Applications", "Applications/Games"), checkedRows(folderChooser));
        choose(folderChooser, "Applications");
        pressOk(folderChooser);
        waitUntil(folderChooser::isFinishing);
        assertEquals(string(R.string.app_folders_were_successfully_updated), toast());
        assertEquals(new HashSet<Integer>(Arrays.asList(games)), foldersOf(mail));
    }

    @Test
    public void makesAFolderTheDefaultAndTheStartFolder() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        contextMenu(root, "Games", R.id.make_default_menu_item);
        waitUntil(() -> string(R.string.default_folder_was_successfully_changed).equals(toast()));
        assertEquals(games, AFPreferences.getDefaultFolderId());
        // The browser stays on the top folder after the change.
        assertEquals("Applications", title(root));
        // Games is already the default, so the item is now disabled.
        assertFalse(contextMenu(root, "Games", R.id.make_default_menu_item));

        contextMenu(root, "Games", R.id.open_on_start_menu_item);
        waitUntil(() -> string(R.string.start_folder_was_successfully_changed).equals(toast()));
        assertEquals(games, AFPreferences.getStartObjectId());
        // Starting Proxy from the launcher intent must open the start folder, Games.
        final Proxy proxy = Robolectric.buildActivity(Proxy.class, launchIntent()).setup().get();
        assertEquals(games, shadowOf(proxy).getNextStartedActivity().getIntExtra("fenlerio.maxim.appFolders.FolderBrowser.folderId", -1));
    }

    @Test
    public void addsFolderAndAppShortcutsToTheHomeScreen() throws Exception {
        installApp(MAIL, "Mail", 1);
        final int games = createFolder(0, "Applications", "Games");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        contextMenu(root, "Games", R.id.add_to_home_screen_menu_item);
        // The typed text becomes the shortcut's name.
        answer("My games", false);
        waitUntil(() -> string(R.string.shortcut_was_successfully_added_to_home_screen).equals(toast()));
        final Intent folderShortcut = lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", folderShortcut.getAction());
        assertEquals("My games", folderShortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(folderShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        final Intent opensFolder = folderShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Proxy.class.getName(), opensFolder.getComponent().getClassName());
        // The folder shortcut opens Proxy with data folder: followed by the folder id.
        assertEquals("folder:" + games, opensFolder.getDataString());

        contextMenu(root, "Mail", R.id.add_to_home_screen_menu_item);
        answer("Post", false);
        // Waits for a new broadcast, distinct by identity from the folder one, named Post.
        waitUntil(() -> lastBroadcast() != folderShortcut && lastBroadcast() != null
                && "Post".equals(lastBroadcast().getStringExtra(Intent.EXTRA_SHORTCUT_NAME)));
        final Intent appShortcut = lastBroadcast();
        assertEquals(new ComponentName(MAIL, MAIL + ".Main"),
                     ((Intent) appShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent());
        // An app shortcut carries an icon resource rather than a bitmap.
        assertNotNull(appShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    }

    @Test
    public void answersALaunchersCreateShortcutWithAFolderShortcut() throws Exception {
        final int games = createFolder(0, "Applications", "Games");

        // Started for CREATE_SHORTCUT, the chooser returns the shortcut as its result instead of
        // broadcasting it.
        final FolderChooser chooser = Robolectric.buildActivity(FolderChooser.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        choose(chooser, "Applications/Games");
        pressOk(chooser);
        answer("Games", false);
        waitUntil(chooser::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        final Intent shortcut = shadowOf(chooser).getResultIntent();
        // The result has no action, unlike the INSTALL_SHORTCUT broadcast.
        assertNull(shortcut.getAction());
        assertEquals("Games", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON) instanceof Bitmap);
        assertEquals("folder:" + games, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
    }

    private static void chooseAndConfirm(Activity from, String folderPath) {
        // Takes the FolderChooser the browser started, chooses the path, confirms and waits until
        // it finishes.
        final FolderChooser chooser = startNext(from, FolderChooser.class);
        choose(chooser, folderPath);
        pressOk(chooser);
        waitUntil(chooser::isFinishing);
    }

    private static List<String> checkedRows(Activity chooser) {
        final ListView list = (ListView) waitForList(chooser);
        final List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Reads the ListView's choice state, not the look of the rows.
            if (list.isItemChecked(i)) {
                result.addAll(texts(list.getAdapter().getView(i, null, list)));
            }
        }
        return result;
    }

    private static Intent lastBroadcast() {
        final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // null when nothing was broadcast yet, which the waits above rely on.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }
}
