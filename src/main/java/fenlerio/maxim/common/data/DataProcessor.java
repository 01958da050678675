/*
 * Callback that DataUtil calls with an open DataManager while it holds its shared lock.
 */
package fenlerio.maxim.common.data;

public interface DataProcessor<T extends DataManager> {

    void process(T dataManager);
}
