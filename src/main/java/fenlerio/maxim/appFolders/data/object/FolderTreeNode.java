/*
 * Represents a node in an in-memory folder tree, holding an id, a title, an icon and an optional
 * list of child nodes. The folder path is not derived here; it stays null until setFolderPath is
 * called. storeTo flattens a subtree into a list. Equality, like the hash, rests on the folder id
 * only.
 */
package fenlerio.maxim.appFolders.data.object;

import android.graphics.Bitmap;

import java.util.List;

import fenlerio.maxim.appFolders.icon.FolderIcon;

public class FolderTreeNode {
    /**
     * Null means no children were set; storeTo treats it the same as an empty list.
     */
    private List<FolderTreeNode> myChildren = null;
    private final FolderIcon myFolderIcon;
    private final String myTitle;
    /**
     * Unlike the other fields this is mutable, and it is null until a caller sets it.
     */
    private String myFolderPath;
    private final int myFolderId;

    public FolderTreeNode( final int folderId, final String title, final FolderIcon folderIcon ) {
        myFolderId = folderId;
        myTitle = title;
        myFolderIcon = folderIcon;
    }

    public List<FolderTreeNode> getChildren() {
        return myChildren;
    }

    public void setChildren( final List<FolderTreeNode> children ) {
        myChildren = children;
    }

    public String getFolderPath() {
        return myFolderPath;
    }

    public void setFolderPath( final String folderPath ) {
        myFolderPath = folderPath;
    }

    public int getFolderId() {
        return myFolderId;
    }

    public String getTitle() {
        return myTitle;
    }

    public Bitmap getIcon() {
        return myFolderIcon.getIcon();
    }

    public byte[] getIconBytes() {
        return myFolderIcon.getIconBytes();
    }

    public void storeTo( final List<FolderTreeNode> list ) {
        // Pre-order walk: a node goes in before its children, and each child's whole subtree goes
        // in before the next child. For example, a root with children A (which holds B) and C
        // yields root, A, B, C.
        list.add( this );
        if ( myChildren != null ) {
            for ( final FolderTreeNode child : myChildren ) {
                child.storeTo( list );
            }
        }
    }

    public boolean equals( final Object o ) {
        boolean result;
        if ( this == o ) {
            result = true;
        } else if ( !( o instanceof FolderTreeNode ) ) {
            result = false;
        } else {
            final FolderTreeNode that = ( FolderTreeNode ) o;
            result = myFolderId == that.myFolderId;
        }
        return result;
    }

    public int hashCode() {
        return myFolderId;
    }
}
