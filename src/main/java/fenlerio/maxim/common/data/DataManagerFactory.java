/*
 * Supplies a new DataManager for each action and is told when a write action has finished.
 */
package fenlerio.maxim.common.data;

public interface DataManagerFactory<T extends DataManager> {

    T createDataManager();

    void onDataChanged();
}
