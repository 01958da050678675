/*
 * Folder chooser mode that picks the default folder. It preselects the current default and on OK
 * stores the chosen id in the preferences.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.Intent;

import java.util.Set;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;

public class ChooseDefaultFolderMode extends BaseSingleChooserMode<FolderChooser, Integer> {

	public ChooseDefaultFolderMode(final FolderChooser folderChooser) {
		super(folderChooser, true);
	}

	@Override
	public void loadState(final Intent intent) {
		// do nothing
	}

	@Override
	public void loadIds(final AFDataManager dataManager, final Set<Integer> selectedFolderIds, final Set<Integer> disabledFolderIds) {
		// Preselects the stored default folder id.
		selectedFolderIds.add(AFPreferences.getDefaultFolderId());
	}

	@Override
	protected void doProcessOk(final Integer selectedFolderId) {
		// Uses a plain data action rather than a write action, since only a preference changes.
		myChooser.runDataActionWithProgress(R.string.saving_ellipsis, new DataAction() {

			@Override
			public void run() throws DBException {
				AFPreferences.setDefaultFolderId(selectedFolderId);
			}

		}, myChooser.createFinishAction(null));
	}

	@Override
	public String getName() {
		return "default-folder";
	}

}
