/*
 * Boolean setting for whether all folders share one view type. The base class shows and flips it
 * through getValue and toggleValue, which read and toggle the stored preference.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;

public class SameViewForAllFoldersSettingItem extends BaseBooleanSettingItem {

    public SameViewForAllFoldersSettingItem(Settings settingsActivity) {
        super(settingsActivity);
    }

    @Override
    protected void updateText(TextView textView) {
        textView.setText(R.string.same_view_for_all_folders);
    }

    @Override
    protected boolean getValue() {
        return AFPreferences.mustShareFolderViewType();
    }

    @Override
    protected void toggleValue() {
        // Toggles the stored preference rather than setting a value, so the displayed state comes
        // from getValue afterwards.
        AFPreferences.toggleMustShareFolderViewType();
    }
}
