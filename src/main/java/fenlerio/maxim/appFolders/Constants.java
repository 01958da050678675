/*
 * Holds the app's shared values: text fragments, sentinel ids, stored-preference keys paired with
 * their defaults, intent action and extra keys, chooser modes and request codes. Each preference
 * key is followed by a DEFAULT_ constant that gives the value to use when nothing is stored under
 * it. Several defaults are built from NO_VALUE or ROOT_FOLDER_ID, so changing either of those
 * changes every value derived from it. As an interface extending BaseConstants, it lets any
 * implementing class refer to these names without qualifying them.
 */
package fenlerio.maxim.appFolders;

import fenlerio.maxim.appFolders.data.object.FolderViewType;
import fenlerio.maxim.common.BaseConstants;

public interface Constants extends BaseConstants {

    public static final String NEW_LINE = "\n";
    public static final String TWO_EMPTY_LINES = "\n\n";
    public static final String SPACE = " ";
    /**
     * The leading space lets this label be appended straight after other text, for example a log
     * message followed by " isUIThread=true".
     */
    public static final String SPACE_IS_UI_THREAD_EQ = " isUIThread=";

    /**
     * NO_VALUE (-999) marks an int that has not been set; it serves as the default for the
     * version, icon size and track day preferences, so it must not collide with a real stored
     * value.
     */
    public static final int NO_VALUE = -999;
    /**
     * The folder id 0 is the default for both the default folder and the start object, through
     * DEFAULT_DEFAULT_FOLDER_ID and DEFAULT_START_OBJECT_ID.
     */
    public static final int ROOT_FOLDER_ID = 0;

    public static final String EMAIL_ADDRESS = "feedback@mail.example";
    /**
     * Expands to two newlines, a dashed rule and two more newlines, which sets off one block of
     * message text from the next.
     */
    public static final String EMAIL_SEPARATOR = NEW_LINE + NEW_LINE + "--------------------" + NEW_LINE + NEW_LINE;

    /**
     * Each action string is prefixed with the package name, so it is distinct from actions that
     * other apps declare.
     */
    public static final String ACTION_CHOOSE_ITEMS = "fenlerio.maxim.appFolders.intent.CHOOSE_ITEMS";
    public static final String ACTION_OPEN_FOLDER = "fenlerio.maxim.appFolders.intent.OPEN_FOLDER";
    public static final String ACTION_REPORT_BUG = "fenlerio.maxim.appFolders.intent.REPORT_BUG";
    public static final String ACTION_OPEN_FAQ = "fenlerio.maxim.appFolders.intent.OPEN_FAQ";
    public static final String ACTION_PICK_ICON = "fenlerio.maxim.appFolders.intent.PICK_ICON";
    public static final String ACTION_PICK_ICON_BY_PACKAGE = "fenlerio.maxim.appFolders.intent.PICK_ICON_BY_PACKAGE";

    /**
     * Name of the preferences file that the key and default pairs below are read from and written
     * to.
     */
    public static final String PREFERENCES_FILE_NAME = "afPreferences";

    public static final String PREFERENCES_VERSION = "fenlerio.maxim.appFolders.preferences.preferencesVersion";
    public static final int DEFAULT_PREFERENCES_VERSION = NO_VALUE;
    /**
     * SETTINGS_ID is DEFAULT_PREFERENCES_VERSION, which in turn is NO_VALUE, so all three resolve
     * to -999.
     */
    public static final int SETTINGS_ID = DEFAULT_PREFERENCES_VERSION;

    public static final String DEFAULT_FOLDER_ID = "fenlerio.maxim.appFolders.preferences.defaultFolderId";
    public static final int DEFAULT_DEFAULT_FOLDER_ID = ROOT_FOLDER_ID;

    public static final String DEFAULT_FOLDER_PARENT_IDS = "fenlerio.maxim.appFolders.preferences.defaultFolderParentIds";
    public static final String DEFAULT_DEFAULT_FOLDER_PARENT_IDS = "";

    public static final String START_FOLDER_PARENT_IDS = "fenlerio.maxim.appFolders.preferences.startFolderParentIds";
    public static final String DEFAULT_START_FOLDER_PARENT_IDS = "";

    public static final String START_OBJECT_ID = "fenlerio.maxim.appFolders.preferences.startObjectId";
    public static final int DEFAULT_START_OBJECT_ID = ROOT_FOLDER_ID;

    public static final String DEFAULT_FOLDER_VIEW_TYPE_ID = "fenlerio.maxim.appFolders.preferences.defaultFolderViewTypeId";
    /**
     * The default view type is an enum constant, which makes this interface depend on
     * FolderViewType.
     */
    public static final FolderViewType DEFAULT_DEFAULT_FOLDER_VIEW_TYPE = FolderViewType.GRID;

    public static final String LOADED_APPS_LOCALE = "fenlerio.maxim.appFolders.preferences.loadedAppsLocale";
    /**
     * The two locale defaults are null, so reading an unset locale yields null rather than a
     * string and callers have to handle that case.
     */
    public static final String DEFAULT_LOADED_APPS_LOCALE = null;

    public static final String LOADED_PACKAGES_LOCALE = "fenlerio.maxim.appFolders.preferences.loadedPackagesLocale";
    public static final String DEFAULT_LOADED_PACKAGES_LOCALE = null;

    public static final String LOADED_APPS_ICON_SIZE = "fenlerio.maxim.appFolders.preferences.loadedAppsIconSize";
    public static final int DEFAULT_LOADED_APPS_ICON_SIZE = NO_VALUE;

    public static final String LAST_APP_INFO_TRACK_DAY = "fenlerio.maxim.appFolders.preferences.lastAppInfoTrackDay";
    public static final int DEFAULT_LAST_APP_INFO_TRACK_DAY = NO_VALUE;

    public static final String APPS_WERE_LOADED = "fenlerio.maxim.appFolders.preferences.appsWereLoaded";
    public static final boolean DEFAULT_APPS_WERE_LOADED = false;

    public static final String MUST_SHOW_CHANGE_NOTES_AFTER_UPDATE = "fenlerio.maxim.appFolders.preferences.mustShowChangeNotesAfterUpdate";
    public static final boolean DEFAULT_MUST_SHOW_CHANGE_NOTES_AFTER_UPDATE = true;

    public static final String MUST_SHOW_HINTS = "fenlerio.maxim.appFolders.preferences.mustShowHints";
    public static final boolean DEFAULT_MUST_SHOW_HINTS = true;

    public static final String MUST_CLOSE_FOLDER_ON_APP_LAUNCH = "fenlerio.maxim.appFolders.preferences.mustCloseFolderOnAppLaunch";
    public static final boolean DEFAULT_MUST_CLOSE_FOLDER_ON_APP_LAUNCH = true;

    public static final String MUST_SHARE_FOLDER_VIEW_TYPE = "fenlerio.maxim.appFolders.preferences.mustShareFolderViewType";
    public static final boolean DEFAULT_MUST_SHARE_FOLDER_VIEW_TYPE = true;

    public static final String SECURITY_INFORMATION_VERSION = "fenlerio.maxim.appFolders.preferences.securityInformationVersion";
    public static final int DEFAULT_SECURITY_INFORMATION_VERSION = NO_VALUE;

    public static final String SHOULD_CHOOSE_ICON_ON_FOLDER_CREATING = "fenlerio.maxim.appFolders.preferences.shouldChooseIconOnFolderCreating";
    public static final boolean DEFAULT_SHOULD_CHOOSE_ICON_ON_FOLDER_CREATING = false;

    public static final String SHOULD_CHOOSE_ICON_ON_FOLDER_SHORTCUT_CREATING = "fenlerio.maxim.appFolders.preferences.shouldChooseIconOnFolderShortcutCreating";
    public static final boolean DEFAULT_SHOULD_CHOOSE_ICON_ON_FOLDER_SHORTCUT_CREATING = false;

    /**
     * Extra key whose int value is one of the MODE_ constants below and selects how the chooser
     * behaves.
     */
    public static final String CHOOSER_MODE = "fenlerio.maxim.appFolders.ItemChooser.chooserMode";

    /**
     * The modes run from 0 to 6 and are all distinct, because the chooser tells them apart by a
     * single int.
     */
    public static final int MODE_CHOOSE_DEFAULT_FOLDER = 0;
    public static final int MODE_CHOOSE_START_FOLDER = 1;
    public static final int MODE_CHOOSE_APPS_FOR_FOLDER = 2;
    public static final int MODE_CHOOSE_FOLDERS_FOR_APP = 3;
    public static final int MODE_CHOOSE_FOLDERS_FOR_COPYING_ITEMS_TO = 4;
    public static final int MODE_CHOOSE_FOLDERS_FOR_MOVING_ITEMS_TO = 5;
    public static final int MODE_CHOOSE_FOLDER_FOR_EXTRACTING_ICON = 6;

    public static final String FOLDER_TO_CHOOSE_APPS_ID = "fenlerio.maxim.appFolders.AppChooser.folderToChooseAppsId";

    public static final String SOURCE_FOLDER_ID = "fenlerio.maxim.appFolders.FolderChooser.sourceFolderId";
    public static final String FOLDER_IDS = "fenlerio.maxim.appFolders.FolderChooser.folderIds";
    public static final String APP_NAMES = "fenlerio.maxim.appFolders.FolderChooser.appNames";
    public static final String APP_TO_CHOOSE_FOLDERS_NAME = "fenlerio.maxim.appFolders.FolderChooser.appToChooseFoldersName";

    /**
     * The request codes 1 to 3 are distinct, so returned results can be matched to the request
     * that started them.
     */
    public static final int REQUEST_GET_IMAGE_CONTENT = 1;
    public static final int REQUEST_EXTRACT_ICON_FROM_FOLDER = 2;
    public static final int REQUEST_PICK_ICON = 3;

    public static final String FOLDER_ID = "fenlerio.maxim.appFolders.FolderBrowser.folderId";
    public static final String FOLDER_PATH = "fenlerio.maxim.appFolders.FolderBrowser.folderPath";

    public static final String ICON_PACKAGE = "fenlerio.maxim.appFolders.IconPicker.iconPackage";
    public static final String PREPARED_ICON_BYTES = "fenlerio.maxim.appFolders.IconPicker.preparedIconBytes";

    public static final String COPYRIGHT = "Copyright \u00A9 2010-2011 ";

    public static final String GOOGLE_ANALYTICS_ID = "UA-00000000-0";

    /**
     * Prefixes that mark whether a string names a package or a folder.
     */
    public static final String SCHEME_PACKAGE = "package:";
    public static final String SCHEME_FOLDER = "folder:";

    public static final String BUG_REPORT_TEXT = "fenlerio.maxim.appFolders.BugReporter.TEXT";

    /**
     * The grid layout uses four columns per row.
     */
    public static final int GRID_VIEW_NUM_COLUMNS = 4;

    /**
     * 5 * 1000 gives 5000 milliseconds.
     */
    public static final long FIVE_SECONDS = 5 * 1000;
}
