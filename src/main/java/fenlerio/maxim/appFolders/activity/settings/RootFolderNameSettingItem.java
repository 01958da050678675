/*
 * Shows the root folder's name as the second line of a two-line setting and lets the user rename
 * it through an input dialog. The name is cached in a field under a lock, and other setting items
 * read it through getRootFolderName. updateData reads the name from the data manager in the
 * calling thread, unless a rename has just stored it. A rename writes the new name and updates the
 * cache inside one write action. Its completion runnable then clears the update flag before asking
 * the activity to refresh, so that refresh skips one database read.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;
import fenlerio.maxim.common.dialog.DialogUtil;
import fenlerio.maxim.common.dialog.InputStringDialogResultListener;

public class RootFolderNameSettingItem extends BaseTwoLinesSettingItem implements RootFolderNameProvider {

    /**
     * Every read and write of the two fields below goes through this lock.
     */
    private final Object myLock = new Object();
    private String myRootFolderName = "";
    /**
     * Starts true so the first updateData loads the name. It is false only between a rename's
     * completion and the next updateData.
     */
    private boolean myShouldUpdate = true;

    public RootFolderNameSettingItem(Settings settingsActivity) {
        super(settingsActivity);
    }

    @Override
    public boolean needUpdateAfterApplicationEvent(int eventId, int objectId) {
        // Returns false for every event, so application events never reload this item; the value
        // changes only through performAction or updateData.
        return false;
    }

    @Override
    public void updateData() throws DBException {
        // After a rename the cache already holds the new name, so the read is skipped once.
        if (shouldUpdate()) {
            DataUtil.performReadDataActionInCurrentThread(AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
                        @Override
                        public void process(AFDataManager data) {
                            updateValue(data.getRootFolderName());
                        }
                    }
            );
        }
        // Re-armed after every call, so each rename skips exactly one read and later calls load
        // from the database again.
        synchronized (myLock) {
            myShouldUpdate = true;
        }
    }

    @Override
    protected void updateFirstLine(TextView textView) {
        textView.setText(R.string.root_folder_name);
    }

    @Override
    protected void updateSecondLine(TextView textView) {
        synchronized (myLock) {
            textView.setText(myRootFolderName);
        }
    }

    @Override
    public String getRootFolderName() {
        synchronized (myLock) {
            return myRootFolderName;
        }
    }

    @Override
    public void performAction() {
        final Settings settings = getSettingsActivity();
        settings.trackEvent("rename-root-folder", getRootFolderName(), 0);
        settings.showInputStringDialog(new InputStringDialogResultListener() {
            @Override
            public void onResult(final String newName) {
                settings.trackEvent("rename-root-folder-act", newName, 0);
                settings.runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {
                    @Override
                    public void process(AFDataManager data) {
                        data.updateRootFolderName(newName);
                        // Setting the cache inside the write action lets the refresh that follows
                        // show the new name without reading it back.
                        updateValue(newName);
                    }
                }, createUpdateAction()
                );
            }
        }, R.string.enter_new_name_for_root_folder, getRootFolderName(), DialogUtil.FOLDER_NAME_FILTER);
    }

    private void updateValue(String rootFolderName) {
        synchronized (myLock) {
            myRootFolderName = rootFolderName;
        }
    }

    private boolean shouldUpdate() {
        synchronized (myLock) {
            return myShouldUpdate;
        }
    }

    /**
     * Passed as the completion of the write action. It clears the flag before updateData(null), so
     * the refresh it starts keeps the name just cached.
     */
    private Runnable createUpdateAction() {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (myLock) {
                    myShouldUpdate = false;
                }
                getSettingsActivity().updateData(null);
            }
        };
    }
}
