/*
 * Static helpers for an Android folder launcher, with no shared mutable state beyond constants.
 * Most methods build an explicit Intent (folder browser, settings, folder or app chooser, proxy)
 * and start it for a result, passing the mode and item ids as extras. Folder shortcuts follow a
 * chain: addFolderToHomeScreen opens a name dialog, an optional icon chooser feeds
 * doCreateInstallFolderShortcutIntent, which loads the icon, wraps a proxy-open intent in an
 * install-shortcut intent and hands it to a processor that tracks the event and broadcasts it. The
 * rest converts package data and encodes folder paths and comma-separated id lists.
 */
package fenlerio.maxim.appFolders;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import fenlerio.maxim.appFolders.activity.AppChooser;
import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.activity.FolderBrowser;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.activity.Proxy;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.appFolders.data.object.FolderItem;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.appFolders.icon.FolderIcon;
import fenlerio.maxim.appFolders.icon.FolderIconUtil;
import fenlerio.maxim.appFolders.icon.IconListener;
import fenlerio.maxim.appFolders.icon.IconUtil;
import fenlerio.maxim.appFolders.version.VersionUtil;
import fenlerio.maxim.common.IntentUtil;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.dialog.DialogUtil;
import fenlerio.maxim.common.dialog.InputStringWithCheckboxDialogResultListener;
import fenlerio.maxim.common.util.GenericProcessor;
import fenlerio.maxim.common.util.Pair;
import fenlerio.maxim.common.util.Ref;

public class AFUtil {

    /**
     * Joins folder path elements; createFolderPath and splitPathToElements must agree on it, and
     * the regex constant below mirrors it.
     */
    public static final char PATH_SEPARATOR = '/';

	private static final String PATH_SEPARATOR_REG_EXP = "/";

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private final static String COMMA = ",";

    /**
     * Gets the shared tracker instance and starts it with the given context before returning it to
     * the caller.
     */
    public static GoogleAnalyticsTracker startTracker(Context context) {
        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();

        tracker.start("UA-XXXXXXXX-X",
                      context);

        return tracker;
    }

	/**
	 * Opens the folder browser for folderId; the path extra is added only when non-null, so
	 * callers without a path just omit it.
	 */
	public static void openFolder(int folderId, String folderPath, Activity activity) {
        final Intent openFolderIntent = IntentUtil.prepareExplicitIntent(activity, Constants.ACTION_OPEN_FOLDER, FolderBrowser.class);

        openFolderIntent.putExtra(Constants.FOLDER_ID,
                                  folderId);

        if (folderPath != null) {
            openFolderIntent.putExtra(Constants.FOLDER_PATH,
                                      folderPath);
        }

        startActivityForResult(activity, openFolderIntent);
    }

    /**
     * Goes through the Proxy activity with a folder URI instead of opening FolderBrowser directly,
     * the same intent that folder shortcuts carry.
     */
    public static void openFolderViaProxy(int folderId, Activity context) {
        startActivityForResult(context, prepareOpenFolderViaProxyIntent(folderId, context));
    }

	/**
	 * Starts Settings in a new task, clearing any activities above an existing instance; animation
	 * is suppressed only when withAnimation is false.
	 */
	public static void openSettings(Activity activity, boolean withAnimation) {
        final Intent settingsIntent = IntentUtil.prepareExplicitIntent(activity, Intent.ACTION_MAIN, Settings.class);

        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (!withAnimation) {
            VersionUtil.getIndependentAdapter().setNoAnimation(settingsIntent);
        }

        startActivityForResult(activity, settingsIntent);
    }

    /**
     * Routes app start to settings or the configured start folder; finishProxyTask runs only on
     * the folder branch and only when the caller's intent requires closing.
     */
    public static void dispatchEntryPoint(Activity activity, boolean closeNecessaryBecauseOfIntent, boolean withAnimationIfSettingsOpening) {
        final int startObjectId = AFPreferences.getStartObjectId();
        // -999 means the settings screen is opened on start
        if (startObjectId == Constants.SETTINGS_ID) {
            openSettings(activity, withAnimationIfSettingsOpening);
        } else {
            if (closeNecessaryBecauseOfIntent) {
                AFApplication.getInstance().finishProxyTask(false);
            }
            openFolder(startObjectId, null, activity);
        }
    }

	/**
	 * Each chooser helper builds a mode-tagged intent via prepareChooseItemIntent, so the target
	 * activity reads the mode extra to know which selection to perform.
	 */
	public static void chooseDefaultFolder(Activity activity) {
		Intent chooseFolderIntent = prepareChooseItemIntent(activity, Constants.MODE_CHOOSE_DEFAULT_FOLDER, true);

		startActivityForResult(activity, chooseFolderIntent);
	}

	public static void chooseStartFolder(Activity activity) {
		Intent chooseFolderIntent = prepareChooseItemIntent(activity, Constants.MODE_CHOOSE_START_FOLDER, true);

		startActivityForResult(activity, chooseFolderIntent);
	}

	/**
	 * The app is passed by full name so the chooser can look up which folders already contain it.
	 */
	public static void chooseFoldersForApp(AppItem appItem, Activity activity) {
		Intent chooseFolderIntent = prepareChooseItemIntent(activity, Constants.MODE_CHOOSE_FOLDERS_FOR_APP, true);

		chooseFolderIntent.putExtra(Constants.APP_TO_CHOOSE_FOLDERS_NAME, appItem.getFullName());

		startActivityForResult(activity, chooseFolderIntent);
	}

	/**
	 * Mixed selections are split into folder ids and app component names, because the chooser
	 * receives them as two separate list extras.
	 */
	public static void chooseFoldersForCopyingItemsTo(Collection<Item> items, Activity activity) {
        final Pair<ArrayList<Integer>, ArrayList<ComponentName>> itemIds = split(items);

		chooseFoldersForCopyingItemsTo(itemIds.getFirst(), itemIds.getSecond(), activity);
	}

	public static void chooseFoldersForMovingItemsTo(Collection<Item> items, int sourceFolderId, Activity activity) {
        final Pair<ArrayList<Integer>, ArrayList<ComponentName>> itemIds = split(items);

		chooseFoldersForMovingItemsTo(itemIds.getFirst(), itemIds.getSecond(), sourceFolderId, activity);
	}

	/**
	 * Single-item overloads: a null folderId or appName becomes an empty list, e.g. copying one
	 * app with folderId null sends an empty folder list and a one-element app list.
	 */
	public static void chooseFoldersForCopyingItemsTo(Integer folderId, ComponentName appName, Activity activity) {
        chooseFoldersForCopyingItemsTo(createArrayList(folderId), createArrayList(appName), activity);
	}

	public static void chooseFoldersForMovingItemsTo(Integer folderId, ComponentName appName, int sourceFolderId, Activity activity) {
        chooseFoldersForMovingItemsTo(createArrayList(folderId), createArrayList(appName), sourceFolderId, activity);
	}

    /**
     * Uses its own request code rather than REQUEST_DEFAULT so the caller's result handler can
     * tell icon extraction apart.
     */
    public static void chooseFolderForExtractingIcon(Activity activity) {
        startActivityForResult(activity, prepareChooseItemIntent(activity, Constants.MODE_CHOOSE_FOLDER_FOR_EXTRACTING_ICON, true), Constants.REQUEST_EXTRACT_ICON_FROM_FOLDER);
    }

	/**
	 * Only this chooser passes false, selecting AppChooser instead of FolderChooser.
	 */
	public static void chooseAppsForFolder(int folderId, Activity activity) {
		Intent chooseAppsIntent = prepareChooseItemIntent(activity, Constants.MODE_CHOOSE_APPS_FOR_FOLDER, false);

		chooseAppsIntent.putExtra(Constants.FOLDER_TO_CHOOSE_APPS_ID, folderId);

		startActivityForResult(activity, chooseAppsIntent);
	}

	/**
	 * The preference write is wrapped in a DataAction so the activity can run it with a saving
	 * progress indicator; action is handed on to the activity unchanged.
	 */
	public static void makeFolderDefault(final int folderId, final BaseAFActivity activity, Runnable action) {
		activity.runDataActionWithProgress(R.string.saving_ellipsis,
				new DataAction() {
					public void run() throws DBException {
						AFPreferences.setDefaultFolderId(folderId);
					}
				},
				action);
	}

	public static void openObjectOnStart(final int folderId, final BaseAFActivity activity, Runnable action) {
		activity.runDataActionWithProgress(R.string.saving_ellipsis,
				new DataAction() {
					public void run() throws DBException {
						AFPreferences.setStartObjectId(folderId);
					}
				},
				action);
	}

	/**
	 * Shows a name dialog prefilled with folderTitle; the checkbox starts from the saved
	 * preference and its new state is saved again, so the user's last choice is remembered.
	 */
	public static void createInstallFolderShortcutIntent(final int folderId, final String folderTitle, final boolean extendedIntent, final GenericProcessor<Void, Intent> intentProcessor, final BaseAFActivity activity) {
		activity.showInputStringWithCheckboxDialog(
				new InputStringWithCheckboxDialogResultListener() {
					public void onResult(final String name, boolean useFolderIcon) {
						AFPreferences.setChooseIconOnFolderShortcutCreating(useFolderIcon);

						// With the checkbox on, the chosen icon bytes are forwarded; with it off,
						// an empty array tells doCreateInstallFolderShortcutIntent to use the
						// folder's stored icon.
						if (useFolderIcon) {
							FolderIconUtil.showIconChooser(activity, new IconListener() {
								public void onChoose(byte[] data) {
									AFUtil.doCreateInstallFolderShortcutIntent(folderId, name, data, extendedIntent, intentProcessor, activity);
								}
							}, false);
						} else {
							AFUtil.doCreateInstallFolderShortcutIntent(folderId, name, new byte[0], extendedIntent, intentProcessor, activity);
						}
					}
				},
				R.string.enter_shortcut_name,
				R.string.to_choose_icon,
				folderTitle,
				AFPreferences.shouldChooseIconOnFolderShortcutCreating(),
				DialogUtil.NO_FILTER);
	}

	/**
	 * Uses the extended (action-bearing) install intent; the processor records the event under
	 * screenForTracker and then broadcasts it.
	 */
	public static void addFolderToHomeScreen(int folderId, String folderTitle, final BaseAFActivity activity, final String screenForTracker) {
        GenericProcessor<Void, Intent> intentProcessor = new GenericProcessor<Void, Intent>() {
            public Void process(Intent data) {
                activity.trackEvent(screenForTracker, "", 0);

                installShortcut(activity, data);

                return null;
            }
        };

		createInstallFolderShortcutIntent(folderId, folderTitle, true, intentProcessor, activity);
	}

	/**
	 * The toast is posted through runOnUiThread so this can be called from a data callback that
	 * may not be on the UI thread.
	 */
	private static void installShortcut(final Activity context, Intent intent) {
		context.sendBroadcast(intent);

		context.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context, R.string.shortcut_was_successfully_added_to_home_screen, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Appends one separator and the name, e.g. ("/a", "b") gives "/a/b"; a null fullFolderPath
	 * throws NullPointerException from the StringBuilder constructor.
	 */
	public static String createFolderPath(String fullFolderPath, String name) {
		StringBuilder sb = new StringBuilder(fullFolderPath);

		sb.append(PATH_SEPARATOR).append(name);

		return sb.toString();
	}

	/**
	 * String.split keeps a leading empty element and drops trailing ones, e.g. "/a/b/" gives ["",
	 * "a", "b"].
	 */
	public static String[] splitPathToElements(String folderPath) {
		return folderPath.split(PATH_SEPARATOR_REG_EXP);
	}

    /**
     * Builds an AppItem from the resolved activity, looking up the package version separately; an
     * uninstalled package yields NO_VALUE as version.
     */
    public static AppItem resolveInfo2AppItem(ResolveInfo info, PackageManager pm) {
        final String packageName = info.activityInfo.packageName;

        return new AppItem(packageName,
                           info.activityInfo.name,
                           getVersion(packageName, pm),
                           info.loadLabel(pm).toString(),
                           info.loadIcon(pm));
    }

    /**
     * The label is null when the package info carries no ApplicationInfo.
     */
    public static fenlerio.maxim.appFolders.data.object.Package resolveInfo2Package(PackageInfo pi, PackageManager pm) {
        final ApplicationInfo ai = pi.applicationInfo;

        return new fenlerio.maxim.appFolders.data.object.Package(pi.packageName,
                           pi.versionCode,
                           ai == null ? null : ai.loadLabel(pm).toString());
    }

    /**
     * Returns versionCode, or Constants.NO_VALUE when the package is not installed instead of
     * propagating NameNotFoundException.
     */
    public static int getVersion(String packageName, PackageManager pm) {
        int result;

        try {
            result = pm.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            result = Constants.NO_VALUE;
        }

        return result;
    }

	/**
	 * Day of year in the default time zone and calendar, 1 for January 1; the year is dropped, so
	 * the same date in different years gives the same value.
	 */
	public static int date2day(Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		return calendar.get(Calendar.DAY_OF_YEAR);
	}

    /**
     * Multimap helper: creates the list on the key's first use, then appends, so duplicate values
     * are kept in insertion order.
     */
    public static <K, V> void put(Map<K, List<V>> map, K key, V value) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<V>());
        }

        map.get(key).add(value);
    }

    /**
     * Puts a comma before every element and strips the first one, e.g. [3, 7] builds ",3,7" and
     * returns "3,7"; an empty collection returns "".
     */
    public static String makeString(Collection<Integer> collection) {
        final StringBuilder sb = new StringBuilder();

        for (Integer integer : collection) {
            sb.append(COMMA).append(integer);
        }

        return sb.length() == 0 ? "" : sb.substring(COMMA.length());
    }

    /**
     * Inverse of makeString: tokens that are not integers are skipped, so "3,x,7" gives [3, 7] and
     * "" (which splits to one empty token) gives an empty list.
     */
    public static ArrayList<Integer> parseIntegersArrayList(String str) {
        final ArrayList<Integer> result = new ArrayList<Integer>();

        for (String number : str.split(COMMA)) {
            try {
                result.add(Integer.parseInt(number));
            } catch (NumberFormatException nfe) {
                // do nothing
            }
        }

        return result;
    }

    private static void startActivityForResult(Activity context, Intent intent) {
        startActivityForResult(context, intent, Constants.REQUEST_DEFAULT);
    }

    /**
     * All starts funnel through here so the request code decides how the calling activity handles
     * the result.
     */
    private static void startActivityForResult(Activity context, Intent intent, int request) {
        context.startActivityForResult(intent, request);
    }

	private static void chooseFoldersForCopyingItemsTo(ArrayList<Integer> folderIds, ArrayList<ComponentName> appNames, Activity activity) {
		Intent chooseFolderIntent = prepareChooseFoldersForItemsOperationIntent(folderIds, appNames, Constants.MODE_CHOOSE_FOLDERS_FOR_COPYING_ITEMS_TO, activity);

		startActivityForResult(activity, chooseFolderIntent);
	}

	/**
	 * Same as copying, plus the source folder id so the chooser knows where the items are moved
	 * from.
	 */
	private static void chooseFoldersForMovingItemsTo(ArrayList<Integer> folderIds, ArrayList<ComponentName> appNames, int sourceFolderId, Activity activity) {
		Intent chooseFolderIntent = prepareChooseFoldersForItemsOperationIntent(folderIds, appNames, Constants.MODE_CHOOSE_FOLDERS_FOR_MOVING_ITEMS_TO, activity);

		chooseFolderIntent.putExtra(Constants.SOURCE_FOLDER_ID, sourceFolderId);

		startActivityForResult(activity, chooseFolderIntent);
	}

	private static Intent prepareChooseFoldersForItemsOperationIntent(ArrayList<Integer> folderIds, ArrayList<ComponentName> appNames, int chooserMode, Activity activity) {
		Intent chooseFolderIntent = prepareChooseItemIntent(activity, chooserMode, true);

		chooseFolderIntent.putIntegerArrayListExtra(Constants.FOLDER_IDS, folderIds);
		chooseFolderIntent.putStringArrayListExtra(Constants.APP_NAMES, toStringList(appNames));

		return chooseFolderIntent;
	}

    /**
     * Component names travel as flattened short strings because the intent carries them as a
     * string list.
     */
    private static ArrayList<String> toStringList(ArrayList<ComponentName> appNames) {
        final ArrayList<String> result = new ArrayList<String>(appNames.size());

        for (ComponentName appName : appNames) {
            result.add(appName.flattenToShortString());
        }

        return result;
    }

	/**
	 * The install action is set only for extended intents; otherwise the intent carries just the
	 * shortcut name and target intent extras.
	 */
	private static Intent prepareInstallShortcutIntent(String name, Intent openFolderIntent, boolean extendedIntent) {
		Intent result = new Intent();

        if (extendedIntent) {
            result.setAction(ACTION_INSTALL_SHORTCUT);
        }

		result.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, openFolderIntent);

		return result;
	}

    /**
     * Folder id is encoded in the data URI, e.g. id 5 yields SCHEME_FOLDER followed by "5";
     * NEW_TASK and CLEAR_TOP let it start from a home-screen shortcut.
     */
    private static Intent prepareOpenFolderViaProxyIntent(int folderId, Context context) {
        final Intent openFolderViaProxyIntent = IntentUtil.prepareExplicitIntent(context, Constants.ACTION_OPEN_FOLDER, Proxy.class);

        openFolderViaProxyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                          Intent.FLAG_ACTIVITY_CLEAR_TOP);

        openFolderViaProxyIntent.setData(Uri.parse(Constants.SCHEME_FOLDER + folderId));

        return openFolderViaProxyIntent;
    }

    /**
     * folder selects FolderChooser when true and AppChooser when false; every chooser shares the
     * same action and differs by the mode extra.
     */
    private static Intent prepareChooseItemIntent(Context context, int chooserMode, boolean folder) {
        final Intent result = IntentUtil.prepareExplicitIntent(context, Constants.ACTION_CHOOSE_ITEMS, folder ? FolderChooser.class : AppChooser.class);

        result.putExtra(Constants.CHOOSER_MODE, chooserMode);

        return result;
    }

    /**
     * Public entry reached from the icon chooser callback and the no-icon path; icon is passed
     * from the data processor to the runnable through the Ref.
     */
    public static void doCreateInstallFolderShortcutIntent(final int folderId, final String shortcutName, final byte[] iconData, final boolean extendedIntent, final GenericProcessor<Void, Intent> intentProcessor, final BaseAFActivity context) {
        final Ref<Bitmap> icon = new Ref<Bitmap>();

        context.runReadDataActionWithProgress(R.string.saving_ellipsis,
        		new DataProcessor<AFDataManager>() {
        			public void process(AFDataManager manager) {
        				// Three cases: null data draws a FolderIcon with no stored icon, an empty
        				// array uses the folder's stored icon from the database, and any other
        				// bytes are decoded as a new bitmap.
        				if (iconData == null) {
        					icon.setValue(new FolderIcon(folderId, null).getIcon());
        				} else if (iconData.length == 0) { // chose default
        					icon.setValue(new FolderIcon(folderId, manager.getFolderIcon(folderId)).getIcon());
        				} else { // chose new one
        					icon.setValue(IconUtil.bytes2bitmap(iconData));
        				}
        			}},
        		new Runnable() {
        			public void run() {
        				// The shortcut reopens the folder through the proxy intent, and the
        				// install intent wraps it together with the name and bitmap icon.
        				final Intent openFolderIntent = prepareOpenFolderViaProxyIntent(folderId, context);
        				final Intent result = prepareInstallShortcutIntent(shortcutName, openFolderIntent, extendedIntent);

        				result.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon.getValue());

        				// The processor decides what to do with the finished intent;
        				// addFolderToHomeScreen broadcasts it.
        				intentProcessor.process(result);
        			}});
    }

    public static void addAppToHomeScreen(Activity context, AppItem appItem, PackageManager pm, String nameOnShortcut) throws PackageManager.NameNotFoundException {
        ComponentName appName = appItem.getName();

        // Load the icon resource from the package that contains
        // the target Activity.
        final String packageName = appName.getPackageName();
        // Icon lookup falls back from the activity's icon to the application's icon to the system
        // default app icon, since 0 means no icon was declared.
        int iconId = pm.getActivityInfo(appName, 0).icon;
        if (iconId == 0) {
            iconId = pm.getApplicationInfo(packageName, 0).icon;
            if (iconId == 0) {
                iconId = android.R.drawable.sym_def_app_icon;
            }
        }

        // Create the container intent
        Intent launchIntent = appItem.createLaunchIntent();
        Intent installIntent = prepareInstallShortcutIntent(nameOnShortcut, launchIntent, true);
        // Set the icon
        Intent.ShortcutIconResource iconResource = new Intent.ShortcutIconResource();
        iconResource.packageName = packageName;
        // The shortcut refers to the icon by package and resource name rather than by bitmap, so
        // the resource id is resolved to its name through the package's resources.
        iconResource.resourceName = pm.getResourcesForApplication(packageName).getResourceName(iconId);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        installShortcut(context, installIntent);
    }

    /**
     * A null element gives an empty list rather than a list holding null.
     */
    public static <T> ArrayList<T> createArrayList(T element){
        return element == null ? new ArrayList<T>() : new ArrayList<T>(Collections.singleton(element));
    }

    /**
     * Keeps selection order within each list; items that are neither AppItem nor FolderItem are
     * skipped.
     */
    private static Pair<ArrayList<Integer>, ArrayList<ComponentName>> split(Collection<Item> items) {
        final ArrayList<Integer> folderIds = new ArrayList<Integer>();
        final ArrayList<ComponentName> appNames = new ArrayList<ComponentName>();

        for (Item item : items) {
            if (item instanceof AppItem) {
                appNames.add(((AppItem)item).getName());
            } else if (item instanceof FolderItem) {
                folderIds.add(((FolderItem)item).getFolderId());
            }
        }

        return Pair.create(folderIds, appNames);
    }

}
