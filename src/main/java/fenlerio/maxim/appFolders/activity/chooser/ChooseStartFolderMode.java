/*
 * Single-choice folder chooser that sets the folder saved as the start object in preferences. It
 * pre-checks the current start folder. On confirmation it saves the picked id inside a data action
 * run with a saving progress message, then finishes the chooser.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.Intent;

import java.util.Set;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;

public class ChooseStartFolderMode extends BaseSingleChooserMode< FolderChooser, Integer >
{
    public ChooseStartFolderMode( final FolderChooser folderChooser ) {
        super( folderChooser, true );
    }

    @Override
    public void loadState( final Intent intent ) {
        // do nothing
    }

    @Override
    public void loadIds( final AFDataManager dataManager, final Set< Integer > checkedIds, final Set< Integer > disabledIds ) {
        // When the saved start object is the settings id, nothing starts checked and the user
        // picks freely. Any other saved id starts checked.
        final int startObjectId = AFPreferences.getStartObjectId();
        if ( startObjectId != Constants.SETTINGS_ID ) {
            checkedIds.add( startObjectId );
        }
    }

    @Override
    protected void doProcessOk( final Integer folderId ) {
        // The write goes through runDataActionWithProgress. The finish action built with a null
        // argument is passed as the follow-up, so the chooser closes after saving.
        myChooser.runDataActionWithProgress(
                R.string.saving_ellipsis,
                new DataAction() {
                    public void run() throws DBException {
                        AFPreferences.setStartObjectId( folderId );
                    }
                },
                myChooser.createFinishAction( null ) );
    }

    @Override
    public String getName() {
        return "start-folder";
    }
}
