/*
 * Settings row that records a tracking event and opens the folder with Constants.ROOT_FOLDER_ID
 * through AFUtil.openFolderViaProxy, the same route the default-folder row takes with a stored id.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;

public class OpenRootFolderSettingItem extends BaseSingleLineSettingItem {
	public OpenRootFolderSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.open_root_folder);
	}

	@Override
	public void performAction() {
		Settings activity = getSettingsActivity();
		activity.trackEvent("open-root-folder", "", 0);
		AFUtil.openFolderViaProxy(Constants.ROOT_FOLDER_ID, activity);
	}
}
