/*
 * Generic list screen for picking one or several items by id. onCreate shows a loading layout and
 * reads the mode from the intent, which decides between single and multiple choice. It then sets
 * the title and lets the subclass load items, and the subclass ends by calling setListItems. The
 * selected and disabled id sets are shared state guarded by one lock, because loadData can run on
 * a data thread while UI handlers read and change them. Selection is kept by id, not position, so
 * it carries over a refresh. On OK the selected ids are trimmed to rows that are shown and
 * enabled, and are then handed read-only to the mode.
 */
package fenlerio.maxim.appFolders.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.AFPreferences;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.chooser.ChooserMode;
import fenlerio.maxim.appFolders.data.AFDataManager;
import fenlerio.maxim.appFolders.version.VersionUtil;

public abstract class BaseChooser<Item_T, ItemId_T> extends BaseExitableActivity {

    /**
     * Guards both id sets; every read or write of them in this class takes it.
     */
    private final Object myIdsLock = new Object();
    /**
     * Can hold ids not in the current list until prepareSelectedIds trims them on OK.
     */
    private final Set<ItemId_T> mySelectedIds = new HashSet<ItemId_T>();
    /**
     * Ids shown but not selectable; in this class only the mode's loadIds fills them.
     */
    private final Set<ItemId_T> myDisabledIds = new HashSet<ItemId_T>();
    /**
     * Set once in loadState; a null mode throws there, so later code can use it freely.
     */
    private ChooserMode<ItemId_T> myMode;
    private boolean myIsMultipleChoice;

    @Override
    protected String getPageName() {
        // Valid only after loadState has set the mode in onCreate.
        return "chooser/" + myMode.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading layout stays until the first setListItems replaces it with the chooser
        // layout.
        setContentView(R.layout.loading);

        // Must run before setTitle and doOnCreate, which both depend on the mode and the choice
        // flag.
        loadState();

        setTitle(getTitleResId(myIsMultipleChoice));

        doOnCreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_chooser_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select all and select none make sense only in multiple choice, so they are hidden
        // otherwise.
        menu.findItem(R.id.select_all_menu_item).setVisible(myIsMultipleChoice);
        menu.findItem(R.id.select_none_menu_item).setVisible(myIsMultipleChoice);
        menu.findItem(R.id.refresh_menu_item).setVisible(isRefreshItemVisible());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.select_all_menu_item:
                trackEvent("select-all", "", 0);

                selectAll(true);

                result = true;

                break;
            case R.id.select_none_menu_item:
                trackEvent("select-none", "", 0);

                selectAll(false);

                result = true;

                break;
            case R.id.refresh_menu_item:
                trackEvent("refresh", "", 0);

                // The menu is closed before the refresh starts its sync.
                closeOptionsMenu();
                refresh();

                result = true;

                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected abstract ChooserMode<ItemId_T> getChooserMode(Intent intent, int chooserMode);

    protected abstract void doOnCreate();

    protected abstract int getTitleResId(boolean isMultipleChoice);

    protected abstract boolean isRefreshItemVisible();

    protected abstract void refresh();

    /**
     * Subclasses call this from their before-action on a data thread. The mode fills both sets
     * while the lock is held.
     */
    protected void loadData(AFDataManager data) {
        synchronized (myIdsLock) {
            myMode.loadIds(data, mySelectedIds, myDisabledIds);
        }
    }

    protected abstract ItemId_T getItemId(Item_T item);

    /**
     * Maps disabled ids to row indexes in the given list. For example, items [A, B, C] with B
     * disabled give {1}, which the adapter then reports as not enabled.
     */
    protected Set<Integer> getDisabledPositions(List<Item_T> items) {
        Set<Integer> disabledPositions = new HashSet<Integer>();

        int size = items.size();
        for (int i = 0; i < size; i++) {
            // The lock is taken per item, not for the whole loop.
            synchronized (myIdsLock) {
                if (myDisabledIds.contains(getItemId(items.get(i)))) {
                    disabledPositions.add(i);
                }
            }
        }

        return disabledPositions;
    }

    protected void setListItems(List<Item_T> items, final BaseItemsAdapter<Item_T, ItemId_T> adapter,
                                boolean isRefresh) {
        // On the first load the chooser layout replaces the loading one; a refresh keeps the views
        // and only swaps the adapter.
        if (!isRefresh) {
            setContentView(R.layout.chooser);
        }

        final ListView list = getList();
        list.setFastScrollEnabled(true);
        VersionUtil.getIndependentAdapter().enableScrollBarFading(list);
        list.setAdapter(adapter);
        list.setChoiceMode(myIsMultipleChoice ? ListView.CHOICE_MODE_MULTIPLE
                : ListView.CHOICE_MODE_SINGLE);

        // Rechecks rows from the ids, so a selection survives a refresh even if items changed
        // position. A disabled id is never checked even when selected.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            ItemId_T itemId = getItemId(items.get(i));

            synchronized (myIdsLock) {
                if (mySelectedIds.contains(itemId) && !myDisabledIds.contains(itemId)) {
                    list.setItemChecked(i, true);
                }
            }
        }

        View okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processOk("ok-button");
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processCancel();
            }
        });

        // A normal tap records the row's new check state and updates the OK button.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                processSelection(list, adapter, position);
            }
        });

        // A long press checks the row, records it and confirms at once. In multiple choice it is
        // added to the existing selection; in single choice it becomes the only one.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                list.setItemChecked(position, true);

                processSelection(list, adapter, position);

                processOk("ok-long-press");

                return true;
            }
        });

        // The OK button state is computed from the selection just restored.
        updateOkButtonState();

        // onLoaded runs only on the first load, so the page view and update check are not repeated
        // on refresh.
        if (!isRefresh) {
            onLoaded(new Runnable() {
                @Override
                public void run() {
                    if (AFPreferences.mustShowHints()) {
                        Toast.makeText(BaseChooser.this, R.string.chooser_hint,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void updateOkButtonState() {
        View okButton = findViewById(R.id.ok_button);
        if (myIsMultipleChoice) {
            // In multiple choice OK needs a selection unless the mode allows an empty one; in
            // single choice it needs exactly one id.
            okButton.setEnabled(myMode.allowEmptyMultipleChoice() || hasSelection());
        } else {
            okButton.setEnabled(hasSingleSelection());
        }
    }

    private void processOk(String actionId) {
        trackEvent(actionId, "", 0);

        AFApplication.getInstance().fireUserActionPerformed();

        // Stale and disabled ids are dropped before the mode sees the set.
        prepareSelectedIds();

        synchronized (myIdsLock) {
            // The mode gets a read-only view of the live set and reads it while the lock is still
            // held.
            myMode.processOk(Collections.unmodifiableSet(mySelectedIds));
        }
    }

    private void processCancel() {
        trackEvent("cancel", "", 0);

        // Cancel returns RESULT_CANCELED with no data intent.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void processSelection(ListView list, BaseItemsAdapter<Item_T, ItemId_T> adapter,
                                  int position) {
        // The id comes from the adapter item at the tapped position.
        ItemId_T itemId = getItemId(adapter.getItem(position));
        synchronized (myIdsLock) {
            if (myIsMultipleChoice) {
                // ListView has already toggled the row's checked state before the click callback,
                // so the id set mirrors it.
                if (list.isItemChecked(position)) {
                    mySelectedIds.add(itemId);
                } else {
                    mySelectedIds.remove(itemId);
                }
            } else {
                // Single choice replaces the whole selection with the tapped id.
                mySelectedIds.clear();
                mySelectedIds.add(itemId);
            }
        }

        updateOkButtonState();
    }

    public <T> HashSet<T> listToHashSet(List<T> list) {
        // A null list gives an empty set instead of an exception.
        return list == null ? new HashSet<T>() : new HashSet<T>(list);
    }

    public Runnable createFinishAction(final Integer toastMessageResId) {
        return new Runnable() {
            @Override
            public void run() {
                // Finishes with an empty result intent; the optional toast is shown afterwards.
                finishOk(new Intent());

                if (toastMessageResId != null) {
                    Toast.makeText(BaseChooser.this,
                            toastMessageResId, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    public ItemId_T getSelectedItemId() {
        synchronized (myIdsLock) {
            // Returns one element in no set order. With exactly one selection that is the selected
            // id; with none, iterator().next() throws NoSuchElementException.
            return mySelectedIds.iterator().next();
        }
    }

    public void finishOk(Intent result) {
        setResult(RESULT_OK, result);
        finish();
    }

    public ListView getList() {
        // AppChooser checks this for null while the loading layout is shown.
        return (ListView) findViewById(R.id.list);
    }

    protected boolean hasSingleSelection() {
        synchronized (myIdsLock) {
            return mySelectedIds.size() == 1;
        }
    }

    protected boolean hasSelection() {
        synchronized (myIdsLock) {
            return !mySelectedIds.isEmpty();
        }
    }

    /**
     * Keeps only ids whose items are in the current list and are not disabled. For example,
     * selected {A, D} with list rows A, B, C and A not disabled leaves {A}.
     */
    private void prepareSelectedIds() {
        Set<ItemId_T> existingIds = new HashSet<ItemId_T>();

        ListView list = getList();
        for (int i = 0, size = list.getCount(); i < size; i++) {
            // The list's items come from an adapter of Item_T, so the unchecked cast matches.
            existingIds.add(getItemId((Item_T) list.getItemAtPosition(i)));
        }

        synchronized (myIdsLock) {
            for (Iterator<ItemId_T> iter = mySelectedIds.iterator(); iter.hasNext();) {
                ItemId_T itemId = iter.next();

                if (!existingIds.contains(itemId) || myDisabledIds.contains(itemId)) {
                    iter.remove();
                }
            }
        }
    }

    private void selectAll(boolean shouldCheck) {
        // Select none first clears every id, including ones not in the list. Select all keeps
        // existing ids and adds to them.
        if (!shouldCheck) {
            synchronized (myIdsLock) {
                mySelectedIds.clear();
            }
        }

        final ListView list = getList();
        for (int i = 0, size = list.getCount(); i < size; i++) {
            ItemId_T itemId = getItemId((Item_T) list.getItemAtPosition(i));

            synchronized (myIdsLock) {
                // Disabled rows stay unchecked even during select all.
                boolean isChecked = shouldCheck && !myDisabledIds.contains(itemId);

                list.setItemChecked(i, isChecked);

                if (isChecked) {
                    mySelectedIds.add(itemId);
                } else if (shouldCheck) {
                    mySelectedIds.remove(itemId);
                }
            }
        }

        updateOkButtonState();
    }

    private void loadState() {
        Intent intent = getIntent();

        // A missing extra gives NO_VALUE, which getChooserMode in AppChooser rejects with null.
        int chooserMode = intent.getIntExtra(Constants.CHOOSER_MODE, Constants.NO_VALUE);

        myMode = getChooserMode(intent, chooserMode);

        if (myMode == null) {
            throw new IllegalArgumentException("Invalid chooserMode: " + chooserMode);
        }

        // The mode reads its own extras before isMultipleChoice is asked.
        myMode.loadState(intent);

        myIsMultipleChoice = myMode.isMultipleChoice();
    }

    public boolean checkSingleSelection(int toastMessageResId) {
        return doCheckSelection(hasSingleSelection(), toastMessageResId);
    }

    public boolean checkNonEmptySelection(int toastMessageResId) {
        return doCheckSelection(hasSelection(), toastMessageResId);
    }

    /**
     * Shared by the public check helpers: it shows the toast and returns false when the condition
     * fails.
     */
    private boolean doCheckSelection(boolean satisfiesCondition, int toastMessageResId) {
        if (satisfiesCondition) {
            return true;
        } else {
            Toast.makeText(BaseChooser.this, toastMessageResId, Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    /**
     * Binds chooser rows as single text views with a left icon, taking the text and icon from the
     * subclass. Disabled positions are shown in a separate color and are not clickable.
     */
    protected static abstract class BaseItemsAdapter<Q, T>
            extends ArrayAdapter<Q> {

        private final BaseChooser<Q, T> myChooser;
        private final LayoutInflater myLayoutInflater;
        private final boolean myIsMultipleChoice;
        private final ColorStateList myDefaultItemColor;
        private final ColorStateList myDisabledItemColor;
        private final Set<Integer> myDisabledPositions;

        public BaseItemsAdapter(BaseChooser<Q, T> activity, List<Q> items,
                                Set<Integer> disabledPositions) {
            // R.id.label is passed as the text view id, but getView is overridden, so the base
            // class's own binding is not used.
            super(activity, R.id.label, items);

            myChooser = activity;

            myLayoutInflater = activity.getLayoutInflater();

            // Copied at construction, which happens after loadState has set the flag.
            myIsMultipleChoice = activity.myIsMultipleChoice;

            myDefaultItemColor = activity.getResources().getColorStateList(R.color.item_label_text_color);
            myDisabledItemColor = activity.getResources().getColorStateList(R.color.disabled_item_label_text_color);

            myDisabledPositions = disabledPositions;
        }

        @Override
        public boolean isEnabled(int position) {
            // ListView treats these rows as not clickable, so disabled items cannot be checked by
            // tap.
            return !myDisabledPositions.contains(position);
        }

        /**
         * Linear search that compares ids with equals and returns null when no item matches.
         */
        public Q findItemById(T itemId) {
            for (int i = 0, size = getCount(); i < size; i++) {
                Q result = getItem(i);
                if (myChooser.getItemId(result).equals(itemId)) {
                    return result;
                }
            }

            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows use the checked layout in multiple choice and the radio layout in single
            // choice. A recycled view is reused as it is.
            View view = convertView == null ? myLayoutInflater.inflate(myIsMultipleChoice
                        ? R.layout.list_item_checked : R.layout.list_item_radio, parent, false)
                    : convertView;

            Q item = getItem(position);

            // The inflated row's root view is itself the TextView.
            final TextView label = (TextView) view;

            label.setText(getItemText(item));

            label.setCompoundDrawablesWithIntrinsicBounds(getItemIcon(item), null, null, null);

            // The color is set on every bind, because a recycled row can move between enabled and
            // disabled positions.
            label.setTextColor(isEnabled(position) ? myDefaultItemColor : myDisabledItemColor);

            return view;
        }

        protected abstract String getItemText(Q item);

        protected abstract Drawable getItemIcon(Q item);

    }

}
