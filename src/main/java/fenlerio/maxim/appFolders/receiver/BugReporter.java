/*
 * Handles a broadcast that carries bug report text. It first cancels the notification whose id is
 * the unexpected_error string resource, then hands the intent's report text to an email helper,
 * with a subject that includes the app name and a chooser title.
 */
package fenlerio.maxim.appFolders.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.common.HelpUtil;

public class BugReporter extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(R.string.unexpected_error);

        HelpUtil.sendEmail(
                context,
                "feedback@support.example",
                context.getString(R.string.bug_report_subject, context.getString(R.string.app_name)),
                intent.getStringExtra(Constants.BUG_REPORT_TEXT),
                context.getString(R.string.send_email_chooser_title));
    }
}
