/*
 * App chooser mode that edits which apps belong to one folder, named in the intent. It preselects
 * the folder's current apps and on OK writes the chosen set, then finishes with a success message.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Set;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.AppChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DataProcessor;

public class ChooseAppsForFolderMode extends BaseMultipleChooserMode<AppChooser, ComponentName> {

	private int myFolderId;

	public ChooseAppsForFolderMode(final AppChooser appChooser) {
		// Empty selections are allowed, so every app can be removed from the folder.
		super(appChooser, true, false);
	}

	@Override
	public void loadState(final Intent intent) {
		// Falls back to NO_VALUE when the intent has no folder id.
		myFolderId = intent.getIntExtra(Constants.FOLDER_TO_CHOOSE_APPS_ID, Constants.NO_VALUE);
	}

	@Override
	public void loadIds(final AFDataManager dataManager, final Set<ComponentName> selectedAppNames, final Set<ComponentName> disabledAppNames) {
		dataManager.loadFolderAppNames(myFolderId, selectedAppNames);
	}

	@Override
	protected void doProcessOk(final Set<ComponentName> selectedAppNames) {
		// Replaces the folder's app set with the selection inside a write action.
		myChooser.runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {

			public void process(final AFDataManager dataManager) {
				dataManager.setFolderApps(myFolderId, selectedAppNames);
			}

		}, myChooser.createFinishAction(R.string.folder_apps_were_successfully_updated));
	}

	@Override
	public String getName() {
		return "apps-for-folder";
	}

}
