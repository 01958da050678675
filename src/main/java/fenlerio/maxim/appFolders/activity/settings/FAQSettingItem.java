package fenlerio.maxim.appFolders.activity.settings;

import android.content.Context;
import android.widget.TextView;

import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.FAQActivity;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.common.IntentUtil;

/**
 * Settings row that opens the FAQ screen. Unlike most rows, it tracks no event.
 */
public class FAQSettingItem extends BaseSingleLineSettingItem {
	public FAQSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.faq);
	}

	@Override
	public void performAction() {
		Context context = getSettingsActivity();
		// The FAQActivity class is passed along with the action string, so the intent is built for
		// that activity.
		context.startActivity(IntentUtil.prepareExplicitIntent(context, Constants.ACTION_OPEN_FAQ,
															   FAQActivity.class));
	}
}
