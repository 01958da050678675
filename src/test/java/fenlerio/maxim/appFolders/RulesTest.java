package fenlerio.maxim.appFolders;

import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.activity.FolderBrowser;
import fenlerio.maxim.appFolders.activity.IconPickerByPackage;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.appFolders.data.object.FolderViewType;
import fenlerio.maxim.appFolders.external.AFExternalizer;
import fenlerio.maxim.common.dialog.DialogUtil;

import static fenlerio.maxim.appFolders.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void exportThenImportKeepsFoldersIconsViewTypesCustomTitlesAndTheDefaultFolder() throws Exception {
        final ComponentName mail = new ComponentName(MAIL, MAIL + ".Main");
        final int games = createFolder(0, "Applications", "Games");
        final int puzzles = createFolder(games, "Applications/Games", "Puzzles");
        final byte[] icon = pngBytes();
        write(data -> {
            data.saveApp(new AppItem(MAIL, mail.getClassName(), 1, "Mail", null, icon, null));
            data.setFolderApps(games, Collections.singleton(mail));
            data.setAppCustomTitle(appIn(data, games), "Post", -999);
            data.updateFolderIcon(games, icon);
            data.setFolderViewType(games, FolderViewType.LIST);
        });
        // The default folder is a nested folder, so the import must map the stored default to
        // whatever id Puzzles gets when it is recreated.
        AFPreferences.setDefaultFolderId(puzzles);
        assertTrue(AFExternalizer.exportData("backup"));

        // Removing Games takes Puzzles with it, and the default goes back to 0, so every value
        // checked after import comes from the backup.
        write(data -> data.removeFolders(games));
        AFPreferences.setDefaultFolderId(0);
        assertTrue(AFExternalizer.importData("backup"));

        final int[] ids = new int[2];
        read(data -> {
            // findFolderIdByPath returns the given fallback, -1, when the path isn't found.
            ids[0] = data.findFolderIdByPath("Applications/Games", -1);
            ids[1] = data.findFolderIdByPath("Applications/Games/Puzzles", -1);
            assertArrayEquals(icon, data.getFolderIcon(ids[0]));
            assertEquals(FolderViewType.LIST, data.getFolderViewType(ids[0]));
            assertEquals("Post", appIn(data, ids[0]).getTitle());
        });
        assertTrue(ids[1] > 0);
        // Puzzles was recreated with a positive id, and the default folder preference followed it.
        assertEquals(ids[1], AFPreferences.getDefaultFolderId());
    }

    @Test
    public void deletingAFolderTakesItsSubfoldersAndTheirEntriesAndReturnsLeftAppsToTheDefaultFolder() throws Exception {
        final ComponentName mail = new ComponentName(MAIL, MAIL + ".Main");
        final int work = createFolder(0, "Applications", "Work");
        final int games = createFolder(0, "Applications", "Games");
        final int puzzles = createFolder(games, "Applications/Games", "Puzzles");
        AFPreferences.setDefaultFolderId(work);
        write(data -> {
            data.saveApp(new AppItem(MAIL, mail.getClassName(), 1, "Mail", null, pngBytes(), null));
            // Mail lives only in Puzzles, so deleting Games leaves it in no folder.
            data.setAppFolders(mail, Collections.singleton(puzzles));
        });

        write(data -> data.removeFolders(games));

        read(data -> {
            assertFalse(data.folderExists(puzzles));
            final Set<ComponentName> inPuzzles = new HashSet<ComponentName>();
            data.loadFolderAppNames(puzzles, inPuzzles);
            assertTrue(inPuzzles.isEmpty());
            // The app left in no folder was moved to Work because Work is the default folder.
            assertEquals(Collections.singleton(work), data.getAppFolderIds(mail));
        });
    }

    @Test
    public void aCopyBesideEqualNamesTakesTheFirstFreeNumber() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        createFolder(0, "Applications", "Games (2)");

        // Copying Games into the root tries "Games", which is taken, then "Games (2)", also taken,
        // and settles on "Games (3)".
        write(data -> data.copyItems(Collections.singleton(games), Collections.<ComponentName>emptySet(), Collections.singleton(0)));

        assertEquals(Arrays.asList("Games", "Games (2)", "Games (3)"), childFolders(0));
    }

    @Test
    public void upgradeFromVersion4GivesEveryFolderTheOldGridOrListPreference() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Builds a version-4 database by hand, whose folder table has no view type column, so
        // opening it forces the upgrade path.
        final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("app_folders.db"), null);
        old.execSQL("CREATE TABLE folder (id INTEGER PRIMARY KEY, parent_id INTEGER, title TEXT, icon BLOB)");
        old.execSQL("CREATE TABLE app (package TEXT, activity TEXT, version INTEGER, title TEXT, icon BLOB, custom_title TEXT, PRIMARY KEY (package, activity))");
        old.execSQL("CREATE TABLE map (folder_id INTEGER, app_package TEXT, app_activity TEXT, PRIMARY KEY (folder_id, app_package, app_activity))");
        old.execSQL("CREATE TABLE all_packages_cache (package TEXT PRIMARY KEY, version INTEGER, title TEXT)");
        old.execSQL("INSERT INTO folder (id, title) VALUES (0, 'Applications')");
        old.execSQL("INSERT INTO folder (id, parent_id, title) VALUES (1, 0, 'Games')");
        old.setVersion(4);
        old.close();
        // The old global preference says list, so after the upgrade every folder, root included,
        // must read LIST.
        AFPreferences.get().edit().putBoolean("fenlerio.maxim.appFolders.preferences.isGridView", false).commit();

        read(data -> {
            assertEquals(FolderViewType.LIST, data.getFolderViewType(0));
            assertEquals(FolderViewType.LIST, data.getFolderViewType(1));
        });
    }

    @Test
    public void theDefaultAndStartFoldersAndTheirParentsCannotBeMovedOrDeleted() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        final int puzzles = createFolder(games, "Applications/Games", "Puzzles");
        final int work = createFolder(0, "Applications", "Work");
        createFolder(work, "Applications/Work", "Mail");
        // The default is Puzzles, so its parent Games is protected from moving and deletion while
        // Work is not.
        AFPreferences.setDefaultFolderId(puzzles);
        // -999 is the start object stored when Settings is chosen to open on start, so no folder
        // is protected as the start object here.
        AFPreferences.setStartObjectId(-999);
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        assertFalse(contextMenu(root, "Games", R.id.delete_menu_item));
        assertFalse(contextMenu(root, "Games", R.id.move_to_menu_item));
        assertTrue(contextMenu(root, "Work", R.id.move_to_menu_item));

        AFPreferences.setStartObjectId(work);
        assertFalse(contextMenu(root, "Work", R.id.move_to_menu_item));
        option(root, R.id.selection_mode_menu_item);
        click(root, "Work");
        click(root, "Games");
        // Delete is refused for the whole selection because it holds Work, now the start folder.
        assertFalse(contextMenu(root, "Work", R.id.delete_menu_item));
    }

    @Test
    public void theFolderTitleShowsTheNewDefaultFolderWhenTheChangeIsAnnounced() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));
        // "(*)" marks the folder that is currently the default.
        assertEquals("Applications (*)", title(root));

        AFPreferences.setDefaultFolderId(games);

        // Nothing is awaited: the browser updates its title as soon as the preference change is
        // announced.
        assertEquals("Applications", title(root));
    }

    @Test
    public void aFolderThatIsGoneSaysSoAndCloses() {
        // No folder 42 was created, so the browser finds nothing to show.
        final FolderBrowser browser = Robolectric.buildActivity(FolderBrowser.class, openFolderIntent(42)).setup().get();

        waitUntil(browser::isFinishing);
        assertEquals(string(R.string.folder_not_found), toast());
    }

    @Test
    public void fullSyncUpdatesAStoredAppOnlyWhenItsVersionChanged() {
        installApp(MAIL, "Mail", 1);
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        // Same version and a new label, so a full sync keeps the stored "Mail".
        installApp(MAIL, "Post", 1);
        final Object shown = waitForList(root).getAdapter();
        option(root, R.id.refresh_menu_item);
        // A new adapter shows that the refresh finished, so the title check below isn't made too
        // early.
        waitUntil(() -> waitForList(root).getAdapter() != shown);
        assertTrue(listedTitles(root).contains("Mail"));

        // Raising the version to 2 is what makes the sync store the new label.
        installApp(MAIL, "Post", 2);
        option(root, R.id.refresh_menu_item);
        waitUntil(() -> listedTitles(root).contains("Post"));
    }

    @Test
    public void theIconPickersPackageListIsCachedUntilAPackageVersionChanges() {
        installApp(MAIL, "Mail", 1);
        installApp(CHESS, "Chess", 1);
        assertTrue(listedPackages().containsAll(Arrays.asList("Mail", "Chess")));

        // The label change at the same version and the removal of Chess are both hidden by the
        // cache.
        installApp(MAIL, "Post", 1);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(CHESS);
        final List<String> cached = listedPackages();
        assertTrue(cached.contains("Mail"));
        assertFalse(cached.contains("Chess"));

        installApp(MAIL, "Post", 2);
        assertTrue(listedPackages().contains("Post"));
    }

    @Test
    public void updateFromVersion12DropsTheOldGridPreferenceAndShowsTheNotes() {
        AFPreferences.setSecurityInformationVersion(1);
        // Marks the stored preferences as version 12, so starting the app runs the upgrade to 13.
        AFPreferences.updateSetting("fenlerio.maxim.appFolders.preferences.preferencesVersion", 12);
        AFPreferences.get().edit().putBoolean("fenlerio.maxim.appFolders.preferences.isGridView", true).commit();

        startFolderBrowser(openFolderIntent(0));

        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> texts(dialog).contains(string(R.string.change_notes_1_5_1))));
        assertFalse(AFPreferences.get().contains("fenlerio.maxim.appFolders.preferences.isGridView"));
        assertEquals(13, AFPreferences.get().getInt("fenlerio.maxim.appFolders.preferences.preferencesVersion", -1));
    }

    @Test
    public void pathAndListHelpers() {
        assertEquals("Applications/Games", AFUtil.createFolderPath("Applications", "Games"));
        assertEquals(Arrays.asList("Applications", "Games"), Arrays.asList(AFUtil.splitPathToElements("Applications/Games")));
        assertEquals("3,7", AFUtil.makeString(Arrays.asList(3, 7)));
        assertEquals("", AFUtil.makeString(Collections.<Integer>emptyList()));
        // Parsing skips the item that isn't a number.
        assertEquals(Arrays.asList(3, 7), AFUtil.parseIntegersArrayList("3,x,7"));
        assertTrue(AFUtil.parseIntegersArrayList("").isEmpty());
        assertTrue(AFUtil.createArrayList(null).isEmpty());
    }

    @Test
    public void charactersFilterDropsOnlyTheForbiddenCharactersAndKeepsSpans() {
        // By the InputFilter contract, null means the input is accepted unchanged.
        assertNull(DialogUtil.FOLDER_NAME_FILTER.filter("Games", 0, 5, new SpannableString(""), 0, 0));
        // The label filter drops the space and the question mark.
        assertEquals("mydata", DialogUtil.LABEL_FILTER.filter("my data?", 0, 8, new SpannableString(""), 0, 0).toString());

        final SpannableString source = new SpannableString("a/bc");
        final StyleSpan bold = new StyleSpan(1);
        // The bold span covers "bc" at 2 to 4; once the slash is dropped it must cover 1 to 3.
        source.setSpan(bold, 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final Spanned filtered = (Spanned) DialogUtil.FOLDER_NAME_FILTER.filter(source, 0, 4, new SpannableString(""), 0, 0);
        assertEquals("abc", filtered.toString());
        final StyleSpan[] spans = filtered.getSpans(0, filtered.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, filtered.getSpanStart(spans[0]));
        assertEquals(3, filtered.getSpanEnd(spans[0]));
    }

    private static List<String> listedPackages() {
        // A new picker is built on each call, so every call reads the cached package list afresh.
        return rowTexts(Robolectric.buildActivity(IconPickerByPackage.class).setup().get());
    }

    /**
     * Returns the first app in the folder, so the folder must hold at least one app.
     */
    private static AppItem appIn(AFDataManager data, int folderId) {
        final List<AppItem> apps = new ArrayList<AppItem>();
        data.loadChildApps(folderId, apps);
        return apps.get(0);
    }
}
