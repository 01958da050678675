package fenlerio.maxim.appFolders.icon;

/**
 * Callback registered through FolderIconUtil.showIconChooser.
 */
public interface IconListener {
    /**
     * Called after icon choosing. choosenIconBytes is null if default icon was choosen.
     */
    void onChoose(byte[] choosenIconBytes);
}
