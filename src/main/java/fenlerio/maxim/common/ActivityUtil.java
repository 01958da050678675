/*
 * Launches an activity from a caller-supplied intent and turns the outcome into one of three
 * result codes from BaseConstants, showing a short toast when the launch fails.
 */
package fenlerio.maxim.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import fenlerio.maxim.appFolders.R;

import static fenlerio.maxim.common.BaseConstants.START_ACTIVITY_RESULT_FAILED;
import static fenlerio.maxim.common.BaseConstants.START_ACTIVITY_RESULT_NOT_FOUND;
import static fenlerio.maxim.common.BaseConstants.START_ACTIVITY_RESULT_OK;

public class ActivityUtil {

    public static int startExternalActivity(Context context, Intent intent) {
        int result;

        try {
            context.startActivity(intent);
            result = START_ACTIVITY_RESULT_OK;

        } catch (ActivityNotFoundException e) {
            // No installed app can handle the intent, so the user sees the not-found message and
            // the caller gets NOT_FOUND.
            Toast.makeText(context, R.string.app_not_found, Toast.LENGTH_SHORT).show();
            result = START_ACTIVITY_RESULT_NOT_FOUND;

        } catch (Throwable e) {
            // Any other throwable is logged with its stack trace and reported as FAILED instead of
            // being propagated to the caller.
            Log.e(ActivityUtil.class.getName(), "Failed to launch the application", e);
            Toast.makeText(context, R.string.failed_to_launch_the_application, Toast.LENGTH_SHORT).show();
            result = START_ACTIVITY_RESULT_FAILED;
        }

        return result;
    }
}
