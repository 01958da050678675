package fenlerio.maxim.common.util;

/**
 * Polls a condition on the calling thread and runs an action once it holds.
 */
public class Waiter {

    private static final long POLL_INTERVAL = 50;

    public interface Condition {

        boolean isTrue();
    }

    /**
     * Gives up without running the action when the condition does not hold within timeout
     * milliseconds, or when the thread is interrupted.
     */
    public static void runAfter(Runnable action, Condition condition, long timeout) {
        final long deadline = System.currentTimeMillis() + timeout;

        while (!condition.isTrue()) {
            if (System.currentTimeMillis() >= deadline) {
                return;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }

        action.run();
    }
}
