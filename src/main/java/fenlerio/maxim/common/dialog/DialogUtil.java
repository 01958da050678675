/*
 * Static helpers that build and show dialogs from plain views: yes/no questions, information
 * messages, an image viewer, single-line text input with an optional checkbox, and a scrolling
 * list of change notes. createDialog builds the AlertDialogs with up to three buttons, every
 * dialog is shown through safeShow, and the buttons close them through safeDismiss. Input dialogs
 * also go through prepareAndShow. It arranges for the soft keyboard to appear once the editor has
 * focus, keeps OK disabled for blank text unless NO_FILTER was passed, and lets the keyboard's
 * action key press OK. Buttons that run callbacks use OneTimeClickListener, so repeated taps fire
 * the callback at most once.
 */
package fenlerio.maxim.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.common.background.BackgroundUtil;
import fenlerio.maxim.common.util.Waiter;

public class DialogUtil {

    /**
     * Padding in pixels, applied on all four sides of each AlertDialog's content view.
     */
    private static final int ourPadding = 10;

    /**
     * Placed before the caller's filter in every editor, which limits input to 250 characters.
     */
    private static final InputFilter ourMaxLengthFilter = new InputFilter.LengthFilter(250);

    /**
     * Passing this exact instance to an input dialog also turns off the blank-text check on OK,
     * because prepareAndShow compares by identity.
     */
    public static final InputFilter NO_FILTER = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return null;
        }
    };

    /**
     * Accepts all input like NO_FILTER but is a separate instance, so input dialogs that use it
     * still disable OK for blank text.
     */
    public static final InputFilter APP_NAME_FILTER = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return null;
        }
    };

    /**
     * Removes slashes from typed text.
     */
    public static final InputFilter FOLDER_NAME_FILTER = new CharactersFilter(new HashSet<Character>() {

        {
            add('/');
        }
    });

    /**
     * Removes double quotes, slashes, backslashes, asterisks, question marks, angle brackets,
     * pipes, colons and spaces.
     */
    public static final InputFilter LABEL_FILTER = new CharactersFilter(new HashSet<Character>() {

        {
            add('\"');
            add('/');
            add('\\');
            add('*');
            add('?');
            add('<');
            add('>');
            add('|');
            add(':');
            add(' ');
        }
    });

    /**
     * yesAction must be non-null; noAction may be null. Cancel, or cancelling with back, only
     * dismisses and runs neither action.
     */
    public static void showYesNoQuestionDialog(final Activity activity,
                                               final int titleId,
                                               final String message,
                                               final Runnable yesAction,
                                               final Runnable noAction) {
        final TextView messageTextView = createTextView(activity, message);
        final AlertDialog dialog = createDialog(
                activity,
                titleId,
                messageTextView,
                R.string.yes, new OneTimeClickListener() {

                    @Override
                    protected void doOnClick(DialogInterface dialog, int which) {
                        safeDismiss(dialog);
                        yesAction.run();
                    }
                },
                R.string.no, new OneTimeClickListener() {

                    @Override
                    protected void doOnClick(DialogInterface dialog, int which) {
                        safeDismiss(dialog);
                        if (noAction != null) {
                            noAction.run();
                        }
                    }
                },
                R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        safeDismiss(dialog);
                    }
                }
        );
        safeShow(dialog);
    }

    /**
     * Has only an OK button. dismissListener, if given, runs however the dialog closes, including
     * by back.
     */
    public static void showInformationDialog(final Activity activity,
                                             final int titleId,
                                             final String message,
                                             final Runnable dismissListener) {
        final TextView messageTextView = createTextView(activity, message);
        final AlertDialog dialog = createDialog(
                activity,
                titleId,
                messageTextView,
                R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        safeDismiss(dialog);
                    }
                },
                0, null, 0, null
        );

        setDismissListenerAndShow(dialog, dismissListener);
    }

    /**
     * Shows the bitmap in a plain Dialog, with a custom title bar taken from
     * R.layout.image_dialog_title. The bitmap must be non-null, because its width sets the maximum
     * title width.
     */
    public static void showImageDialog(final Activity activity,
                                       final String title,
                                       final Bitmap bitmap,
                                       final Runnable dismissListener) {
        final ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(bitmap);

        final Dialog dialog = new Dialog(activity);
        final Window window = dialog.getWindow();
        // requestFeature must be called before setContentView, or the window throws. The custom
        // title layout is set after the content.
        window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        window.setContentView(imageView);
        window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.image_dialog_title);

        final TextView titleTextView = (TextView) window.findViewById(R.id.title);
        titleTextView.setText(title);
        // Caps the title width at the bitmap's width in pixels.
        titleTextView.setMaxWidth(bitmap.getWidth());

        // Can be closed with back or by touching outside; either way the dismiss listener still
        // fires.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOwnerActivity(activity);
        setDismissListenerAndShow(dialog, dismissListener);
    }

    /**
     * With a null listener the dialog is only shown. Otherwise the listener runs on every
     * dismissal, whether from a button, back or cancel.
     */
    private static void setDismissListenerAndShow(final Dialog dialog, final Runnable dismissListener) {
        if (dismissListener != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dismissListener.run();
                }
            });
        }
        safeShow(dialog);
    }

    /**
     * Shared by all dialogs for message, version and note text. The size is given in dip units, so
     * it scales with screen density.
     */
    public static TextView createTextView(final Context context, final String string) {
        final TextView textView = new TextView(context);
        textView.setId(View.NO_ID);
        textView.setText(string);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        return textView;
    }

    /**
     * OK passes the editor text to resultListener, which must be non-null; Cancel and back deliver
     * no result. Unless inputFilter is NO_FILTER, defaultValue must be non-null, because its
     * trimmed length sets whether OK starts enabled.
     */
    public static void showInputStringDialog(final Activity activity, int titleId, String defaultValue,
                                             final InputStringDialogResultListener resultListener, InputFilter inputFilter) {
        final EditText editor = createEditText(activity, defaultValue, inputFilter);
        final AlertDialog dialog = createDialog(
                activity,
                titleId,
                editor,
                R.string.ok, new OneTimeClickListener() {

                    @Override
                    protected void doOnClick(DialogInterface dialog, int which) {
                        // Hides the keyboard using the editor's window token before dismissing.
                        hideKeyboard(activity, editor);
                        safeDismiss(dialog);
                        // Delivers the whole text untrimmed, even though only its trimmed length
                        // decides whether OK is enabled.
                        resultListener.onResult(editor.getText().toString());
                    }
                },
                0, null, R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(activity, editor);
                        safeDismiss(dialog);
                    }
                }
        );
        prepareAndShow(dialog, editor, defaultValue, activity, inputFilter);
    }

    /**
     * versions and changeNotesStringIds are parallel arrays of equal length, shown in reverse
     * order, so the last element appears at the top. checkboxListener and dismissListener are
     * passed straight to the checkbox and dialog.
     */
    public static void showChangeNotesDialog(Activity activity,
                                             int dialogTitleId,
                                             String[] versions,
                                             int[] changeNotesStringIds,
                                             int checkboxStringId,
                                             boolean checkbox,
                                             CompoundButton.OnCheckedChangeListener checkboxListener,
                                             Runnable dismissListener) {
        final int viewParamsWidth = ViewGroup.LayoutParams.FILL_PARENT;
        final int viewParamsHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        final ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(viewParamsWidth, viewParamsHeight);

        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout notesLinearLayout = new LinearLayout(activity);
        notesLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // Each entry adds its version text, a blank line, its notes text and another blank line.
        for (int i = versions.length - 1; i >= 0; i--) {
            final TextView versionTextView = createTextView(activity, versions[i]);
            notesLinearLayout.addView(versionTextView, viewParams);
            notesLinearLayout.addView(createEmptyLine(activity), viewParams);

            final TextView notesTextView = createTextView(activity, activity.getString(changeNotesStringIds[i]));
            notesLinearLayout.addView(notesTextView, viewParams);
            notesLinearLayout.addView(createEmptyLine(activity), viewParams);
        }

        final ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(notesLinearLayout);

        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(viewParamsWidth, viewParamsWidth, 1));

        // The checkbox sits outside the scroll view. checkboxListener gets each toggle right away,
        // not when OK is pressed.
        final CheckBox displayUnreadVersions = createCheckbox(activity, checkboxStringId, checkbox);
        displayUnreadVersions.setOnCheckedChangeListener(checkboxListener);
        linearLayout.addView(displayUnreadVersions, viewParams);

        // OK only dismisses; dismissListener runs however the dialog closes.
        final AlertDialog dialog = createDialog(
                activity,
                dialogTitleId,
                linearLayout,
                R.string.ok, new OneTimeClickListener() {

                    @Override
                    protected void doOnClick(DialogInterface dialog, int which) {
                        safeDismiss(dialog);
                    }
                },
                0, null, 0, null
        );
        setDismissListenerAndShow(dialog, dismissListener);
    }

    /**
     * A blank TextView used as a spacer between entries.
     */
    private static TextView createEmptyLine(Context context) {
        return createTextView(context, "");
    }

    /**
     * Same flow as showInputStringDialog, with a checkbox below the editor; OK reports both the
     * text and the checkbox state.
     */
    public static void showInputStringWithCheckboxDialog(final Activity activity, int titleId, int checkboxTextId,
                                                         String defaultStringValue, boolean defaultCheckboxValue,
                                                         final InputStringWithCheckboxDialogResultListener resultListener,
                                                         InputFilter inputFilter) {
        final EditText editor = createEditText(activity, defaultStringValue, inputFilter);
        final CheckBox checkBox = createCheckbox(activity, checkboxTextId, defaultCheckboxValue);

        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final int viewParamsWidth = ViewGroup.LayoutParams.FILL_PARENT;
        final int viewParamsHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        final ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(viewParamsWidth, viewParamsHeight);

        linearLayout.addView(editor, viewParams);
        linearLayout.addView(checkBox, viewParams);

        final AlertDialog dialog = createDialog(
                activity,
                titleId,
                linearLayout,
                R.string.ok, new OneTimeClickListener() {

                    @Override
                    protected void doOnClick(DialogInterface dialog, int which) {
                        hideKeyboard(activity, editor);
                        safeDismiss(dialog);
                        resultListener.onResult(editor.getText().toString(), checkBox.isChecked());
                    }
                },
                0, null, R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(activity, editor);
                        safeDismiss(dialog);
                    }
                });
        prepareAndShow(dialog, editor, defaultStringValue, activity, inputFilter);
    }

    /**
     * Order matters. The keyboard watcher is started before show, and the AlertDialog's OK button
     * exists only after show. So the button wiring is skipped when safeShow returns false.
     */
    private static void prepareAndShow(AlertDialog dialog, final EditText editor, String defaultValue,
                                       Activity activity, InputFilter inputFilter) {
        showKeyboardOnDialogShowing(activity, dialog, editor);
        if (safeShow(dialog)) {
            final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // Compares by identity. Any other filter, including APP_NAME_FILTER, makes OK need
            // non-blank text; for example "  " keeps OK disabled.
            if (inputFilter != NO_FILTER) {
                okButton.setEnabled(isNotEmpty(defaultValue));
                editor.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        okButton.setEnabled(isNotEmpty(s.toString()));
                    }
                });
            }
            // The keyboard action key presses OK when it is enabled. The event is always consumed,
            // so when OK is disabled the dialog stays open.
            editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (okButton.isEnabled()) {
                        okButton.performClick();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Returns false instead of throwing when the window token is invalid, usually because the
     * owning activity is finishing or gone. Callers use the result to skip setup that needs a
     * shown dialog.
     */
    public static boolean safeShow(Dialog dialog) {
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return false;
        }
        return true;
    }

    /**
     * The 250-character cap is applied first, then the caller's filter.
     */
    private static EditText createEditText(Activity activity, String defaultValue, InputFilter inputFilter) {
        final EditText editor = new EditText(activity);
        editor.setId(View.NO_ID);
        editor.setText(defaultValue);
        editor.setSingleLine(true);
        editor.setFilters(new InputFilter[]{ourMaxLengthFilter, inputFilter});
        return editor;
    }

    /**
     * textId is a string resource ID.
     */
    private static CheckBox createCheckbox(Activity activity, int textId, boolean defaultValue) {
        final CheckBox checkBox = new CheckBox(activity);
        checkBox.setId(View.NO_ID);
        checkBox.setText(textId);
        checkBox.setChecked(defaultValue);
        return checkBox;
    }

    /**
     * Runs the dismissal through AFApplication's runOnUIThread. It ignores the
     * IllegalArgumentException that dismiss throws when the dialog's window is no longer attached
     * to the window manager.
     */
    public static void safeDismiss(final DialogInterface dialog) {
        AFApplication.getInstance().runOnUIThread(new Runnable() {

            @Override
            public void run() {
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException ignore) {
                }
            }
        });
    }

    /**
     * Whitespace-only strings count as empty: "  " gives false and " a " gives true. A null string
     * would throw.
     */
    private static boolean isNotEmpty(final String string) {
        return string.trim().length() != 0;
    }

    /**
     * A zero text ID is allowed when the matching listener is null, because a button is added only
     * when its listener is non-null. The dialog is cancelable, and the content view is set after
     * create() with ourPadding on every side.
     */
    private static AlertDialog createDialog(final Activity activity,
                                            final int titleId,
                                            final View view,
                                            final int positiveButtonTextId,
                                            final DialogInterface.OnClickListener positiveButtonClickListener,
                                            final int neutralButtonTextId,
                                            final DialogInterface.OnClickListener neutralButtonClickListener,
                                            final int negativeButtonTextId,
                                            final DialogInterface.OnClickListener negativeButtonClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setTitle(titleId);

        if (positiveButtonClickListener != null) {
            builder.setPositiveButton(positiveButtonTextId, positiveButtonClickListener);
        }
        if (neutralButtonClickListener != null) {
            builder.setNeutralButton(neutralButtonTextId, neutralButtonClickListener);
        }
        if (negativeButtonClickListener != null) {
            builder.setNegativeButton(negativeButtonTextId, negativeButtonClickListener);
        }

        final AlertDialog alertDialog = builder.create();
        alertDialog.setView(view, ourPadding, ourPadding, ourPadding, ourPadding);
        alertDialog.setOwnerActivity(activity);
        return alertDialog;
    }

    /**
     * Waiter.runAfter gets the keyboard action, a readiness condition and Constants.FIVE_SECONDS.
     * The whole call is passed to BackgroundUtil.performSimpleBackgroundAction.
     */
    private static void showKeyboardOnDialogShowing(final Context context, final Dialog dialog, final View view) {
        BackgroundUtil.performSimpleBackgroundAction(new Runnable() {

            @Override
            public void run() {
                Waiter.runAfter(
                        new Runnable() {

                            @Override
                            public void run() {
                                showKeyboard(context, view);
                            }
                        },
                        new Waiter.Condition() {

                            @Override
                            public boolean isTrue() {
                                // showSoftInput needs the view's window to have focus, so the
                                // dialog must be showing and the editor's window focused.
                                return dialog.isShowing() && view.hasWindowFocus();
                            }
                        },
                        Constants.FIVE_SECONDS
                );
            }
        });
    }

    private static void showKeyboard(Context context, View view) {
        // SHOW_IMPLICIT asks for the keyboard without marking it as an explicit user request.
        getInputMethodManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private static void hideKeyboard(Context context, View view) {
        // Hides by the editor's application window token; flags 0 puts no conditions on hiding.
        getInputMethodManager(context).hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
