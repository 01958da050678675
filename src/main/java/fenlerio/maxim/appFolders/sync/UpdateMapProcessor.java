/*
 * Stateless data action that calls updateMap on the data manager, and it holds no fields, so one
 * instance can be reused.
 */
package fenlerio.maxim.appFolders.sync;

import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.common.data.DataProcessor;

final class UpdateMapProcessor implements DataProcessor<AFDataManager> {

    public void process(final AFDataManager manager) {
        manager.updateMap();
    }
}
