/*
 * Boolean setting for whether hints are shown. The base class displays and flips it through
 * getValue and toggleValue, which read and toggle the stored preference.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;

public class ShowHintsSettingItem extends BaseBooleanSettingItem {

    public ShowHintsSettingItem(Settings settingsActivity) {
        super(settingsActivity);
    }

    @Override
    protected void updateText(TextView textView) {
        textView.setText(R.string.show_hints);
    }

    @Override
    protected boolean getValue() {
        return AFPreferences.mustShowHints();
    }

    @Override
    protected void toggleValue() {
        AFPreferences.toggleMustShowHints();
    }
}
