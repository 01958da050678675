/*
 * Two-line row that shows the default folder's path and opens a chooser for a new default when
 * tapped. updateData reads the path from the data layer into a cached field, and the second line
 * is drawn from that cache. Both sides lock the same object because reading and drawing may happen
 * on different threads.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.ApplicationEventListener;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

public class DefaultFolderSettingItem extends BaseTwoLinesSettingItem {
	/**
	 * Guards myDefaultFolderPath between updateData and updateSecondLine.
	 */
	private final Object myLock = new Object();
	/**
	 * Holds the path as of the last updateData call; it is empty until the first reload.
	 */
	private String myDefaultFolderPath = "";

	public DefaultFolderSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	public boolean needUpdateAfterApplicationEvent(int event, int object) {
		// Reloads when the default folder changes, or when a renamed folder is the default folder
		// or one of its parents, since either rename alters the shown path. && binds tighter than
		// ||, so the parent check applies only to rename events.
		return event == ApplicationEventListener.EVENT_DEFAULT_FOLDER_CHANGED ||
			   event == ApplicationEventListener.EVENT_FOLDER_RENAMED &&
			   AFPreferences.isDefaultFolderOrItsParent(object);
	}

	@Override
	public void updateData() throws DBException {
		DataUtil.performReadDataActionInCurrentThread(AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
			@Override
			public void process(AFDataManager dataManager) {
				synchronized (myLock) {
					myDefaultFolderPath = dataManager.getFolderPath(AFPreferences.getDefaultFolderId());
				}
			}
		});
	}

	@Override
	protected void updateFirstLine(TextView textView) {
		textView.setText(R.string.default_folder);
	}

	@Override
	protected void updateSecondLine(TextView textView) {
		synchronized (myLock) {
			textView.setText(myDefaultFolderPath);
		}
	}

	@Override
	public void performAction() {
		Settings settingsActivity = getSettingsActivity();
		settingsActivity.trackEvent("default-folder", "", 0);
		AFUtil.chooseDefaultFolder(settingsActivity);
	}
}
