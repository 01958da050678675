/*
 * Shows the About row of the settings list and, when tapped, opens an information dialog with the
 * app name, version and author. The version is read from the package manager inside a Computable
 * that is handed to the activity's progress helper. The dialog is built in the follow-up runnable,
 * which relies on that computation having already produced its result.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.common.dialog.DialogUtil;
import fenlerio.maxim.common.util.Computable;

public class AboutSettingItem extends BaseSingleLineSettingItem {
	public AboutSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.about);
	}

	@Override
	public void performAction() {
		final Settings settingsActivity = getSettingsActivity();

		settingsActivity.trackEvent("about", "", 0);

		final Computable<String> version = new Computable<String>() {
			@Override
			protected String compute() {
				String packageName = AFApplication.getInstance().getPackageName();
				// Stays empty if the package lookup fails, so the dialog then shows the app name
				// with no version after it.
				String version = "";
				try {
					PackageManager packageManager = settingsActivity.getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
					// The leading Constants.SPACE separates the version from the app name it is
					// appended to.
					version = Constants.SPACE + packageInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}

				return version;
			}
		};

		settingsActivity.runWithProgress(R.string.loading_ellipsis, version, new Runnable() {
			@Override
			public void run() {
				String title = settingsActivity.getString(R.string.app_name);
				String company = settingsActivity.getString(R.string.author);

				DialogUtil.showInformationDialog(settingsActivity, R.string.about,
												 title + version.getResult() + Constants.NEW_LINE + Constants.COPYRIGHT + company, null);
			}
		});
	}
}
