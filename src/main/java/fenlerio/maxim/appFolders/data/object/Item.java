/*
 * Common contract for folder entries: a title, an icon, and an action run from an activity.
 */
package fenlerio.maxim.appFolders.data.object;

import android.graphics.Bitmap;

import fenlerio.maxim.appFolders.activity.BaseAFActivity;

public interface Item {
    String getTitle();
    Bitmap getIcon();
    void performAction( BaseAFActivity activity );
}
