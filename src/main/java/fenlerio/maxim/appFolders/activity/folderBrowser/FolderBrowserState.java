/*
 * Holds what a folder browser screen shows: the folder id and path from the launching intent, and
 * the folder's view type. The view type comes either from the shared default in preferences or
 * from the folder's own stored setting. The path can be reloaded from the data manager, and both
 * reads run on the calling thread. Fields are guarded by this object's monitor, so loads and reads
 * may run on different threads. Getters substitute defaults while a value is still null.
 */
package fenlerio.maxim.appFolders.activity.folderBrowser;

import android.content.Intent;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.FolderViewType;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

public class FolderBrowserState
{
    /**
     * Appended to the title path when the folder is the default folder.
     */
    private static final String DEFAULT_FOLDER_PATH_POSTFIX = " (*)";

    private FolderViewType myViewType = null;
    private int myFolderId = 0;
    private String myFolderPath = null;

    /**
     * Must run before the loaders, which read myFolderId. Without the extra the root folder is
     * assumed, and a missing path stays null until loadFolderPath.
     */
    public synchronized void loadParameters( final Intent intent ) {
        myFolderId = intent.getIntExtra( Constants.FOLDER_ID, Constants.ROOT_FOLDER_ID );
        myFolderPath = intent.getStringExtra( Constants.FOLDER_PATH );
    }

    public void loadViewType() throws DBException {
        // The preference check runs outside the lock; only the write is synchronized.
        if ( AFPreferences.mustShareFolderViewType() ) {
            synchronized ( this ) {
                myViewType = AFPreferences.getDefaultFolderViewType();
            }
        } else {
            loadOwnViewType();
        }
    }

    public void loadOwnViewType() throws DBException {
        DataUtil.performReadDataActionInCurrentThread( AFApplication.getInstance(), new DataProcessor< AFDataManager >() {
            public void process( final AFDataManager dataManager ) {
                synchronized ( FolderBrowserState.this ) {
                    myViewType = dataManager.getFolderViewType( myFolderId );
                }
            }
        } );
    }

    public void loadFolderPath() throws DBException {
        DataUtil.performReadDataActionInCurrentThread( AFApplication.getInstance(), new DataProcessor< AFDataManager >() {
            public void process( final AFDataManager dataManager ) {
                synchronized ( FolderBrowserState.this ) {
                    myFolderPath = dataManager.getFolderPath( myFolderId );
                }
            }
        } );
    }

    public synchronized int getFolderId() {
        return myFolderId;
    }

    public synchronized FolderViewType getViewType() {
        // Null means not loaded yet, and callers get the app default instead. isViewTypeNull tells
        // the two cases apart.
        return myViewType == null ? Constants.DEFAULT_DEFAULT_FOLDER_VIEW_TYPE : myViewType;
    }

    public synchronized void setViewType( final FolderViewType viewType ) {
        myViewType = viewType;
    }

    public synchronized String getFolderPath() {
        return myFolderPath == null ? "" : myFolderPath;
    }

    /**
     * Not synchronized itself, so the path and the folder id are read in two separate locked
     * calls.
     */
    public String getFolderPathForTitle() {
        String path = getFolderPath();
        if ( AFPreferences.isDefaultFolder( getFolderId() ) ) {
            // trim drops the leading space for an empty path: "" + " (*)" gives " (*)", which
            // becomes "(*)".
            path = ( path + DEFAULT_FOLDER_PATH_POSTFIX ).trim();
        }
        return path;
    }

    public synchronized boolean isFolderPathNull() {
        return myFolderPath == null;
    }

    public synchronized boolean isViewTypeNull() {
        return myViewType == null;
    }
}
