/*
 * One visible-row slot that the loader fills with a bitmap and marks loaded; a loaded slot with a
 * null bitmap means a failed load and is shown empty.
 */
package fenlerio.maxim.appFolders.activity.iconPicker;

import android.graphics.Bitmap;

class LazyIcon {

    private Bitmap myIcon = null;
    private boolean myLoaded = false;

    public Bitmap getIcon() {
        return myIcon;
    }

    public void setIcon(final Bitmap icon) {
        myIcon = icon;
    }

    public boolean isLoaded() {
        return myLoaded;
    }

    public void setLoaded(final boolean loaded) {
        myLoaded = loaded;
    }

}
