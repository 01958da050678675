/*
 * Base for on/off settings shown as a checkable list row. Subclasses supply the label, the current
 * value and a toggle. A tap flips the value and asks the settings activity to refresh, so the
 * check mark is redrawn from getValue.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import fenlerio.maxim.appFolders.activity.Settings;

abstract class BaseBooleanSettingItem extends BaseSettingItem {
	protected BaseBooleanSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	public int getLayoutId() {
		return android.R.layout.simple_list_item_multiple_choice;
	}

	@Override
	public void updateView(View view) {
		// The platform's multiple-choice list layout has a CheckedTextView as its root, which this
		// cast relies on.
		CheckedTextView checkedTextView = (CheckedTextView)view;
		updateText(checkedTextView);
		checkedTextView.setChecked(getValue());
	}

	@Override
	public void performAction() {
		toggleValue();
		getSettingsActivity().refreshUI();
	}

	@Override
	public boolean needUpdateAfterApplicationEvent(int event, int object) {
		return false;
	}

	@Override
	public void updateData() {
	}

	protected abstract void updateText(TextView textView);

	protected abstract boolean getValue();

	protected abstract void toggleValue();
}
