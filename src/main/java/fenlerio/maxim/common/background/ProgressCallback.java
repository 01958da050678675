/*
 * Progress updates that a ProgressAction sends; BackgroundUtil forwards each one to its progress
 * dialog on the UI thread.
 */
package fenlerio.maxim.common.background;

public interface ProgressCallback {

    public void setIndeterminate(boolean indeterminate);

    public void setMax(int max);

    public void setProgress(int value);
}
