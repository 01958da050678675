/*
 * Data action that removes the stored app matching the given item's name, with the item fixed at
 * construction and used only for that name.
 */
package fenlerio.maxim.appFolders.sync;

import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.common.data.DataProcessor;

final class RemoveAppProcessor implements DataProcessor<AFDataManager> {

    final AppItem item;

    RemoveAppProcessor(AppItem item) {
        this.item = item;
    }

    public void process(final AFDataManager manager) {
        manager.removeApp(item.getName());
    }
}
