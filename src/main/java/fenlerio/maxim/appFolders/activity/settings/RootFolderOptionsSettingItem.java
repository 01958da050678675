/*
 * Single-line setting that opens a context menu of actions on the root folder. The menu header
 * shows the name supplied by a RootFolderNameProvider. Each handled selection logs an event and
 * passes Constants.ROOT_FOLDER_ID to an AFUtil helper.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.ContextMenu;
import android.widget.TextView;

import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;

public class RootFolderOptionsSettingItem extends BaseSingleLineSettingItem {

    /**
     * Supplies the current root folder name, used as the menu header and passed along when adding
     * a home-screen shortcut.
     */
    private final RootFolderNameProvider myRootFolderNameProvider;

    public RootFolderOptionsSettingItem(Settings settingsActivity, RootFolderNameProvider rootFolderNameProvider) {
        super(settingsActivity);
        myRootFolderNameProvider = rootFolderNameProvider;
    }

    @Override
    protected void updateText(TextView textView) {
        textView.setText(R.string.root_folder_options);
    }

    @Override
    public void performAction() {
        final Settings settings = getSettingsActivity();
        settings.trackEvent("root-folder-options", "", 0);
        // The menu is built by inflateContextMenu, and the choice arrives in
        // onContextItemSelected.
        settings.showContextMenu(this);
    }

    @Override
    public void inflateContextMenu(ContextMenu menu) {
        getSettingsActivity().getMenuInflater().inflate(R.menu.root_folder_options_menu, menu);
        menu.setHeaderTitle(myRootFolderNameProvider.getRootFolderName());
    }

    @Override
    public boolean onContextItemSelected(int itemId) {
        // True tells the caller the selection was handled. Ids not listed reach the default branch
        // and return false.
        boolean result = true;
        final Settings settings = getSettingsActivity();
        switch (itemId) {
            case R.id.choose_apps_menu_item:
                settings.trackEvent("apps-for-root-folder", "", 0);
                AFUtil.chooseAppsForFolder(Constants.ROOT_FOLDER_ID, settings);
                break;
            case R.id.copy_to_menu_item:
                settings.trackEvent("copy-root-folder", "", 0);
                AFUtil.chooseFoldersForCopyingItemsTo(Constants.ROOT_FOLDER_ID, null, settings);
                break;
            case R.id.make_default_menu_item:
                settings.trackEvent("make-root-folder-default", "", 0);
                // Making the folder default and opening it on start both pass a runnable that
                // calls updateIfNeeded, so settings items can refresh once the change is applied.
                AFUtil.makeFolderDefault(Constants.ROOT_FOLDER_ID, settings, createUpdateIfNeededAction(settings));
                break;
            case R.id.open_on_start_menu_item:
                settings.trackEvent("open-root-folder-on-start", "", 0);
                AFUtil.openObjectOnStart(Constants.ROOT_FOLDER_ID, settings, createUpdateIfNeededAction(settings));
                break;
            case R.id.add_to_home_screen_menu_item:
                settings.trackEvent("install-root-folder-shortcut", "", 0);
                // The cached name is read at selection time, so it reflects any rename stored
                // before the menu was used.
                AFUtil.addFolderToHomeScreen(Constants.ROOT_FOLDER_ID, myRootFolderNameProvider.getRootFolderName(), settings, "install-root-folder-shortcut-act");
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Wraps settings.updateIfNeeded in a runnable for the AFUtil helpers to run when their change
     * finishes.
     */
    private Runnable createUpdateIfNeededAction(final Settings settings) {
        return new Runnable() {
            @Override
            public void run() {
                settings.updateIfNeeded();
            }
        };
    }
}
