/*
 * Wraps a finish callback that runs only if setActionFailed was not called before run. The flag
 * starts true, can only turn false, and is read and written under the object's lock, so a worker
 * thread can mark a failure that another thread then reads.
 */
package fenlerio.maxim.common.background;

public class FinishAction implements Runnable {

    private final Runnable myFinishAction;
    private boolean myActionSucceeded = true;

    public FinishAction(Runnable finishAction) {
        myFinishAction = finishAction;
    }

    public synchronized void setActionFailed() {
        myActionSucceeded = false;
    }

    public void run() {
        if (isActionSucceeded() && myFinishAction != null) {
            myFinishAction.run();
        }
    }

    private synchronized boolean isActionSucceeded() {
        return myActionSucceeded;
    }
}
