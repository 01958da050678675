/*
 * Lets the user pick destination folders and copies the chosen folders and applications into them
 * through the data manager, with a copying progress message. Nothing is pre-checked or disabled.
 * The success message is chosen from the counts of copied folders and applications.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.ComponentName;

import java.util.Set;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;

public class ChooseFoldersForCopyingItemsToMode extends BaseChooseFoldersForItemsOperationMode
{
    public ChooseFoldersForCopyingItemsToMode( final FolderChooser folderChooser ) {
        super( folderChooser, R.string.copying_ellipsis );
    }

    /**
     * Adds nothing to either set, so this mode itself neither pre-checks nor disables any
     * destination folder.
     */
    @Override
    public void loadIds( final AFDataManager dataManager, final Set< Integer > checkedIds, final Set< Integer > disabledIds ) {
        // do nothing
    }

    @Override
    public String getName() {
        return "folders-for-copying-items-to";
    }

    @Override
    protected void doOperation( final AFDataManager dataManager, final Set< Integer > folderIds, final Set< ComponentName > applications, final Set< Integer > destFolderIds ) {
        dataManager.copyItems( folderIds, applications, destFolderIds );
    }

    /**
     * Example: 0 folders and 1 application gives the application message, and 1 folder with 0
     * applications gives the folder message. 2 applications, or 1 of each, falls through to the
     * plural items message.
     */
    protected int getSuccessMessageResId( final int folderCount, final int applicationCount ) {
        return folderCount == 0 && applicationCount == 1
                ? R.string.application_was_successfully_copied
                : applicationCount == 0 && folderCount == 1
                    ? R.string.folder_was_successfully_copied
                    : R.string.items_were_successfully_copied;
    }
}
