/*
 * Lets the user pick destination folders and moves the chosen folders and applications out of a
 * source folder into them. The source folder id is read from the launching intent in loadState.
 * loadIds and doOperation both use that id, so loadState must run first. Destinations that make no
 * sense are disabled: the source folder and the folder trees collected from each folder being
 * moved.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Set;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;

public class ChooseFoldersForMovingItemsToMode extends BaseChooseFoldersForItemsOperationMode
{
    /**
     * Id of the folder the items are moved out of, passed to moveItems. It stays
     * Constants.NO_VALUE when the intent lacks the extra.
     */
    private int mySourceFolderId;

    public ChooseFoldersForMovingItemsToMode( final FolderChooser folderChooser ) {
        super( folderChooser, R.string.moving_ellipsis );
    }

    @Override
    public void loadState( final Intent intent ) {
        // Lets the base class read its own extras before this mode adds the source folder id.
        super.loadState( intent );
        mySourceFolderId = intent.getIntExtra( Constants.SOURCE_FOLDER_ID, Constants.NO_VALUE );
    }

    @Override
    public void loadIds( final AFDataManager dataManager, final Set< Integer > checkedIds, final Set< Integer > disabledIds ) {
        disabledIds.add( mySourceFolderId ); // disable source folder
        // Each moved folder's tree is added to disabledIds, so a folder cannot be picked as a
        // target inside itself or its subfolders.
        for ( final Integer folderId : myFolderIds ) {
            dataManager.collectFolderIdsFromRoot( folderId, disabledIds ); // and moved folders with their subfolders
        }
    }

    @Override
    public String getName() {
        return "folders-for-moving-items-to";
    }

    @Override
    protected void doOperation( final AFDataManager dataManager, final Set< Integer > folderIds, final Set< ComponentName > applications, final Set< Integer > destFolderIds ) {
        dataManager.moveItems( folderIds, applications, mySourceFolderId, destFolderIds );
    }

    /**
     * Example: 1 application and no folders gives the application message, and 1 folder with no
     * applications gives the folder message. Any other mix, such as 3 applications, gives the
     * items message.
     */
    protected int getSuccessMessageResId( final int folderCount, final int applicationCount ) {
        return folderCount == 0 && applicationCount == 1
                ? R.string.application_was_successfully_moved
                : applicationCount == 0 && folderCount == 1
                    ? R.string.folder_was_successfully_moved
                    : R.string.items_were_successfully_moved;
    }
}
