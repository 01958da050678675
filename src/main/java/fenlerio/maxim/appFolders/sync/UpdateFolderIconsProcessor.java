package fenlerio.maxim.appFolders.sync;

import java.util.List;

import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.common.background.ProgressCallback;
import fenlerio.maxim.common.data.DataProcessor;

/**
 * Data action that updates folder icons for the given items and reports progress through the
 * callback. The list is passed through unchanged.
 */
final class UpdateFolderIconsProcessor implements DataProcessor<AFDataManager> {

    final ProgressCallback callback;
    final List<Item> items;

    UpdateFolderIconsProcessor(ProgressCallback callback, List<Item> items) {
        this.callback = callback;
        this.items = items;
    }

    public void process(AFDataManager dataManager) {
        dataManager.updateFolderIcons(callback, items);
    }
}
