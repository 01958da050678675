/*
 * Shows the security information dialog once for each value of VERSION. The stored version is
 * compared with the constant, and the finish action either runs at once or is handed to the
 * dialog.
 */
package fenlerio.maxim.appFolders.update;

import android.app.Activity;

import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.common.dialog.DialogUtil;

public class SecurityInformation {

    private static final int VERSION = 1;

    public static void showIfNeeded(Activity activity, final Runnable finishAction) {
        if (VERSION > AFPreferences.getSecurityInformationVersion()) {
            // The version is stored before showing, so the dialog is not shown again even if it is
            // never dismissed. Raising VERSION to 2 shows it once more.
            AFPreferences.setSecurityInformationVersion(VERSION);
            show(activity, finishAction);

        } else {
            finishAction.run();
        }
    }

    public static void show(Activity activity, Runnable afterAction) {
        DialogUtil.showInformationDialog(activity,
                R.string.security_information,
                activity.getString(R.string.security_information_text),
                afterAction);
    }
}
