/*
 * Exports the app's data under a label the user enters, and offers the same flow to other rows
 * through doExport. The flow asks for a label and asks again before overwriting one that already
 * exists. It then runs AFExternalizer.exportData under a progress indicator and calls the caller's
 * success or failure runnable depending on the boolean returned.
 */
package fenlerio.maxim.appFolders.activity.settings;

import android.widget.TextView;
import android.widget.Toast;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.activity.Settings;
import fenlerio.maxim.appFolders.external.AFExternalizer;
import fenlerio.maxim.common.dialog.DialogUtil;
import fenlerio.maxim.common.dialog.InputStringDialogResultListener;
import fenlerio.maxim.common.util.Computable;

public class ExportSettingItem extends BaseSingleLineSettingItem {
	public ExportSettingItem(Settings settingsActivity) {
		super(settingsActivity);
	}

	@Override
	protected void updateText(TextView textView) {
		textView.setText(R.string.export_ellipsis);
	}

	@Override
	public void performAction() {
		final Settings settingsActivity = getSettingsActivity();

		settingsActivity.trackEvent("export", "", 0);

		doExport(settingsActivity, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(settingsActivity, R.string.data_was_successfully_exported, Toast.LENGTH_SHORT)
					.show();
			}
		}, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(settingsActivity, R.string.data_exporting_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Package-visible entry that the import row also uses; it opens the label prompt with an empty
	 * default.
	 */
	static void doExport(BaseAFActivity context, Runnable onSuccessAction, Runnable onFailAction) {
		doExport(context, "", onSuccessAction, onFailAction);
	}

	/**
	 * Declining the overwrite question reopens this prompt prefilled with the rejected label, so
	 * the user can edit it and try again.
	 */
	private static void doExport(final BaseAFActivity context, String label, final Runnable onSuccessAction,
								 final Runnable onFailAction) {

		context.showInputStringDialog(new InputStringDialogResultListener() {
			@Override
			public void onResult(final String label) {
				if (AFExternalizer.labelExists(label)) {
					String message = context.getString(R.string.label_already_exists, label);

					context.showYesNoQuestionDialog(R.string.export, message,
													new Runnable() {
														@Override
														public void run() {
															performExport(context, label, onSuccessAction, onFailAction);
														}
													},
													new Runnable() {
														@Override
														public void run() {
															doExport(context, label, onSuccessAction, onFailAction);
														}
													}
					);
				} else {
					performExport(context, label, onSuccessAction, onFailAction);
				}
			}
		}, R.string.enter_label, label, DialogUtil.LABEL_FILTER);
	}

	private static void performExport(final BaseAFActivity context, final String label,
									  final Runnable onSuccessAction, final Runnable onFailAction) {

		// "export-act" marks an export actually started, as distinct from the earlier "export" tap
		// event.
		context.trackEvent("export-act", "", 0);

		// exportData's boolean is computed under the progress indicator and read only in the
		// follow-up runnable, which picks the callback.
		final Computable<Boolean> action = new Computable<Boolean>() {
			@Override
			protected Boolean compute() {
				return AFExternalizer.exportData(label);
			}
		};

		context.runWithProgress(R.string.exporting_data_ellipsis, action, new Runnable() {
			@Override
			public void run() {
				if (action.getResult()) {
					onSuccessAction.run();
				} else {
					onFailAction.run();
				}
			}
		});
	}
}
