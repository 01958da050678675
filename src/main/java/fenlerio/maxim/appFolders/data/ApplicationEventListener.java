/*
 * Callback for app-wide events, passing one of the int event codes below and the id of the
 * affected object.
 */
package fenlerio.maxim.appFolders.data;

public interface ApplicationEventListener {
    int EVENT_FOLDER_CONTENT_CHANGED = 0;
    int EVENT_FOLDER_RENAMED = 1;
    int EVENT_DEFAULT_FOLDER_CHANGED = 2;
    int EVENT_START_OBJECT_CHANGED = 3;
    int EVENT_FOLDER_VIEW_SETTINGS_CHANGED = 4;

    void onApplicationEvent( int eventId, int eventObjId );
}
