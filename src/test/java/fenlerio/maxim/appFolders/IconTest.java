package fenlerio.maxim.appFolders;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import fenlerio.maxim.appFolders.activity.FolderBrowser;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.activity.IconPicker;
import fenlerio.maxim.appFolders.activity.IconPickerByPackage;
import fenlerio.maxim.appFolders.data.object.FolderItem;

import static fenlerio.maxim.appFolders.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IconTest {

    /**
     * Positions of the choices in the icon source dialog, in list order.
     */
    private static final int DEFAULT = 0;
    private static final int FROM_FILE = 1;
    private static final int FROM_OTHER_APPLICATION = 2;
    private static final int LIKE_ANOTHER_FOLDER = 3;

    @Test
    @Config(qualifiers = "hdpi")
    public void folderIconFromAFileThenBackToTheDefault() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        createFolder(0, "Applications", "Work");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        contextMenu(root, "Games", R.id.choose_icon_menu_item);
        chooseIconSource(FROM_FILE);
        final Intent pick = shadowOf(root).getNextStartedActivityForResult().intent;
        // The file pick goes through a chooser whose inner intent is ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        final File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
        Files.write(image.toPath(), pngBytes());
        // The returned URI points at a real PNG written to the cache directory, so the browser has
        // an image to read.
        shadowOf(root).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitUntil(() -> iconOf(games) != null);
        // Folders without a custom icon share one default bitmap object, so an identity comparison
        // with Work tells whether Games got its own icon.
        waitUntil(() -> folderItem(root, "Games").getIcon() != folderItem(root, "Work").getIcon());
        assertEquals(root.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size), folderItem(root, "Games").getIcon().getWidth());

        contextMenu(root, "Games", R.id.choose_icon_menu_item);
        chooseIconSource(DEFAULT);
        waitUntil(() -> iconOf(games) == null);
        // After the reset, Games shows the shared default again, the same object as Work's.
        waitUntil(() -> folderItem(root, "Games").getIcon() == folderItem(root, "Work").getIcon());
    }

    @Test
    public void folderIconFromAnotherApplicationsIcons() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        contextMenu(root, "Games", R.id.choose_icon_menu_item);
        chooseIconSource(FROM_OTHER_APPLICATION);
        // Peeking leaves the intent queued so startNext can still take it, and the test keeps it
        // to route the result back.
        final Intent byPackageIntent = shadowOf(root).peekNextStartedActivity();
        final IconPickerByPackage byPackage = startNext(root, IconPickerByPackage.class);
        choose(byPackage, "App Folders");
        final Intent pickerIntent = shadowOf(byPackage).peekNextStartedActivity();
        // Choosing "App Folders" tells the picker to offer this app's own icons.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                     pickerIntent.getStringExtra("fenlerio.maxim.appFolders.IconPicker.iconPackage"));
        final IconPicker picker = startNext(byPackage, IconPicker.class);
        final AdapterView<?> icons = waitForList(picker);
        assertTrue(icons.getCount() >= 1);
        // Clicking the first icon accepts it: the picker finishes with RESULT_OK.
        icons.performItemClick(null, 0, 0);
        waitUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result goes to the package screen, which finishes and passes a result on to
        // the browser.
        shadowOf(byPackage).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(byPackage.isFinishing());
        shadowOf(root).receiveResult(byPackageIntent, Activity.RESULT_OK, shadowOf(byPackage).getResultIntent());
        waitUntil(() -> iconOf(games) != null);
        // The bytes stored for the folder are exactly the prepared bytes the picker returned.
        assertArrayEquals(shadowOf(picker).getResultIntent().getByteArrayExtra("fenlerio.maxim.appFolders.IconPicker.preparedIconBytes"), iconOf(games));
    }

    @Test
    public void iconPickerOfAPackageThatIsNotInstalledSaysSoAndReturns() {
        final IconPicker picker = Robolectric.buildActivity(IconPicker.class, new Intent()
                .putExtra("fenlerio.maxim.appFolders.IconPicker.iconPackage", "com.example.none")).setup().get();
        // A missing package makes the picker finish by itself with a toast and RESULT_CANCELED.
        waitUntil(picker::isFinishing);
        assertEquals(string(R.string.app_not_found), toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void newFolderWithTheIconOfAnotherFolder() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        createFolder(0, "Applications", "Work");
        // Only Games gets a stored icon, so Work has none to copy.
        write(data -> data.updateFolderIcon(games, pngBytes()));
        final FolderBrowser root = startFolderBrowser(openFolderIntent(0));

        option(root, R.id.new_folder_menu_item);
        answer("Play", true);
        chooseIconSource(LIKE_ANOTHER_FOLDER);
        final Intent chooserIntent = shadowOf(root).peekNextStartedActivity();
        final FolderChooser chooser = startNext(root, FolderChooser.class);
        choose(chooser, "Applications/Work");
        pressOk(chooser);
        // Work has no icon, so the chooser refuses it with a toast and stays open for another
        // choice.
        waitUntil(() -> string(R.string.invalid_icon).equals(toast()));
        choose(chooser, "Applications/Games");
        pressOk(chooser);
        waitUntil(chooser::isFinishing);

        shadowOf(root).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        waitUntil(() -> listedTitles(root).contains("Play"));
        // The new folder holds a copy of Games's icon bytes.
        assertArrayEquals(iconOf(games), iconOf(childFolderId(0, "Play")));
    }

    private static void chooseIconSource(int index) {
        // The index is passed as both position and id, then idle runs the work that the click
        // queued.
        latestDialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private static FolderItem folderItem(Activity browser, String title) {
        // Looks up the row by its title and returns the adapter's item for it.
        return (FolderItem) waitForList(browser).getItemAtPosition(positionOf(browser, title));
    }
}
