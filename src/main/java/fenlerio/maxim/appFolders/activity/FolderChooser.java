package fenlerio.maxim.appFolders.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.chooser.ChooseDefaultFolderMode;
import fenlerio.maxim.appFolders.activity.chooser.ChooseFolderForExtractingIconMode;
import fenlerio.maxim.appFolders.activity.chooser.ChooseFoldersForAppMode;
import fenlerio.maxim.appFolders.activity.chooser.ChooseFoldersForCopyingItemsToMode;
import fenlerio.maxim.appFolders.activity.chooser.ChooseFoldersForMovingItemsToMode;
import fenlerio.maxim.appFolders.activity.chooser.ChooseStartFolderMode;
import fenlerio.maxim.appFolders.activity.chooser.ChooserMode;
import fenlerio.maxim.appFolders.activity.chooser.CreateShortcutMode;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.data.object.FolderTreeNode;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;
import fenlerio.maxim.common.data.DataProcessor;
import fenlerio.maxim.common.data.DataUtil;

/**
 * Chooser of folders, each identified by its id. The whole folder tree is listed, parents before
 * their children.
 */
public class FolderChooser extends BaseChooser<FolderTreeNode, Integer> {

    @Override
    protected void doOnCreate() {
        load(false);
    }

    @Override
    protected int getTitleResId(boolean isMultipleChoice) {
        return isMultipleChoice ? R.string.choose_folders : R.string.choose_folder;
    }

    @Override
    protected ChooserMode<Integer> getChooserMode(Intent intent, int chooserMode) {
        // A launcher asking for a shortcut sends no mode number.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            return new CreateShortcutMode(this);
        }
        switch (chooserMode) {
            case Constants.MODE_CHOOSE_DEFAULT_FOLDER:
                return new ChooseDefaultFolderMode(this);
            case Constants.MODE_CHOOSE_START_FOLDER:
                return new ChooseStartFolderMode(this);
            case Constants.MODE_CHOOSE_FOLDERS_FOR_APP:
                return new ChooseFoldersForAppMode(this);
            case Constants.MODE_CHOOSE_FOLDERS_FOR_COPYING_ITEMS_TO:
                return new ChooseFoldersForCopyingItemsToMode(this);
            case Constants.MODE_CHOOSE_FOLDERS_FOR_MOVING_ITEMS_TO:
                return new ChooseFoldersForMovingItemsToMode(this);
            case Constants.MODE_CHOOSE_FOLDER_FOR_EXTRACTING_ICON:
                return new ChooseFolderForExtractingIconMode(this);
            default:
                return null;
        }
    }

    @Override
    protected Integer getItemId(FolderTreeNode item) {
        return item.getFolderId();
    }

    /**
     * Only the launcher's shortcut chooser lives apart from the app's own screens, where the
     * folders can change while it is open.
     */
    @Override
    protected boolean isRefreshItemVisible() {
        return Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction());
    }

    @Override
    protected void refresh() {
        load(true);
    }

    /**
     * The first load also takes the mode's checked and disabled ids; a refresh keeps the user's
     * current choice.
     */
    private void load(final boolean isRefresh) {
        final List<FolderTreeNode> nodes = new ArrayList<FolderTreeNode>();
        final DataAction action = new DataAction() {
            @Override
            public void run() throws DBException {
                DataUtil.performReadDataActionInCurrentThread(AFApplication.getInstance(), new DataProcessor<AFDataManager>() {
                    @Override
                    public void process(AFDataManager data) {
                        if (!isRefresh) {
                            loadData(data);
                        }
                        data.buildFoldersTree().storeTo(nodes);
                    }
                });
            }
        };
        final Runnable showAction = new Runnable() {
            @Override
            public void run() {
                setListItems(nodes, new ItemsAdapter(FolderChooser.this, nodes, getDisabledPositions(nodes)), isRefresh);
            }
        };

        if (isRefresh) {
            runDataActionWithProgress(R.string.loading_ellipsis, action, showAction);
        } else {
            runDataActionInBackground(action, showAction);
        }
    }

    public static class ItemsAdapter extends BaseChooser.BaseItemsAdapter<FolderTreeNode, Integer> {

        public ItemsAdapter(FolderChooser activity, List<FolderTreeNode> items, Set<Integer> disabledPositions) {
            super(activity, items, disabledPositions);
        }

        @Override
        protected String getItemText(FolderTreeNode item) {
            return item.getFolderPath();
        }

        @Override
        protected Drawable getItemIcon(FolderTreeNode item) {
            return new BitmapDrawable(item.getIcon());
        }

    }

}
