/*
 * Single-choice mode base that checks one item is selected and passes its id to doProcessOk.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import java.util.Set;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.BaseChooser;

abstract class BaseSingleChooserMode<Chooser_T extends BaseChooser<?, ItemId_T>, ItemId_T> extends
		BaseChooserMode<Chooser_T, ItemId_T> {

	public BaseSingleChooserMode(final Chooser_T chooser, final boolean isFolderChooser) {
		super(chooser, false, isFolderChooser);
	}

	public boolean allowEmptyMultipleChoice() {
		return notSupported();
	}

	/**
	 * The given set is ignored; the id comes from the chooser after the single-selection check
	 * passes.
	 */
	public void processOk(final Set<ItemId_T> selectedIds) {
		if (myChooser.checkSingleSelection(getErrorTextResId())) {
			doProcessOk(myChooser.getSelectedItemId());
		}
	}

	protected abstract void doProcessOk(final ItemId_T selectedItemId);

	private int getErrorTextResId() {
		// Non-folder choosers throw when building the error text.
		return isFolderChooser() ? R.string.please_choose_one_folder : notSupported();
	}

}
