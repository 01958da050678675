/*
 * Settings row that records a tracking event and then asks the settings activity to show its
 * change notes dialog.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;

public class ChangeNotesSettingItem extends BaseSingleLineSettingItem {
	public ChangeNotesSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.change_notes);
	}

	@Override
	public void performAction() {
		Settings settingsActivity = getSettingsActivity();
		// The event is tracked before the dialog opens, with an empty label and zero value like
		// the other rows.
		settingsActivity.trackEvent("change-notes", "", 0);
		settingsActivity.showChangeNotesDialog(null);
	}
}
