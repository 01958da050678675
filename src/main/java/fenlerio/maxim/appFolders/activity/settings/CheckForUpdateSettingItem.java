/*
 * Settings row that, when tapped, records a tracking event and passes this app's own package name
 * to HelpUtil.openMarketFor, so the market page requested is the running app's.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.common.HelpUtil;

public class CheckForUpdateSettingItem extends BaseSingleLineSettingItem {
	public CheckForUpdateSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.check_for_update);
	}

	@Override
	public void performAction() {
		Settings settingsActivity = getSettingsActivity();
		settingsActivity.trackEvent("check-for-update", "", 0);
		HelpUtil.openMarketFor(settingsActivity, settingsActivity.getPackageName());
	}
}
