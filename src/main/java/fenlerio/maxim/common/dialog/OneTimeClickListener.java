/*
 * Click listener that passes only the first click to doOnClick and ignores later ones, so a double
 * tap on a dialog button runs its action once.
 */
package fenlerio.maxim.common.dialog;

import android.content.DialogInterface;

abstract class OneTimeClickListener implements DialogInterface.OnClickListener {

    /**
     * Never reset, so each instance runs its action once in its lifetime.
     */
    private boolean myActionPerformed = false;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!myActionPerformed) {
            myActionPerformed = true;
            doOnClick(dialog, which);
        }
    }

    protected abstract void doOnClick(DialogInterface dialog, int which);
}
