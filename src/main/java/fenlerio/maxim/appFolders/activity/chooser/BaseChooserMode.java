/*
 * Shared base for chooser modes, holding the chooser plus single/multiple and folder/non-folder
 * flags.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import fenlerio.maxim.appFolders.activity.BaseChooser;

abstract class BaseChooserMode<Chooser_T extends BaseChooser<?, ItemId_T>, ItemId_T> implements
		ChooserMode<ItemId_T> {

	protected final Chooser_T myChooser;

	private final boolean myIsMultipleChoice;
	private final boolean myIsFolderChooser;

	public BaseChooserMode(final Chooser_T chooser, final boolean isMultipleChoice, final boolean isFolderChooser) {
		myChooser = chooser;
		myIsMultipleChoice = isMultipleChoice;
		myIsFolderChooser = isFolderChooser;
	}

	public boolean isMultipleChoice() {
		return myIsMultipleChoice;
	}

	protected boolean isFolderChooser() {
		return myIsFolderChooser;
	}

	/**
	 * Always throws; the generic return type lets it stand in any expression, as in the error text
	 * helpers.
	 */
	protected <T> T notSupported() {
		throw new UnsupportedOperationException();
	}

}
