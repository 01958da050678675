/*
 * Checks how Proxy routes each kind of start. A launcher start opens FolderBrowser on the root
 * folder, where the first start shows security information and then the change notes, and a later
 * start shows neither again. A stored start object id of -999 routes to Settings. An OPEN_FOLDER
 * intent with a folder URI opens that folder. When the screen Proxy started returns, Proxy
 * finishes.
 */
package fenlerio.maxim.appFolders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fenlerio.maxim.appFolders.activity.FolderBrowser;
import fenlerio.maxim.appFolders.activity.Proxy;
import fenlerio.maxim.appFolders.activity.Settings;

import static fenlerio.maxim.appFolders.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartOpensTheRootFolderAndShowsSecurityInformationThenChangeNotesOnce() {
        final Proxy proxy = Robolectric.buildActivity(Proxy.class, launchIntent()).setup().get();
        final Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(FolderBrowser.class.getName(), next.getComponent().getClassName());

        final FolderBrowser browser = startFolderBrowser(next);
        // The root folder's title as FolderBrowser shows it, with "App Folders" as its single
        // listed entry.
        assertEquals("Applications (*)", title(browser));
        assertEquals("[App Folders]", listedTitles(browser).toString());

        final AlertDialog security = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(security).contains(string(R.string.security_information_text)));
        // Dismissing the security dialog and idling the main looper lets the queued change-notes
        // dialog appear.
        security.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must be a new object, proving the notes dialog is separate from the
        // security one.
        assertNotSame(security, notes);
        assertEquals(string(R.string.change_notes), shadowOf(notes).getTitle().toString());

        // A second start uses a copy of the same intent; because the latest dialog is still the
        // notes dialog, nothing new was shown.
        startFolderBrowser(new Intent(next));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == notes);

        // The screen the proxy started returns, and the proxy goes with it.
        shadowOf(proxy).receiveResult(next, Activity.RESULT_CANCELED, null);
        // Replaying a cancelled result for the intent Proxy started must make Proxy finish.
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void startObjectSettingsOpensSettings() throws Exception {
        // Stores -999 as the start object id, which makes Proxy start Settings instead of a
        // folder.
        AFPreferences.setStartObjectId(-999);

        final Proxy proxy = Robolectric.buildActivity(Proxy.class, launchIntent()).setup().get();

        assertEquals(Settings.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void folderShortcutOpensThatFolder() throws Exception {
        final int games = createFolder(0, "Applications", "Games");
        // The folder id travels in the "folder:" URI, for example "folder:5" for a folder whose id
        // is 5.
        final Intent shortcut = new Intent("fenlerio.maxim.appFolders.intent.OPEN_FOLDER", Uri.parse("folder:" + games));

        final Proxy proxy = Robolectric.buildActivity(Proxy.class, shortcut).setup().get();

        final FolderBrowser browser = startFolderBrowser(shadowOf(proxy).getNextStartedActivity());
        assertEquals("Applications/Games", title(browser));
        // The -1 default makes the assertion fail if Proxy did not pass the folderId extra.
        assertEquals(games, browser.getIntent().getIntExtra("fenlerio.maxim.appFolders.FolderBrowser.folderId", -1));
    }
}
