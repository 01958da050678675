/*
 * Callback that receives the entered text when an input dialog's OK is pressed.
 */
package fenlerio.maxim.common.dialog;

public interface InputStringDialogResultListener {

    void onResult(String result);
}
