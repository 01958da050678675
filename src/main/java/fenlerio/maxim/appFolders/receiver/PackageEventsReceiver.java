/*
 * Keeps the stored app list in step with package install, update and removal broadcasts. onReceive
 * takes the package name from the intent data and picks an action by intent action and the
 * replacing flag. Each action wraps a DataProcessor and queues it through performAction, which
 * runs it as a write action on a background thread. Add and update compare the package's current
 * main-intent activities, found by resolvePackage, with the stored entries, so stored apps are
 * keyed by ComponentName.
 */
package fenlerio.maxim.appFolders.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.common.IntentUtil;
import fenlerio.maxim.common.background.BackgroundUtil;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

public class PackageEventsReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // Intent data that does not start with the package scheme yields null, and the event is
        // ignored.
        String packageName = getPackageName(intent.getDataString());
        if (packageName == null) {
            return;
        }
        final PackageManager packageManager = context.getPackageManager();
        String intentAction = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intentAction)) {
            // An ADDED broadcast with the replacing flag is an upgrade, so it reconciles the
            // stored activities instead of only saving them.
            if (isReplacingAction(intent)) {
                processPackageUpdated(packageName, packageManager);
            } else {
                processPackageAdded(packageName, packageManager);
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intentAction)) {
            // A removal that is part of a replace is skipped so the stored entries survive, and
            // the following replacing ADDED broadcast reconciles them.
            if (!isReplacingAction(intent)) {
                processPackageRemoved(packageName);
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intentAction)
                || Intent.ACTION_PACKAGE_CHANGED.equals(intentAction)) {
            processPackageUpdated(packageName, packageManager);
        }
    }

    private String getPackageName(final String dataString) {
        if (dataString.startsWith(Constants.SCHEME_PACKAGE)) {
            return dataString.substring(Constants.SCHEME_PACKAGE.length());
        }
        return null;
    }

    private static void processPackageAdded(final String packageName, final PackageManager packageManager) {
        performAction(new DataProcessor<AFDataManager>() {
            public void process(AFDataManager dataManager) {
                // Every main-intent activity of the new package is saved, and a package without
                // one saves nothing.
                Map<ComponentName, ResolveInfo> map = resolvePackage(packageName, packageManager);
                for (ResolveInfo appInfo : map.values()) {
                    dataManager.saveApp(AFUtil.resolveInfo2AppItem(appInfo, packageManager));
                }
            }
        });
    }

    private static void processPackageUpdated(final String packageName, final PackageManager packageManager) {
        performAction(new DataProcessor<AFDataManager>() {
            public void process(AFDataManager dataManager) {
                // Example: stored A and B with current activities B and C removes A, updates B and
                // saves C.
                Set<ComponentName> dbActivities = dataManager.getAppNamesInPackage(packageName);
                Map<ComponentName, ResolveInfo> systemActivities = resolvePackage(packageName, packageManager);

                // Removals run first, over stored names that no longer resolve.
                for (ComponentName activityInDb : dbActivities) {
                    if (!systemActivities.containsKey(activityInDb)) {
                        dataManager.removeApp(activityInDb);
                    }
                }
                for (Map.Entry<ComponentName, ResolveInfo> systemActivity : systemActivities.entrySet()) {
                    AppItem appItem = AFUtil.resolveInfo2AppItem(systemActivity.getValue(), packageManager);
                    if (dbActivities.contains(systemActivity.getKey())) {
                        dataManager.updateApp(appItem);
                    } else {
                        dataManager.saveApp(appItem);
                    }
                }
            }
        });
    }

    private static void processPackageRemoved(final String packageName) {
        performAction(new DataProcessor<AFDataManager>() {
            public void process(AFDataManager dataManager) {
                dataManager.removeAllAppsInPackage(packageName);
            }
        });
    }

    /**
     * Queries all activities for the main intent, then keeps those in the given package. Keys are
     * built from the package and activity name, so they compare equal to the ComponentNames held
     * by the data manager.
     */
    private static Map<ComponentName, ResolveInfo> resolvePackage(String packageName, PackageManager packageManager) {
        Map<ComponentName, ResolveInfo> packageInfos = new HashMap<ComponentName, ResolveInfo>();
        List<ResolveInfo> allInfos = packageManager.queryIntentActivities(IntentUtil.prepareMainIntent(), 0);
        for (ResolveInfo info : allInfos) {
            if (packageName.equals(info.activityInfo.packageName)) {
                packageInfos.put(new ComponentName(packageName, info.activityInfo.name), info);
            }
        }
        return packageInfos;
    }

    private static boolean isReplacingAction(Intent intent) {
        return intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    }

    private static void performAction(final DataProcessor<AFDataManager> dataProcessor) {
        // onReceive returns at once, and the database work happens later on the background thread.
        BackgroundUtil.performSimpleBackgroundAction(new Runnable() {

            public void run() {
                try {
                    DataUtil.performWriteDataActionInCurrentThread(AFApplication.getInstance(), dataProcessor);
                } catch (Throwable e) {
                    Log.e(PackageEventsReceiver.class.getName(), "Failed to process event", e);
                }
            }
        });
    }
}
