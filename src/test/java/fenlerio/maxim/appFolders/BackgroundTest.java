/*
 * Tests the app's work outside its screens: package broadcasts keep the stored app list in step
 * with the package manager, the crash handler posts a notification that opens an email report, and
 * application info is tracked when a screen loads. Package events reach the receiver by a direct
 * call, and stored state is read through the data helpers and polled with waitUntil until the
 * update shows.
 */
package fenlerio.maxim.appFolders;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import fenlerio.maxim.appFolders.data.object.AppItem;

import static fenlerio.maxim.appFolders.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void packageEventsAddUpdateAndRemoveStoredApps() throws Exception {
        final ComponentName mail = installApp(MAIL, "Mail", 1);
        // Loading the top folder fills the store with the installed apps, so Mail is stored before
        // the events.
        startFolderBrowser(openFolderIntent(0));

        final ComponentName chess = installApp(CHESS, "Chess", 1);
        sendPackageEvent(Intent.ACTION_PACKAGE_ADDED, CHESS);
        waitUntil(() -> storedTitles().contains("Chess"));
        // A newly added app lands only in the default folder.
        assertEquals(Collections.singleton(AFPreferences.getDefaultFolderId()), foldersOf(chess));

        // Same package, version 2 and a new label, so the replace event should rename the stored
        // app from Mail to Post.
        installApp(MAIL, "Post", 2);
        sendPackageEvent(Intent.ACTION_PACKAGE_REPLACED, MAIL);
        waitUntil(() -> storedTitles().contains("Post"));

        // The package is deleted first, so the package manager no longer knows it when the
        // receiver handles the removal.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(CHESS);
        sendPackageEvent(Intent.ACTION_PACKAGE_REMOVED, CHESS);
        waitUntil(() -> !storedTitles().contains("Chess"));
        assertTrue(storedTitles().contains("Post"));
        // Replacing Mail kept its membership of the top folder.
        assertTrue(foldersOf(mail).contains(0));
    }

    @Test
    public void anUncaughtExceptionPostsANotificationWhoseBroadcastOpensTheEmailReport() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Two crashes in a row; the report must carry the later one.
        crash("earlier failure");
        crash("broken folder");

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id R.string.unexpected_error.
        final Notification notification = shadowOf(notifications).getNotification(R.string.unexpected_error);
        notification.contentIntent.send();
        idle();

        // Sending the notification's intent cancels the notification and starts a chooser that
        // wraps the email intent.
        assertNull(shadowOf(notifications).getNotification(R.string.unexpected_error));
        final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(string(R.string.bug_report_subject, "App Folders"), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: broken folder"));
    }

    @Test
    public void applicationInfoIsTrackedOnceADayWhenAScreenIsLoaded() {
        startFolderBrowser(openFolderIntent(0));

        assertEquals(AFUtil.date2day(new Date()), AFPreferences.getLastAppInfoTrackDay());
    }

    /**
     * Package broadcasts are the system's own, so the test hands the event to the receiver that
     * the manifest registers for it, as the system does.
     */
    private static void sendPackageEvent(String action, String packageName) {
        // Same data form as the system's package broadcasts, such as package:com.example.chess.
        final Intent event = new Intent(action, Uri.parse("package:" + packageName));
        final List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(event);
        // Exactly one receiver in the manifest must match the event.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(RuntimeEnvironment.getApplication(), event);
    }

    private static void crash(String message) throws InterruptedException {
        // The handler runs on a separate thread that reports itself as crashed; join makes the
        // notification exist before the test goes on.
        final Thread crashing = new Thread(() ->
                AFApplication.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException(message)));
        crashing.start();
        crashing.join();
    }

    private static List<String> storedTitles() throws Exception {
        final List<AppItem> apps = new ArrayList<AppItem>();
        read(data -> data.loadAllApps(apps));
        final List<String> result = new ArrayList<String>();
        for (AppItem app : apps) {
            result.add(app.getTitle());
        }
        return result;
    }
}
