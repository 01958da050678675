/*
 * Runs a network-dependent action only when some network reports that it is connected. Otherwise
 * it asks the user, with a yes/no dialog, whether to open the wireless settings screen.
 */
package fenlerio.maxim.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.common.dialog.DialogUtil;

public class NetworkUtil {

    public static void performNetworkAction(final Activity context, Runnable action) {
        if (isConnected(context)) {
            // The action runs synchronously on the calling thread.
            action.run();

        } else {
            // The action is not run in this branch, and nothing here retries it after the user
            // returns from settings.
            DialogUtil.showYesNoQuestionDialog(
                    context,
                    R.string.connection_problem_title,
                    context.getString(R.string.connection_problem_text),
                    new Runnable() {
                        public void run() {
                            // ActivityUtil handles the launch, so a missing settings screen ends
                            // in a toast and not an uncaught exception.
                            Intent intent = IntentUtil.newTask(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            ActivityUtil.startExternalActivity(context, intent);
                        }
                    },
                    null
            );
        }
    }

    private static boolean isConnected(Context context) {
        boolean connected = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Stops at the first connected network; an empty array leaves the result false.
        for (NetworkInfo networkInfo : manager.getAllNetworkInfo()) {
            if (networkInfo.isConnected()) {
                connected = true;
                break;
            }
        }

        return connected;
    }
}
