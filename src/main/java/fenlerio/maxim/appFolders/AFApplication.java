/*
 * Application singleton that installs itself as the process-wide uncaught exception handler and
 * keeps a set of live BaseAFActivity instances. Activities register and unregister through the
 * lifecycle callbacks, and every fire method goes through fireApplicationEvent, which uses
 * runOnUIThread to deliver the event to each registered activity. Once per calendar day,
 * trackApplicationLevelInfoIfNeeded sends device, configuration, data and preference values as
 * analytics events from a background action. On a crash it finishes all tracked activities, posts
 * a notification whose broadcast carries a bug report with every thread's stack, and then kills
 * the process.
 */
package fenlerio.maxim.appFolders;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.activity.Proxy;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.ApplicationEventListener;
import fenlerio.maxim.appFolders.receiver.BugReporter;
import fenlerio.maxim.appFolders.version.VersionUtil;
import fenlerio.maxim.common.HelpUtil;
import fenlerio.maxim.common.IntentUtil;
import fenlerio.maxim.common.background.BackgroundUtil;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataManagerFactory;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

public class AFApplication extends Application implements DataManagerFactory<AFDataManager>, Thread.UncaughtExceptionHandler {

    /**
     * Category shared by every event sent through trackCustomVar, so all the per-day values are
     * grouped under one category.
     */
    private static final String CUSTOM_VAR = "custom-var";
    /**
     * Assigned by the constructor, so it always holds the most recently constructed instance.
     */
    private static AFApplication ourInstance = null;

    /**
     * Filled by onActivityCreated and emptied by onActivityDestroyed. The finish, task-collection
     * and event-broadcast methods see only activities that registered here.
     */
    private final Set<BaseAFActivity> myActivities = new HashSet<BaseAFActivity>();
    private UserActionListener myUserActionListener = null;
    /**
     * Captures whichever thread constructs the application. runOnUIThread compares against it, and
     * printThreadInfo uses it to mark the UI thread in bug reports.
     */
    private final Thread myUIThread = Thread.currentThread();
    /**
     * Created in the constructor, so under the usual Android Handler rule it posts to the
     * constructing thread's looper, the same thread held in myUIThread.
     */
    private final Handler myHandler = new Handler();
    /**
     * Null until the first getVersion call, which then caches the looked-up value.
     */
    private Integer myVersion = null;
    
    /**
     * Each construction replaces both the static instance and the default uncaught exception
     * handler.
     */
    public AFApplication() {
        ourInstance = this;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    /**
     * When no instance exists yet, this constructs one. Its constructor stores it in ourInstance,
     * so later calls return that same object.
     */
    public static AFApplication getInstance() {
        return ourInstance == null ? new AFApplication() : ourInstance;
    }
    
    /**
     * The package manager is queried only on the first call, and the boxed result is reused
     * afterwards.
     */
    public int getVersion() {
        if (myVersion == null) {
            myVersion = AFUtil.getVersion(getPackageName(), getPackageManager());
        }
        return myVersion;
    }
    
    @Override
    public AFDataManager createDataManager() {
        return new AFDataManager(this);
    }
    
    public void onDataChanged() {
        VersionUtil.getIndependentAdapter().onDataChanged(getPackageName());
    }
    
    public void onActivityCreated(BaseAFActivity activity) {
        myActivities.add(activity);
    }
    
    public void onActivityDestroyed(BaseAFActivity activity) {
        myActivities.remove(activity);
    }
    
    /**
     * Compares today's day number with the stored one. The day is saved before the background work
     * is scheduled, so a second call on the same day does nothing, even if the first run's work
     * later fails.
     */
    public void trackApplicationLevelInfoIfNeeded() {
        int today = AFUtil.date2day(new Date());
        if (AFPreferences.getLastAppInfoTrackDay() != today) {
            AFPreferences.setLastAppInfoTrackDay(today);
            BackgroundUtil.performSimpleBackgroundAction(new Runnable() {
                public void run() {
                    Configuration configuration = getResources().getConfiguration();
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // Each run has its own tracker, which is dispatched and stopped once all
                    // values have been queued.
                    final GoogleAnalyticsTracker tracker = AFUtil.startTracker(AFApplication.this);
                    trackCustomVar(tracker, "app-version", HelpUtil.getVersion(AFApplication.this));
                    trackCustomVar(tracker, "android-version", Build.VERSION.RELEASE);
                    trackCustomVar(tracker, "device", getDeviceDescription());
                    trackCustomVar(tracker, "locale", configuration.locale.toString());
                    trackCustomVar(tracker, "touch", String.valueOf(configuration.touchscreen));
                    trackCustomVar(tracker, "font-scale", String.valueOf(configuration.fontScale));
                    trackCustomVar(tracker, "icon-size", String.valueOf(getResources().getDimension(android.R.dimen.app_icon_size)));
                    trackCustomVar(tracker, "screen-resolution", metrics.widthPixels + "x" + metrics.heightPixels);
                    trackCustomVar(tracker, "screen-density", String.valueOf(metrics.density));
                    trackCustomVar(tracker, "screen-scaled-density", String.valueOf(metrics.scaledDensity));
                    trackCustomVar(tracker, "screen-x-dpi", String.valueOf(metrics.xdpi));
                    trackCustomVar(tracker, "screen-y-dpi", String.valueOf(metrics.ydpi));
                    // The read runs on this background thread. A DBException is swallowed, so any
                    // data-derived values not yet sent are skipped while the preference values
                    // below are still tracked.
                    try {
                        DataUtil.performReadDataActionInCurrentThread(AFApplication.this, new DataProcessor<AFDataManager>() {
                            public void process(AFDataManager dataManager) {
                                trackCustomVar(tracker, "default-folder-path",
                                        dataManager.getFolderPath(AFPreferences.getDefaultFolderId()));
                                trackCustomVar(tracker, "folder-count", String.valueOf(dataManager.getFolderCount()));
                                trackCustomVar(tracker, "app-count", String.valueOf(dataManager.getAppCount()));
                            }
                        });
                    } catch (DBException e) {}
                    // Uses the number of parent IDs of the default folder as its depth in the
                    // folder tree.
                    trackCustomVar(tracker, "default-folder-level", String.valueOf(AFPreferences.getDefaultFolderParentIds().size()));
                    trackCustomVar(tracker, "view-type", AFPreferences.getDefaultFolderViewType().getName());
                    trackCustomVar(tracker, "share-view-type", String.valueOf(AFPreferences.mustShareFolderViewType()));
                    trackCustomVar(tracker, "close-folder-on-app-launch", String.valueOf(AFPreferences.mustCloseFolderOnAppLaunch()));
                    trackCustomVar(tracker, "show-hints", String.valueOf(AFPreferences.mustShowHints()));
                    trackCustomVar(tracker, "choose-icon-on-folder-creating", String.valueOf(AFPreferences.shouldChooseIconOnFolderCreating()));
                    trackCustomVar(tracker, "choose-icon-on-folder-shortcut-creating", String.valueOf(AFPreferences.shouldChooseIconOnFolderShortcutCreating()));
                    trackCustomVar(tracker, "show-change-notes-after-update", String.valueOf(AFPreferences.mustShowChangeNotesAfterUpdate()));
                    trackCustomVar(tracker, "start-object", getStartObjectDescription(AFPreferences.getStartObjectId()));
                    tracker.dispatch();
                    tracker.stop();
                }
            });
        }
    }
    
    public String getDeviceDescription() {
        return VersionUtil.getIndependentAdapter().getManufacturer() + Constants.SPACE +
                Build.MODEL + " [" + Build.DEVICE + "]";
    }
    
    /**
     * Settings is checked first. Otherwise, for example, an ID equal to both the default and root
     * folder IDs gives "root-default", the default folder alone gives "default", the root alone
     * gives "root", and anything else gives "some-folder".
     */
    private String getStartObjectDescription(int startObjectId) {
        // -999 identifies the settings screen as start object
        return startObjectId == Constants.SETTINGS_ID ? "settings" :
            (startObjectId == AFPreferences.getDefaultFolderId() ? (startObjectId == Constants.ROOT_FOLDER_ID ? "root-default" : "default") :
                (startObjectId == Constants.ROOT_FOLDER_ID ? "root" : "some-folder"));
    }
    
    /**
     * Sends the variable name as the event action and its value as the label, with a fixed event
     * value of 0.
     */
    private static void trackCustomVar(GoogleAnalyticsTracker tracker, String varName, String varValue) {
        tracker.trackEvent(CUSTOM_VAR, varName, varValue, 0);
    }
    
    public int getActivityCount() {
        return myActivities.size();
    }
    
    public void finishAllActivities() {
        for (BaseAFActivity activity : myActivities) {
            activity.finish();
        }
    }
    
    /**
     * Takes the first Proxy found in the hash set, so the choice is arbitrary if several are
     * tracked, and does nothing if there is none. It then finishes every tracked activity in that
     * Proxy's task, and finishes the Proxy itself only when finishProxy is true.
     */
    public void finishProxyTask(boolean finishProxy) {
        Activity proxy = null;
        for (BaseAFActivity activity : myActivities) {
            if (activity instanceof Proxy) {
                proxy = activity;
                break;
            }
        }
        if (proxy != null) {
            // The task members are gathered into a separate set before any of them is finished.
            Set<Activity> taskActivities = collectTaskActivities(proxy.getTaskId());
            for (Activity activity : taskActivities) {
                if (finishProxy || activity != proxy) {
                    activity.finish();
                }
            }
        }
    }
    
    /**
     * Only registered activities are considered, so activities in the same task that never called
     * onActivityCreated are not included.
     */
    private Set<Activity> collectTaskActivities(int taskId) {
        Set<Activity> result = new HashSet<Activity>();
        for (BaseAFActivity activity : myActivities) {
            if (activity.getTaskId() == taskId)
                result.add(activity);
        }
        return result;
    }
    
    /**
     * Routed through runOnUIThread so that callers on any thread can show the toast.
     */
    public void onNotInFolderAppsUpdated() {
        runOnUIThread(new Runnable() {
            public void run() {
                Toast.makeText(AFApplication.this, R.string.not_in_folder_apps_were_restored_in_the_default_folder,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
    
    public void fireFolderContentChanged(int folderId) {
        fireApplicationEvent(ApplicationEventListener.EVENT_FOLDER_CONTENT_CHANGED, folderId);
    }
    
    public void fireFolderRenamed(int folderId) {
        fireApplicationEvent(ApplicationEventListener.EVENT_FOLDER_RENAMED, folderId);
    }
    
    public void fireDefaultFolderChanged(int defaultFolderId) {
        fireApplicationEvent(ApplicationEventListener.EVENT_DEFAULT_FOLDER_CHANGED, defaultFolderId);
    }
    
    public void fireStartObjectChanged(int startObjectId) {
        fireApplicationEvent(ApplicationEventListener.EVENT_START_OBJECT_CHANGED, startObjectId);
    }
    
    public void fireFolderViewSettingsChanged() {
        // There is no specific object for this event, so 0 is passed as its ID.
        fireApplicationEvent(ApplicationEventListener.EVENT_FOLDER_VIEW_SETTINGS_CHANGED, 0);
    }
    
    /**
     * Holds a single listener; a new call replaces the previous one, and passing null stops
     * notifications.
     */
    public void setUserActionListener(UserActionListener userActionListener) {
        this.myUserActionListener = userActionListener;
    }

    public void fireUserActionPerformed() {
        if (myUserActionListener != null) {
            myUserActionListener.userActionPerformed();
        }
    }
    
    public int getAppsIconSize() {
        Resources resources = getResources();
        // The dimension is already in pixels: at density 1.5, 48dp gives 72. The cast truncates
        // toward zero.
        return (int) resources.getDimension(android.R.dimen.app_icon_size);
    }
    
    /**
     * Runs the action synchronously when already on the captured thread. Otherwise it posts the
     * action to the handler, so a caller from another thread returns before the action runs.
     */
    public void runOnUIThread(Runnable action) {
        if (Thread.currentThread() == myUIThread) {
            action.run();
        } else {
            myHandler.post(action);
        }
    }
    
    /**
     * The parameters are final so the posted runnable can capture them, and every tracked activity
     * receives the same type and ID.
     */
    private void fireApplicationEvent(final int eventType, final int eventObjectId) {
        runOnUIThread(new Runnable() {
            public void run() {
                for (BaseAFActivity activity : myActivities) {
                    activity.onApplicationEvent(eventType, eventObjectId);
                }
            }
        });
    }

    /**
     * The report text is built first, then the tracked activities are finished and the
     * notification is posted, and the process is killed last. The notification ID is the string
     * resource ID, so a later crash replaces the earlier notification. FLAG_UPDATE_CURRENT makes
     * the pending broadcast carry the newest report text.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(getClass().getName(), "Uncaught exception", ex);
        StringBuilder text = prepareBugReportText(thread, ex); 
        finishAllActivities();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(R.string.unexpected_error, getString(R.string.app_name));
        Notification notification = new Notification(android.R.drawable.stat_notify_error, 
                title, System.currentTimeMillis());
        Intent intent = IntentUtil.prepareExplicitIntent(this,
                Constants.ACTION_REPORT_BUG, BugReporter.class);
        intent.putExtra(Constants.BUG_REPORT_TEXT, text.toString());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, title, getString(R.string.send_bug_report_to_developer), pendingIntent);
        notificationManager.notify(R.string.unexpected_error, notification);
        // Ends the process at once, so nothing may be placed after this call and still be expected
        // to run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Builds the report in this order: separator, system info, two empty lines, then the crashing
     * thread's header and exception trace. After that come a header and stack for every live
     * thread returned by getAllStackTraces, each followed by two empty lines.
     */
    private StringBuilder prepareBugReportText(Thread thread, Throwable ex) {
        StringBuilder text = new StringBuilder();
        text.append(Constants.EMAIL_SEPARATOR);
        HelpUtil.printSystemInfo(this, text);
        text.append(Constants.TWO_EMPTY_LINES);

        StringWriter buffer = new StringWriter(); 
        // The PrintWriter wraps the same StringWriter that the headers are written to, so headers
        // and stack traces appear in the order they are written.
        PrintWriter writer = new PrintWriter(buffer);
        printThreadInfo(buffer, thread);
        ex.printStackTrace(writer);
        buffer.append(Constants.TWO_EMPTY_LINES);
        Map<Thread, StackTraceElement[]> thread2stackTrace = Thread.getAllStackTraces();
        for(Map.Entry<Thread, StackTraceElement[]> entry : thread2stackTrace.entrySet()) {
            printThreadInfo(buffer, entry.getKey());
            printStackTrace(writer, entry.getValue());
            buffer.append(Constants.TWO_EMPTY_LINES);
        }
        text.append(buffer.getBuffer());
        return text;
    }
    
    /**
     * Writes one header line: the thread's toString, its state name, and whether it is the
     * captured UI thread.
     */
    private void printThreadInfo(StringWriter buffer, Thread thread) {
        buffer.write(thread.toString());
        buffer.write(Constants.SPACE); buffer.write(thread.getState().name());
        buffer.write(Constants.SPACE_IS_UI_THREAD_EQ); buffer.write(String.valueOf(thread == myUIThread));
        buffer.write(Constants.NEW_LINE);
    }
    
    /**
     * Wraps the frames in a throwaway Throwable to reuse the standard trace formatting. Because of
     * this, each listed thread's frames are preceded by a plain java.lang.Throwable line.
     */
    private void printStackTrace(PrintWriter writer, StackTraceElement[] stackTrace) {
        Throwable temp = new Throwable();
        temp.setStackTrace(stackTrace);
        temp.printStackTrace(writer);
    }
}
