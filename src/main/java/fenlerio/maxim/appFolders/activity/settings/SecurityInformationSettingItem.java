/*
 * Single-line setting that, when tapped, logs a "security-information" event and opens the
 * security information display through SecurityInformation.show, using the settings activity.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.update.SecurityInformation;

public class SecurityInformationSettingItem extends BaseSingleLineSettingItem {

    public SecurityInformationSettingItem(Settings settings) {
        super(settings);
    }

    @Override
    protected void updateText(TextView textView) {
        textView.setText(R.string.security_information);
    }

    @Override
    public void performAction() {
        final Settings settings = getSettingsActivity();
        settings.trackEvent("security-information", "", 0);

        SecurityInformation.show(settings, null);
    }
}
