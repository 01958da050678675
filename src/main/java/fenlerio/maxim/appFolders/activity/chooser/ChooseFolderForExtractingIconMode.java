/*
 * Folder chooser mode that returns a folder's icon bytes to the caller. A background action loads
 * the icon of the chosen folder; the completion step either finishes with the bytes in the result
 * or shows an error.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.Intent;
import android.widget.Toast;

import java.util.Set;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.util.Ref;

public class ChooseFolderForExtractingIconMode extends BaseSingleChooserMode<FolderChooser, Integer> {

	public ChooseFolderForExtractingIconMode(final FolderChooser folderChooser) {
		super(folderChooser, true);
	}

	@Override
	public void loadState(final Intent intent) {
		// do nothing
	}

	@Override
	public void loadIds(final AFDataManager dataManager, final Set<Integer> selectedFolderIds, final Set<Integer> disabledFolderIds) {
		// do nothing
	}

	@Override
	protected void doProcessOk(final Integer selectedFolderId) {
		// Carries the icon bytes from the background action to the completion runnable.
		final Ref<byte[]> iconBytes = new Ref<byte[]>();
		myChooser.runWriteDataActionWithProgress(R.string.saving_ellipsis, new DataProcessor<AFDataManager>() {

			@Override
			public void process(final AFDataManager dataManager) {
				iconBytes.setValue(dataManager.getFolderIcon(selectedFolderId));
			}

		}, new Runnable() {

			@Override
			public void run() {
				final byte[] bytes = iconBytes.getValue();
				// On null bytes only a toast is shown and the chooser stays open.
				if (bytes == null) {
					Toast.makeText(myChooser, R.string.invalid_icon, Toast.LENGTH_SHORT).show();
				} else {
					final Intent resultData = new Intent();
					resultData.putExtra(Constants.PREPARED_ICON_BYTES, bytes);
					myChooser.finishOk(resultData);
				}
			}

		});
	}

	@Override
	public String getName() {
		return "folder-for-extracting-icon";
	}

}
