/*
 * Callback that receives the entered text and the checkbox state when OK is pressed.
 */
package fenlerio.maxim.common.dialog;

public interface InputStringWithCheckboxDialogResultListener {

    void onResult(String stringResult, boolean checkboxResult);
}
