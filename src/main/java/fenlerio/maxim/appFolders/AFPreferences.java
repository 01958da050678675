/*
 * Reads and writes the app's settings in one private SharedPreferences file through static
 * methods, each read going through get() and each write through the generic update(), which fills
 * an editor, commits it and then tells the application that data changed. It records the locale
 * and icon size at which apps and packages were last loaded, so callers can decide whether to
 * reload. It also stores the start object and default folder together with their ancestor ids,
 * looked up in the database at save time, so later membership checks need no database access.
 * Changes to the start object, default folder and folder view settings are announced through the
 * application's fire methods, and checkIfUpdated compares the stored preferences version with the
 * app version to show change notes and run migrations.
 */
package fenlerio.maxim.appFolders;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.FolderItem;
import fenlerio.maxim.appFolders.data.object.FolderViewType;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.appFolders.update.SecurityInformation;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

public class AFPreferences {

    /**
     * Guards the apps-were-loaded flag: the read in wereAppsLoaded and each put of that flag onto
     * an editor happen inside this monitor, and it is public so other code can synchronize on the
     * same object.
     */
    public static final Object ourAppsWereLoadedLock = new Object();

    /**
     * Records a finished app load by setting the loaded flag and storing the current locale and
     * icon size, the two values appsShouldBeReloaded later compares against.
     */
    public static void onAppsWereLoaded() {
        update(new PreferencesUpdater<RuntimeException>() {
            @Override
            public void update(final SharedPreferences.Editor e) {
                synchronized (ourAppsWereLoadedLock) {
                    e.putBoolean(Constants.APPS_WERE_LOADED, true);
                }
                e.putString(Constants.LOADED_APPS_LOCALE, getCurrentLocale());
                e.putInt(Constants.LOADED_APPS_ICON_SIZE, getOurApp().getAppsIconSize());
            }
        });
    }

    public static void onPackagesWereLoaded() {
        update(new PreferencesUpdater<RuntimeException>() {
            @Override
            public void update(SharedPreferences.Editor e) {
                e.putString(Constants.LOADED_PACKAGES_LOCALE, getCurrentLocale());
            }
        });
    }

    /**
     * True when no load has been recorded, or the locale or icon size changed since then; for
     * example, stored locale en_US with current de_DE gives true even when the flag is set.
     * Missing keys fall back to the Constants defaults.
     */
    public static boolean appsShouldBeReloaded() {
        return !wereAppsLoaded() ||
                !getCurrentLocale().equals(get().getString(
                        Constants.LOADED_APPS_LOCALE, Constants.DEFAULT_LOADED_APPS_LOCALE)) ||
                getOurApp().getAppsIconSize() != get().getInt(
                        Constants.LOADED_APPS_ICON_SIZE, Constants.DEFAULT_LOADED_APPS_ICON_SIZE);
    }

    /**
     * Only the locale is compared for packages; icon size plays no part here.
     */
    public static boolean packagesShouldBeReloaded() {
        return !getCurrentLocale().equals(get().getString(
                Constants.LOADED_PACKAGES_LOCALE, Constants.DEFAULT_LOADED_PACKAGES_LOCALE));
    }

    public static boolean wereAppsLoaded() {
        synchronized (ourAppsWereLoadedLock) {
            return get().getBoolean(Constants.APPS_WERE_LOADED, Constants.DEFAULT_APPS_WERE_LOADED);
        }
    }

    public static void setAppsWereLoaded(final boolean appsWereLoaded) {
        update(new PreferencesUpdater<RuntimeException>() {
            @Override
            public void update(SharedPreferences.Editor e) {
                synchronized (ourAppsWereLoadedLock) {
                    e.putBoolean(Constants.APPS_WERE_LOADED, appsWereLoaded);
                }
            }
        });
    }

    public static boolean mustCloseFolderOnAppLaunch() {
        return get().getBoolean(Constants.MUST_CLOSE_FOLDER_ON_APP_LAUNCH, Constants.DEFAULT_MUST_CLOSE_FOLDER_ON_APP_LAUNCH);
    }

    /**
     * Reads the current value and writes its negation as two separate preference operations.
     */
    public static void toggleMustCloseFolderOnAppLaunch() {
        toggleSetting(Constants.MUST_CLOSE_FOLDER_ON_APP_LAUNCH, mustCloseFolderOnAppLaunch());
    }

    public static boolean shouldChooseIconOnFolderCreating() {
        return get().getBoolean(Constants.SHOULD_CHOOSE_ICON_ON_FOLDER_CREATING, Constants.DEFAULT_SHOULD_CHOOSE_ICON_ON_FOLDER_CREATING);
    }

    public static void setChooseIconOnFolderCreating(final boolean value) {
        updateSetting(Constants.SHOULD_CHOOSE_ICON_ON_FOLDER_CREATING, value);
    }

    public static boolean mustShowChangeNotesAfterUpdate() {
        return get().getBoolean(Constants.MUST_SHOW_CHANGE_NOTES_AFTER_UPDATE, Constants.DEFAULT_MUST_SHOW_CHANGE_NOTES_AFTER_UPDATE);
    }

    public static void setShowChangeNotesAfterUpdate(final boolean value) {
        updateSetting(Constants.MUST_SHOW_CHANGE_NOTES_AFTER_UPDATE, value);
    }

    public static boolean shouldChooseIconOnFolderShortcutCreating() {
        return get().getBoolean(Constants.SHOULD_CHOOSE_ICON_ON_FOLDER_SHORTCUT_CREATING, Constants.DEFAULT_SHOULD_CHOOSE_ICON_ON_FOLDER_SHORTCUT_CREATING);
    }

    public static void setChooseIconOnFolderShortcutCreating(final boolean value) {
        updateSetting(Constants.SHOULD_CHOOSE_ICON_ON_FOLDER_SHORTCUT_CREATING, value);
    }

    public static int getLastAppInfoTrackDay() {
        return get().getInt(Constants.LAST_APP_INFO_TRACK_DAY, Constants.DEFAULT_LAST_APP_INFO_TRACK_DAY);
    }

    public static void setLastAppInfoTrackDay(final int day) {
        updateSetting(Constants.LAST_APP_INFO_TRACK_DAY, day);
    }

    public static int getSecurityInformationVersion() {
        return get().getInt(Constants.SECURITY_INFORMATION_VERSION, Constants.DEFAULT_SECURITY_INFORMATION_VERSION);
    }

    public static void setSecurityInformationVersion(final int version) {
        updateSetting(Constants.SECURITY_INFORMATION_VERSION, version);
    }

    public static FolderViewType getDefaultFolderViewType() {
        return FolderViewType.getById(getDefaultFolderViewTypeId());
    }

    /**
     * Stores the view type's id rather than the type itself, defaulting to the id of
     * DEFAULT_DEFAULT_FOLDER_VIEW_TYPE, so getId and getById must agree for a saved setting to
     * come back as the same type.
     */
    public static int getDefaultFolderViewTypeId() {
        return get().getInt(Constants.DEFAULT_FOLDER_VIEW_TYPE_ID, Constants.DEFAULT_DEFAULT_FOLDER_VIEW_TYPE.getId());
    }

    public static void setDefaultFolderViewType(final FolderViewType folderViewType) {
        // Read before the write so the listener call below happens only when the type changes; the
        // comparison uses != and so checks object identity.
        final FolderViewType oldDefaultFolderViewType = getDefaultFolderViewType();
        updateSetting(Constants.DEFAULT_FOLDER_VIEW_TYPE_ID, folderViewType.getId());
        if (folderViewType != oldDefaultFolderViewType) {
            getOurApp().fireFolderViewSettingsChanged();
        }
    }

    public static boolean mustShareFolderViewType() {
        return get().getBoolean(Constants.MUST_SHARE_FOLDER_VIEW_TYPE, Constants.DEFAULT_MUST_SHARE_FOLDER_VIEW_TYPE);
    }

    public static void toggleMustShareFolderViewType() {
        toggleSetting(Constants.MUST_SHARE_FOLDER_VIEW_TYPE, mustShareFolderViewType());
        // Unlike setDefaultFolderViewType, this notifies listeners on every toggle.
        getOurApp().fireFolderViewSettingsChanged();
    }

    public static boolean mustShowHints() {
        return get().getBoolean(Constants.MUST_SHOW_HINTS, Constants.DEFAULT_MUST_SHOW_HINTS);
    }

    public static void toggleMustShowHints() {
        toggleSetting(Constants.MUST_SHOW_HINTS, mustShowHints());
    }

    private static void toggleSetting(final String key, final boolean oldValue) {
        updateSetting(key, !oldValue);
    }

    /**
     * Each call builds and commits its own editor, so every setting write is a separate commit
     * followed by onDataChanged.
     */
    public static void updateSetting(final String key, final boolean value) {
        update(new PreferencesUpdater<RuntimeException>() {
            @Override
            public void update(SharedPreferences.Editor e) {
                e.putBoolean(key, value);
            }
        });
    }

    public static void updateSetting(final String key, final int value) {
        update(new PreferencesUpdater<RuntimeException>() {
            @Override
            public void update(SharedPreferences.Editor e) {
                e.putInt(key, value);
            }
        });
    }

    public static int getStartObjectId() {
        return get().getInt(Constants.START_OBJECT_ID, Constants.DEFAULT_START_OBJECT_ID);
    }

    public static void setStartObjectId(final int objectId) throws DBException {
        // Captured before the write so fireStartObjectChanged runs only when the id differs; it
        // runs after the commit, so listeners that read preferences see the new id.
        final int oldStartObjectId = getStartObjectId();
        update(new PreferencesUpdater<DBException>() {
            @Override
            public void update(final SharedPreferences.Editor e) throws DBException {
                final List<Integer> parentIds = new ArrayList<Integer>();
                // For SETTINGS_ID no database lookup is made, so the stored parent string is built
                // from an empty list.
                if(objectId != Constants.SETTINGS_ID) {
                    // The read runs synchronously inside the editor callback; if it throws
                    // DBException, update() never reaches commit, so neither the id nor the parent
                    // list is saved.
                    DataUtil.performReadDataActionInCurrentThread(getOurApp(), new DataProcessor<AFDataManager>() {
                        @Override
                        public void process(final AFDataManager dataManager) {
                            dataManager.loadParentIds(objectId, parentIds);
                        }
                    });
                }

                // The id and its parent list go into the same commit, keeping the pair consistent
                // for isStartFolderOrItsParent and containsDefaultOrStartFolderOrItsParent.
                e.putInt(Constants.START_OBJECT_ID, objectId);
                e.putString(Constants.START_FOLDER_PARENT_IDS, AFUtil.makeString(parentIds));
            }
        });
        if(oldStartObjectId != objectId) {
            getOurApp().fireStartObjectChanged(objectId);
        }
    }

    public static int getDefaultFolderId() {
        return get().getInt(Constants.DEFAULT_FOLDER_ID, Constants.DEFAULT_DEFAULT_FOLDER_ID);
    }

    public static void setDefaultFolderId(final int folderId) throws DBException {
        final int oldDefaultFolderId = getDefaultFolderId();
        update(new PreferencesUpdater<DBException>() {
            @Override
            public void update(final SharedPreferences.Editor e) throws DBException {
                final List<Integer> parentIds = new ArrayList<Integer>();
                // Unlike setStartObjectId, every id gets a parent lookup here, with no SETTINGS_ID
                // exception.
                DataUtil.performReadDataActionInCurrentThread(getOurApp(), new DataProcessor<AFDataManager>() {
                    @Override
                    public void process(final AFDataManager dataManager) {
                        dataManager.loadParentIds(folderId, parentIds);
                    }
                });

                e.putInt(Constants.DEFAULT_FOLDER_ID, folderId);
                e.putString(Constants.DEFAULT_FOLDER_PARENT_IDS, AFUtil.makeString(parentIds));
            }
        });
        if (oldDefaultFolderId != folderId) {
            getOurApp().fireDefaultFolderChanged(folderId);
        }
    }

    public static boolean isDefaultFolder(final int folderId) {
        return folderId == getDefaultFolderId();
    }

    public static boolean isStartFolder(final int folderId) {
        return folderId == getStartObjectId();
    }

    /**
     * Checks against the ancestor ids saved by setDefaultFolderId rather than querying the
     * database.
     */
    public static boolean isDefaultFolderOrItsParent(final int folderId) {
        return isDefaultFolder(folderId) ||
                getDefaultFolderParentIds().contains(folderId);
    }

    public static boolean isStartFolderOrItsParent(final int folderId) {
        final int startObjectId = getStartObjectId();
        // When the start object is SETTINGS_ID, no folder counts as the start folder or its
        // parent, whatever parent ids are stored.
        return startObjectId != Constants.SETTINGS_ID &&
                (folderId == startObjectId || getStartFolderParentIds().contains(folderId));
    }

    public static boolean containsDefaultOrStartFolderOrItsParent(final Set<Item> items) {
        // Collects the default and start ids with both ancestor lists; unlike
        // isStartFolderOrItsParent, the start id is added even when it is SETTINGS_ID.
        final Set<Integer> notAllowedIds = new HashSet<Integer>();
        notAllowedIds.add(getDefaultFolderId());
        notAllowedIds.add(getStartObjectId());
        notAllowedIds.addAll(getDefaultFolderParentIds());
        notAllowedIds.addAll(getStartFolderParentIds());

        for (final Item item : items) {
            // Only FolderItem entries are checked, by folder id; other items never match, and an
            // empty set returns false.
            if ((item instanceof FolderItem) && notAllowedIds.contains(((FolderItem) item).getFolderId())) {
                return true;
            }
        }

        return false;
    }

    public static Collection<Integer> getDefaultFolderParentIds() {
        return AFUtil.parseIntegersArrayList(
                get().getString(Constants.DEFAULT_FOLDER_PARENT_IDS, Constants.DEFAULT_DEFAULT_FOLDER_PARENT_IDS));
    }

    private static Collection<Integer> getStartFolderParentIds() {
        return AFUtil.parseIntegersArrayList(
                get().getString(Constants.START_FOLDER_PARENT_IDS, Constants.DEFAULT_START_FOLDER_PARENT_IDS));
    }

    /**
     * Runs after the security information step. When the app version is newer than the stored
     * preferences version, it either shows change notes, handing them finishAction, or runs
     * finishAction directly, then migrates and stores the new version. If the app version is
     * NO_VALUE, nothing in the callback runs, finishAction included.
     */
    public static void checkIfUpdated(final BaseAFActivity context, final Runnable finishAction) {
        SecurityInformation.showIfNeeded(context, new Runnable() {
            @Override
            public void run() {
                final int appVersion = getOurApp().getVersion();
                if (appVersion != Constants.NO_VALUE) {
                    final int preferencesVersion = getVersion();
                    if (appVersion > preferencesVersion) {
                        if (mustShowChangeNotesAfterUpdate()) {
                            context.showChangeNotesDialog(finishAction);
                        } else {
                            performIfNeeded(finishAction);
                        }
                        // Runs in both branches once finishAction has been handed off, so the
                        // stored version catches up with the app version and the next check takes
                        // the else branch.
                        update(context, preferencesVersion, appVersion);
                    } else {
                        performIfNeeded(finishAction);
                    }
                }
            }
        });
    }

    /**
     * Fetched from the application on each call in private mode; every read and write in this
     * class goes through it.
     */
    public static SharedPreferences get() {
        return getOurApp().getSharedPreferences(Constants.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * finishAction may be null, in which case nothing runs.
     */
    private static void performIfNeeded(final Runnable finishAction) {
        if (finishAction != null) {
            finishAction.run();
        }
    }

    /**
     * Applies migrations keyed on the version being upgraded from; only a stored version of
     * exactly 12 triggers the extra steps, and any other value just records toVersion.
     */
    private static void update(final BaseAFActivity context, final int fromVersion, final int toVersion) {
        if (fromVersion == 12) {
            AFUtil.openObjectOnStart(getStartObjectId(), context, null);
            update(new PreferencesUpdater<RuntimeException>() {
                @Override
                public void update(final SharedPreferences.Editor e) {
                    // Removes this stored key; no method in this class reads it.
                    e.remove("fenlerio.maxim.appFolders.preferences.isGridView");
                }
            });
        }

        setVersion(toVersion);
    }

    private static int getVersion() {
        return get().getInt(Constants.PREFERENCES_VERSION, Constants.DEFAULT_PREFERENCES_VERSION);
    }

    private static void setVersion(final int version) {
        updateSetting(Constants.PREFERENCES_VERSION, version);
    }

    /**
     * Uses Locale.toString, for example en_US, so stored and current values compare as plain
     * strings.
     */
    private static String getCurrentLocale() {
        return getOurApp().getResources().getConfiguration().locale.toString();
    }

    private static AFApplication getOurApp() {
        return AFApplication.getInstance();
    }

    /**
     * The type parameter lets a callback declare a checked exception such as DBException, while
     * callbacks typed with RuntimeException need no throws clause at the call site.
     */
    private interface PreferencesUpdater<T extends Throwable> {

        void update(SharedPreferences.Editor e) throws T;

    }

    /**
     * If the callback throws, commit and onDataChanged are skipped and the editor's pending
     * changes are dropped; commit writes synchronously, so the values are persisted before
     * onDataChanged runs.
     */
    private static <T extends Throwable> void update(final PreferencesUpdater<T> updater) throws T {
        final SharedPreferences.Editor editor = get().edit();
        updater.update(editor);
        editor.commit();

        getOurApp().onDataChanged();
    }

}
