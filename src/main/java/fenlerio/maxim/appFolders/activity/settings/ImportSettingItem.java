/*
 * Restores data saved under an earlier export label. A tap first asks whether to export the
 * current data: yes runs the export flow and imports only if that succeeds, while no imports at
 * once. Importing loads all labels under a progress indicator and shows them as a context menu
 * whose item ids are list indexes. The chosen label is imported, and on success all apps are
 * re-synced and the settings data reloaded.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.ContextMenu;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.appFolders.external.AFExternalizer;
import fenlerio.maxim.appFolders.sync.ItemsSyncResultListener;
import fenlerio.maxim.appFolders.sync.SyncUtil;
import fenlerio.maxim.common.util.Computable;

public class ImportSettingItem extends BaseSingleLineSettingItem {
	/**
	 * Labels offered in the import menu; each menu item's id is its index here. Guarded by
	 * myLabelsLock because it is filled inside the progress task and read while the menu is built
	 * and an item is chosen.
	 */
	private final List<String> myLabels = new ArrayList<String>();
	private final Object myLabelsLock = new Object();

	public ImportSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.import_ellipsis);
	}

	@Override
	public void performAction() {
		final Settings settingsActivity = getSettingsActivity();

		settingsActivity.trackEvent("import", "", 0);

		final Runnable importAction = new Runnable() {
			@Override
			public void run() {
				doImport();
			}
		};

		settingsActivity.showYesNoQuestionDialog(R.string.import_, settingsActivity.getString(R.string.import_question),
												 new Runnable() {
													 @Override
													 public void run() {
														 // importAction is passed as the export's success
														 // runnable, so a failed export shows a toast and no
														 // import happens.
														 ExportSettingItem.doExport(settingsActivity, importAction,
																 new Runnable() {
																	 @Override
																	 public void run() {
																		 Toast.makeText(settingsActivity,
																					 R.string.data_exporting_failed,
																					 Toast.LENGTH_LONG).show();
																	 }
																 }
														 );
													 }
												 },
												 importAction
		);
	}

	private void doImport() {
		synchronized (myLabelsLock) {
			// Cleared first so labels from an earlier import attempt do not stay in the list.
			myLabels.clear();
		}

		final Settings settingsActivity = getSettingsActivity();
		settingsActivity.runWithProgress(R.string.loading_ellipsis, new Runnable() {
			@Override
			public void run() {
				synchronized (myLabelsLock) {
					AFExternalizer.loadAllLabels(myLabels);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				settingsActivity.showContextMenu(ImportSettingItem.this);
			}
		});
	}

	@Override
	public void inflateContextMenu(ContextMenu menu) {
		synchronized (myLabelsLock) {
			if (myLabels.isEmpty()) {
				// With no labels nothing is added to the menu; only this toast is shown.
				Toast.makeText(getSettingsActivity(), R.string.there_is_no_data_to_import, Toast.LENGTH_SHORT).show();
			} else {
				menu.setHeaderTitle(R.string.choose_data_to_import);
				int labelsSize = myLabels.size();
				for (int i = 0; i < labelsSize; ++i) {
					// Id and order are both the index; for example, the third label gets id 2,
					// which onContextItemSelected maps back through myLabels.get.
					menu.add(Menu.NONE, i, i, myLabels.get(i));
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final int menuItemId) {
		getSettingsActivity().trackEvent("import-act", "", 0);

		final Computable<Boolean> action = new Computable<Boolean>() {
			@Override
			protected Boolean compute() {
				String label;
				synchronized (myLabelsLock) {
					label = myLabels.get(menuItemId);
				}
				return AFExternalizer.importData(label);
			}
		};

		final Settings settingsActivity = getSettingsActivity();
		settingsActivity.runWithProgress(R.string.importing_data_ellipsis, action, new Runnable() {
			@Override
			public void run() {
				if (action.getResult()) {
					reloadApps(settingsActivity);
				} else {
					Toast.makeText(settingsActivity, R.string.data_importing_failed, Toast.LENGTH_LONG).show();
				}
			}
		});

		return true;
	}

	/**
	 * A successful import is followed by a full sync of all apps and then the activity's data
	 * reload; the success toast waits for both.
	 */
	private static void reloadApps(final Settings settingsActivity) {
		SyncUtil.syncChildrenFull(settingsActivity, true, SyncUtil.ALL_APPS, null, null, true,
								  null, new ItemsSyncResultListener() {
					@Override
					public void onResult(List<Item> sortedItems) {
						settingsActivity.updateData(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(settingsActivity, R.string.data_was_successfully_imported,
											   Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
		);
	}
}
