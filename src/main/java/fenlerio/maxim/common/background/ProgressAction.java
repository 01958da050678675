/*
 * Long-running work that reports its progress through the ProgressCallback it is given.
 */
package fenlerio.maxim.common.background;

public interface ProgressAction {

    public void run(ProgressCallback callback);
}
