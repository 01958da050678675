/*
 * Single-method callback that is told, with no arguments, when a user action was performed.
 */
package fenlerio.maxim.appFolders;

public interface UserActionListener {

    public void userActionPerformed();
}
