/*
 * Checkbox row bound to the close-folders-on-app-launch preference. It reads the flag from
 * AFPreferences to set the check mark and toggles it there when tapped, after which the base class
 * refreshes the list.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;

public class CloseFolderOnAppLaunchSettingItem extends BaseBooleanSettingItem {
	public CloseFolderOnAppLaunchSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.close_folders_on_application_launching);
	}

	@Override
	protected boolean getValue() {
		return AFPreferences.mustCloseFolderOnAppLaunch();
	}

	@Override
	protected void toggleValue() {
		AFPreferences.toggleMustCloseFolderOnAppLaunch();
	}
}
