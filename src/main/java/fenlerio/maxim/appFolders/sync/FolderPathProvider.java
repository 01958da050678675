/*
 * Single-method callback that supplies a folder path as a string.
 */
package fenlerio.maxim.appFolders.sync;

public interface FolderPathProvider {

    public String getFolderPath();
}
