/*
 * Base activity for the app's screens. It registers with the application in onCreate and
 * onDestroy, owns an analytics tracker for page views and events, and wraps the shared dialog
 * helpers. Every wrapped callback, whether a confirmation, an input result or closing the image
 * dialog, first fires the application's user-action notification. Data work follows one path: a
 * processor becomes a DataAction, wrapDataAction turns that into a Runnable that catches
 * DBException, and the background helper runs it. Subclasses supply getPageName and call onLoaded
 * once their content is shown.
 */
package fenlerio.maxim.appFolders.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.ApplicationEventListener;
import fenlerio.maxim.appFolders.icon.FolderIconUtil;
import fenlerio.maxim.appFolders.update.ChangeNotes;
import fenlerio.maxim.common.background.BackgroundUtil;
import fenlerio.maxim.common.background.FinishAction;
import fenlerio.maxim.common.background.ProgressAction;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;
import fenlerio.maxim.common.dialog.DialogUtil;
import fenlerio.maxim.common.dialog.InputStringDialogResultListener;
import fenlerio.maxim.common.dialog.InputStringWithCheckboxDialogResultListener;

public abstract class BaseAFActivity extends Activity implements ApplicationEventListener {

    /**
     * Created in onCreate, flushed in onStop and onDestroy and stopped in onDestroy, so trackEvent
     * works only after onCreate.
     */
    private GoogleAnalyticsTracker myTracker;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result also goes to FolderIconUtil, after the platform's own handling.
        FolderIconUtil.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Empty by default, so subclasses override it only for the events they care about.
     */
    @Override
    public void onApplicationEvent(int eventType, int itemId) {
    }

    public void trackEvent(String action, String label, int value) {
        // The category is the subclass's page name, which groups events by screen.
        myTracker.trackEvent(getPageName(), action, label, value);
    }

    public void showImageDialog(String title, Bitmap image) {
        // The image dialog has no other action, so its callback only fires the user-action
        // notification.
        DialogUtil.showImageDialog(this, title, image, new Runnable() {
            @Override
            public void run() {
                AFApplication.getInstance().fireUserActionPerformed();
            }
        });
    }

    public void showConfirmationDialog(String question, final Runnable action) {
        DialogUtil.showYesNoQuestionDialog(this, R.string.confirmation,
                question, new Runnable() {
            @Override
            public void run() {
                AFApplication.getInstance().fireUserActionPerformed();
                action.run();
            }
        }, null);
    }

    public void showInputStringDialog(
            final InputStringDialogResultListener resultListener,
            int titleId, String defaultString, InputFilter inputFilter) {
        DialogUtil.showInputStringDialog(this, titleId, defaultString,
                new InputStringDialogResultListener() {
            @Override
            public void onResult(String inputString) {
                AFApplication.getInstance().fireUserActionPerformed();
                // The caller's listener gets the entered text after the notification has fired.
                resultListener.onResult(inputString);
            }
        }, inputFilter);
    }

    public void showInputStringWithCheckboxDialog(
            final InputStringWithCheckboxDialogResultListener dialogResultListener,
            int titleResId, int checkboxTextResId, String defaultString,
            boolean isCheckboxChecked, InputFilter inputFilter) {
        DialogUtil.showInputStringWithCheckboxDialog(this, titleResId, checkboxTextResId,
                defaultString, isCheckboxChecked, new InputStringWithCheckboxDialogResultListener() {
            @Override
            public void onResult(String inputString, boolean isChecked) {
                AFApplication.getInstance().fireUserActionPerformed();
                dialogResultListener.onResult(inputString, isChecked);
            }
        }, inputFilter);
    }

    public void showYesNoQuestionDialog(int questionId, String question,
                                        final Runnable yesAction, final Runnable noAction) {
        DialogUtil.showYesNoQuestionDialog(this, questionId, question, new Runnable() {
            @Override
            public void run() {
                AFApplication.getInstance().fireUserActionPerformed();
                yesAction.run();
            }
        }, noAction);
    }

    public void showChangeNotesDialog(Runnable cancelAction) {
        DialogUtil.showChangeNotesDialog(this, R.string.change_notes,
                ChangeNotes.VERSION_NAMES, ChangeNotes.CHANGES,
                R.string.show_after_update, AFPreferences.mustShowChangeNotesAfterUpdate(),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The preference is written on every toggle of the checkbox, not when the
                        // dialog closes.
                        AFPreferences.setShowChangeNotesAfterUpdate(isChecked);
                    }
                }, cancelAction);
    }

    public void runWithProgress(int progressMessageId, Runnable action,
                                Runnable actionAfterProgress) {
        BackgroundUtil.performBackgroundAction(this, progressMessageId,
                action, actionAfterProgress);
    }

    /**
     * This overload takes a ProgressAction in place of a plain Runnable and goes to the same
     * helper.
     */
    public void runWithProgress(int progressMessageId, ProgressAction action,
                                Runnable actionAfterProgress) {
        BackgroundUtil.performBackgroundAction(this, progressMessageId,
                action, actionAfterProgress);
    }

    public void runReadDataActionWithProgress(int progressMessageId,
                                              final DataProcessor<AFDataManager> dataProcessor,
                                              Runnable actionAfterProgress) {
        runDataActionWithProgress(progressMessageId, new DataAction() {
            @Override
            public void run() throws DBException {
                // "Current thread" here is the background thread started by runWithProgress, so
                // the read stays off the UI thread.
                DataUtil.performReadDataActionInCurrentThread(AFApplication.getInstance(), dataProcessor);
            }
        }, actionAfterProgress);
    }

    public void runWriteDataActionWithProgress(int progressMessageId,
                                               final DataProcessor<AFDataManager> dataProcessor,
                                               Runnable actionAfterProgress) {
        runDataActionWithProgress(progressMessageId, new DataAction() {
            @Override
            public void run() throws DBException {
                DataUtil.performWriteDataActionInCurrentThread(AFApplication.getInstance(), dataProcessor);
            }
        }, actionAfterProgress);
    }

    public void runDataActionWithProgress(int progressMessageId,
                                              DataAction dataAction,
                                              Runnable actionAfterProgress) {
        // The same FinishAction goes to the wrapper, which may mark it failed, and to the
        // background helper as the after-progress step.
        FinishAction finishAction = new FinishAction(actionAfterProgress);

        // false keeps the activity open when a data action run behind a progress dialog fails;
        // only the error toast is shown.
        runWithProgress(progressMessageId, wrapDataAction(dataAction, finishAction, false),
                finishAction);
    }

    public void runDataActionInBackground(DataAction dataAction, Runnable actionAfterProgress) {
        FinishAction finishAction = new FinishAction(actionAfterProgress);
        // true makes a silent background failure finish the activity after the toast.
        BackgroundUtil.performSimpleBackgroundAction(this, wrapDataAction(dataAction, finishAction,
                true), finishAction);
    }

    public Runnable wrapDataAction(final DataAction dataAction, final FinishAction finishAction,
                              final boolean shouldFinishActivityOnFail) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    dataAction.run();
                } catch (DBException e) {
                    // The failure flag is set at once in the worker thread, before the toast is
                    // posted.
                    finishAction.setActionFailed();

                    // The toast and finish must run on the UI thread, while this code runs in the
                    // background.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String errorMessage = getString(R.string.error_description, e.getLocalizedMessage());
                            // Uses the application context, so the toast does not depend on this
                            // activity, which may be finished on the next line.
                            Toast.makeText(AFApplication.getInstance(), errorMessage, Toast.LENGTH_LONG).show();

                            if (shouldFinishActivityOnFail) {
                                finish();
                            }
                        }
                    });
                }

            }
        };
    }

    public void setIndeterminateProgressVisibility(boolean visibility) {
        setProgressBarIndeterminateVisibility(visibility);
    }

    @Override
    public void onBackPressed() {
        // Back is tracked and then finishes directly, without calling super.onBackPressed.
        trackEvent("back", "", 0);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with onActivityDestroyed in onDestroy.
        AFApplication.getInstance().onActivityCreated(this);
        myTracker = AFUtil.startTracker(this);
    }

    /**
     * Subclasses call this once their content is shown. BaseChooser passes a runnable that shows
     * its hint toast, and that runnable is handed to the update check.
     */
    protected void onLoaded(Runnable cancelAction) {
        myTracker.trackPageView("/view/" + getPageName());

        AFPreferences.checkIfUpdated(this, cancelAction);

        AFApplication.getInstance().trackApplicationLevelInfoIfNeeded();
    }

    protected abstract String getPageName();

    @Override
    protected void onStop() {
        super.onStop();

        // Queued events are sent each time the activity leaves the screen.
        myTracker.dispatch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AFApplication.getInstance().onActivityDestroyed(this);

        // Pending events are sent before the tracker is stopped.
        myTracker.dispatch();
        myTracker.stop();
    }

}
