/*
 * Builds the settings screen as one list of section headers and setting items. It shows a loading
 * layout while every item loads its data in the background, then swaps in the list. The activity
 * keeps the items in the order they were added, while the nested adapter maps each list position
 * to either a header string resource or an item, and each layout to a view type. Application
 * events only mark the screen stale; the reload runs on restart, from the refresh menu entry, or
 * when updateIfNeeded or updateData is called. Context menus are routed by the adapter's item id,
 * which is the item's index in the activity's item list.
 */
package fenlerio.maxim.appFolders.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.settings.AboutSettingItem;
import fenlerio.maxim.appFolders.activity.settings.ChangeNotesSettingItem;
import fenlerio.maxim.appFolders.activity.settings.CheckForUpdateSettingItem;
import fenlerio.maxim.appFolders.activity.settings.CloseFolderOnAppLaunchSettingItem;
import fenlerio.maxim.appFolders.activity.settings.DefaultFolderSettingItem;
import fenlerio.maxim.appFolders.activity.settings.DefaultFolderViewTypeSettingItem;
import fenlerio.maxim.appFolders.activity.settings.ExportSettingItem;
import fenlerio.maxim.appFolders.activity.settings.FAQSettingItem;
import fenlerio.maxim.appFolders.activity.settings.ImportSettingItem;
import fenlerio.maxim.appFolders.activity.settings.OpenDefaultFolderSettingItem;
import fenlerio.maxim.appFolders.activity.settings.OpenRootFolderSettingItem;
import fenlerio.maxim.appFolders.activity.settings.ReloadAllAppsSettingItem;
import fenlerio.maxim.appFolders.activity.settings.RootFolderNameSettingItem;
import fenlerio.maxim.appFolders.activity.settings.RootFolderOptionsSettingItem;
import fenlerio.maxim.appFolders.activity.settings.SameViewForAllFoldersSettingItem;
import fenlerio.maxim.appFolders.activity.settings.SecurityInformationSettingItem;
import fenlerio.maxim.appFolders.activity.settings.SendFeedbackSettingItem;
import fenlerio.maxim.appFolders.activity.settings.SettingItem;
import fenlerio.maxim.appFolders.activity.settings.ShowHintsSettingItem;
import fenlerio.maxim.appFolders.activity.settings.StartObjectSettingItem;
import fenlerio.maxim.appFolders.version.VersionUtil;
import fenlerio.maxim.common.data.DBException;
import fenlerio.maxim.common.data.DataAction;

public class Settings extends BaseExitableActivity {

	/**
	 * Items in the order added; an item's index here equals its index in the adapter's position
	 * list, which context menu routing relies on.
	 */
	private final List<SettingItem> mySettingItems = new ArrayList<SettingItem>();
	/**
	 * Created at the start of onCreate; the null checks in refreshUI and showContextMenu cover
	 * calls made before that.
	 */
	private SettingsListAdapter myAdapter = null;
	/**
	 * Set when an application event concerns any item; cleared only after a reload started by
	 * updateData completes.
	 */
	private boolean myUpdateNeeded = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		setTitle(R.string.app_folders_settings);

		// The adapter must exist before addSection, which registers headers and items with it.
		myAdapter = new SettingsListAdapter(this);
		// Kept in a local so the root folder options item receives this same name item instance.
		final RootFolderNameSettingItem rootFolderNameSettingItem = new RootFolderNameSettingItem(this);
		addSection(R.string.root_folder,
				rootFolderNameSettingItem,
				new OpenRootFolderSettingItem(this),
				new RootFolderOptionsSettingItem(this, rootFolderNameSettingItem));
		addSection(R.string.default_folder,
				new DefaultFolderSettingItem(this),
				new OpenDefaultFolderSettingItem(this));
		addSection(R.string.folders_view,
				new SameViewForAllFoldersSettingItem(this),
				new DefaultFolderViewTypeSettingItem(this));
		addSection(R.string.miscellaneous,
				new StartObjectSettingItem(this),
				new CloseFolderOnAppLaunchSettingItem(this),
				new ExportSettingItem(this),
				new ImportSettingItem(this),
				new ReloadAllAppsSettingItem(this));
		addSection(R.string.help,
				new ShowHintsSettingItem(this),
				new FAQSettingItem(this),
				new ChangeNotesSettingItem(this),
				new CheckForUpdateSettingItem(this),
				new SendFeedbackSettingItem(this),
				new SecurityInformationSettingItem(this),
				new AboutSettingItem(this));
		// The list layout replaces the loading layout only after every item has run updateData, so
		// views are bound to loaded data.
		runDataActionInBackground(createUpdateDataAction(), new Runnable() {

			public void run() {
				setContentView(R.layout.list);

				final ListView settingsList = getSettingsList();
				// Registering makes the list long-clickable, so turning that off afterwards keeps
				// long presses from opening the menu; it opens only through showContextMenu.
				registerForContextMenu(settingsList);
				settingsList.setLongClickable(false);
				settingsList.setAdapter(myAdapter);
				settingsList.setOnItemClickListener(myAdapter);
				VersionUtil.getIndependentAdapter().enableScrollBarFading(settingsList);

				refreshUI();
				onLoaded(null);
			}

		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		updateIfNeeded();
	}

	/**
	 * Reloads only if an application event flagged a change since the last completed reload.
	 */
	public void updateIfNeeded() {
		if (myUpdateNeeded) {
			updateData(null);
		}
	}

	@Override
	public void onApplicationEvent(final int type, final int objectId) {
		// One matching item is enough, since a reload updates every item.
		for (final SettingItem item : mySettingItems) {
			if (item.needUpdateAfterApplicationEvent(type, objectId)) {
				myUpdateNeeded = true;
				break;
			}
		}
	}

	@Override
	protected String getPageName() {
		return "settings";
	}

	/**
	 * Shows a progress message while items reload, then clears the stale flag, redraws the list
	 * and runs the optional callback.
	 */
	public void updateData(final Runnable onFinishAction) {
		runDataActionWithProgress(R.string.loading_ellipsis, createUpdateDataAction(), new Runnable() {

			public void run() {
				myUpdateNeeded = false;
				refreshUI();
				if (onFinishAction != null) {
					onFinishAction.run();
				}
			}

		});
	}

	/**
	 * Each call returns a new action that calls updateData on the items in add order; a
	 * DBException from one item ends the loop for the rest.
	 */
	private DataAction createUpdateDataAction() {
		return new DataAction() {

			@Override
			public void run() throws DBException {
				for (final SettingItem item : mySettingItems) {
					item.updateData();
				}
			}

		};
	}

	public void refreshUI() {
		if (myAdapter != null) {
			myAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, R.id.refresh_menu_item, Menu.NONE, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		if (item.getItemId() == R.id.refresh_menu_item) {
			trackEvent("refresh", "", 0);
			updateData(null);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Converts the item index to its list position, then to a child index by subtracting the first
	 * visible position; e.g. position 6 with first visible 4 gives child 2. An off-screen item
	 * gives null and no menu is shown.
	 */
	public void showContextMenu(final SettingItem targetItem) {
		if (myAdapter != null) {
			final int targetItemIndex = mySettingItems.indexOf(targetItem);
			if (targetItemIndex != -1) {
				final ListView listView = getSettingsList();
				final View view = listView.getChildAt(myAdapter.getItemPosition(targetItemIndex) - listView.getFirstVisiblePosition());
				if (view != null) {
					view.showContextMenu();
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The id is the item index supplied by getItemId, not the list position.
		final int index = (int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
		mySettingItems.get(index).inflateContextMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Falls back to the superclass only if the item did not handle the menu id.
		return mySettingItems.get((int) info.id).onContextItemSelected(item.getItemId()) || super.onContextItemSelected(item);
	}

	private ListView getSettingsList() {
		return (ListView) findViewById(R.id.list);
	}

	/**
	 * The header takes the next free position and each item the one after; e.g. sections of three
	 * and two items put headers at 0 and 4 and items at 1–3 and 5–6.
	 */
	private void addSection(final int sectionType, final SettingItem... items) {
		myAdapter.addSectionHeader(sectionType);
		for (final SettingItem item : items) {
			mySettingItems.add(item);
			myAdapter.addSettingItem(item);
		}
	}

	/**
	 * Positions are dense and assigned from getCount() at the moment each entry is added, so
	 * entries can only be appended, never inserted or removed.
	 */
	private static class SettingsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		private static final int SECTION_HEADER_LAYOUT_ID = android.R.layout.preference_category;

		private final LayoutInflater myInflater;

		private final Map<Integer, SettingItem> myItems = new HashMap<Integer, SettingItem>();
		/**
		 * List position by item index, appended in step with the activity's item list.
		 */
		private final List<Integer> myItemPositions = new ArrayList<Integer>();
		/**
		 * Header string resource by list position.
		 */
		private final Map<Integer, Integer> mySectionHeaders = new HashMap<Integer, Integer>();
		/**
		 * Layout id to view type number, numbered 0, 1, 2 in order of first use.
		 */
		private final Map<Integer, Integer> myViewTypes = new HashMap<Integer, Integer>();

		public SettingsListAdapter(final Context context) {
			myInflater = LayoutInflater.from(context);
		}

		public void addSectionHeader(final int textResId) {
			mySectionHeaders.put(getCount(), textResId);
			processLayout(SECTION_HEADER_LAYOUT_ID);
		}

		public void addSettingItem(final SettingItem item) {
			final int position = getCount();
			myItems.put(position, item);
			myItemPositions.add(position);
			processLayout(item.getLayoutId());
		}

		/**
		 * Entries sharing a layout share a type, so a recycled view always matches the layout it
		 * was inflated from.
		 */
		@Override
		public int getItemViewType(final int position) {
			return myViewTypes.get(getLayoutId(position));
		}

		@Override
		public int getViewTypeCount() {
			return myViewTypes.size();
		}

		/**
		 * Also serves as the next free position while entries are added.
		 */
		@Override
		public int getCount() {
			return myItems.size() + mySectionHeaders.size();
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Only items are clickable; header positions are disabled.
		 */
		@Override
		public boolean isEnabled(final int position) {
			return myItems.containsKey(position);
		}

		public int getItemPosition(final int index) {
			return myItemPositions.get(index);
		}

		/**
		 * indexOf gives the item's index, or -1 for a header position.
		 */
		@Override
		public long getItemId(final int position) {
			return myItemPositions.indexOf(position);
		}

		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			if (myItems.containsKey(position)) {
				myItems.get(position).performAction();
			}
		}

		/**
		 * Items bind their own view; headers are TextViews from the category layout and only get
		 * their string.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View view = doGetView(position, convertView, parent);
			if (myItems.containsKey(position)) {
				myItems.get(position).updateView(view);
			} else {
				((TextView) view).setText(mySectionHeaders.get(position));
			}
			return view;
		}

		/**
		 * Reuses convertView unchanged; this relies on the list passing back only views of the
		 * same view type.
		 */
		private View doGetView(final int position, final View convertView, final ViewGroup parent) {
			final View view;
			if (convertView == null) {
				view = myInflater.inflate(getLayoutId(position), parent, false);
			} else {
				view = convertView;
			}
			return view;
		}

		/**
		 * Adds a type only for an unseen layout; e.g. a header, two items with layout A and one
		 * with layout B give types 0, 1, 2.
		 */
		private void processLayout(final int layout) {
			if (!myViewTypes.containsKey(layout)) {
				myViewTypes.put(layout, myViewTypes.size());
			}
		}

		private int getLayoutId(final int position) {
			return myItems.containsKey(position) ? myItems.get(position).getLayoutId() : SECTION_HEADER_LAYOUT_ID;
		}

	}

}
