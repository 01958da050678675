/*
 * Data action that passes one app item, fixed at construction, to the data manager's updateApp.
 */
package fenlerio.maxim.appFolders.sync;

import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.common.data.DataProcessor;

final class UpdateAppProcessor implements DataProcessor<AFDataManager> {

    final AppItem item;

    UpdateAppProcessor(final AppItem item) {
        this.item = item;
    }

    public void process(final AFDataManager manager) {
        manager.updateApp(item);
    }
}
