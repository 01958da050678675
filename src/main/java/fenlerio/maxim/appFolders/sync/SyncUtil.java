package fenlerio.maxim.appFolders.sync;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.appFolders.data.object.FolderItem;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.appFolders.data.object.Package;
import fenlerio.maxim.appFolders.icon.FolderIcon;
import fenlerio.maxim.common.IntentUtil;
import fenlerio.maxim.common.background.FinishAction;
import fenlerio.maxim.common.background.ProgressAction;
import fenlerio.maxim.common.background.ProgressCallback;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;
import fenlerio.maxim.common.util.Ref;

/**
 * Keeps the stored apps and packages in step with the PackageManager and loads the items of a
 * folder. The work runs off the UI thread; listeners get their results on it.
 */
public class SyncUtil {

    /**
     * Folder id that asks for every stored app instead of the children of one folder.
     */
    public static final int ALL_APPS = Constants.NO_VALUE;

    /**
     * Folders first, then apps, each by title ignoring case.
     */
    private static final Comparator<Item> ITEMS_COMPARATOR = new Comparator<Item>() {
        @Override
        public int compare(Item first, Item second) {
            final boolean firstIsFolder = first instanceof FolderItem;
            if (firstIsFolder != second instanceof FolderItem) {
                return firstIsFolder ? -1 : 1;
            }
            return first.getTitle().compareToIgnoreCase(second.getTitle());
        }
    };

    private static final ProgressCallback NO_PROGRESS = new ProgressCallback() {
        public void setIndeterminate(boolean indeterminate) {
        }

        public void setMax(int max) {
        }

        public void setProgress(int value) {
        }
    };

    public static void syncChildrenFast(BaseAFActivity activity, boolean withProgress, int folderId,
                                        FolderExistenceChecker checker, FolderPathProvider pathProvider,
                                        DataAction beforeAction, ItemsSyncResultListener listener) {
        sync(activity, withProgress, folderId, checker, pathProvider, false, false, beforeAction, listener);
    }

    public static void syncChildrenFull(BaseAFActivity activity, boolean withProgress, int folderId,
                                        FolderExistenceChecker checker, FolderPathProvider pathProvider,
                                        boolean reload, DataAction beforeAction, ItemsSyncResultListener listener) {
        sync(activity, withProgress, folderId, checker, pathProvider, true, reload, beforeAction, listener);
    }

    /**
     * Brings the package cache in line with the installed packages and gives them, sorted, to
     * the listener. The loading runs in the background.
     */
    public static void syncPackages(final BaseAFActivity activity, final PackagesSyncResultListener listener) {
        final List<Package> packages = new ArrayList<Package>();

        activity.runDataActionInBackground(new DataAction() {
            public void run() throws DBException {
                final PackageManager pm = activity.getPackageManager();
                final List<Package> stored = new ArrayList<Package>();
                performRead(new DataProcessor<AFDataManager>() {
                    public void process(AFDataManager manager) {
                        manager.loadAllPackages(stored);
                    }
                });
                final Map<String, Package> storedByName = new HashMap<String, Package>();
                for (Package pkg : stored) {
                    storedByName.put(pkg.getName(), pkg);
                }
                final boolean reload = AFPreferences.packagesShouldBeReloaded();
                final List<PackageInfo> infos = pm.getInstalledPackages(0);

                performWrite(new DataProcessor<AFDataManager>() {
                    public void process(AFDataManager manager) {
                        for (PackageInfo info : infos) {
                            final Package old = storedByName.remove(info.packageName);
                            if (old == null) {
                                final Package pkg = AFUtil.resolveInfo2Package(info, pm);
                                manager.savePackage(pkg);
                                packages.add(pkg);
                            } else if (reload || old.getVersionCode() != info.versionCode) {
                                final Package pkg = AFUtil.resolveInfo2Package(info, pm);
                                manager.updatePackage(pkg);
                                packages.add(pkg);
                            } else {
                                packages.add(old);
                            }
                        }
                        for (String goneName : storedByName.keySet()) {
                            manager.removePackage(goneName);
                        }
                    }
                });
                AFPreferences.onPackagesWereLoaded();
                Collections.sort(packages);
            }
        }, new Runnable() {
            public void run() {
                listener.onResult(packages);
            }
        });
    }

    /**
     * With progress, the full sync reports its steps in a progress dialog and the fast sync shows a
     * spinner; without, the activity's indeterminate progress shows while the work runs.
     */
    private static void sync(final BaseAFActivity activity, boolean withProgress, final int folderId,
                             final FolderExistenceChecker checker, final FolderPathProvider pathProvider,
                             final boolean syncApps, final boolean reload, final DataAction beforeAction,
                             final ItemsSyncResultListener listener) {
        final List<Item> items = new ArrayList<Item>();
        final Ref<Boolean> folderExists = new Ref<Boolean>(true);
        final Runnable resultAction = new Runnable() {
            public void run() {
                if (folderExists.getValue()) {
                    listener.onResult(items);
                }
            }
        };

        if (!withProgress) {
            activity.setIndeterminateProgressVisibility(true);
            activity.runDataActionInBackground(
                    createSyncAction(activity, NO_PROGRESS, folderId, checker, pathProvider, syncApps, reload,
                                     beforeAction, items, folderExists),
                    new Runnable() {
                        public void run() {
                            activity.setIndeterminateProgressVisibility(false);
                            resultAction.run();
                        }
                    });
        } else if (syncApps) {
            final FinishAction finishAction = new FinishAction(resultAction);
            activity.runWithProgress(R.string.update_data_ellipsis, new ProgressAction() {
                public void run(ProgressCallback callback) {
                    activity.wrapDataAction(
                            createSyncAction(activity, callback, folderId, checker, pathProvider, true, reload,
                                             beforeAction, items, folderExists),
                            finishAction, false).run();
                }
            }, finishAction);
        } else {
            activity.runDataActionWithProgress(R.string.loading_ellipsis,
                    createSyncAction(activity, NO_PROGRESS, folderId, checker, pathProvider, false, false,
                                     beforeAction, items, folderExists),
                    resultAction);
        }
    }

    private static DataAction createSyncAction(final BaseAFActivity activity, final ProgressCallback callback,
                                               final int folderId, final FolderExistenceChecker checker,
                                               final FolderPathProvider pathProvider, final boolean syncApps,
                                               final boolean reload, final DataAction beforeAction,
                                               final List<Item> items, final Ref<Boolean> folderExists) {
        return new DataAction() {
            public void run() throws DBException {
                if (beforeAction != null) {
                    beforeAction.run();
                }
                if (checker != null) {
                    performRead(new DataProcessor<AFDataManager>() {
                        public void process(AFDataManager manager) {
                            folderExists.setValue(checker.checkFolderExists(manager));
                        }
                    });
                    if (!folderExists.getValue()) {
                        return;
                    }
                }
                if (syncApps) {
                    syncApps(activity.getPackageManager(), reload, callback);
                }
                performRead(new DataProcessor<AFDataManager>() {
                    public void process(AFDataManager manager) {
                        if (folderId == ALL_APPS) {
                            manager.loadAllApps(items);
                        } else {
                            manager.loadChildItems(folderId, pathProvider.getFolderPath(), items);
                        }
                    }
                });
                if (syncApps) {
                    if (reload) {
                        FolderIcon.reloadStandardIcons();
                        performWrite(new UpdateFolderIconsProcessor(callback, items));
                    }
                    AFPreferences.onAppsWereLoaded();
                }
                Collections.sort(items, ITEMS_COMPARATOR);
            }
        };
    }

    /**
     * New launcher activities are saved, gone ones removed, and changed ones (every one with
     * reload) updated; then the map loses the entries of removed apps.
     */
    private static void syncApps(PackageManager pm, boolean reload, ProgressCallback callback) throws DBException {
        final List<AppItem> stored = new ArrayList<AppItem>();
        performRead(new DataProcessor<AFDataManager>() {
            public void process(AFDataManager manager) {
                manager.loadAllApps(stored);
            }
        });
        final Map<ComponentName, AppItem> storedByName = new HashMap<ComponentName, AppItem>();
        for (AppItem app : stored) {
            storedByName.put(app.getName(), app);
        }

        final List<ResolveInfo> infos = pm.queryIntentActivities(IntentUtil.prepareMainIntent(), 0);
        final Ref<Boolean> addedToDefaultFolder = new Ref<Boolean>(false);
        callback.setIndeterminate(false);
        callback.setMax(infos.size());
        for (int i = 0, size = infos.size(); i < size; i++) {
            callback.setProgress(i);
            final ResolveInfo info = infos.get(i);
            final String packageName = info.activityInfo.packageName;
            final AppItem old = storedByName.remove(new ComponentName(packageName, info.activityInfo.name));
            if (old == null) {
                performWrite(new SaveAppProcessor(addedToDefaultFolder, AFUtil.resolveInfo2AppItem(info, pm)));
            } else if (reload || old.getVersionCode() != AFUtil.getVersion(packageName, pm)) {
                performWrite(new UpdateAppProcessor(AFUtil.resolveInfo2AppItem(info, pm)));
            }
        }
        for (AppItem gone : storedByName.values()) {
            performWrite(new RemoveAppProcessor(gone));
        }
        performWrite(new UpdateMapProcessor());
    }

    private static void performRead(DataProcessor<AFDataManager> processor) throws DBException {
        DataUtil.performReadDataActionInCurrentThread(AFApplication.getInstance(), processor);
    }

    private static void performWrite(DataProcessor<AFDataManager> processor) throws DBException {
        DataUtil.performWriteDataActionInCurrentThread(AFApplication.getInstance(), processor);
    }
}
