/*
 * Gathers the icons of one installed package and loads bitmaps only for the rows currently
 * visible. init collects distinct nonzero icon resource ids from the application and its
 * activities, counts the image entries in the package archive, and hands the loader loop in run to
 * BackgroundUtil. Positions below the resource-id count map to those ids, and later positions map
 * to archive images in entry order. requestIcons keeps myIcons aligned with the visible range and
 * wakes the loader, which fills unloaded slots and posts a redraw to the UI thread. setAdapter
 * must be called before any icon finishes loading, because run posts myRefreshAction.
 */
package fenlerio.maxim.appFolders.activity.iconPicker;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import fenlerio.maxim.appFolders.R;
import fenlerio.maxim.appFolders.activity.IconPicker;
import fenlerio.maxim.appFolders.icon.IconUtil;
import fenlerio.maxim.common.background.BackgroundUtil;
import fenlerio.maxim.common.util.Ref;

public class IconProvider implements Runnable {

    /**
     * Distinct nonzero drawable ids, which occupy the first positions.
     */
    private final List<Integer> myIconResIds = new ArrayList<Integer>();
    private String myPublicSourceDir = null;
    /**
     * Number of image entries in the archive; it stays zero when no archive path is known or the
     * archive holds no images.
     */
    private int myZipSize = 0;

    /**
     * Guards myIcons, myActiveIcon, myIsActive and the window bounds, and is also the monitor the
     * loader waits on.
     */
    private final Object myLock = new Object();
    /**
     * Slots for the visible window: index i stands for position myFirstPosition + i.
     */
    private final List<LazyIcon> myIcons = new ArrayList<LazyIcon>();
    /**
     * The slot the loader is filling, as chosen by getPositionForLoading.
     */
    private LazyIcon myActiveIcon = null;
    private boolean myIsActive = true;
    private int myFirstPosition = 0;
    /**
     * The initial window, from 0 to -1, contains no position, so the first requestIcons call
     * rebuilds the slots from scratch.
     */
    private int myLastPosition = -1;

    private Resources myPackageResources;
    private Runnable myRefreshAction;

    private final IconPicker myIconPicker;
    private final String myPackageName;

    public IconProvider(final IconPicker iconPicker, final String packageName) {
        myIconPicker = iconPicker;
        myPackageName = packageName;
    }

    public void setAdapter(final IconAdapter adapter) {
        myRefreshAction = new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }

        };
    }

    /**
     * Resource icons come first, then archive images; for example, 3 ids and 5 images give
     * positions 0 to 7.
     */
    public int getCount() {
        return myIconResIds.size() + myZipSize;
    }

    public LazyIcon getIcon(final int position) {
        synchronized (myLock) {
            // For example, with a window starting at 10, position 12 maps to slot 2.
            return isCorrectPosition(position) ? myIcons.get(position - myFirstPosition) : null;
        }
    }

    public void init() {
        final PackageManager packageManager = myIconPicker.getPackageManager();

        final PackageInfo packageInfo;
        try {
            // GET_ACTIVITIES fills packageInfo.activities, which process reads below.
            packageInfo = packageManager.getPackageInfo(myPackageName, PackageManager.GET_ACTIVITIES);
            myPackageResources = packageManager.getResourcesForApplication(myPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            exit(R.string.app_not_found);
            // exit only posts a toast and cancel to the UI thread, so this return is what stops
            // setup.
            return;
        }

        final ApplicationInfo applicationInfo = packageInfo.applicationInfo;

        if (applicationInfo != null) {
            addIconResIdIfNeeded(applicationInfo.icon);
            myPublicSourceDir = applicationInfo.publicSourceDir;
            // This must follow the publicSourceDir assignment, because iterateZipFile reads that
            // field.
            myZipSize = getZipSize();
        }

        process(packageInfo.activities);

        // The count is checked after the activities are processed, so an app whose only icons
        // belong to activities still passes.
        if (getCount() == 0) {
            exit(R.string.no_icons_found);
        }

        BackgroundUtil.performSimpleBackgroundAction(this);
    }

    @Override
    public void run() {
        // Each pass either loads one icon or waits until the window changes or the provider is
        // destroyed.
        while (true) {
            if (!isActive()) {
                break;
            }

            // The adapter position of the chosen slot, found under the same lock that chose it.
            final int position = getPositionForLoading();

            if (position < 0) {
                synchronized (myLock) {
                    try {
                        // Sleeps until requestIcons or onDestroy notifies; an interrupt just
                        // repeats the loop checks. Both are checked again under the lock, so a
                        // notify sent since the checks above is not missed.
                        if (myIsActive && getPositionForLoading() < 0) {
                            myLock.wait();
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                continue;
            }

            // Decoding happens outside the lock, so getIcon and requestIcons on the UI thread are
            // not held up while it runs.
            final Bitmap icon = loadPreparedIcon(position);

            synchronized (myLock) {
                if (myActiveIcon != null) {
                    // The slot is marked loaded even when the bitmap is null, so a failed icon is
                    // not retried and the adapter draws an empty row.
                    myActiveIcon.setIcon(icon);
                    myActiveIcon.setLoaded(true);
                    myActiveIcon = null;
                }
            }

            // notifyDataSetChanged makes the adapter run getView again, which now finds the slot
            // loaded.
            myIconPicker.runOnUiThread(myRefreshAction);
        }
    }

    public void requestIcons(final AdapterView<?> adapterView) {
        synchronized (myLock) {
            final int firstPosition = adapterView.getFirstVisiblePosition();
            final int lastPosition = adapterView.getLastVisiblePosition();

            // The new first position is inside the old window (scrolling down or an unchanged
            // range), so slots above it are dropped and new ones are appended past the old last.
            // For example, going from 0..9 to 3..12 removes 3 slots and appends 3.
            if (isCorrectPosition(firstPosition)) {
                for (int i = myFirstPosition; i < firstPosition; i++) {
                    myIcons.remove(0);
                }

                for (int i = myLastPosition; i < lastPosition; i++) {
                    myIcons.add(new LazyIcon());
                }
            } else if (isCorrectPosition(lastPosition)) {
                // The new last position is inside the old window (scrolling up). For example,
                // going from 5..14 to 2..11 prepends 3 slots and drops 3 from the end.
                for (int i = firstPosition; i < myFirstPosition; i++) {
                    myIcons.add(0, new LazyIcon());
                }

                for (int i = lastPosition; i < myLastPosition; i++) {
                    myIcons.remove(myIcons.size() - 1);
                }
            } else {
                // The windows do not overlap, as on the first call or after a jump, so every slot
                // starts over unloaded.
                myIcons.clear();

                for (int i = firstPosition; i <= lastPosition; i++) {
                    myIcons.add(new LazyIcon());
                }
            }

            myFirstPosition = firstPosition;
            myLastPosition = lastPosition;

            // Wakes the loader in run so it picks up the new unloaded slots.
            myLock.notifyAll();
        }
    }

    /**
     * Stops the loader: run sees myIsActive false at its next check, and notifyAll ends any wait
     * in progress.
     */
    public void onDestroy() {
        synchronized (myLock) {
            myIsActive = false;
            myLock.notifyAll();
        }
    }

    /**
     * With 3 resource ids, position 5 loads archive image index 2. IconAdapter also calls this
     * when an icon is clicked.
     */
    Bitmap loadPreparedIcon(final int position) {
        final int resourcesCount = myIconResIds.size();
        return (position < resourcesCount)
                ? loadPreparedIconFromResource(position)
                : loadPreparedIconFromPublicSource(position - resourcesCount);
    }

    /**
     * Slots are scanned in order, so the topmost unloaded visible icon loads first. As a side
     * effect, the chosen slot is recorded in myActiveIcon for run to fill.
     */
    private int getPositionForLoading() {
        synchronized (myLock) {
            for (int i = 0, size = myIcons.size(); i < size; i++) {
                final LazyIcon lazyIcon = myIcons.get(i);

                if (!lazyIcon.isLoaded()) {
                    myActiveIcon = lazyIcon;
                    return myFirstPosition + i;
                }
            }

            myActiveIcon = null;
            return -1;
        }
    }

    private <T extends PackageItemInfo> void process(final T[] items) {
        // Null arrays and null entries are skipped.
        if (items == null) {
            return;
        }

        for (final T item : items) {
            if (item == null) {
                continue;
            }

            addIconResIdIfNeeded(item.icon);
        }
    }

    private void addIconResIdIfNeeded(final int iconResId) {
        // Zero means no icon. The contains check keeps the ids distinct, so an icon shared by the
        // application and an activity appears only once.
        if (iconResId == 0) {
            return;
        }

        if (!myIconResIds.contains(iconResId)) {
            myIconResIds.add(iconResId);
        }
    }

    private boolean isCorrectPosition(final int position) {
        synchronized (myLock) {
            return myFirstPosition <= position && position <= myLastPosition;
        }
    }

    private boolean isActive() {
        synchronized (myLock) {
            return myIsActive;
        }
    }

    /**
     * A missing resource or a null drawable yields null, which the loader records as a loaded slot
     * with no bitmap.
     */
    private Bitmap loadPreparedIconFromResource(final int position) {
        Bitmap result = null;

        try {
            final Drawable drawable = myPackageResources.getDrawable(myIconResIds.get(position));
            result = (drawable == null) ? null : IconUtil.prepareIcon(drawable);
        } catch (Resources.NotFoundException e) {
            // ignore
        }

        return result;
    }

    /**
     * Each call reopens the archive and scans to the position-th image entry. The processor
     * returns true only at the match, which stops the scan.
     */
    private Bitmap loadPreparedIconFromPublicSource(final int position) {
        final Ref<Bitmap> icon = new Ref<Bitmap>();

        iterateZipFile(new ZipEntryProcessor() {

            @Override
            public boolean process(final ZipFile zip, final ZipEntry entry, final int index) {
                if (index != position) {
                    return false;
                }

                final Bitmap bitmap = IconUtil.zipEntry2bitmap(zip, entry);

                if (bitmap != null) {
                    icon.setValue(IconUtil.prepareIcon(new BitmapDrawable(bitmap)));
                }

                return true;
            }

        });

        return icon.getValue();
    }

    /**
     * Shows the toast and cancels on the UI thread; callers must still return on their own.
     */
    private void exit(final int messageResId) {
        myIconPicker.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(myIconPicker, messageResId, Toast.LENGTH_SHORT).show();
                myIconPicker.cancel();
            }

        });
    }

    /**
     * Visits every image entry and keeps the last index seen. The starting value -1 plus one gives
     * zero when there are no images or no archive path.
     */
    private int getZipSize() {
        final Ref<Integer> lastIndex = new Ref<Integer>(-1);

        iterateZipFile(new ZipEntryProcessor() {

            @Override
            public boolean process(final ZipFile zip, final ZipEntry entry, final int index) {
                lastIndex.setValue(index);
                return false;
            }

        });

        return lastIndex.getValue() + 1;
    }

    /**
     * The index counts image entries only, so it matches the positions counted by getZipSize. An
     * IOException ends the scan quietly, and the archive is closed whenever it was opened.
     */
    private void iterateZipFile(final ZipEntryProcessor entryProcessor) {
        if (myPublicSourceDir == null) {
            return;
        }

        ZipFile zip = null;

        try {
            zip = new ZipFile(myPublicSourceDir);

            int index = 0;

            final Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();

                if (!isImage(entry)) {
                    continue;
                }

                if (entryProcessor.process(zip, entry, index)) {
                    break;
                }

                ++index;
            }
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private static boolean isImage(final ZipEntry entry) {
        // Lowercasing makes the extension check case-insensitive, so a name such as ICON.PNG
        // counts as an image.
        final String name = entry.getName().toLowerCase();
        return name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".gif");
    }

    /**
     * Callback for iterateZipFile; returning true stops the scan.
     */
    private static interface ZipEntryProcessor {

        boolean process(ZipFile zip, ZipEntry entry, int index);

    }

}
