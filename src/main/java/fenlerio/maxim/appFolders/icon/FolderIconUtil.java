/*
 * Drives the folder-icon picker: a dialog offers four sources, and the chosen bytes go to an
 * IconListener held in a static field. The default choice answers at once with null. The other
 * three launch activities, so their answer arrives only when the hosting activity forwards its
 * result to onActivityResult. The listener is cleared after one delivery or on cancel, so each
 * showIconChooser call yields at most one callback, and a new call replaces any listener still
 * waiting.
 */
package fenlerio.maxim.appFolders.icon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import fenlerio.maxim.appFolders.AFUtil;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.BaseAFActivity;
import fenlerio.maxim.appFolders.activity.IconPickerByPackage;
import fenlerio.maxim.common.IntentUtil;
import fenlerio.maxim.common.dialog.DialogUtil;
import fenlerio.maxim.common.util.Ref;

public class FolderIconUtil {
    /**
     * Shared by all callers; only one icon choice can be pending at a time.
     */
    private static IconListener ourListener = null;

    /**
     * trackChoice decides whether the picked option is reported through trackEvent.
     */
    public static void showIconChooser(final BaseAFActivity context, IconListener listener, final boolean trackChoice) {
        ourListener = listener;

        AlertDialog dialog = new AlertDialog.Builder(context).
            setCancelable(true).
            setTitle(R.string.to_choose_icon).
            setItems(createItemTitles(context), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DialogUtil.safeDismiss(dialog);

                    onItemChoosen(context, which, trackChoice);
                }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    DialogUtil.safeDismiss(dialog);
                    // Cancelling drops the listener so no later result reaches it.
                    ourListener = null;
                }
            }).create();
        dialog.setOwnerActivity(context);

        DialogUtil.safeShow(dialog);
    }

    /**
     * The activity must pass its results here. Results other than RESULT_OK fire nothing and leave
     * the listener set. With RESULT_OK, data must be non-null because it is read directly.
     */
    public static void onActivityResult(final BaseAFActivity context, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_GET_IMAGE_CONTENT) {
                final Uri dataURI = data.getData();

                if (dataURI != null) {
                    // Carries the bytes from the work runnable to the completion runnable given to
                    // runWithProgress.
                    final Ref<byte[]> preparedIconBytes = new Ref<byte[]>();

                    context.runWithProgress(R.string.saving_ellipsis, new Runnable() {
                        public void run() {
                            InputStream is = null;
                            try {
                                is = context.getContentResolver().openInputStream(dataURI);
                                // Decodes the chosen image, fits it to the app icon size and
                                // re-encodes it as PNG bytes.
                                preparedIconBytes.setValue(IconUtil.prepareAndConvert2bytes(IconUtil.stream2bitmap(is)));
                            } catch (FileNotFoundException e) {
                                // no icon bytes are prepared
                            } finally {
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }, new Runnable() {
                        public void run() {
                            // If the file could not be opened, the Ref was never set, and its
                            // unset value is what the listener receives.
                            fireIconChoosen(preparedIconBytes.getValue());
                        }
                    });
                }
            } else if (requestCode == Constants.REQUEST_PICK_ICON || requestCode == Constants.REQUEST_EXTRACT_ICON_FROM_FOLDER) {
                // The package icon picker and the folder extraction both return ready icon bytes
                // under this extra; a missing extra fires nothing.
                byte[] preparedIconBytes = data.getByteArrayExtra(Constants.PREPARED_ICON_BYTES);
                if (preparedIconBytes != null) {
                    fireIconChoosen(preparedIconBytes);
                }
            }
        }
    }

    /**
     * Order matters: onItemChoosen maps the indexes 0 to 3 onto these titles.
     */
    private static CharSequence[] createItemTitles(Context context) {
        return new CharSequence[] {
            context.getString(R.string.default_icon),
            context.getString(R.string.from_file_ellipsis),
            context.getString(R.string.from_other_application_ellipsis),
            context.getString(R.string.like_another_folder_ellipsis)
        };
    }

    /**
     * which is an index into createItemTitles; any index outside 0 to 3 does nothing.
     */
    private static void onItemChoosen(BaseAFActivity context, int which, boolean trackChoice) {
        switch (which) {
            case 0: {
                if (trackChoice) {
                    context.trackEvent("choose-folder-icon/default", "", 0);
                }
                // null tells the listener to use the default icon.
                fireIconChoosen(null);
                break;
            }
            case 1: {
                if (trackChoice) {
                    context.trackEvent("choose-folder-icon/from-file", "", 0);
                }

                // Lets any app that supplies an openable image answer; the reply comes back under
                // REQUEST_GET_IMAGE_CONTENT.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String title = context.getString(R.string.to_choose_icon);
                context.startActivityForResult(Intent.createChooser(intent, title), Constants.REQUEST_GET_IMAGE_CONTENT);
                break;
            }
            case 2: {
                if (trackChoice) {
                    context.trackEvent("choose-folder-icon/from-resource", "", 0);
                }

                // The result comes back under REQUEST_PICK_ICON, with the bytes in the
                // PREPARED_ICON_BYTES extra.
                Intent intent = IntentUtil.prepareExplicitIntent(context, Constants.ACTION_PICK_ICON_BY_PACKAGE, IconPickerByPackage.class);
                context.startActivityForResult(intent, Constants.REQUEST_PICK_ICON);
                break;
            }
            case 3: {
                if (trackChoice) {
                    context.trackEvent("choose-folder-icon/from-another-folder", "", 0);
                }

                AFUtil.chooseFolderForExtractingIcon(context);
                break;
            }
        }
    }

    private static void fireIconChoosen(byte[] preparedIconBytes) {
        if (ourListener != null) {
            ourListener.onChoose(preparedIconBytes);
            // Cleared after the call so a repeated result cannot reach the same listener twice.
            ourListener = null;
        }
    }
}
