package fenlerio.maxim.common.util;

/**
 * A Runnable that keeps the result of compute, so the action that runs after it can read it.
 */
public abstract class Computable<T> implements Runnable {

    private T myResult;

    public void run() {
        myResult = compute();
    }

    /**
     * Null until run has finished.
     */
    public T getResult() {
        return myResult;
    }

    protected abstract T compute();
}
