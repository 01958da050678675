/*
 * Multiple-choice mode base that checks for a non-empty selection unless empty ones are allowed,
 * then hands the selected ids to doProcessOk.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import java.util.Set;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.BaseChooser;

abstract class BaseMultipleChooserMode<Chooser_T extends BaseChooser<?, ItemId_T>, ItemId_T> extends
		BaseChooserMode<Chooser_T, ItemId_T> {

	private final boolean myAllowEmptySelection;

	public BaseMultipleChooserMode(final Chooser_T chooser, final boolean allowEmptySelection,
			final boolean isFolderChooser) {
		super(chooser, true, isFolderChooser);
		myAllowEmptySelection = allowEmptySelection;
	}

	public boolean allowEmptyMultipleChoice() {
		return myAllowEmptySelection;
	}

	public void processOk(final Set<ItemId_T> selectedIds) {
		// When empty selections are allowed, the chooser check is skipped entirely.
		if (myAllowEmptySelection || myChooser.checkNonEmptySelection(getErrorTextResId())) {
			doProcessOk(selectedIds);
		}
	}

	protected abstract void doProcessOk(final Set<ItemId_T> selectedIds);

	private int getErrorTextResId() {
		// Only folder choosers have an error message; other choosers throw here when an empty
		// selection is disallowed.
		return isFolderChooser() ? R.string.please_choose_at_least_one_folder : notSupported();
	}

}
