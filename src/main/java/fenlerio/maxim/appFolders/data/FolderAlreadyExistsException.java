/*
 * Checked exception whose message is the path of a folder that already exists.
 */
package fenlerio.maxim.appFolders.data;

public class FolderAlreadyExistsException extends Exception {
    public FolderAlreadyExistsException( String folderPath ) {
        super( folderPath );
    }
}
