/*
 * Declares a single method that supplies the root folder's name.
 */
package fenlerio.maxim.appFolders.activity.settings;

public interface RootFolderNameProvider {
	String getRootFolderName();
}
