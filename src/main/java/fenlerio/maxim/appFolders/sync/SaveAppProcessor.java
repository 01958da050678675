/*
 * Data action that saves one app item and writes the boolean returned by saveApp into the caller's
 * Ref, which the caller reads back after the action has run.
 */
package fenlerio.maxim.appFolders.sync;

import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.util.Ref;

final class SaveAppProcessor implements DataProcessor<AFDataManager> {

    /**
     * Shared with the caller, who must not read it before process has run.
     */
    final Ref<Boolean> addedToDefaultFolder;
    final AppItem item;

    SaveAppProcessor(Ref<Boolean> addedToDefaultFolder, AppItem item) {
        this.addedToDefaultFolder = addedToDefaultFolder;
        this.item = item;
    }

    public void process(AFDataManager manager) {
        addedToDefaultFolder.setValue(manager.saveApp(item));
    }
}
