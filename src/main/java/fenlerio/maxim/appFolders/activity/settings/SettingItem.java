/*
 * Contract for every settings row: its layout and view binding, when application events require a
 * reload, data reload (which may throw DBException), the tap action, and context-menu building and
 * handling.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.ContextMenu;
import android.view.View;

import fenlerio.maxim.common.data.DBException;

public interface SettingItem {

    int getLayoutId();

    void updateView(View layout);

    boolean needUpdateAfterApplicationEvent(int applicationEventId, int objectId);

    void updateData() throws DBException;

    void performAction();

    void inflateContextMenu(ContextMenu menu);

    boolean onContextItemSelected(int menuItemId);
}
