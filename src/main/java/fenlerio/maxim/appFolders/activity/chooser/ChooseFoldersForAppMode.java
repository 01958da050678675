/*
 * Folder chooser mode that edits which folders contain one app named in the intent. It preselects
 * the app's current folders and on OK writes the chosen set, then finishes with a success message.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Set;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DataProcessor;

public class ChooseFoldersForAppMode extends BaseMultipleChooserMode<FolderChooser, Integer> {

	private ComponentName myAppName;

	public ChooseFoldersForAppMode(final FolderChooser folderChooser) {
		// Empty selections are allowed, so the app can be removed from every folder.
		super(folderChooser, true, true);
	}

	@Override
	public void loadState(final Intent intent) {
		// The app arrives as a flattened component name string.
		myAppName = ComponentName.unflattenFromString(intent.getStringExtra(Constants.APP_TO_CHOOSE_FOLDERS_NAME));
	}

	@Override
	public void loadIds(final AFDataManager dataManager, final Set<Integer> selectedFolderIds, final Set<Integer> disabledFolderIds) {
		// Only the preselected set is filled; no folder is disabled.
		dataManager.loadAppFolderIds(myAppName, selectedFolderIds);
	}

	@Override
	protected void doProcessOk(final Set<Integer> selectedFolderIds) {
		// Replaces the app's folder set with the selection inside a write action.
		myChooser.runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {

			@Override
			public void process(final AFDataManager dataManager) {
				dataManager.setAppFolders(myAppName, selectedFolderIds);
			}

		}, myChooser.createFinishAction(R.string.app_folders_were_successfully_updated));
	}

	@Override
	public String getName() {
		return "folders-for-app";
	}

}
