/*
 * Represents one launchable activity as a folder item, identified by its package and activity
 * component name. The title shown is the custom title when one is set, otherwise the default
 * title. The icon is kept as a bitmap, as encoded bytes, or both, and each form is built lazily
 * from the other. Launching goes through performAction, which sends this app's own proxy activity
 * to the entry-point dispatcher and every other component to an external launch intent.
 */
package fenlerio.maxim.appFolders.data.object;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.activity.Proxy;
import fenlerio.maxim.appFolders.icon.IconUtil;
import fenlerio.maxim.common.ActivityUtil;
import fenlerio.maxim.common.IntentUtil;

public class AppItem extends BaseItem {
    private final ComponentName myName;
    private final String myDefaultTitle;
    private final String myCustomTitle;
    private final int myVersionCode;

    private byte[] myIconBytes;
    private Bitmap myIcon;

    /**
     * Builds an item with no custom title; the drawable becomes a bitmap now, and its bytes are
     * encoded only when getIconBytes is first called.
     */
    public AppItem( final String packageName, final String activityName, final int versionCode, final String title,
                    final Drawable icon ) {
        this( packageName, activityName, versionCode, title, null, null, IconUtil.prepareIcon( icon ) );
    }

    public AppItem( final String packageName, final String activityName, final int versionCode, final String defaultTitle,
                    final String customTitle, final byte[] iconBytes, final Bitmap icon ) {
        // A non-null custom title wins over the default, even when the two strings are equal.
        super( customTitle == null ? defaultTitle : customTitle );
        myName = new ComponentName( packageName, activityName );
        myDefaultTitle = defaultTitle;
        myCustomTitle = customTitle;
        myVersionCode = versionCode;
        myIconBytes = iconBytes;
        myIcon = icon;
    }

    public void performAction( final BaseAFActivity activity ) {
        // The proxy component belongs to this app, so it is not started as an external activity;
        // the entry-point dispatcher handles it instead.
        if ( isProxy() ) {
            activity.trackEvent( "launch-proxy", getFullName(), 0 );
            AFUtil.dispatchEntryPoint( activity, true, true );
        } else {
            activity.trackEvent( "launch-app", getFullName(), 0 );

            // Progress is hidden again only on the not-found and failed paths below; after a
            // successful start, or an unlisted result, the method returns with the indicator still
            // on.
            activity.setIndeterminateProgressVisibility( true );

            switch ( ActivityUtil.startExternalActivity( activity, createLaunchIntent() ) ) {
                case Constants.START_ACTIVITY_RESULT_OK:
                    // Only after a successful start may all of this app's activities be finished,
                    // and only when the preference asks for it.
                    if ( AFPreferences.mustCloseFolderOnAppLaunch() ) {
                        AFApplication.getInstance().finishAllActivities();
                    }
                    return;
                case Constants.START_ACTIVITY_RESULT_NOT_FOUND:
                    break;
                case Constants.START_ACTIVITY_RESULT_FAILED:
                    activity.trackEvent( "launch-app-failed", getFullName(), 0 );
                    break;
                default:
                    return;
            }

            activity.setIndeterminateProgressVisibility( false );
        }
    }

    public String getFullName() {
        return getName().flattenToShortString();
    }

    public String getDefaultTitle() {
        return myDefaultTitle;
    }

    public boolean isCustomTitle() {
        // True only when a custom title is set and differs from the default, so a stored custom
        // title equal to the default counts as not custom.
        return myCustomTitle != null && !myCustomTitle.equals( myDefaultTitle );
    }

    public String getCustomTitle() {
        return myCustomTitle;
    }

    private boolean isProxy() {
        // Builds this app's own Proxy component on each call and compares it with the item's
        // component.
        return myName.equals( new ComponentName( AFApplication.getInstance(), Proxy.class ) );
    }

    public Bitmap getIcon() {
        // Decoded from the stored bytes on first use and cached; the bytes field is left as it is.
        if ( myIcon == null ) {
            myIcon = IconUtil.bytes2bitmap( myIconBytes );
        }
        return myIcon;
    }

    public byte[] getIconBytes() {
        // Encoded from the bitmap on first use and cached, so items built from a drawable get
        // their bytes only when asked.
        if ( myIconBytes == null ) {
            myIconBytes = IconUtil.bitmap2Bytes( myIcon );
        }
        return myIconBytes;
    }

    public void uninstall( final Context context ) {
        // The delete intent names the package only, so it targets the whole package rather than
        // this one activity.
        final Uri packageURI = Uri.parse( Constants.SCHEME_PACKAGE + myName.getPackageName() );
        ActivityUtil.startExternalActivity( context, new Intent( Intent.ACTION_DELETE, packageURI ) );
    }

    public ComponentName getName() {
        return myName;
    }

    public int getVersionCode() {
        return myVersionCode;
    }

    public Intent createLaunchIntent() {
        return IntentUtil.createLaunchIntent( myName );
    }

    /**
     * Equality and the hash use the component name alone, so two items for the same package and
     * activity match even if their titles, version codes or icons differ.
     */
    public boolean equals( final Object o ) {
        boolean result;
        if ( this == o ) {
            result = true;
        } else if ( !( o instanceof AppItem ) ) {
            result = false;
        } else {
            final AppItem appItem = ( AppItem ) o;
            result = myName != null ? myName.equals( appItem.myName ) : appItem.myName == null;
        }
        return result;
    }

    public int hashCode() {
        return myName != null ? myName.hashCode() : 0;
    }
}
