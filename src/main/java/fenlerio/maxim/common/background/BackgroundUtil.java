/*
 * Runs work off the UI thread, either on a bare new thread or behind a progress dialog the user
 * cannot cancel. The dialog variants build the dialog, show it through DialogUtil.safeShow, and
 * only then start a worker thread. The worker's finally block dismisses the dialog, and the
 * dismiss listener runs the optional finish listener, even if the action threw. A ProgressAction
 * also receives a ProgressCallback that forwards its updates to the dialog on the UI thread.
 */
package fenlerio.maxim.common.background;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import fenlerio.maxim.common.dialog.DialogUtil;

public class BackgroundUtil {

    public static void performSimpleBackgroundAction(Runnable action) {
        // No dialog and no error handling: an exception from the action simply ends the new
        // thread.
        new Thread(action).start();
    }

    public static void performSimpleBackgroundAction(
            final Activity context,
            final Runnable action,
            final Runnable onFinishListener
    ) {
        // The finally block runs onFinishListener even when the action throws, and posts it to the
        // activity's UI thread instead of running it on the worker.
        performSimpleBackgroundAction(new Runnable() {

            public void run() {
                try {
                    action.run();

                } finally {
                    if (onFinishListener != null) {
                        context.runOnUiThread(onFinishListener);
                    }
                }
            }
        });
    }

    @SuppressWarnings({"deprecation"})
    public static void performBackgroundAction(
            Activity context,
            int messageTextId,
            Runnable action,
            Runnable onFinishListener
    ) {
        // Resolves the string resource and delegates to the String overload; the ProgressAction
        // twin below does the same.
        performBackgroundAction(context, context.getString(messageTextId), action, onFinishListener);
    }

    @SuppressWarnings({"deprecation"})
    public static void performBackgroundAction(
            Activity context,
            int messageTextId,
            ProgressAction action,
            Runnable onFinishListener
    ) {
        performBackgroundAction(context, context.getString(messageTextId), action, onFinishListener);
    }

    @SuppressWarnings({"deprecation"})
    public static void performBackgroundAction(
            Activity context,
            String text,
            Runnable action,
            Runnable onFinishListener
    ) {
        // Spinner style is used because a plain Runnable has no way to report progress.
        ProgressDialog progressDialog = createProgressDialog(context, text, onFinishListener, ProgressDialog.STYLE_SPINNER);

        // If safeShow reports failure, the worker is never started and the action never runs.
        if (DialogUtil.safeShow(progressDialog)) {
            new LongActionThread(progressDialog, action).start();
        }
    }

    @SuppressWarnings({"deprecation"})
    public static void performBackgroundAction(
            Activity context,
            String text,
            ProgressAction action,
            Runnable onFinishListener
    ) {
        // Horizontal style lets a bar appear once the action reports a maximum; until the action
        // calls setIndeterminate(false), the bar stays indeterminate.
        ProgressDialog progressDialog = createProgressDialog(context, text, onFinishListener, ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);

        if (DialogUtil.safeShow(progressDialog)) {
            // The maximum is reset to 0 after showing, and the real maximum comes from the action
            // through ProgressCallback.setMax.
            progressDialog.setMax(0);
            new ProgressActionThread(progressDialog, action).start();
        }
    }

    private static ProgressDialog createProgressDialog(
            Activity context,
            String text,
            final Runnable onFinishListener,
            int style
    ) {
        ProgressDialog result = new ProgressDialog(context);
        // ProgressActionThread reads this owner back with getOwnerActivity to post its updates, so
        // it must be set here.
        result.setOwnerActivity(context);

        result.setProgressStyle(style);
        result.setMessage(text);
        // The user cannot close the dialog with Back; it closes when the worker's finally block
        // dismisses it.
        result.setCancelable(false);

        // With a null listener, no dismiss hook is installed.
        if (onFinishListener != null) {
            result.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    onFinishListener.run();
                }
            });
        }

        return result;
    }

    /**
     * Template thread: subclasses supply doRun, and run dismisses the dialog in finally whether
     * the action returns or throws.
     */
    private static abstract class BaseBackgroundThread<T> extends Thread {

        private final ProgressDialog myProgressDialog;
        private final T myAction;

        public BaseBackgroundThread(ProgressDialog progressDialog, T action) {
            myProgressDialog = progressDialog;
            myAction = action;
        }

        public void run() {
            try {
                doRun(myAction);

            } finally {
                DialogUtil.safeDismiss(myProgressDialog);
            }
        }

        protected ProgressDialog getProgressDialog() {
            return myProgressDialog;
        }

        protected abstract void doRun(T action);
    }

    /**
     * Gives the action a callback whose three methods each post one setter call to the dialog.
     */
    private static class ProgressActionThread extends BaseBackgroundThread<ProgressAction> {

        public ProgressActionThread(ProgressDialog progressDialog, ProgressAction action) {
            super(progressDialog, action);
        }

        /**
         * The callback posts every update to the dialog on the UI thread, in the order it was made.
         */
        protected void doRun(ProgressAction action) {
            final ProgressDialog progressDialog = getProgressDialog();
            // Read once before the action starts; this is the activity that createProgressDialog
            // set as owner.
            final Activity activity = progressDialog.getOwnerActivity();

            action.run(new ProgressCallback() {

                public void setIndeterminate(final boolean indeterminate) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setIndeterminate(indeterminate);
                        }
                    });
                }

                public void setMax(final int max) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setMax(max);
                        }
                    });
                }

                public void setProgress(final int progress) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setProgress(progress);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs a plain Runnable while only the spinner dialog is shown.
     */
    private static class LongActionThread extends BaseBackgroundThread<Runnable> {

        public LongActionThread(ProgressDialog progressDialog, Runnable action) {
            super(progressDialog, action);
        }

        protected void doRun(Runnable action) {
            action.run();
        }
    }
}
