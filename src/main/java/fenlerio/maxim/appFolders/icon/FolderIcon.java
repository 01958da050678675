/*
 * Holds one folder's custom icon as encoded bytes and decodes them to a Bitmap on first use. When
 * there are no bytes, or they fail to decode, it falls back to one of two standard icons, chosen
 * by whether the folder is the default one. Those two are loaded from resources once and cached in
 * static fields shared by all instances until reloadStandardIcons clears them, after which the
 * next request reloads them.
 */
package fenlerio.maxim.appFolders.icon;

import android.content.res.Resources;
import android.graphics.Bitmap;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.R;

public class FolderIcon {
    private final int myFolderId;
    private byte[] myIconBytes;
    private Bitmap myIcon;

    private static Bitmap ourStandardFolderIcon = null;
    private static Bitmap ourStandardDefaultFolderIcon = null;

    public FolderIcon(int folderId, byte[] iconBytes) {
        myFolderId = folderId;
        myIconBytes = iconBytes;
    }

    public byte[] getIconBytes() {
        return myIconBytes;
    }

    public Bitmap getIcon() {
        // Decoding is retried on every call while myIcon stays null, which happens when
        // BitmapFactory cannot decode the bytes.
        if (myIcon == null && myIconBytes != null) {
            myIcon = getFromBytes();
        }

        return myIcon == null ? (AFPreferences.isDefaultFolder(myFolderId) ? getStandardDefaultFolderIcon() : getStandardFolderIcon()) : myIcon;
    }

    public void update(byte[] iconBytes) {
        myIconBytes = iconBytes;
        // Decodes eagerly, unlike getIcon; null bytes switch the folder back to a standard icon.
        myIcon = myIconBytes == null ? null : getFromBytes();
    }

    public static void reloadStandardIcons() {
        ourStandardFolderIcon = null;
        ourStandardDefaultFolderIcon = null;
    }

    private Bitmap getFromBytes() {
        return IconUtil.bytes2bitmap(myIconBytes);
    }

    private static Bitmap getStandardFolderIcon() {
        if (ourStandardFolderIcon == null) {
            ourStandardFolderIcon = loadIcon(AFApplication.getInstance().getResources(), R.drawable.ic_folder);
        }
        return ourStandardFolderIcon;
    }

    private static Bitmap getStandardDefaultFolderIcon() {
        if (ourStandardDefaultFolderIcon == null) {
            ourStandardDefaultFolderIcon = loadIcon(AFApplication.getInstance().getResources(), R.drawable.ic_default_folder);
        }
        return ourStandardDefaultFolderIcon;
    }

    private static Bitmap loadIcon(Resources resources, int iconResId) {
        return IconUtil.prepareIcon(resources.getDrawable(iconResId));
    }
}
