/*
 * Common base for setting rows: it keeps the owning settings activity for subclasses and supplies
 * a context menu that adds nothing and handles no selection.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.ContextMenu;

import fenlerio.maxim.appFolders.activity.Settings;

abstract class BaseSettingItem implements SettingItem {
	private final Settings mySettingsActivity;

	public BaseSettingItem(Settings settingsActivity) {
		mySettingsActivity = settingsActivity;
	}

	protected Settings getSettingsActivity() {
		return mySettingsActivity;
	}

	@Override
	public void inflateContextMenu(ContextMenu menu) {
	}

	/**
	 * False reports the selection as not handled.
	 */
	@Override
	public boolean onContextItemSelected(int menuItemId) {
		return false;
	}
}
