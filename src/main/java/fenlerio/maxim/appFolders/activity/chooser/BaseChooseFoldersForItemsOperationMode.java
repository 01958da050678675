/*
 * Base for folder choosers that apply an operation to a batch of folders and apps named in the
 * launching intent. loadState reads that batch. On OK, doOperation runs as a write action with the
 * chosen folders, then the chooser finishes with a message picked from the batch sizes.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DataProcessor;

abstract class BaseChooseFoldersForItemsOperationMode extends BaseMultipleChooserMode<FolderChooser, Integer> {

	private final int myProgressMessageResId;

	/**
	 * Ids of folders to process, read from the intent by loadState, which must run before OK.
	 */
	protected Set<Integer> myFolderIds;
	private Set<ComponentName> myAppNames;

	public BaseChooseFoldersForItemsOperationMode(final FolderChooser folderChooser, final int progressMessageResId) {
		// Empty selections are rejected; the chooser is a folder chooser.
		super(folderChooser, false, true);
		myProgressMessageResId = progressMessageResId;
	}

	@Override
	public void loadState(final Intent intent) {
		myFolderIds = myChooser.listToHashSet(intent.getIntegerArrayListExtra(Constants.FOLDER_IDS));
		myAppNames = myChooser.listToHashSet(toNamesList(intent.getStringArrayListExtra(Constants.APP_NAMES)));
	}

	@Override
	protected void doProcessOk(final Set<Integer> selectedFolderIds) {
		myChooser.runWriteDataActionWithProgress(myProgressMessageResId, new DataProcessor<AFDataManager>() {

			@Override
			public void process(final AFDataManager dataManager) {
				doOperation(dataManager, myFolderIds, myAppNames, selectedFolderIds);
			}

		}, myChooser.createFinishAction(getSuccessMessageResId(myFolderIds.size(), myAppNames.size())));
	}

	protected abstract int getSuccessMessageResId(final int numberOfFolders, final int numberOfApps);

	protected abstract void doOperation(final AFDataManager dataManager,
			final Set<Integer> itemsToProcessFolderIds,
			final Set<ComponentName> itemsToProcessAppNames,
			final Set<Integer> selectedFolderIds);

	/**
	 * Strings that do not parse as component names are dropped, so the result can be shorter than
	 * the input.
	 */
	private List<ComponentName> toNamesList(final ArrayList<String> extractedAppNames) {
		final List<ComponentName> result = new ArrayList<ComponentName>(extractedAppNames.size());

		for (final String extractedAppName : extractedAppNames) {
			final ComponentName name = ComponentName.unflattenFromString(extractedAppName);
			if (name != null) {
				result.add(name);
			}
		}

		return result;
	}

}
