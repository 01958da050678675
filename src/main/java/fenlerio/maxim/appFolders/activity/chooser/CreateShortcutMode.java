/*
 * Single-choice folder chooser that builds an install-shortcut intent for the picked folder and
 * returns it as the chooser's result. The folder title comes from the list adapter's node. The
 * chooser finishes only once the shortcut helper hands the finished intent to the callback.
 */
package fenlerio.maxim.appFolders.activity.chooser;

import android.content.Intent;

import java.util.Set;

import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.activity.FolderChooser;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.FolderTreeNode;
import fenlerio.maxim.common.util.GenericProcessor;

public class CreateShortcutMode extends BaseSingleChooserMode< FolderChooser, Integer >
{
    public CreateShortcutMode( final FolderChooser folderChooser ) {
        super( folderChooser, true );
    }

    @Override
    public void loadState( final Intent intent ) {
        // do nothing
    }

    @Override
    public void loadIds( final AFDataManager dataManager, final Set< Integer > checkedIds, final Set< Integer > disabledIds ) {
        // do nothing
    }

    @Override
    protected void doProcessOk( final Integer folderId ) {
        // The adapter is cast to FolderChooser.ItemsAdapter and must hold a node for this id,
        // since its title is read at once for the shortcut intent.
        final FolderTreeNode node = ( ( FolderChooser.ItemsAdapter ) myChooser.getList().getAdapter() ).findItemById( folderId );

        AFUtil.createInstallFolderShortcutIntent( folderId, node.getTitle(), false, new GenericProcessor< Void, Intent >() {
            public Void process( final Intent result ) {
                myChooser.finishOk( result );
                return null;
            }
        }, myChooser );
    }

    @Override
    public String getName() {
        return "folder-for-shortcut";
    }
}
