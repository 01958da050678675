/*
 * Settings row that re-syncs all apps after the user confirms. The tap is tracked as reload-apps
 * and the confirmation as reload-apps-act, so the two counts separate taps from actual reloads.
 * SyncUtil.syncChildrenFull then runs for SyncUtil.ALL_APPS, and its result listener shows a
 * success toast.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.data.object.Item;
import fenlerio.maxim.appFolders.sync.ItemsSyncResultListener;
import fenlerio.maxim.appFolders.sync.SyncUtil;

public class ReloadAllAppsSettingItem extends BaseSingleLineSettingItem {
	public ReloadAllAppsSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.reload_all_apps_ellipsis);
	}

	@Override
	public void performAction() {
		final Settings settingsActivity = getSettingsActivity();

		settingsActivity.trackEvent("reload-apps", "", 0);

		String confirmationMessage = settingsActivity.getString(R.string.reload_all_apps_confirmation);
		settingsActivity.showConfirmationDialog(confirmationMessage, new Runnable() {
			@Override
			public void run() {
				settingsActivity.trackEvent("reload-apps-act", "", 0);

				// These are the same arguments the import row uses for its post-import reload; the
				// sorted items passed to onResult are not used here.
				SyncUtil.syncChildrenFull(
						settingsActivity, true, SyncUtil.ALL_APPS, null, null, true,
						null, new ItemsSyncResultListener() {
					@Override
					public void onResult(List<Item> sortedItems) {
						Toast.makeText(settingsActivity, R.string.apps_were_successfully_reloaded,
									   Toast.LENGTH_SHORT).show();
					}
				}
				);
			}
		});
	}
}
