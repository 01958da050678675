/*
 * Backs the picker's scrolling list of candidate icons. Each row shows a spinner until the
 * provider has loaded its bitmap, then shows the bitmap, or nothing if loading produced none.
 * Scroll events pass the visible range to the provider, whose loader fills those rows and asks
 * this adapter to redraw. A click converts the chosen icon to bytes through the picker's
 * runWithProgress, then returns them as the activity result or shows an error toast.
 */
package fenlerio.maxim.appFolders.activity.iconPicker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import fenlerio.maxim.appFolders.AFApplication;
import fenlerio.maxim.appFolders.Constants;
import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.IconPicker;
import fenlerio.maxim.appFolders.icon.IconUtil;
import fenlerio.maxim.common.util.Computable;

public class IconAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private final IconPicker myIconPicker;
    private final IconProvider myIconProvider;
    private final LayoutInflater myLayoutInflater;
    private final int myMinViewHeight;

    public IconAdapter(final IconPicker iconPicker, final IconProvider iconProvider) {
        myIconPicker = iconPicker;
        myIconProvider = iconProvider;
        myLayoutInflater = iconPicker.getLayoutInflater();

        final AFApplication application = AFApplication.getInstance();
        final Resources resources = iconPicker.getResources();
        // Every row keeps the height of a loaded icon plus padding on both sides, so a row holding
        // only a spinner takes the same space; for example, a 48-pixel icon size with 4-pixel
        // padding gives 56.
        myMinViewHeight = application.getAppsIconSize() + resources.getDimensionPixelSize(R.dimen.lazyImagePadding) * 2;
    }

    @Override
    public int getCount() {
        return myIconProvider.getCount();
    }

    @Override
    public Object getItem(final int position) {
        // not needed
        return null;
    }

    @Override
    public long getItemId(final int position) {
        // Positions double as ids, matching the provider's ordering of resource icons followed by
        // archive images.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The recycled row is reused when given. Both branches below set the visibility of both
        // the image and the progress bar, so no state from the row's previous position shows
        // through.
        final View resultView = (convertView == null) ? myLayoutInflater.inflate(R.layout.lazy_image, parent, false) : convertView;
        final ImageView image = (ImageView) resultView.findViewById(R.id.image);
        final ProgressBar progress = (ProgressBar) resultView.findViewById(R.id.progress);

        // This is null when the position lies outside the provider's current visible window, and
        // that case is drawn the same as an icon still loading.
        final LazyIcon lazyIcon = myIconProvider.getIcon(position);

        if (lazyIcon != null && lazyIcon.isLoaded()) {
            progress.setVisibility(View.GONE);

            final Bitmap icon = lazyIcon.getIcon();

            // A loaded slot with no bitmap means loading failed, so the row is left blank instead
            // of spinning forever.
            if (icon == null) {
                image.setVisibility(View.GONE);
                image.setImageDrawable(null);
            } else {
                image.setVisibility(View.VISIBLE);
                image.setImageBitmap(icon);
            }
        } else {
            image.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            image.setImageDrawable(null);
        }

        resultView.setMinimumHeight(myMinViewHeight);

        return resultView;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
                            final long id) {
        myIconPicker.trackEvent("pick-icon", "", position);

        // The conversion is handed to runWithProgress, and the runnable reads the result only
        // afterwards; a failed load yields null bytes.
        final Computable<byte[]> iconBytes = new Computable<byte[]>() {

            @Override
            protected byte[] compute() {
                // The icon is reloaded from its position instead of reusing the row's cached
                // bitmap, so a click works even on a row whose icon has not loaded yet.
                final Bitmap icon = myIconProvider.loadPreparedIcon(position);
                return (icon == null) ? null : IconUtil.bitmap2Bytes(icon);
            }

        };

        myIconPicker.runWithProgress(R.string.saving_ellipsis, iconBytes, new Runnable() {

            @Override
            public void run() {
                final byte[] bytes = iconBytes.getResult();

                // Null bytes come from a failed load, and the picker stays open so another icon
                // can be chosen.
                if (bytes == null) {
                    Toast.makeText(myIconPicker, R.string.invalid_icon, Toast.LENGTH_SHORT).show();
                } else {
                    // The bytes go back to the caller in the result intent under
                    // PREPARED_ICON_BYTES, and finishing the picker delivers them.
                    final Intent intent = new Intent();
                    intent.putExtra(Constants.PREPARED_ICON_BYTES, bytes);
                    myIconPicker.setResult(Activity.RESULT_OK, intent);
                    myIconPicker.finish();
                }
            }

        });
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {
        // This runs on every scroll callback, including ones that leave the visible range
        // unchanged; requestIcons then changes no slots but still wakes the loader.
        myIconProvider.requestIcons(view);
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        // not interested
    }

}
