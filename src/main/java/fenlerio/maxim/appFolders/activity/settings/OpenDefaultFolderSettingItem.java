/*
 * Settings row that records a tracking event and opens the folder whose id is stored as the
 * default in AFPreferences, going through AFUtil.openFolderViaProxy with the settings activity as
 * context.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;

public class OpenDefaultFolderSettingItem extends BaseSingleLineSettingItem {
	public OpenDefaultFolderSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.open_default_folder);
	}

	@Override
	public void performAction() {
		Settings activity = getSettingsActivity();
		activity.trackEvent("open-default-folder", "", 0);
		AFUtil.openFolderViaProxy(AFPreferences.getDefaultFolderId(), activity);
	}
}
