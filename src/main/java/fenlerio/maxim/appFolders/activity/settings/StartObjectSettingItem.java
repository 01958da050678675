/*
 * Two-line setting showing what the app opens on start, with a context menu to change it.
 * updateData reads the start object id from preferences and, inside a read action, caches a
 * description. The description is the settings screen's title when the id is
 * Constants.SETTINGS_ID, otherwise that folder's path. The cache is guarded by a lock that
 * updateSecondLine also takes. The item asks to be reloaded when the start object changes, or when
 * the renamed folder is the start folder or its parent, because the shown path contains those
 * names.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.ContextMenu;
import android.widget.TextView;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.ApplicationEventListener;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

public class StartObjectSettingItem extends BaseTwoLinesSettingItem {

    private final Object myLock = new Object();
    private String myStartObjectDescription = "";

    public StartObjectSettingItem(Settings settingsActivity) {
        super(settingsActivity);
    }

    @Override
    public boolean needUpdateAfterApplicationEvent(int eventId, final int objectId) {
        // && binds tighter than ||, so the preference check applies only to rename events. For
        // example, renaming an unrelated folder returns false, while any start-object change
        // returns true.
        return eventId == ApplicationEventListener.EVENT_START_OBJECT_CHANGED ||
                eventId == ApplicationEventListener.EVENT_FOLDER_RENAMED && AFPreferences.isStartFolderOrItsParent(objectId);
    }

    @Override
    public void updateData() throws DBException {
        DataUtil.performReadDataActionInCurrentThread(AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
            @Override
            public void process(AFDataManager data) {
                synchronized (myLock) {
                    // The id is read inside the lock, so the cached description and the preference
                    // it came from are taken together.
                    final int startObjectId = AFPreferences.getStartObjectId();
                    // -999 stands for the settings screen
                    myStartObjectDescription = startObjectId == Constants.SETTINGS_ID ?
                            getSettingsActivity().getString(R.string.settings) :
                            data.getFolderPath(startObjectId);
                }
            }
        });
    }

    @Override
    protected void updateFirstLine(TextView textView) {
        textView.setText(R.string.open_on_start);
    }

    @Override
    protected void updateSecondLine(TextView textView) {
        synchronized (myLock) {
            textView.setText(myStartObjectDescription);
        }
    }

    @Override
    public void performAction() {
        // The menu is built by inflateContextMenu, and the choice is handled in
        // onContextItemSelected.
        getSettingsActivity().showContextMenu(this);
    }

    @Override
    public void inflateContextMenu(ContextMenu menu) {
        getSettingsActivity().getMenuInflater().inflate(R.menu.start_object_menu, menu);
        menu.setHeaderTitle(R.string.open_on_start);
    }

    @Override
    public boolean onContextItemSelected(int itemId) {
        boolean result = true;
        final Settings settings = getSettingsActivity();
        switch (itemId) {
            case R.id.folder_menu_item:
                settings.trackEvent("start-object-folder", "", 0);
                // Choosing a folder is handed to AFUtil.chooseStartFolder, which receives no
                // refresh runnable here.
                AFUtil.chooseStartFolder(settings);
                break;
            case R.id.settings_menu_item:
                settings.trackEvent("start-object-settings", "", 0);
                // The settings screen is set as the start object directly, and the runnable asks
                // the activity to refresh items that need it.
                AFUtil.openObjectOnStart(Constants.SETTINGS_ID, settings,
                        new Runnable() {
                            @Override
                            public void run() {
                                settings.updateIfNeeded();
                            }
                        }
                );
                break;
            default:
                // Unlisted ids return false so the selection is reported as not handled.
                result = false;
                break;
        }
        return result;
    }
}
