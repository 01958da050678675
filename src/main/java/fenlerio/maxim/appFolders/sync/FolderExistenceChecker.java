/*
 * Single-method callback that answers, using a data manager, whether a folder exists.
 */
package fenlerio.maxim.appFolders.sync;

import fenlerio.maxim.appFolders.data.AFDataManager;

public interface FolderExistenceChecker {

    public boolean checkFolderExists(AFDataManager dataManager);

}
