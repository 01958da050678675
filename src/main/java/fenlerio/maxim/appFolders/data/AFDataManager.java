/*
 * Stores a folder tree, the apps filed into its folders and a cache of installed packages in one
 * SQLite database, and exports or imports the tree as XML elements. The folder table links folders
 * through parent_id, with the root being the folder whose parent_id is NULL; folder_view keeps one
 * view type per folder, and map joins folder ids to apps keyed by package plus activity. Most
 * writes tell the application which folders changed through fireFolderContentChanged, while
 * methods tagged DoesNotFireFolderContentChangedEvent leave that to their caller. Apps left
 * without any map row are moved into the default folder by updateNotInFolderApps, and close()
 * reports such a move to the application once.
 */
package fenlerio.maxim.appFolders.data;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.appFolders.data.object.FolderItem;
import fenlerio.maxim.appFolders.data.object.FolderTreeNode;
import fenlerio.maxim.appFolders.data.object.FolderViewType;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.appFolders.data.object.Package;
import fenlerio.maxim.appFolders.external.AFExternalizer;
import fenlerio.maxim.appFolders.icon.FolderIcon;
import fenlerio.maxim.appFolders.icon.IconUtil;
import fenlerio.maxim.common.ComparingUtil;
import fenlerio.maxim.common.background.ProgressCallback;
import fenlerio.maxim.common.base64.Base64Util;
import fenlerio.maxim.common.data.DataManager;
import fenlerio.maxim.common.database.SQLResultProcessor;
import fenlerio.maxim.common.database.SQLRunner;
import fenlerio.maxim.common.util.Ref;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AFDataManager implements DataManager {

    /**
     * Marks methods that write data but do not call fireFolderContentChanged, so callers know they
     * must fire it themselves; CLASS retention keeps the mark in bytecode but not at runtime.
     */
    @Retention(RetentionPolicy.CLASS)
    @Target(ElementType.METHOD)
    private @interface DoesNotFireFolderContentChangedEvent {}

    private static final String APP_NAME_ATTRIBUTE = "name";
    private static final String APP_TITLE_ATTRIBUTE = "title";
    /**
     * Read only by the backward-compatibility branch of readFolderExternal, for entries that name
     * an activity without a package.
     */
    @Deprecated
    private static final String APP_ACTIVITY_ATTRIBUTE = "activity";
    private static final String APP_ELEMENT = "application";

    private static final String FOLDER_NAME_ATTRIBUTE = "name";
    private static final String FOLDER_ICON_ATTRIBUTE = "icon";
    private static final String FOLDER_VIEW_TYPE_ATTRIBUTE = "viewType";
    private static final String FOLDER_ELEMENT = "folder";

    /**
     * Package name used in map rows imported from entries that had only an activity; saveApp later
     * copies those rows to the real package once an app with that activity is installed.
     */
    private static final String UNKNOWN_PACKAGE = "UNKNOWN_PACKAGE";

    /**
     * Sorts sibling folders by title ignoring case; updateChildren applies it, so an exported tree
     * lists "apps" and "Apps" next to each other.
     */
    private static final Comparator<FolderTreeNode> FOLDERS_COMPARATOR = new Comparator<FolderTreeNode>() {
        @Override
        public int compare(FolderTreeNode first, FolderTreeNode second) {
            return first.getTitle().compareToIgnoreCase(second.getTitle());
        }
    };

    private final SQLRunner mySQLRunner;
    private final AFApplication myApplication;
    /**
     * Set by updateNotInFolderApps(true) when it moved apps into the default folder, and read by
     * close() to notify the application once per manager.
     */
    private boolean myNotInFolderAppsUpdated;

    public AFDataManager(Context context) {
        myApplication = AFApplication.getInstance();
        myNotInFolderAppsUpdated = false;
        // Every query of this manager goes through this runner, which owns the DatabaseHelper
        // connection until close().
        mySQLRunner = new SQLRunner(new DatabaseHelper(context));
    }

    /**
     * Adds the child folders before the apps, so callers that keep insertion order show folders
     * first.
     */
    public void loadChildItems(final int folderId, final String folderPath, Collection<Item> result) {
        loadChildFolders(folderId, folderPath, result);
        loadChildApps(folderId, result);
    }

    public void loadChildFolders(final int folderId, final String folderPath, final Collection<? super FolderItem> result) {
        // The folder id is an int, so concatenating it into the SQL cannot change the statement's
        // shape.
        final String sql = "SELECT id, title, icon FROM folder WHERE parent_id = " + folderId;

        mySQLRunner.executeRead(sql, new SQLResultProcessor<Void>() {
            @Override
            public Void process(Cursor cursor) {
                while (cursor.moveToNext()) {
                    int childId = cursor.getInt(0);
                    // The icon column may be NULL, in which case FolderIcon receives null rather
                    // than an empty array.
                    FolderIcon folderIcon = new FolderIcon(childId, getNullableBlob(cursor, 2));
                    result.add(new FolderItem(childId, folderPath, cursor.getString(1), folderIcon));                }

                return null;
            }
        });
    }

    /**
     * The inner join returns only map rows whose app also has a row in app, so placeholder rows
     * with UNKNOWN_PACKAGE or rows for removed apps do not appear.
     */
    public void loadChildApps(final int folderId, final Collection<? super AppItem> result) {
        final String sql = "SELECT app.package, app.activity, app.version, app.title, app.custom_title, app.icon " +
                           "FROM map INNER JOIN app ON map.app_package = app.package AND map.app_activity = app.activity " +
                           "WHERE map.folder_id = " + folderId;

        mySQLRunner.executeRead(sql, createAppsProcessor(result));
    }

    public void loadAllApps(final Collection<? super AppItem> result) {
        final String sql = "SELECT package, activity, version, title, custom_title, icon FROM app";

        mySQLRunner.executeRead(sql, createAppsProcessor(result));
    }

    /**
     * An app may be filed in several folders, so the result is a set of ids.
     */
    public void loadAppFolderIds(final ComponentName appName, Set<Integer> result) {
        final String sql = "SELECT folder_id FROM map WHERE app_package = ? AND app_activity = ?";

        mySQLRunner.executeRead(sql, createIntegersProcessor(result), appName.getPackageName(), appName.getClassName());
    }

    /**
     * An empty path gives defaultFolderId; otherwise the first path element must be the root's
     * title, because the search starts at the folder with a NULL parent.
     */
    public int findFolderIdByPath(String folderPath, int defaultFolderId) {
        String[] parts = AFUtil.splitPathToElements(folderPath);

        return (parts.length == 0 ? defaultFolderId : doFindFolderIdByPath(parts, 0, null, defaultFolderId));
    }

    /**
     * Files every unfiled app into the default folder before exporting, passing false so the
     * export does not set the close() notification flag.
     */
    public void writeExternal(Element element) {
        updateNotInFolderApps(false);
        writeFolderExternal(buildFoldersTree(), element);
    }

    /**
     * Clears every table except the root folder and its view row before importing, so the file
     * replaces the current tree instead of merging into it.
     */
    public void readExternal(Element element) {
        clearDataBase();

        Element rootFolder = AFExternalizer.findChildElementByTag(element, FOLDER_ELEMENT);
        if (rootFolder != null) {
            String rootName = rootFolder.getAttribute(FOLDER_NAME_ATTRIBUTE);
            if (rootName != null) {
                updateRootFolderName(rootName);
            }

            // The root folder already exists, so its view type is updated in place rather than
            // inserted.
            setFolderViewType(Constants.ROOT_FOLDER_ID, FolderViewType.getByName(rootFolder.getAttribute(FOLDER_VIEW_TYPE_ATTRIBUTE)));
            readFolderExternal(Constants.ROOT_FOLDER_ID, rootFolder);
        }
    }

    public Set<Integer> getAppFolderIds(ComponentName appName) {
        Set<Integer> result = new HashSet<>();

        loadAppFolderIds(appName, result);

        return result;
    }

    /**
     * Reads map alone, so the result also contains placeholder entries whose app has no row in
     * app.
     */
    public void loadFolderAppNames(int folderId, Set<ComponentName> result) {
        final String sql = "SELECT app_package, app_activity FROM map WHERE folder_id = " + folderId;

        mySQLRunner.executeRead(sql, createComponentNameProcessor(result));
    }

    /**
     * Inserting at index 0 leaves the ancestors root-first: for folder 7 under folder 4 under root
     * 1, the result becomes [1, 4]. The loop stops when getFolderParentId returns null.
     */
    public void loadParentIds(int folderId, List<Integer> result) {
        Integer parentId = getFolderParentId(folderId);

        while (parentId != null) {
            result.add(0, parentId);
            parentId = getFolderParentId(parentId);
        }
    }

    public void loadAllAppNames(Set<ComponentName> result) {
        final String sql = "SELECT package, activity FROM app";

        mySQLRunner.executeRead(sql, createComponentNameProcessor(result));
    }

    /**
     * The title column may be NULL and is then passed to Package as null.
     */
    public void loadAllPackages(final List<Package> result) {
        final String sql = "SELECT package, version, title FROM all_packages_cache";

        mySQLRunner.executeRead(sql, new SQLResultProcessor<Void>() {
            @Override
            public Void process(Cursor cursor) {
                while (cursor.moveToNext()) {
                    result.add(new Package(cursor.getString(0), cursor.getInt(1),
                                           cursor.isNull(2) ? null : cursor.getString(2)));
                }

                return null;
            }
        });
    }

    /**
     * Depth-first walk that includes the starting folder; a set is used so an id met twice is
     * stored once.
     */
    public void collectFolderIdsFromRoot(int rootFolderId, Set<Integer> folderIds) {
        folderIds.add(rootFolderId);

        for (int childFolderId : getChildFolderIds(rootFolderId)) {
            collectFolderIdsFromRoot(childFolderId, folderIds);
        }
    }

    public boolean folderExists(int folderId) {
        return (mySQLRunner.getInt("SELECT count(id) FROM folder WHERE id = " + folderId) > 0);
    }

    /**
     * Compares the app's current folders with the wanted ones and touches only the difference:
     * with old {3, 5} and new {5, 8}, the row for folder 3 is deleted, one for 8 is inserted,
     * events fire for 3 and 8, and folder 5 is left alone.
     */
    public void setAppFolders(ComponentName appName, Set<Integer> newFolderIds) {
        Set<Integer> oldFolderIds = getAppFolderIds(appName);

        for (int oldFolderId : oldFolderIds) {
            if (!newFolderIds.contains(oldFolderId)) {
                String sql = "DELETE FROM map WHERE app_package = ? AND app_activity = ? AND folder_id = ?";
                mySQLRunner.executeWrite(sql, appName.getPackageName(), appName.getClassName(), oldFolderId);

                myApplication.fireFolderContentChanged(oldFolderId);
            }
        }

        for (int newFolderId : newFolderIds) {
            if (!oldFolderIds.contains(newFolderId)) {
                insertEntryIfNeeded(newFolderId, appName);

                myApplication.fireFolderContentChanged(newFolderId);
            }
        }

        // If the app was removed from all folders it now lands in the default folder, with the
        // close() notification requested.
        updateNotInFolderApps(true);
    }

    /**
     * When the folder already holds exactly these apps nothing is written and no event fires;
     * otherwise all its rows are replaced.
     */
    public void setFolderApps(int folderId, Set<ComponentName> newAppNames) {
        Set<ComponentName> oldAppNames = new HashSet<>();
        loadFolderAppNames(folderId, oldAppNames);

        if (!oldAppNames.equals(newAppNames)) {
            mySQLRunner.executeWrite("DELETE FROM map WHERE folder_id = ?", folderId);

            for (ComponentName appName : newAppNames) {
                insertEntryIfNeeded(folderId, appName);
            }

            myApplication.fireFolderContentChanged(folderId);
            // Apps that were only in this folder and are not in newAppNames have no map row left,
            // so they move to the default folder here.
            updateNotInFolderApps(true);
        }
    }

    /**
     * An empty argument list does nothing; the caller must fire the content-changed event for
     * folderId itself, as moveItems does.
     */
    @DoesNotFireFolderContentChangedEvent
    public void removeAppsFromFolder(int folderId, ComponentName... appNames) {
        int appCount = appNames.length;

        if (appCount != 0) {
            // The always-false seed "0 = 1" lets every app clause start with OR; for two apps the
            // condition reads (0 = 1 OR (...) OR (...)).
            StringBuilder sql = new StringBuilder("DELETE FROM map WHERE folder_id = ? AND (0 = 1");
            // Slot 0 holds the folder id and each app takes the next two slots: with two apps the
            // array is [folderId, package0, class0, package1, class1].
            Object[] args = new Object[1 + 2 * appCount];

            args[0] = folderId;
            for (int i = 0; i < appCount; i++) {
                sql.append(" OR (app_package = ? AND app_activity = ?)");
                ComponentName appName = appNames[i];
                args[2 * i + 1] = appName.getPackageName();
                args[2 * i + 2] = appName.getClassName();
            }
            sql.append(")");

            mySQLRunner.executeWrite(sql.toString(), args);
            updateNotInFolderApps(true);
        }
    }

    public Set<ComponentName> getAppNamesInPackage(String packageName) {
        String sql = "SELECT package, activity FROM app WHERE package = ?";

        // Passing null makes the processor allocate a new set, which executeRead then returns.
        return mySQLRunner.executeRead(sql, createComponentNameProcessor(null), packageName);
    }

    /**
     * Files every app that has no map row into the default folder, firing one event for that
     * folder when anything moved.
     */
    public void updateNotInFolderApps(boolean notifyApplicationIfNeeded) {
        // Counted before the insert below, because afterwards every app has a row and the count
        // would be zero.
        boolean updateRequired = mySQLRunner.getInt(
                "SELECT count(*) FROM app WHERE not exists (SELECT folder_id FROM map WHERE app_package = package" +
                " AND app_activity = activity)") > 0;

        int notInFolderAppsFolderId = AFPreferences.getDefaultFolderId();
        mySQLRunner.executeWrite(
                "INSERT INTO map (app_package, app_activity, folder_id) SELECT package, activity, ? FROM app WHERE" +
                " not exists (SELECT folder_id FROM map WHERE app_package = package AND app_activity = activity)",
                notInFolderAppsFolderId);

        if (updateRequired) {
            myApplication.fireFolderContentChanged(notInFolderAppsFolderId);

            // Only callers passing true set the flag, so close() tells the application about the
            // move only for those calls.
            if (notifyApplicationIfNeeded) {
                myNotInFolderAppsUpdated = true;
            }
        }
    }

    /**
     * Removes map rows whose app has no row in app and fires one event per folder that lost
     * entries.
     */
    public void updateMap() {
        final String findFolderIdsSql = "SELECT DISTINCT folder_id FROM map WHERE not exists" +
                " (SELECT package, activity FROM app WHERE package = app_package AND activity = app_activity)";

        // The affected folder ids are read before the delete, since afterwards the rows naming
        // them are gone.
        Set<Integer> folderIds = mySQLRunner.executeRead(findFolderIdsSql, createIntegersProcessor(null));

        String deleteSql = "DELETE FROM map WHERE not exists" +
                " (SELECT package, activity FROM app WHERE package = app_package AND activity = app_activity)";

        mySQLRunner.executeWrite(deleteSql);

        for (Integer folderId : folderIds) {
            myApplication.fireFolderContentChanged(folderId); // send "folder content changed" event
        }
    }

    /**
     * Loads all folders in one query, groups them by parent id, then links the groups into a tree
     * from the root down with paths and sorted children.
     */
    public FolderTreeNode buildFoldersTree() {
        final Map<Integer, List<FolderTreeNode>> parentId2children = new HashMap<>();
        final String sql = "SELECT id, parent_id, title, icon FROM folder";

        mySQLRunner.executeRead(sql, new SQLResultProcessor<Void>() {
            @Override
            public Void process(Cursor cursor) {
                while (cursor.moveToNext()) {
                    Integer parentId = getNullableInt(cursor, 1);
                    int id = cursor.getInt(0);
                    FolderIcon folderIcon = new FolderIcon(id, getNullableBlob(cursor, 3));
                    // The root's parent_id is NULL, so it is grouped under the null key, which
                    // HashMap accepts.
                    AFUtil.put(parentId2children, parentId, new FolderTreeNode(id, cursor.getString(2), folderIcon));
                }

                return null;
            }
        });

        // Requires at least one folder with a NULL parent, as onCreate creates; the first one in
        // that group becomes the root.
        FolderTreeNode root = parentId2children.get(null).get(0);
        // The root's path is its own title, and every child path below is built from it in
        // updateChildren.
        root.setFolderPath(root.getTitle());
        updateChildren(root, parentId2children);

        return root;
    }

    /**
     * Inserts the package into the cache or, if its name is already there, overwrites version and
     * title.
     */
    public void savePackage(Package pkg) {
        String packageName = pkg.getName();

        if (packageExists(packageName)) {
            updatePackage(pkg);
        } else {
            String sql = "INSERT INTO all_packages_cache (package, version, title) VALUES (?, ?, ?)";
            mySQLRunner.executeWrite(sql, packageName, pkg.getVersionCode(), pkg.getTitle());
        }
    }

    public void updatePackage(Package pkg) {
        String sql = "UPDATE all_packages_cache SET version = ?, title = ? WHERE package = ?";
        mySQLRunner.executeWrite(sql, pkg.getVersionCode(), pkg.getTitle(), pkg.getName());
    }

    public void removePackage(String packageName) {
        String sql = "DELETE FROM all_packages_cache WHERE package = ?";
        mySQLRunner.executeWrite(sql, packageName);
    }

    /**
     * Returns true only when a newly inserted app ended up in the default folder; updating an
     * existing app returns false.
     */
    public boolean saveApp(AppItem app) {
        boolean appWasAdded = false;

        ComponentName appName = app.getName();

        if (appExists(appName)) {
            // An app already stored keeps its folders and custom title and only refreshes version,
            // default title and icon.
            updateApp(app);
        } else {
            mySQLRunner.executeWrite("INSERT INTO app (package, activity, version, title, icon) " +
                    "VALUES (?, ?, ?, ?, ?)",
                    appName.getPackageName(), appName.getClassName(), app.getVersionCode(),
                    app.getDefaultTitle(), app.getIconBytes());

            // Map rows may already exist for a new app, for example written by readFolderExternal
            // before its app row, and then no folder needs to be chosen.
            if (mySQLRunner.getInt("SELECT count(*) FROM map WHERE app_package = ? AND app_activity = ?",
                    appName.getPackageName(), appName.getClassName()) == 0) {
                // we should populate table 'map' with the row below:
                //   app_name =       app_name.getFullName(),
                //   folder_id =      <id of the 'no folder' folder)>
                // but first we should try to populate it with the row below:
                //   app_name =       <UNKNOWN_PACKAGE>/app_name.getActivity(),
                //   folder_id =      <id of folder with previously removed app_name>
                // if we are in the case with previously removed app_name, then we should find all rows from table 'map'
                // with app_name == <UNKNOWN_PACKAGE>/app_name.getActivity() and duplicate them for app_name

                int notInFolderAppsFolderId = AFPreferences.getDefaultFolderId();
                // No placeholder row exists for this activity, so the app goes into the default
                // folder.
                if (mySQLRunner.getInt("SELECT count(*) FROM map WHERE app_package = ? AND app_activity = ?",
                        UNKNOWN_PACKAGE, appName.getClassName()) == 0) {
                    insertEntryIfNeeded(notInFolderAppsFolderId, appName);
                    myApplication.fireFolderContentChanged(notInFolderAppsFolderId);
                    appWasAdded = true;
                } else {
                    // Copies every placeholder row for this activity to the real package in one
                    // statement; the placeholder rows themselves stay.
                    mySQLRunner.executeWrite("INSERT INTO map (app_package, app_activity, folder_id) "
                            + "SELECT ?, app_activity, folder_id FROM map WHERE app_package = ? AND app_activity = ?",
                            appName.getPackageName(), UNKNOWN_PACKAGE, appName.getClassName());
                    // The result is true only if one of the copied rows points at the default
                    // folder.
                    appWasAdded = appExistsInFolder(appName, notInFolderAppsFolderId);
                }
            }
        }

        return appWasAdded;
    }

    /**
     * Leaves custom_title untouched, so a user title survives an app update, then fires an event
     * for each folder holding the app.
     */
    public void updateApp(AppItem app) {
        ComponentName appName = app.getName();

        mySQLRunner.executeWrite("UPDATE app SET version = ?, title = ?, icon = ? WHERE package = ? AND activity = ?",
                app.getVersionCode(), app.getDefaultTitle(), app.getIconBytes(),
                appName.getPackageName(), appName.getClassName());

        Set<Integer> appFolders = getAppFolderIds(appName);

        for (int folderId : appFolders) {
            myApplication.fireFolderContentChanged(folderId);
        }
    }

    /**
     * Stores newTitle as the app's custom title and fires events for each of its folders except
     * excludeFolderId.
     */
    public void setAppCustomTitle(AppItem appItem, String newTitle, int excludeFolderId) {
        String oldTitle = appItem.getCustomTitle();

        // A title equal to the default is stored as null, meaning no custom title: with default
        // "Mail", renaming to "Mail" clears any custom title.
        if (newTitle != null && newTitle.equals(appItem.getDefaultTitle())) {
            newTitle = null;
        }

        // Writes and fires events only when the stored value actually changes.
        if (!ComparingUtil.areEqual(oldTitle, newTitle)) {
            ComponentName appName = appItem.getName();

            String sql = "UPDATE app SET custom_title = ? WHERE package = ? AND activity = ?";
            mySQLRunner.executeWrite(sql, newTitle, appName.getPackageName(), appName.getClassName());

            Set<Integer> appFolders = getAppFolderIds(appName);
            for (int folderId : appFolders) {
                if (folderId != excludeFolderId) {
                    myApplication.fireFolderContentChanged(folderId);
                }
            }
        }
    }

    public void removeApp(ComponentName appName) {
        // Read before the deletes below; afterwards the query would return nothing and no folder
        // would be notified.
        Set<Integer> folderIds = getAppFolderIds(appName); // better to save the ids before deletion

        mySQLRunner.executeWrite("DELETE FROM app WHERE package = ? AND activity = ?", appName.getPackageName(),
                                 appName.getClassName());
        mySQLRunner.executeWrite("DELETE FROM map WHERE app_package = ? AND app_activity = ?", appName.getPackageName(),
                                 appName.getClassName());

        for (int folderId : folderIds) {
            myApplication.fireFolderContentChanged(folderId);
        }
    }

    /**
     * Each app goes through removeApp, so each fires events for its own folders.
     */
    public void removeAllAppsInPackage(String packageName) {
        Set<ComponentName> appNames = getAppNamesInPackage(packageName);

        for (ComponentName appName : appNames) {
            removeApp(appName);
        }
    }

    /**
     * Rejects a title already used by a sibling; the new folder gets the default view type and the
     * caller fires the event.
     */
    @DoesNotFireFolderContentChangedEvent
    public int saveFolder(int parentFolderId, String parentFolderPath, String folderName) throws FolderAlreadyExistsException {
        if (folderExists(parentFolderId, folderName)) {
            throw new FolderAlreadyExistsException(AFUtil.createFolderPath(parentFolderPath, folderName));
        }

        return doSaveFolder(parentFolderId, folderName, null); // save with default view type
    }

    public String getRootFolderName() {
        return getFolderName(Constants.ROOT_FOLDER_ID);
    }

    @DoesNotFireFolderContentChangedEvent
    public void updateRootFolderName(String newName) {
        updateFolderName(Constants.ROOT_FOLDER_ID, newName);
    }

    /**
     * Builds the path by climbing parent links recursively: for root "Home" and its child "Games",
     * the child's path is createFolderPath("Home", "Games").
     */
    public String getFolderPath(int folderId) {
        final Ref<Integer> parentIdRef = new Ref<>();
        final Ref<String> titleRef = new Ref<>();

        mySQLRunner.executeRead("SELECT parent_id, title FROM folder WHERE id = " + folderId, new SQLResultProcessor<Void>() {
            @Override
            public Void process(Cursor cursor) {
                if (cursor.moveToNext()) {
                    parentIdRef.setValue(getNullableInt(cursor, 0));
                    titleRef.setValue(cursor.getString(1));
                }

                return null;
            }
        });

        String result = titleRef.getValue();

        if (result != null) {
            Integer parentId = parentIdRef.getValue();

            if (parentId != null) {
                String parentFolder = getFolderPath(parentId);

                // If any ancestor is missing the whole path becomes null rather than a partial
                // path.
                result = (parentFolder == null ? null : AFUtil.createFolderPath(parentFolder, result));
            }
        }

        return result;
    }

    /**
     * Re-encodes every stored folder icon with IconUtil, reporting progress from 0 once per
     * folder, and then gives the matching FolderItems in currentItems their new icons.
     */
    public void updateFolderIcons(ProgressCallback progressCallback, List<Item> currentItems) {
        Map<Integer, byte[]> id2oldIcon = new HashMap<>();
        Map<Integer, byte[]> id2newIcon = new HashMap<>();
        String sql = "SELECT id, icon FROM folder";

        mySQLRunner.executeRead(sql, new SQLResultProcessor<Object>() {
            @Override
            public Object process(Cursor cursor) {
                while (cursor.moveToNext()) {
                    id2oldIcon.put(cursor.getInt(0), getNullableBlob(cursor, 1));
                }

                return null;
            }
        });

        int counter = 0;
        for (Map.Entry<Integer, byte[]> item : id2oldIcon.entrySet()) {
            progressCallback.setProgress(counter++);

            Integer folderId = item.getKey();
            byte[] oldIcon = item.getValue();
            // Folders without an icon get no entry in id2newIcon.
            if (oldIcon != null) {
                byte[] newIcon = IconUtil.prepareAndConvert2bytes(IconUtil.bytes2bitmap(oldIcon));

                id2newIcon.put(folderId, newIcon);
            }
            // For a folder without an icon, get returns null and the column is written as NULL
            // again.
            updateFolderIcon(folderId, id2newIcon.get(folderId));
        }

        // Only FolderItem entries are refreshed; other items in the list are left unchanged.
        for (Item item : currentItems) {
            if (item instanceof FolderItem) {
                FolderItem folderItem = (FolderItem) item;
                int folderId = folderItem.getFolderId();
                folderItem.setFolderIcon(new FolderIcon(folderId, id2newIcon.get(folderId)));
            }
        }
    }

    @DoesNotFireFolderContentChangedEvent
    public void updateFolderIcon(int folderId, byte[] iconBytes) {
        mySQLRunner.executeWrite("UPDATE folder SET icon = ? WHERE id = ?", iconBytes, folderId);
    }

    public byte[] getFolderIcon(int folderId) {
        return mySQLRunner.executeRead("SELECT icon FROM folder WHERE id = " + folderId,
                                             new SQLResultProcessor<byte[]>() {
            @Override
            public byte[] process(Cursor cursor) {
                return (cursor.moveToNext() ? getNullableBlob(cursor, 0) : null);
            }
        });
    }

    /**
     * Only updates an existing folder_view row; a folder without one keeps having none.
     */
    @DoesNotFireFolderContentChangedEvent
    public void setFolderViewType(int folderId, FolderViewType folderViewType) {
        mySQLRunner.executeWrite("UPDATE folder_view SET view_type = ? WHERE folder_id = ?", folderViewType.getId(),
                                 folderId);
    }

    public FolderViewType getFolderViewType(int folderId) {
        return FolderViewType.getById(getFolderViewTypeId(folderId));
    }

    /**
     * Copies each folder subtree and app into every destination, then fires one event per
     * destination.
     */
    public void copyItems(Collection<Integer> folderIds, Collection<ComponentName> appNames, Collection<Integer> parentIds) {
        // Shared by all copies in this call, so a folder created by the copy is never copied
        // again, which matters when a folder is copied into itself or its own subtree.
        Set<Integer> createdFolderIds = new HashSet<>();

        for (int id : folderIds) {
            copyFolder(id, parentIds, createdFolderIds);
        }

        for (ComponentName appName : appNames) {
            copyApp(appName, parentIds);
        }

        for (int folderId : parentIds) {
            myApplication.fireFolderContentChanged(folderId);
        }
    }

    /**
     * Copies and then deletes: folders are removed with their whole subtree and replaced by copies
     * with new ids, while apps are only taken out of srcFolderId.
     */
    public void moveItems(Collection<Integer> folderIds, Collection<ComponentName> appNames, int srcFolderId,
            Collection<Integer> destFolderIds) {
        copyItems(folderIds, appNames, destFolderIds);

        removeFolders(folderIds.toArray(new Integer[folderIds.size()]));
        removeAppsFromFolder(srcFolderId, appNames.toArray(new ComponentName[appNames.size()]));
        myApplication.fireFolderContentChanged(srcFolderId);
    }

    /**
     * Renames a non-root folder when the title changes, rejecting a title a sibling already has;
     * the root has a null parent and is left unchanged here.
     */
    @DoesNotFireFolderContentChangedEvent
    public void renameFolder(FolderItem folderItem, String newTitle) throws FolderAlreadyExistsException {
        String oldTitle = folderItem.getTitle();

        if (!oldTitle.equals(newTitle)) {
            int folderId = folderItem.getFolderId();
            Integer parentId = getFolderParentId(folderId);

            if (parentId != null) {
                if (folderExists(parentId, newTitle)) {
                    // The exception carries the folder's current path, which still ends in the old
                    // title.
                    throw new FolderAlreadyExistsException(getFolderPath(folderId));
                }

                updateFolderName(folderId, newTitle);
            }
        }
    }

    @DoesNotFireFolderContentChangedEvent
    public void removeFolders(Integer... folderIds) {
        // Passes true so apps that lost their last folder are filed into the default folder once,
        // after the whole subtree is gone.
        doRemoveFolders(folderIds, true);
    }

    public String getFolderName(int folderId) {
        return mySQLRunner.getString("SELECT title FROM folder WHERE id = " + folderId);
    }

    public int getFolderCount() {
        return mySQLRunner.getInt("SELECT count(id) FROM folder");
    }

    public int getAppCount() {
        return mySQLRunner.getInt("SELECT count(*) FROM app");
    }

    /**
     * Closes the database first and then notifies the application if any call on this manager
     * moved apps into the default folder with notification requested.
     */
    @Override
    public void close() {
        mySQLRunner.close();

        if (myNotInFolderAppsUpdated) {
            myApplication.onNotInFolderAppsUpdated();
        }
    }

    /**
     * Deletes all data except the root folder.
     */
    private void clearDataBase() {
        mySQLRunner.executeWrite("DELETE FROM app");
        mySQLRunner.executeWrite("DELETE FROM folder WHERE id != ?", Constants.ROOT_FOLDER_ID);
        // The root keeps its folder_view row, so it still has a view type after clearing.
        mySQLRunner.executeWrite("DELETE FROM folder_view WHERE folder_id != ?", Constants.ROOT_FOLDER_ID);
        mySQLRunner.executeWrite("DELETE FROM map");
    }

    /**
     * Returns null for a SQL NULL instead of whatever getBlob would yield.
     */
    private static byte[] getNullableBlob(Cursor cursor, int columnIndex) {
        return (cursor.isNull(columnIndex) ? null : cursor.getBlob(columnIndex));
    }

    /**
     * Distinguishes a NULL column from 0, which getInt alone cannot since it returns a plain int.
     */
    private static Integer getNullableInt(Cursor cursor, int columnIndex) {
        return (cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex));
    }

    private static String getNullableString(Cursor cursor, int columnIndex) {
        return (cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
    }

    /**
     * Removes the folders with all descendants: for folder 4 with child 6 and grandchild 8, the
     * recursion deletes 8, then 6, then 4. Only the outer call passes true, so the default-folder
     * update runs once.
     */
    @DoesNotFireFolderContentChangedEvent
    private void doRemoveFolders(Integer[] folderIds, boolean updateNotInFolderAppsIfNeeded) {
        for (Integer id : folderIds) {
            doRemoveFolders(getChildFolderIds(id), false);
        }

        String conditionPart;
        String sql;

        // One placeholder per id, reused for the three deletes, which all bind the same array.
        conditionPart = SQLRunner.getArrayParameterString(folderIds.length);

        sql = "DELETE FROM folder WHERE id IN (" + conditionPart + ")";
        mySQLRunner.executeWrite(sql, folderIds);

        sql = "DELETE FROM map WHERE folder_id IN (" + conditionPart + ")";
        mySQLRunner.executeWrite(sql, folderIds);

        // Each removed folder loses its row in folder, its app entries in map and its view type
        // row.
        sql = "DELETE FROM folder_view WHERE folder_id IN (" + conditionPart + ")";
        mySQLRunner.executeWrite(sql, folderIds);

        if (updateNotInFolderAppsIfNeeded) {
            updateNotInFolderApps(true);
        }
    }

    /**
     * Boxed so a NULL parent, as the root has, can be told apart from an id.
     */
    private Integer getFolderParentId(int folderId) {
        return mySQLRunner.getInt("SELECT parent_id FROM folder WHERE id = " + folderId);
    }

    /**
     * Returned as an array so it can be passed straight to doRemoveFolders.
     */
    private Integer[] getChildFolderIds(int parentFolderId) {
        Set<Integer> result = mySQLRunner.executeRead("SELECT id FROM folder WHERE parent_id = " + parentFolderId,
                                                      createIntegersProcessor(null));

        return result.toArray(new Integer[result.size()]);
    }

    /**
     * The title comparison uses SQLite's default binary collation, so "Games" and "games" count as
     * different siblings.
     */
    private boolean folderExists(int parentFolderId, String folderName) {
        return (mySQLRunner.getInt("SELECT count(id) FROM folder WHERE parent_id = " + parentFolderId + " AND title = ?",
                folderName) > 0);
    }

    private boolean appExists(ComponentName appName) {
        return (mySQLRunner.getInt("SELECT count(*) FROM app WHERE package = ? AND activity = ?", appName.getPackageName(),
                                   appName.getClassName()) > 0);
    }

    private boolean packageExists(String packageName) {
        return (mySQLRunner.getInt("SELECT count(package) FROM all_packages_cache WHERE package = ?", packageName) > 0);
    }

    private boolean appExistsInFolder(ComponentName appName, int folderId) {
        return (mySQLRunner.getInt(
                "SELECT count(*) FROM map WHERE app_package = ? AND app_activity = ? AND folder_id = " + folderId,
                appName.getPackageName(), appName.getClassName()) > 0);
    }

    /**
     * Fires a rename event only when the title really changes; content events are left to the
     * caller.
     */
    @DoesNotFireFolderContentChangedEvent
    private void updateFolderName(int folderId, String newFolderName) {
        String oldName = getFolderName(folderId);

        if (!oldName.equals(newFolderName)) {
            mySQLRunner.executeWrite("UPDATE folder SET title = ? WHERE id = ?", newFolderName, folderId);
            myApplication.fireFolderRenamed(folderId);
        }
    }

    /**
     * The map primary key covers folder, package and activity, so inserting a duplicate would
     * fail; the check avoids that.
     */
    @DoesNotFireFolderContentChangedEvent
    private void insertEntryIfNeeded(int folderId, ComponentName appName) {
        if (!appExistsInFolder(appName, folderId)) {
            mySQLRunner.executeWrite("INSERT INTO map (folder_id, app_package, app_activity) VALUES (?, ?, ?)", folderId,
                                     appName.getPackageName(), appName.getClassName());
        }
    }

    /**
     * Every folder created here also gets its folder_view row, with the preference default when
     * folderViewTypeId is null.
     */
    @DoesNotFireFolderContentChangedEvent
    private int doSaveFolder(int parentFolderId, String folderName, Integer folderViewTypeId) {
        // folder.id is an INTEGER PRIMARY KEY and thus the rowid, so the rowid from executeInsert
        // is the new folder's id.
        int newFolderId = (int) mySQLRunner.executeInsert("INSERT INTO folder (parent_id, title) VALUES ("
                                                          + parentFolderId + ", ?)", folderName);

        int viewTypeId = (folderViewTypeId == null ? AFPreferences.getDefaultFolderViewTypeId() : folderViewTypeId);
        mySQLRunner.executeWrite("INSERT INTO folder_view (folder_id, view_type) VALUES (" + newFolderId + ", " + viewTypeId + ")");

        return newFolderId;
    }

    @DoesNotFireFolderContentChangedEvent
    private void copyApp(ComponentName appName, Collection<Integer> destFolderIds) {
        for (int destFolderId : destFolderIds) {
            insertEntryIfNeeded(destFolderId, appName);
        }
    }

    /**
     * Each destination gets its own copy; createCopyTitle may add a suffix so the copy does not
     * clash with that destination's children.
     */
    @DoesNotFireFolderContentChangedEvent
    private void copyFolder(int folderId, Collection<Integer> destFolderIds, Set<Integer> createdFolderIds) {
        String newTitle = getFolderName(folderId);

        for (int destFolderId : destFolderIds) {
            doCopyFolder(folderId, newTitle, destFolderId, createdFolderIds, false);
        }
    }

    /**
     * Copies one folder with its icon, view type and app entries under destFolderId, then copies
     * its children into the new folder.
     */
    @DoesNotFireFolderContentChangedEvent
    private void doCopyFolder(int sourceFolderId, String newTitle, int destFolderId, Collection<Integer> createdFolderIds,
            boolean ignoreSiblingTitles) {
        // Skips folders this call created, which stops copying a folder into itself from recursing
        // over its own fresh copies.
        if (!createdFolderIds.contains(sourceFolderId)) {
            int copyFolderId = doSaveFolder(destFolderId, (ignoreSiblingTitles ? newTitle : createCopyTitle(destFolderId, newTitle)),
                                            getFolderViewTypeId(sourceFolderId));
            copyFolderIcon(sourceFolderId, copyFolderId);

            createdFolderIds.add(copyFolderId);
            mySQLRunner.executeWrite("INSERT INTO map (app_package, app_activity, folder_id) SELECT app_package," +
                                     " app_activity, ? FROM map WHERE folder_id = ?", copyFolderId, sourceFolderId);

            List<FolderItem> children = new ArrayList<>();
            // Children are listed after the copy is made, so in a self-copy the new folder shows
            // up among them and is skipped by the check above.
            loadChildFolders(sourceFolderId, "", children);

            for (FolderItem child : children) {
                // Passes true because the source children already have distinct titles and their
                // new parent starts empty.
                doCopyFolder(child.getFolderId(), child.getTitle(), copyFolderId, createdFolderIds, true);
            }
        }
    }

    /**
     * Adds a numbered suffix starting at 2 when the title is taken: with siblings "Games" and
     * "Games (2)", "Games" becomes "Games (3)"; a free title is returned unchanged.
     */
    private String createCopyTitle(int folderId, String oldTitle) {
        String newTitle = oldTitle;
        final Set<String> siblingTitles = new HashSet<>();
        String sql = "SELECT title FROM folder WHERE parent_id = " + folderId;

        mySQLRunner.executeRead(sql, new SQLResultProcessor<Object>() {
            @Override
            public Object process(Cursor cursor) {
                while (cursor.moveToNext()) {
                    siblingTitles.add(cursor.getString(0));
                }

                return null;
            }
        });

        if (siblingTitles.contains(newTitle)) {
            int index = 2;
            String temp;
            do {
                temp = oldTitle + " (" + index++ + ")";
            } while (siblingTitles.contains(temp));

            newTitle = temp;
        }

        return newTitle;
    }

    /**
     * The subquery copies the icon inside the database without reading the blob into Java.
     */
    @DoesNotFireFolderContentChangedEvent
    private void copyFolderIcon(int fromFolderId, int toFolderId) {
        Object[] args = {fromFolderId, toFolderId};

        mySQLRunner.executeWrite("UPDATE folder SET icon = (SELECT icon FROM folder WHERE id = ?) WHERE id = ?", args);
    }

    /**
     * Matches one path element per level, returning the last matched id, or defaultFolderId as
     * soon as a level has no match.
     */
    private int doFindFolderIdByPath(String[] parts, int index, Integer parentId, int defaultFolderId) {
        if (index == parts.length) {
            // Reached only after at least one match, because findFolderIdByPath never calls this
            // with an empty path, so parentId is set here.
            return parentId;
        }

        // The first element is matched against the folder with a NULL parent: "Home/Games" first
        // finds the root titled "Home", then its child "Games".
        String condition = (parentId == null ? "IS NULL" : "= " + parentId);

        Integer id = mySQLRunner.getInt("SELECT id FROM folder WHERE parent_id " + condition + " AND title = ?", parts[index]);

        return (id == null ? defaultFolderId : doFindFolderIdByPath(parts, index + 1, id, defaultFolderId));
    }

    /**
     * Fills the given set, or a new one sized to the row count when null, and returns it so
     * executeRead can hand it back.
     */
    private static SQLResultProcessor<Set<ComponentName>> createComponentNameProcessor(final Set<ComponentName> result) {
        return new SQLResultProcessor<Set<ComponentName>>() {
            @Override
            public Set<ComponentName> process(Cursor cursor) {
                Set<ComponentName> names = (result == null ? new HashSet<ComponentName>(cursor.getCount()) : result);

                while (cursor.moveToNext()) {
                    names.add(new ComponentName(cursor.getString(0), cursor.getString(1)));
                }

                return names;
            }
        };
    }

    /**
     * Same pattern for single integer columns: fills the given set or a new one and returns it.
     */
    private static SQLResultProcessor<Set<Integer>> createIntegersProcessor(final Set<Integer> result) {
        return new SQLResultProcessor<Set<Integer>>() {
            @Override
            public Set<Integer> process(Cursor cursor) {
                Set<Integer> folderIds = (result == null ? new HashSet<Integer>(cursor.getCount()) : result);

                while (cursor.moveToNext()) {
                    folderIds.add(cursor.getInt(0));
                }

                return folderIds;
            }
        };
    }

    /**
     * Maps each row of package, activity, version, title, custom_title, icon to an AppItem; only
     * custom_title is read as nullable.
     */
    private static SQLResultProcessor<Void> createAppsProcessor(final Collection<? super AppItem> result) {
        return new SQLResultProcessor<Void>() {
            @Override
            public Void process(Cursor cursor) {
                while (cursor.moveToNext()) {
                    result.add(new AppItem(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(2),
                            cursor.getString(3),
                            getNullableString(cursor, 4),
                            cursor.getBlob(5),
                            null
                    ));
                }

                return null;
            }
        };
    }

    /**
     * Writes one folder element with name, view type and optional icon, then an application
     * element per app in the folder and, recursively, the child folders in their sorted order.
     */
    private void writeFolderExternal(FolderTreeNode node, Element parentElement) {
        Document document = parentElement.getOwnerDocument();

        Element folderElement = document.createElement(FOLDER_ELEMENT);
        folderElement.setAttribute(FOLDER_NAME_ATTRIBUTE, node.getTitle());
        folderElement.setAttribute(FOLDER_VIEW_TYPE_ATTRIBUTE, getFolderViewType(node.getFolderId()).getName());
        writeFolderIcon(node, folderElement);
        parentElement.appendChild(folderElement);

        List<AppItem> items = new ArrayList<>();
        // Uses the app join, so placeholder entries without an app row are not exported.
        loadChildApps(node.getFolderId(), items);

        for (AppItem item : items) {
            Element appElement = document.createElement(APP_ELEMENT);
            appElement.setAttribute(APP_NAME_ATTRIBUTE, item.getFullName());
            // A title attribute is written only for custom titles; default titles are re-read from
            // the app on import.
            if (item.isCustomTitle()) {
                appElement.setAttribute(APP_TITLE_ATTRIBUTE, item.getCustomTitle());
            }
            folderElement.appendChild(appElement);
        }

        List<FolderTreeNode> children = node.getChildren();
        if (children != null) {
            for (FolderTreeNode child : children) {
                writeFolderExternal(child, folderElement);
            }
        }
    }

    /**
     * Stores the icon as Base64 in an attribute, leaving it out when the folder has no icon or
     * encoding returns null.
     */
    private void writeFolderIcon(FolderTreeNode node, Element folderElement) {
        byte[] rawIconData = node.getIconBytes();
        if (rawIconData != null) {
            String iconData = Base64Util.encode(rawIconData);
            if (iconData != null) {
                folderElement.setAttribute(FOLDER_ICON_ATTRIBUTE, iconData);
            }
        }
    }

    /**
     * Walks the element's children, filing apps into folder id and creating or reusing child
     * folders before recursing into them.
     */
    private void readFolderExternal(int id, Element folderElement) {
        NodeList nodes = folderElement.getChildNodes();

        for (int i = 0, length = nodes.getLength(); i < length; i++) {
            Node child = nodes.item(i);
            if (!(child instanceof Element)) {
                continue; // skip text elements within folderElement
            }

            Element appOrFolderElement = (Element)child;
            String tag = appOrFolderElement.getTagName();

            if (APP_ELEMENT.equals(tag)) {
                String fullAppName = appOrFolderElement.getAttribute(APP_NAME_ATTRIBUTE);

                if (isNotEmpty(fullAppName)) {
                    // The name holds a flattened "package/class" form; unflattenFromString returns
                    // null when it cannot be parsed.
                    ComponentName appName = ComponentName.unflattenFromString(fullAppName);

                    if (appName != null) { // if it equals null then import is failed
                        insertEntryIfNeeded(id, appName);

                        String appTitle = appOrFolderElement.getAttribute(APP_TITLE_ATTRIBUTE);
                        if (appTitle != null) {
                            // A stub app row with NO_VALUE version, empty default title and empty
                            // icon gives the custom title a row to live in; the map entry above
                            // already exists, so saveApp does not file the app into the default
                            // folder.
                            AppItem appItem = new AppItem(appName.getPackageName(), appName.getClassName(), Constants.NO_VALUE, "", null, new byte[0], null);
                            saveApp(appItem);
                            setAppCustomTitle(appItem, appTitle, Constants.NO_VALUE);
                        }
                    }
                } else { // this code is for backward compatibility
                    String activity = appOrFolderElement.getAttribute(APP_ACTIVITY_ATTRIBUTE);

                    if (isNotEmpty(activity)) {
                        // Entries from files that stored only an activity are kept under
                        // UNKNOWN_PACKAGE until saveApp finds the real app.
                        insertEntryIfNeeded(id, new ComponentName(UNKNOWN_PACKAGE, activity));
                    }
                }
            } else if (FOLDER_ELEMENT.equals(tag)) {
                String name = appOrFolderElement.getAttribute(FOLDER_NAME_ATTRIBUTE);

                if (name != null) { // if it equals null then import is failed
                    FolderViewType folderViewType = FolderViewType.getByName(appOrFolderElement.getAttribute(FOLDER_VIEW_TYPE_ATTRIBUTE));
                    // Reuses an existing child with the same title, so a name repeated in the file
                    // merges into one folder.
                    Integer childId = getFolderId(id, name);

                    if (childId == null) {
                        childId = doSaveFolder(id, name, folderViewType.getId());
                    } else {
                        setFolderViewType(childId, folderViewType);
                    }

                    readFolderIcon(childId, appOrFolderElement);
                    readFolderExternal(childId, appOrFolderElement);
                }
            }
        }
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private boolean isNotEmpty(String s) {
        return (s != null && s.trim().length() > 0);
    }

    /**
     * Sets the folder icon from its Base64 attribute, but only when the data decodes and IconUtil
     * can turn it into a bitmap; otherwise the icon stays as it was.
     */
    private void readFolderIcon(int folderId, Element folderElement) {
        String iconString = folderElement.getAttribute(FOLDER_ICON_ATTRIBUTE);

        if (iconString != null && iconString.trim().length() != 0) {
            byte[] iconData = Base64Util.decode(iconString.trim());
            if (iconData != null && IconUtil.bytes2bitmap(iconData) != null) {
                updateFolderIcon(folderId, iconData);
            }
        }
    }

    /**
     * The caller treats null as meaning the parent has no child with this title.
     */
    private Integer getFolderId(int parentId, String folderName) {
        String sql = "SELECT id FROM folder WHERE parent_id = " + parentId + " AND title = ?";

        return mySQLRunner.getInt(sql, folderName);
    }

    private Integer getFolderViewTypeId(int folderId) {
        return mySQLRunner.getInt("SELECT view_type FROM folder_view WHERE folder_id = " + folderId);
    }

    /**
     * Sorts each child list in place, attaches it, gives each child its parent's path plus its
     * title, then descends; folders with no children keep their child list unset.
     */
    private void updateChildren(FolderTreeNode node, Map<Integer, List<FolderTreeNode>> parentId2children) {
        List<FolderTreeNode> children = parentId2children.get(node.getFolderId());

        if (children != null) {
            Collections.sort(children, FOLDERS_COMPARATOR);
            node.setChildren(children);

            for (FolderTreeNode child : children) {
                child.setFolderPath(AFUtil.createFolderPath(node.getFolderPath(), child.getTitle()));
                updateChildren(child, parentId2children);
            }
        }
    }

    /**
     * Creates the schema on first use and upgrades older databases step by step to version 5.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "app_folders.db";
        private static final int DATABASE_VERSION = 5;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds every table and the root folder, whose parent_id stays NULL, with the default
         * view type.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Here we will create all necessary tables
            db.execSQL("CREATE TABLE folder (id INTEGER PRIMARY KEY, parent_id INTEGER, title TEXT," +
                       "icon BLOB);");
            db.execSQL("CREATE TABLE app (package TEXT, activity TEXT, version INTEGER, title TEXT, custom_title TEXT, icon BLOB," +
                       "PRIMARY KEY (package, activity));");
            createFolderViewTable(db);
            createMapTable(db);
            createAllPackagesCacheTable(db);

            //Create the root folder
            db.execSQL("INSERT INTO folder(id, title) VALUES(?, ?)", new Object[] {
                    Constants.ROOT_FOLDER_ID,
                    AFApplication.getInstance().getString(R.string.root_folder_default_name)
            });

            db.execSQL("INSERT INTO folder_view(folder_id, view_type) VALUES(?, ?)", new Object[] {
                    Constants.ROOT_FOLDER_ID,
                    Constants.DEFAULT_DEFAULT_FOLDER_VIEW_TYPE.getId()
            });
        }

        /**
         * The cases have no break, so each upgrade runs every later step in order: an upgrade from
         * version 3 runs the steps for 3 and 4.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                        // add icon field to folder table
                        db.execSQL("ALTER TABLE folder ADD COLUMN icon BLOB");
                        db.execSQL("UPDATE folder SET icon = NULL");

                        createAllPackagesCacheTable(db);
                // map gains app_package, filled by joining on activity; old map rows whose
                // activity matches no app row are dropped.
                case 2:
                        // add package column to map table and recreate app table
                        db.execSQL("ALTER TABLE map RENAME TO map_old");
                        createMapTable(db);
                        String sql = "INSERT INTO map(folder_id, app_package, app_activity) " +
                                     "SELECT map_old.folder_id, app.package, map_old.app_activity FROM map_old INNER JOIN app ON " +
                                     "app.activity = map_old.app_activity";
                        db.execSQL(sql);
                        db.execSQL("DROP TABLE map_old");

                        // The app table is rebuilt with the new key and without custom_title,
                        // which the next step adds.
                        db.execSQL("ALTER TABLE app RENAME TO app_old");
                        db.execSQL("CREATE TABLE app (package TEXT, activity TEXT, version INTEGER, title TEXT, icon BLOB," +
                                   "PRIMARY KEY (package, activity));");
                        sql = "INSERT INTO app(package, activity, version, title, icon) " +
                              "SELECT package, activity, version, title, icon FROM app_old";
                        db.execSQL(sql);
                        db.execSQL("DROP TABLE app_old");
                case 3:
                        db.execSQL("ALTER TABLE app ADD COLUMN custom_title TEXT");
                        db.execSQL("UPDATE app SET custom_title = NULL");
                // Gives every folder a view row, GRID or LIST taken from the old boolean
                // preference, which counts as GRID when unset.
                case 4:
                        createFolderViewTable(db);
                        boolean isGridView = AFPreferences.get()
                                .getBoolean("fenlerio.maxim.appFolders.preferences.isGridView", true);
                        db.execSQL("INSERT INTO folder_view(folder_id, view_type) SELECT id, ? FROM folder", new Object[] {
                                (isGridView ? FolderViewType.GRID : FolderViewType.LIST).getId()
                        });
            }
        }

        private void createFolderViewTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE folder_view (folder_id INTEGER PRIMARY KEY, view_type INTEGER)");
        }

        private void createAllPackagesCacheTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE all_packages_cache (package TEXT PRIMARY KEY, version INTEGER, title TEXT);");
        }

        /**
         * The three-column primary key lets an app sit in many folders but only once in each.
         */
        private void createMapTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE map (folder_id INTEGER, app_package TEXT, app_activity TEXT," +
                       "PRIMARY KEY (folder_id, app_package, app_activity));");
        }
    }
}
