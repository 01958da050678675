/*
 * Handle to data storage that DataUtil closes once each action ends.
 */
package fenlerio.maxim.common.data;

public interface DataManager {

    void close();
}
