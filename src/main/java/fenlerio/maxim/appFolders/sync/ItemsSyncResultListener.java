/*
 * Callback that receives a list of items which the caller passes already sorted.
 */
package fenlerio.maxim.appFolders.sync;

import java.util.List;

import fenlerio.maxim.appFolders.data.object.Item;

public interface ItemsSyncResultListener {

    public void onResult(List<Item> sortedItems);

}
