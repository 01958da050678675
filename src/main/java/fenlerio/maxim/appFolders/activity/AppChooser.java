/*
 * Shows installed apps in a chooser screen, and the only mode it accepts picks apps for a folder.
 * On creation it runs a full sync of all apps. Before the sync it runs a read action that loads
 * the selected and disabled ids. When the sync returns, it keeps only the app entries, works out
 * which rows are disabled and passes everything to the base chooser. The refresh menu item runs
 * the same sync without the preload and scrolls back to the row that was first visible.
 */
package fenlerio.maxim.appFolders.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.chooser.ChooseAppsForFolderMode;
import fenlerio.maxim.appFolders.activity.chooser.ChooserMode;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.AppItem;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.appFolders.sync.ItemsSyncResultListener;
import fenlerio.maxim.appFolders.sync.SyncUtil;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

public class AppChooser extends BaseChooser<AppItem, ComponentName> {

    @Override
    protected void doOnCreate() {
        // The sync runs this first, reading the database in its own thread, so loadData fills the
        // selected and disabled id sets before onResult asks for disabled positions.
        DataAction beforeAction = new DataAction() {
            @Override
            public void run() throws DBException {
                DataUtil.performReadDataActionInCurrentThread(AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
                    @Override
                    public void process(AFDataManager data) {
                        loadData(data);
                    }
                });
            }
        };

        // false marks the first load, so setListItems replaces the loading layout with the chooser
        // layout and calls onLoaded once.
        doRefresh(false, beforeAction);
    }

    @Override
    protected int getTitleResId(boolean isMultipleChoice) {
        return R.string.choose_apps;
    }

    @Override
    protected ChooserMode<ComponentName> getChooserMode(Intent intent, int chooserMode) {
        // Any other mode gives null, which BaseChooser.loadState turns into an
        // IllegalArgumentException.
        return chooserMode == Constants.MODE_CHOOSE_APPS_FOR_FOLDER ?
                new ChooseAppsForFolderMode(this) : null;
    }

    @Override
    protected ComponentName getItemId(AppItem item) {
        // The component name is the identity used for selection, disabled lookups and restoring
        // checks after a refresh.
        return item.getName();
    }

    @Override
    protected boolean isRefreshItemVisible() {
        return true;
    }

    @Override
    protected void refresh() {
        // A refresh passes no before-action, so the id sets loaded at creation, plus the user's
        // current selection, are kept.
        doRefresh(true, null);
    }

    private void doRefresh(final boolean isRefresh, DataAction beforeAction) {
        final ListView list = getList();
        // Captured before the adapter is replaced so the scroll position can be restored. While
        // the loading layout is shown the list is null, and the stored NO_VALUE is never used.
        final int firstVisibleItemPosition = list == null ? Constants.NO_VALUE : list.getFirstVisiblePosition();

        SyncUtil.syncChildrenFull(this, isRefresh, SyncUtil.ALL_APPS,
                null, null, false, beforeAction, new ItemsSyncResultListener() {
            @Override
            public void onResult(List<Item> items) {
                List<AppItem> appItems = new ArrayList<AppItem>();
                // The sync can return other item kinds, and only AppItem instances are kept, so
                // positions in appItems match the adapter and the disabled set.
                for (Item item : items) {
                    if (item instanceof AppItem) {
                        appItems.add((AppItem) item);
                    }
                }

                setListItems(appItems, new ItemsAdapter(AppChooser.this, appItems,
                        getDisabledPositions(appItems)), isRefresh);

                if (list != null) {
                    list.setSelection(firstVisibleItemPosition);
                }
            }
        });
    }

    private static class ItemsAdapter extends BaseChooser.BaseItemsAdapter<AppItem, ComponentName> {

        public ItemsAdapter(AppChooser activity, List<AppItem> items, Set<Integer> disabledPositions) {
            super(activity, items, disabledPositions);
        }

        @Override
        protected String getItemText(AppItem item) {
            return item.getTitle();
        }

        @Override
        protected Drawable getItemIcon(AppItem item) {
            // A new drawable wraps the item's bitmap each time a row is bound.
            return new BitmapDrawable(item.getIcon());
        }

    }

}
