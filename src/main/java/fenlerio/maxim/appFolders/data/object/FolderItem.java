/*
 * Represents a subfolder entry that knows its own id and its parent's path, derives its full path
 * from the parent path and its title, and opens that folder when acted on. Its icon comes from a
 * replaceable FolderIcon. Identity is the folder id alone.
 */
package fenlerio.maxim.appFolders.data.object;

import android.graphics.Bitmap;

import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.icon.FolderIcon;

public class FolderItem extends BaseItem {
    private final int myFolderId;
    private final String myParentPath;

    private FolderIcon myFolderIcon;

    public FolderItem( final int folderId, final String parentPath, final String title,
                       FolderIcon folderIcon ) {
        super( title );
        myFolderId = folderId;
        myParentPath = parentPath;
        myFolderIcon = folderIcon;
    }

    public void performAction( final BaseAFActivity activity ) {
        activity.trackEvent( "open-folder", getFolderPath(), 0 );
        // Opens by both id and path; the path passed here is the same one just tracked.
        AFUtil.openFolder( myFolderId, getFolderPath(), activity );
    }

    public String getFolderPath() {
        // Not cached: the path is joined from the parent path and title each time it is asked for.
        return AFUtil.createFolderPath( myParentPath, getTitle() );
    }

    public int getFolderId() {
        return myFolderId;
    }

    public Bitmap getIcon() {
        return myFolderIcon.getIcon();
    }

    public void setFolderIcon( FolderIcon folderIcon ) {
        myFolderIcon = folderIcon;
    }

    public void updateIcon( byte[] iconBytes ) {
        // Passes the bytes to whichever FolderIcon is current, so after setFolderIcon the update
        // goes to the new one.
        myFolderIcon.update( iconBytes );
    }

    /**
     * Two items are equal when their folder ids match, whatever their titles or parent paths.
     */
    public boolean equals( final Object o ) {
        boolean result;
        if ( this == o ) {
            result = true;
        } else if ( !( o instanceof FolderItem ) ) {
            result = false;
        } else {
            final FolderItem that = ( FolderItem ) o;
            result = myFolderId == that.myFolderId;
        }
        return result;
    }

    public int hashCode() {
        return myFolderId;
    }
}
