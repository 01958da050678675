/*
 * Shows the apps and subfolders of one folder as a grid or a list, and lets the user switch the
 * view type, create folders and act on one or several items through context menus. onCreate loads
 * the folder parameters into myState and starts a fast or full sync through SyncUtil. The sync
 * result listener hands the sorted items to setChildren, which refills myChildItems and rebuilds
 * the adapter view in recreateView. Data changes go through runWriteDataActionWithProgress with a
 * finish Runnable that either re-syncs the children or only redraws them. Application events set
 * flags that onResume applies through updateViewIfNeeded, and updateStatusIcon shows those flags
 * in the custom title bar.
 */
package fenlerio.maxim.appFolders.activity;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.UserActionListener;
import fenlerio.maxim.appFolders.activity.folderBrowser.FolderBrowserItemsAdapter;
import fenlerio.maxim.appFolders.activity.folderBrowser.FolderBrowserState;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.FolderAlreadyExistsException;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.appFolders.data.object.FolderItem;
import fenlerio.maxim.appFolders.data.object.FolderViewType;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.appFolders.icon.FolderIconUtil;
import fenlerio.maxim.appFolders.icon.IconListener;
import fenlerio.maxim.appFolders.sync.FolderExistenceChecker;
import fenlerio.maxim.appFolders.sync.FolderPathProvider;
import fenlerio.maxim.appFolders.sync.ItemsSyncResultListener;
import fenlerio.maxim.appFolders.sync.SyncUtil;
import fenlerio.maxim.appFolders.version.VersionUtil;
import fenlerio.maxim.common.HelpUtil;
import fenlerio.maxim.common.NetworkUtil;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.dialog.DialogUtil;
import fenlerio.maxim.common.dialog.InputStringDialogResultListener;
import fenlerio.maxim.common.dialog.InputStringWithCheckboxDialogResultListener;
import fenlerio.maxim.common.util.Computable;
import fenlerio.maxim.common.util.QRCode;
import fenlerio.maxim.common.util.Ref;

/**
 * Acts as the application's user action listener only while selection mode is on: it registers
 * when selection mode is entered and unregisters on launch mode or destroy, and
 * userActionPerformed then clears the selection.
 */
public class FolderBrowser extends BaseExitableActivity implements UserActionListener {
    /**
     * Mirrors the title spinner; while true, updateStatusIcon shows no status drawable at all.
     */
    private boolean myProgressIsVisible = false;
    /**
     * Set when this folder's content changes elsewhere and cleared only by setChildren; it drives
     * the sync-needed icon and the re-sync in updateViewIfNeeded.
     */
    private boolean mySyncNeeded = false;
    /**
     * Set by the view settings event and consumed, then reset, by updateViewIfNeeded or
     * updateViewType.
     */
    private boolean myViewSettingsChanged = false;
    /**
     * One-shot flags read by the no-argument syncChildrenFast and reset right after, so a forced
     * reload happens once per event.
     */
    private boolean myForceReloadFolderPath = false;
    private boolean myForceReloadViewType = false;
    /**
     * True only between onResume and onPause; the sync-needed icon is shown only in that window.
     */
    private boolean myIsInForeground = false;
    /**
     * Set when a full sync starts and cleared when its children arrive, so the sync-needed icon is
     * hidden while that sync is running.
     */
    private boolean myIsUpdating = false;
    /**
     * Makes sure onLoaded(null) runs once, on the first delivery of children.
     */
    private boolean myIsLoaded = false;

    private final FolderBrowserState myState = new FolderBrowserState();

    /**
     * The same list instance is passed to every new adapter in recreateView; setChildren refills
     * it in place rather than replacing it.
     */
    private final List<Item> myChildItems = new ArrayList<Item>();
    /**
     * Both stay null while the folder is empty, so every use checks for null first.
     */
    private FolderBrowserItemsAdapter myAdapter = null;
    private AdapterView<ListAdapter> myAdapterView = null;

    /**
     * Finish step for writes that change which items the folder holds; it re-reads the children
     * along with any pending force-reload flags.
     */
    private final Runnable mySyncFinishAction = new Runnable() {
        @Override
        public void run() {
            syncChildrenFast();
        }
    };

    /**
     * Finish step for writes that only change how an item looks, such as its icon; it redraws the
     * current items without reloading them.
     */
    private final Runnable myRefreshFinishAction = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, and the custom title layout
        // is set only after the content.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The loading layout stays until the first children arrive and recreateView replaces it.
        setContentView(R.layout.loading);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.folder_browser_title);
        // Parameters must be in myState before any sync, since each sync reads the folder id and
        // path from it.
        myState.loadParameters(getIntent());
        // None of these first syncs shows a progress dialog; a full sync with reload is used when
        // the preferences ask for it, a full sync without reload for the default folder, and a
        // fast sync otherwise.
        if (AFPreferences.appsShouldBeReloaded()) {
            syncChildrenFull(true, false);
        } else if (AFPreferences.isDefaultFolder(myState.getFolderId())) {
            syncChildrenFull(false, false);
        } else {
            syncChildrenFast(false, false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        myIsInForeground = false;
        // Hides the spinner while in the background; the icon recomputed here also drops the
        // sync-needed mark, since the foreground flag is already false.
        setIndeterminateProgressVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        myIsInForeground = true;
        // Applies content or view-settings changes that arrived as events while the activity was
        // in the background.
        updateViewIfNeeded();
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.folder_browser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Visibility is recomputed each time the menu opens; for example, a non-empty grid outside
        // selection mode shows list, new folder, selection mode and settings, and hides grid,
        // select all, select none and launch mode.
        final boolean selectionMode = myAdapter != null && myAdapter.isSelectionMode();
        final boolean nonEmptyView = !isEmptyView();
        final boolean gridViewType = myState.getViewType() == FolderViewType.GRID;
        menu.findItem(R.id.grid_menu_item).setVisible(nonEmptyView && !gridViewType);
        menu.findItem(R.id.list_menu_item).setVisible(nonEmptyView && gridViewType);
        menu.findItem(R.id.new_folder_menu_item).setVisible(!selectionMode);
        menu.findItem(R.id.select_all_menu_item).setVisible(selectionMode);
        menu.findItem(R.id.selection_mode_menu_item).setVisible(nonEmptyView && !selectionMode);
        menu.findItem(R.id.launch_mode_menu_item).setVisible(nonEmptyView && selectionMode);
        menu.findItem(R.id.settings_menu_item).setVisible(!selectionMode);
        menu.findItem(R.id.select_none_menu_item).setVisible(selectionMode);
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.grid_menu_item:
                // The item count is sent as the event value for view-type switches.
                trackEvent("grid", "", myChildItems.size());
                updateViewType(FolderViewType.GRID);
                return true;
            case R.id.list_menu_item:
                trackEvent("list", "", myChildItems.size());
                updateViewType(FolderViewType.LIST);
                return true;
            case R.id.new_folder_menu_item:
                trackEvent("new-folder", "", 0);
                createNewFolder();
                return true;
            case R.id.select_all_menu_item:
                trackEvent("select-all", "", 0);
                if (myAdapter != null) {
                    myAdapter.selectAll(myChildItems);
                }
                return true;
            case R.id.settings_menu_item:
                trackEvent("settings", "", 0);
                AFUtil.openSettings(this, true);
                return true;
            case R.id.select_none_menu_item:
                trackEvent("select-none", "", 0);
                if (myAdapter != null) {
                    myAdapter.clearSelection();
                }
                return true;
            case R.id.selection_mode_menu_item:
                trackEvent("selection-mode", "", 0);
                if (myAdapter != null) {
                    myAdapter.setSelectionMode(true);
                    if (AFPreferences.mustShowHints()) {
                        Toast.makeText(this, R.string.press_item_to_select_it_long_press_any_item_to_see_options, Toast.LENGTH_LONG).show();
                    }
                    updateStatusIcon();
                }
                // Registering makes actions taken elsewhere through the application clear this
                // selection.
                AFApplication.getInstance().setUserActionListener(this);
                return true;
            case R.id.launch_mode_menu_item:
                trackEvent("launch-mode", "", 0);
                if (myAdapter != null) {
                    myAdapter.setSelectionMode(false);
                    updateStatusIcon();
                }
                AFApplication.getInstance().setUserActionListener(null);
                return true;
            case R.id.refresh_menu_item:
                trackEvent("refresh", "", 0);
                // The refresh item runs a full sync without app reload, but with a progress
                // dialog, unlike the full sync in onCreate.
                syncChildrenFull(false, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // With no adapter, as when the folder is empty, no menu is inflated.
        if (myAdapter != null) {
            if (myAdapter.isSingleSelection()) {
                // The cast holds because the context menu is registered on the AdapterView in
                // recreateView.
                final Item item = myAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
                if (item instanceof AppItem) {
                    getMenuInflater().inflate(R.menu.app_item_menu, menu);
                    menu.findItem(R.id.restore_default_name_menu_item).setEnabled(((AppItem) item).isCustomTitle());
                } else if (item instanceof FolderItem) {
                    getMenuInflater().inflate(R.menu.folder_item_menu, menu);
                    final int folderId = ((FolderItem) item).getFolderId();
                    menu.findItem(R.id.make_default_menu_item).setEnabled(!AFPreferences.isDefaultFolder(folderId));
                    menu.findItem(R.id.open_on_start_menu_item).setEnabled(!AFPreferences.isStartFolder(folderId));
                    // Move and delete are disabled when the folder is the default or start folder
                    // or a parent of either, so those folders cannot be moved or deleted from
                    // here.
                    final boolean enabled = !(AFPreferences.isDefaultFolderOrItsParent(folderId)
                            || AFPreferences.isStartFolderOrItsParent(folderId));
                    menu.findItem(R.id.move_to_menu_item).setEnabled(enabled);
                    menu.findItem(R.id.delete_menu_item).setEnabled(enabled);
                }
                menu.setHeaderTitle(item.getTitle());
            } else if (!myAdapter.getSelectedItems().isEmpty()) {
                getMenuInflater().inflate(R.menu.several_items_menu, menu);
                // The same rule applies to a multiple selection: a single protected folder among
                // the selected items disables move and delete for all of them.
                final boolean enabled = !AFPreferences.containsDefaultOrStartFolderOrItsParent(myAdapter.getSelectedItems());
                menu.findItem(R.id.move_to_menu_item).setEnabled(enabled);
                menu.findItem(R.id.delete_menu_item).setEnabled(enabled);
                menu.setHeaderTitle(R.string.selected_items);
            } else {
                // In multiple selection mode with nothing selected, only a hint toast is shown and
                // the menu stays empty.
                Toast.makeText(this, R.string.select_at_least_one_item, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Unhandled ids fall through to the superclass.
        return doOnContextItemSelected(menuItem) || super.onContextItemSelected(menuItem);
    }

    @Override
    public void onApplicationEvent(final int type, final int objectId) {
        // A content change counts only for this folder; the change is not loaded at once but
        // marked and applied on the next resume.
        if (type == EVENT_FOLDER_CONTENT_CHANGED && objectId == myState.getFolderId()) {
            mySyncNeeded = true;
            updateStatusIcon();
        } else if (type == EVENT_FOLDER_RENAMED && objectId == Constants.ROOT_FOLDER_ID) {
            mySyncNeeded = true;
            myForceReloadFolderPath = true;
            updateStatusIcon();
        } else if (type == EVENT_FOLDER_VIEW_SETTINGS_CHANGED) {
            // Only marked here; updateViewIfNeeded applies it on resume.
            myViewSettingsChanged = true;
        } else if (type == EVENT_DEFAULT_FOLDER_CHANGED) {
            // A default folder change redraws the title and the items at once, with no reload.
            updateTitleText();
            if (myAdapter != null) {
                myAdapter.notifyDataSetChanged();
            }
        }
    }

    protected String getPageName() {
        return "folder";
    }

    public void userActionPerformed() {
        if (myAdapter != null) {
            myAdapter.clearSelection();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AFApplication.getInstance().setUserActionListener(null);
    }

    public void setIndeterminateProgressVisibility(final boolean value) {
        // The flag is stored before the icon is recomputed, because updateStatusIcon reads it.
        myProgressIsVisible = value;
        updateStatusIcon();
    }

    public void setChildren(final List<Item> sortedItems) {
        myChildItems.clear();
        myChildItems.addAll(sortedItems);
        // Flags are cleared before updateStatusIcon so the icon reflects the freshly loaded state,
        // and recreateView runs after the list is refilled so the new adapter sees the new items.
        mySyncNeeded = false;
        myIsUpdating = false;
        updateStatusIcon();
        recreateView();
        if (!myIsLoaded) {
            onLoaded(null);
            myIsLoaded = true;
        }
    }

    /**
     * Picks the title drawable by priority: a visible spinner hides any icon; otherwise a pending
     * sync shows the sync-needed icon only in the foreground and outside a full sync; otherwise
     * selection mode shows its icon. For example, a pending sync while in the background falls
     * through to the selection-mode check.
     */
    private void updateStatusIcon() {
        final Drawable icon;
        if (myProgressIsVisible) {
            icon = null;
        } else if (mySyncNeeded && myIsInForeground && !myIsUpdating) {
            icon = getResources().getDrawable(R.drawable.ic_stat_notify_sync_needed);
        } else {
            icon = myAdapter != null && myAdapter.isSelectionMode()
                    ? getResources().getDrawable(R.drawable.ic_stat_sys_selection_mode) : null;
        }
        getTitleProgressIcon().setVisibility(myProgressIsVisible ? View.VISIBLE : View.GONE);
        getTitleView().setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    /**
     * Dispatches a chosen context item to the single-item handlers by item type, or to the
     * several-items handler; returns false when nothing handled it.
     */
    private boolean doOnContextItemSelected(final MenuItem menuItem) {
        if (myAdapter == null) {
            return false;
        }
        final int id = menuItem.getItemId();
        if (myAdapter.isSingleSelection()) {
            final Item item = myAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
            if (item instanceof AppItem) {
                return onAppItemContextItemSelected((AppItem) item, id);
            } else if (item instanceof FolderItem) {
                return onFolderItemContextItemSelected((FolderItem) item, id);
            }
        } else {
            final Set<Item> selectedItems = myAdapter.getSelectedItems();
            // With an empty selection, the handler is never called and false is returned.
            return !selectedItems.isEmpty() && onSeveralItemsContextItemSelected(selectedItems, id);
        }
        return false;
    }

    private boolean onAppItemContextItemSelected(final AppItem appItem, final int id) {
        // The full name labels the tracking events, while the title is what the dialogs show and
        // prefill.
        final String label = appItem.getFullName();
        final String title = appItem.getTitle();
        switch (id) {
            case R.id.rename_menu_item:
                trackEvent("rename-app", title, 0);
                showInputStringDialog(new InputStringDialogResultListener() {
                    public void onResult(final String newTitle) {
                        trackEvent("rename-app-act", newTitle, 0);
                        updateAppCustomTitleWithProgress(appItem, newTitle);
                    }
                }, R.string.enter_new_name_for_app, title, DialogUtil.APP_NAME_FILTER);
                return true;
            case R.id.restore_default_name_menu_item: {
                trackEvent("restore-app-default-name", title, 0);
                final String defaultName = appItem.getDefaultTitle();
                final String question = getString(R.string.restore_app_default_name_confirmation, title, defaultName);
                showConfirmationDialog(question, new Runnable() {
                    public void run() {
                        trackEvent("restore-app-default-name-act", defaultName, 0);
                        // A null custom title restores the app's default name.
                        updateAppCustomTitleWithProgress(appItem, null);
                    }
                });
                return true;
            }
            case R.id.choose_folders_menu_item:
                trackEvent("folders-for-app", label, 0);
                AFUtil.chooseFoldersForApp(appItem, this);
                return true;
            case R.id.copy_to_menu_item:
                trackEvent("copy-app", label, 0);
                AFUtil.chooseFoldersForCopyingItemsTo(null, appItem.getName(), this);
                return true;
            case R.id.move_to_menu_item:
                trackEvent("move-app", label, 0);
                AFUtil.chooseFoldersForMovingItemsTo(null, appItem.getName(), myState.getFolderId(), this);
                return true;
            case R.id.open_in_market_menu_item:
                trackEvent("open-app-in-market", label, 0);
                AFApplication.getInstance().fireUserActionPerformed();
                HelpUtil.openMarketFor(this, appItem.getName().getPackageName());
                return true;
            case R.id.show_qr_code_menu_item:
                trackEvent("qr-code", label, 0);
                showQRCode(title, appItem.getName().getPackageName());
                return true;
            case R.id.application_info_menu_item: {
                trackEvent("app-info", label, 0);
                final int result = VersionUtil.getIndependentAdapter().showApplicationInfo(this, appItem.getName().getPackageName());
                // Only a successful start fires the user action; a not-found result is tracked
                // with the OS release and device description.
                if (result == Constants.START_ACTIVITY_RESULT_OK) {
                    AFApplication.getInstance().fireUserActionPerformed();
                } else if (result == Constants.START_ACTIVITY_RESULT_NOT_FOUND) {
                    trackEvent("app-info-not-found", Build.VERSION.RELEASE + Constants.SPACE + AFApplication.getInstance().getDeviceDescription(), 0);
                }
                return true;
            }
            case R.id.add_to_home_screen_menu_item:
                trackEvent("install-app-shortcut", label, 0);
                showInputStringDialog(new InputStringDialogResultListener() {
                    public void onResult(final String shortcutName) {
                        trackEvent("install-app-shortcut-act", label, 0);
                        // The lookup failure is returned as the result rather than thrown, so the
                        // finish step can check getResult and show a toast.
                        final Computable<PackageManager.NameNotFoundException> action = new Computable<PackageManager.NameNotFoundException>() {
                            protected PackageManager.NameNotFoundException compute() {
                                try {
                                    AFUtil.addAppToHomeScreen(FolderBrowser.this, appItem, getPackageManager(), shortcutName);
                                    return null;
                                } catch (final PackageManager.NameNotFoundException e) {
                                    return e;
                                }
                            }
                        };
                        runWithProgress(R.string.saving_ellipsis, action, new Runnable() {
                            public void run() {
                                if (action.getResult() != null) {
                                    Toast.makeText(FolderBrowser.this, R.string.app_not_found, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }, R.string.enter_shortcut_name, title, DialogUtil.NO_FILTER);
                return true;
            case R.id.delete_menu_item: {
                trackEvent("delete-app", label, 0);
                final String question = getString(R.string.delete_application_confirmation, title);
                showConfirmationDialog(question, new Runnable() {
                    public void run() {
                        trackEvent("delete-app-act", label, 0);
                        runWriteDataActionWithProgress(R.string.deleting_ellipsis, new DataProcessor<AFDataManager>() {
                            public void process(final AFDataManager data) {
                                // Removes the app only from the current folder, not from any other
                                // folder it is in.
                                data.removeAppsFromFolder(myState.getFolderId(), appItem.getName());
                            }
                        }, mySyncFinishAction);
                    }
                });
                return true;
            }
            case R.id.uninstall_menu_item:
                trackEvent("uninstall-app", label, 0);
                AFApplication.getInstance().fireUserActionPerformed();
                appItem.uninstall(this);
                return true;
        }
        return false;
    }

    private boolean onFolderItemContextItemSelected(final FolderItem folderItem, final int id) {
        final String label = folderItem.getFolderPath();
        switch (id) {
            case R.id.rename_menu_item:
                trackEvent("rename-folder", label, 0);
                showInputStringDialog(new InputStringDialogResultListener() {
                    public void onResult(final String newName) {
                        trackEvent("rename-folder-act", newName, 0);
                        // The Ref carries a duplicate-name exception out of the data step to the
                        // finish Runnable, which decides between re-sync and a toast.
                        final Ref<FolderAlreadyExistsException> exception = new Ref<FolderAlreadyExistsException>();
                        runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {
                            public void process(final AFDataManager data) {
                                try {
                                    data.renameFolder(folderItem, newName);
                                } catch (final FolderAlreadyExistsException e) {
                                    exception.setValue(e);
                                }
                            }
                        }, createFolderCreatedOrRenamedProcessor(exception));
                    }
                }, R.string.enter_new_name_for_folder, folderItem.getTitle(), DialogUtil.FOLDER_NAME_FILTER);
                return true;
            case R.id.copy_to_menu_item:
                trackEvent("copy-folder", label, 0);
                AFUtil.chooseFoldersForCopyingItemsTo(folderItem.getFolderId(), null, this);
                return true;
            case R.id.move_to_menu_item:
                trackEvent("move-folder", label, 0);
                AFUtil.chooseFoldersForMovingItemsTo(folderItem.getFolderId(), null, myState.getFolderId(), this);
                return true;
            case R.id.add_to_home_screen_menu_item:
                trackEvent("install-folder-shortcut", label, 0);
                AFUtil.addFolderToHomeScreen(folderItem.getFolderId(), folderItem.getTitle(), this, "install-folder-shortcut-act");
                return true;
            case R.id.delete_menu_item: {
                trackEvent("delete-folder", label, 0);
                final String question = getString(R.string.delete_folder_confirmation, folderItem.getTitle());
                showConfirmationDialog(question, new Runnable() {
                    public void run() {
                        trackEvent("delete-folder-act", label, 0);
                        runWriteDataActionWithProgress(R.string.deleting_ellipsis, new DataProcessor<AFDataManager>() {
                            public void process(final AFDataManager data) {
                                data.removeFolders(folderItem.getFolderId());
                            }
                        }, mySyncFinishAction);
                    }
                });
                return true;
            }
            case R.id.choose_apps_menu_item:
                trackEvent("apps-for-folder", label, 0);
                AFUtil.chooseAppsForFolder(folderItem.getFolderId(), this);
                return true;
            case R.id.choose_icon_menu_item:
                trackEvent("choose-folder-icon", label, 0);
                FolderIconUtil.showIconChooser(this, new IconListener() {
                    public void onChoose(final byte[] preparedIcon) {
                        AFApplication.getInstance().fireUserActionPerformed();
                        // The icon is saved to the data and also set on the in-memory item, so
                        // myRefreshFinishAction can redraw without a re-sync.
                        runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {
                            public void process(final AFDataManager data) {
                                data.updateFolderIcon(folderItem.getFolderId(), preparedIcon);
                                folderItem.updateIcon(preparedIcon);
                            }
                        }, myRefreshFinishAction);
                    }
                }, true);
                return true;
            case R.id.make_default_menu_item:
                trackEvent("make-folder-default", label, 0);
                AFApplication.getInstance().fireUserActionPerformed();
                AFUtil.makeFolderDefault(folderItem.getFolderId(), this, new Runnable() {
                    public void run() {
                        Toast.makeText(FolderBrowser.this, R.string.default_folder_was_successfully_changed, Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            case R.id.open_on_start_menu_item:
                trackEvent("open-folder-on-start", label, 0);
                AFApplication.getInstance().fireUserActionPerformed();
                AFUtil.openObjectOnStart(folderItem.getFolderId(), this, new Runnable() {
                    public void run() {
                        Toast.makeText(FolderBrowser.this, R.string.start_folder_was_successfully_changed, Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
        }
        return false;
    }

    private boolean onSeveralItemsContextItemSelected(final Set<Item> selectedItems, final int id) {
        // The selection size is captured once and reused for both tracking events.
        final int size = selectedItems.size();
        switch (id) {
            case R.id.copy_to_menu_item:
                trackEvent("copy-items", "", size);
                AFUtil.chooseFoldersForCopyingItemsTo(selectedItems, this);
                return true;
            case R.id.move_to_menu_item:
                trackEvent("move-items", "", size);
                AFUtil.chooseFoldersForMovingItemsTo(selectedItems, myState.getFolderId(), this);
                return true;
            case R.id.delete_menu_item: {
                trackEvent("delete-items", "", size);
                final String question = getString(R.string.delete_selected_items_confirmation);
                showConfirmationDialog(question, new Runnable() {
                    public void run() {
                        trackEvent("delete-items-act", "", size);
                        runWriteDataActionWithProgress(R.string.deleting_ellipsis, new DataProcessor<AFDataManager>() {
                            public void process(final AFDataManager data) {
                                // App items are removed only from the current folder, while folder
                                // items are removed as whole folders.
                                final int folderId = myState.getFolderId();
                                for (final Item item : selectedItems) {
                                    if (item instanceof AppItem) {
                                        data.removeAppsFromFolder(folderId, ((AppItem) item).getName());
                                    } else if (item instanceof FolderItem) {
                                        data.removeFolders(((FolderItem) item).getFolderId());
                                    }
                                }
                            }
                        }, mySyncFinishAction);
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Saves or clears the app's custom title for the current folder, then re-syncs so the new name
     * shows.
     */
    private void updateAppCustomTitleWithProgress(final AppItem appItem, final String customTitle) {
        runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {
            public void process(final AFDataManager data) {
                data.setAppCustomTitle(appItem, customTitle, myState.getFolderId());
            }
        }, mySyncFinishAction);
    }

    private void createNewFolder() {
        // The checkbox state is saved as a preference and prefills the checkbox the next time this
        // dialog opens.
        showInputStringWithCheckboxDialog(new InputStringWithCheckboxDialogResultListener() {
            public void onResult(final String value, final boolean checkboxIsChecked) {
                AFPreferences.setChooseIconOnFolderCreating(checkboxIsChecked);
                // When checked, the folder is created only after an icon is chosen in the chooser.
                if (checkboxIsChecked) {
                    FolderIconUtil.showIconChooser(FolderBrowser.this, new IconListener() {
                        public void onChoose(final byte[] preparedIcon) {
                            doCreateNewFolder(value, preparedIcon);
                        }
                    }, true);
                } else {
                    doCreateNewFolder(value, null);
                }
            }
        }, R.string.enter_name_for_new_folder, R.string.to_choose_icon, "",
                AFPreferences.shouldChooseIconOnFolderCreating(), DialogUtil.FOLDER_NAME_FILTER);
    }

    /**
     * Creates the folder under the current folder using its id and path; the icon is stored only
     * after saveFolder returns the new folder id, and a duplicate name is caught into the Ref
     * instead of escaping.
     */
    private void doCreateNewFolder(final String folderName, final byte[] preparedIcon) {
        trackEvent("new-folder-act", "", 0);
        final Ref<FolderAlreadyExistsException> exception = new Ref<FolderAlreadyExistsException>();
        runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {
            public void process(final AFDataManager data) {
                try {
                    final int folderId = data.saveFolder(myState.getFolderId(), myState.getFolderPath(), folderName);
                    if (preparedIcon != null) {
                        data.updateFolderIcon(folderId, preparedIcon);
                    }
                } catch (final FolderAlreadyExistsException e) {
                    exception.setValue(e);
                }
            }
        }, createFolderCreatedOrRenamedProcessor(exception));
    }

    /**
     * Shared finish step for create and rename: re-syncs the children when the Ref is empty, or
     * shows a duplicate-name toast otherwise.
     */
    private Runnable createFolderCreatedOrRenamedProcessor(final Ref<FolderAlreadyExistsException> exception) {
        return new Runnable() {
            public void run() {
                final FolderAlreadyExistsException exceptionValue = exception.getValue();
                if (exceptionValue == null) {
                    syncChildrenFast();
                } else {
                    showFolderAlreadyExistsException(exceptionValue);
                }
            }
        };
    }

    /**
     * Loads the QR code for the package under a progress dialog after the network step, then shows
     * it in an image dialog, or shows a failure toast if it did not load.
     */
    private void showQRCode(final String title, final String packageName) {
        NetworkUtil.performNetworkAction(this, new Runnable() {
            public void run() {
                final QRCode qrCode = new QRCode(packageName);
                runWithProgress(R.string.loading_ellipsis, new Runnable() {
                    public void run() {
                        qrCode.load(FolderBrowser.this);
                    }
                }, new Runnable() {
                    public void run() {
                        if (qrCode.isLoaded()) {
                            showImageDialog(title, qrCode.getImage());
                        } else {
                            Toast.makeText(FolderBrowser.this, R.string.failed_to_load_qr_code, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void showFolderAlreadyExistsException(final FolderAlreadyExistsException e) {
        final String message = getString(R.string.folder_already_exists, e.getLocalizedMessage());
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void updateViewType(final FolderViewType viewType) {
        // The state changes at once; the view is rebuilt straight away when the type is shared, or
        // after the per-folder type is saved.
        myState.setViewType(viewType);
        if (AFPreferences.mustShareFolderViewType()) {
            AFPreferences.setDefaultFolderViewType(viewType);
            recreateView();
        } else {
            runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {
                public void process(final AFDataManager data) {
                    data.setFolderViewType(myState.getFolderId(), viewType);
                }
            }, new Runnable() {
                public void run() {
                    recreateView();
                }
            });
        }
        // Clears any pending view-settings change so a later resume does not override the type
        // just chosen.
        myViewSettingsChanged = false;
    }

    private void updateViewIfNeeded() {
        // When a sync is pending, a view-settings change is folded into it as a forced view-type
        // reload, so only one reload happens.
        if (mySyncNeeded) {
            if (myViewSettingsChanged) {
                myForceReloadViewType = true;
            }
            syncChildrenFast();
        } else if (myViewSettingsChanged) {
            // Without a pending sync, only the view type is refreshed, from the shared preference
            // or from this folder's own stored type.
            if (AFPreferences.mustShareFolderViewType()) {
                myState.setViewType(AFPreferences.getDefaultFolderViewType());
                recreateView();
            } else {
                runDataActionWithProgress(R.string.loading_ellipsis, new DataAction() {
                    public void run() throws DBException {
                        myState.loadOwnViewType();
                    }
                }, new Runnable() {
                    public void run() {
                        recreateView();
                    }
                });
            }
        }
        // Cleared in every branch, so each settings change is applied at most once.
        myViewSettingsChanged = false;
    }

    /**
     * Rebuilds the whole content view from myChildItems: an empty list shows the empty layout and
     * drops the adapter, otherwise a new grid or list and a new adapter are created.
     */
    private void recreateView() {
        if (isEmptyView()) {
            setContentView(R.layout.empty_folder_view);
            myAdapter = null;
            myAdapterView = null;
            updateStatusIcon();
        } else {
            // Read before myAdapterView is replaced, so the new view can scroll back to where the
            // old one was; it is 0 when there was no previous view.
            final int firstVisiblePosition = getFirstVisiblePosition();
            final boolean isGridView = myState.getViewType() == FolderViewType.GRID;
            if (isGridView) {
                final GridView gridView = new GridView(this);
                gridView.setNumColumns(Constants.GRID_VIEW_NUM_COLUMNS);
                myAdapterView = gridView;
            } else {
                myAdapterView = new ListView(this);
            }
            // The previous adapter, or null, is handed to the new one along with the shared child
            // list.
            myAdapter = new FolderBrowserItemsAdapter(this, myChildItems, isGridView, myAdapter);
            myAdapterView.setAdapter(myAdapter);
            myAdapterView.setOnItemClickListener(myAdapter);
            VersionUtil.getIndependentAdapter().enableScrollBarFading(myAdapterView);
            setContentView(myAdapterView);
            // Must be re-registered on each new view for long presses to reach
            // onCreateContextMenu.
            registerForContextMenu(myAdapterView);
            myAdapterView.setSelection(firstVisiblePosition);
            myAdapterView.requestFocus();
        }
    }

    private boolean isEmptyView() {
        return myChildItems.isEmpty();
    }

    private int getFirstVisiblePosition() {
        return myAdapterView == null ? 0 : myAdapterView.getFirstVisiblePosition();
    }

    /**
     * Passes the one-shot force-reload flags and then resets them; this variant always shows
     * progress.
     */
    private void syncChildrenFast() {
        syncChildrenFast(myForceReloadFolderPath, myForceReloadViewType, true);
        myForceReloadFolderPath = false;
        myForceReloadViewType = false;
    }

    private void syncChildrenFast(final boolean forceReloadPath, final boolean forceReloadViewType, final boolean withProgress) {
        // The path and view-type action may be null when neither needs loading; see
        // createLoadFolderPathAndViewTypeOrNullAction.
        SyncUtil.syncChildrenFast(this, withProgress,
                myState.getFolderId(),
                createFolderExistenceChecker(),
                createFolderPathProvider(),
                createLoadFolderPathAndViewTypeOrNullAction(forceReloadPath, forceReloadViewType),
                createSyncResultListener());
    }

    private void syncChildrenFull(final boolean reload, final boolean withProgress) {
        // Set before the sync starts so the sync-needed icon stays hidden until setChildren clears
        // it.
        myIsUpdating = true;
        SyncUtil.syncChildrenFull(this, withProgress,
                myState.getFolderId(),
                createFolderExistenceChecker(),
                createFolderPathProvider(),
                reload,
                createLoadFolderPathAndViewTypeOrNullAction(true, true),
                createSyncResultListener());
    }

    private TextView getTitleView() {
        return (TextView) findViewById(R.id.title);
    }

    private ProgressBar getTitleProgressIcon() {
        return (ProgressBar) findViewById(R.id.title_progress_icon);
    }

    /**
     * If this folder no longer exists, the checker returns false and, on the UI thread, shows a
     * toast and finishes the activity.
     */
    private FolderExistenceChecker createFolderExistenceChecker() {
        return new FolderExistenceChecker() {
            public boolean checkFolderExists(final AFDataManager data) {
                if (data.folderExists(myState.getFolderId())) {
                    return true;
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The toast uses the application context because the activity is being
                            // finished.
                            Toast.makeText(AFApplication.getInstance(), R.string.folder_not_found, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                    return false;
                }
            }
        };
    }

    /**
     * Returns a data action that reloads whichever of path and view type is forced or not yet
     * loaded, and then posts a title update; when neither is needed it updates the title at once
     * and returns null. For example, forceReloadPath false with a path already loaded and
     * forceReloadViewType true reloads only the view type.
     */
    private DataAction createLoadFolderPathAndViewTypeOrNullAction(final boolean forceReloadPath, final boolean forceReloadViewType) {
        final Runnable setTitleAction = new Runnable() {
            public void run() {
                updateTitleText();
            }
        };
        final boolean reloadPath = forceReloadPath || myState.isFolderPathNull();
        final boolean reloadViewType = forceReloadViewType || myState.isViewTypeNull();
        if (reloadPath || reloadViewType) {
            return new DataAction() {
                public void run() throws DBException {
                    if (reloadPath) {
                        myState.loadFolderPath();
                    }
                    if (reloadViewType) {
                        myState.loadViewType();
                    }
                    runOnUiThread(setTitleAction);
                }
            };
        } else {
            setTitleAction.run();
            return null;
        }
    }

    private void updateTitleText() {
        getTitleView().setText(myState.getFolderPathForTitle());
    }

    private ItemsSyncResultListener createSyncResultListener() {
        return new ItemsSyncResultListener() {
            public void onResult(final List<Item> sortedItems) {
                setChildren(sortedItems);
            }
        };
    }

    /**
     * The path is read when getFolderPath is called, not when the provider is created, so it sees
     * a path loaded by the sync's own action.
     */
    private FolderPathProvider createFolderPathProvider() {
        return new FolderPathProvider() {
            public String getFolderPath() {
                return myState.getFolderPath();
            }
        };
    }

    /**
     * Redraws the current items with no data reload; it does nothing when the folder is empty and
     * there is no adapter.
     */
    private void refresh() {
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
    }
}
