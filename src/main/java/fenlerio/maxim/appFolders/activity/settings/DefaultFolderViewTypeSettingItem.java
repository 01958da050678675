/*
 * Two-line row for the folder view type, grid or list. The title depends on whether folders share
 * one view type, and the subtitle names the current default. A tap opens a context menu; the
 * chosen type is saved to AFPreferences, and the UI is then refreshed.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.ContextMenu;
import android.widget.TextView;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.object.FolderViewType;

public class DefaultFolderViewTypeSettingItem extends BaseTwoLinesSettingItem {
	public DefaultFolderViewTypeSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateFirstLine(TextView textView) {
		textView.setText(getTitleResId());
	}

	private int getTitleResId() {
		// The same choice feeds both the row title and the menu header, so the two always match.
		return AFPreferences.mustShareFolderViewType() ? R.string.folders_view : R.string.default_view;
	}

	@Override
	protected void updateSecondLine(TextView textView) {
		textView.setText(AFPreferences.getDefaultFolderViewType().getTextResId());
	}

	@Override
	public void performAction() {
		getSettingsActivity().showContextMenu(this);
	}

	@Override
	public void inflateContextMenu(ContextMenu menu) {
		getSettingsActivity().getMenuInflater().inflate(R.menu.default_folder_view_menu, menu);
		menu.setHeaderTitle(getTitleResId());
	}

	@Override
	public boolean onContextItemSelected(int id) {
		Settings settingsActivity = getSettingsActivity();
		// Returns true only for the grid and list items; any other id is left to other handlers.
		switch (id) {
			case R.id.grid_menu_item:
				updateDefaultViewType(settingsActivity, FolderViewType.GRID);
				return true;
			case R.id.list_menu_item:
				updateDefaultViewType(settingsActivity, FolderViewType.LIST);
				return true;
			default:
				return false;
		}
	}

	private void updateDefaultViewType(Settings settingsActivity, FolderViewType folderViewType) {
		// The event name ends with the chosen type's name, so each choice is tracked separately.
		settingsActivity.trackEvent("default-folder-view-" +
									folderViewType.getName(), "", 0);
		AFPreferences.setDefaultFolderViewType(folderViewType);
		settingsActivity.refreshUI();
	}

	@Override
	public boolean needUpdateAfterApplicationEvent(int event, int object) {
		return false;
	}

	@Override
	public void updateData() {
	}
}
