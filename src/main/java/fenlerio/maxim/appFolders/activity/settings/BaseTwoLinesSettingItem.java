/*
 * Base for setting rows using the platform's two-line list layout. updateView finds the title and
 * subtitle text views by their standard ids and hands each one to the subclass. Event and reload
 * handling are left to subclasses.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.View;
import android.widget.TextView;

import fenlerio.maxim.appFolders.activity.Settings;

abstract class BaseTwoLinesSettingItem extends BaseSettingItem {
	public BaseTwoLinesSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	public int getLayoutId() {
		return android.R.layout.simple_list_item_2;
	}

	@Override
	public void updateView(View view) {
		updateFirstLine((TextView)view.findViewById(android.R.id.text1));
		updateSecondLine((TextView)view.findViewById(android.R.id.text2));
	}

	protected abstract void updateFirstLine(TextView textView);

	protected abstract void updateSecondLine(TextView textView);
}
