/*
 * Single-line setting that starts a feedback email. Tapping asks whether to include system
 * information. Yes builds the email body under a progress indicator, then sends it; no sends with
 * a null text. Both paths end in doSendFeedback, which hands the recipient, subject, body and
 * chooser title to HelpUtil.sendEmail.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.common.HelpUtil;
import fenlerio.maxim.common.util.Computable;

public class SendFeedbackSettingItem extends BaseSingleLineSettingItem {

    public SendFeedbackSettingItem(Settings settings) {
        super(settings);
    }

    @Override
    protected void updateText(TextView textView) {
        textView.setText(R.string.send_feedback_ellipsis);
    }

    @Override
    public void performAction() {
        final Settings settings = getSettingsActivity();
        settings.trackEvent("feedback", "", 0);

        final String message = settings.getString(R.string.feedback_system_info_question);
        settings.showYesNoQuestionDialog(R.string.feedback, message, new Runnable() {
            @Override
            public void run() {
                // The Computable wraps the body building so runWithProgress can compute it while
                // progress is shown. The completion runnable then reads its result.
                final Computable<String> text = new Computable<String>() {
                    @Override
                    protected String compute() {
                        return getFeedbackText(settings);
                    }
                };
                settings.runWithProgress(R.string.loading_ellipsis, text, new Runnable() {
                    @Override
                    public void run() {
                        doSendFeedback(settings, text.getResult());
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The "no" answer passes null as the text, so system information is never gathered
                // on this path.
                doSendFeedback(settings, null);
            }
        });
    }

    /**
     * Builds the body as the "enter your text" prompt, then Constants.EMAIL_SEPARATOR, then the
     * system information appended by HelpUtil.
     */
    private String getFeedbackText(Activity activity) {
        StringBuilder text = new StringBuilder();
        text.append(activity.getString(R.string.enter_your_text_here));
        text.append(Constants.EMAIL_SEPARATOR);
        HelpUtil.printSystemInfo(activity, text);
        return text.toString();
    }

    private void doSendFeedback(Context context, String text) {
        // The subject is the feedback_subject string formatted with the app name.
        HelpUtil.sendEmail(context, "support@feedback.example",
                context.getString(R.string.feedback_subject, context.getString(R.string.app_name)), text,
                context.getString(R.string.send_email_chooser_title)
        );
    }
}
