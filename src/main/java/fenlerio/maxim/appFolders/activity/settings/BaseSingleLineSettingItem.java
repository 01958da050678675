/*
 * Base for setting rows that show one line of text in the platform's single-text list layout.
 * Subclasses only set that text, and these rows reload no data and ignore application events.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.View;
import android.widget.TextView;

import fenlerio.maxim.appFolders.activity.Settings;

abstract class BaseSingleLineSettingItem extends BaseSettingItem {
	public BaseSingleLineSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	public int getLayoutId() {
		return android.R.layout.simple_list_item_1;
	}

	@Override
	public void updateView(View view) {
		updateText((TextView)view);
	}

	@Override
	public boolean needUpdateAfterApplicationEvent(int event, int object) {
		return false;
	}

	@Override
	public void updateData() {
	}

	protected abstract void updateText(TextView textView);
}
