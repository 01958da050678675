/*
 * Converts icons between Drawable, Bitmap, PNG bytes, streams and zip entries, and fits them to
 * the app's icon size. prepareIcon draws a drawable into a square bitmap of that size, scaling the
 * longer side to fit and centering the shorter one. The byte helpers encode as PNG and decode with
 * BitmapFactory.
 */
package fenlerio.maxim.appFolders.icon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import fenlerio.maxim.appFolders.AFApplication;

public class IconUtil {
    private static final int BUFFER_SIZE = 4 * 1024; // 4kb

    public static Bitmap prepareIcon(Drawable icon) {
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();

        final int appIconSize = AFApplication.getInstance().getAppsIconSize();

        // Example with size 72: a 96x48 icon has ratio 2.0 and takes the first branch. It becomes
        // 72x36 and is drawn at x 0, y 18. A square icon takes the else branch and fills 72x72.
        if (appIconSize > 0) {
            float ratio = (float)width / height;
            if (width > height) {
                width = appIconSize;
                height = (int)(width / ratio);
            } else {
                height = appIconSize;
                width = (int)(height * ratio);
            }
        }

        Bitmap thumbnail = Bitmap.createBitmap(appIconSize, appIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        // Clears the dither flag for all drawing on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

        Rect oldBounds = new Rect();
        oldBounds.set(icon.getBounds());
        int x = (appIconSize - width) / 2;
        int y = (appIconSize - height) / 2;
        icon.setBounds(x, y, x + width, y + height);
        icon.draw(canvas);
        // Puts back the drawable's earlier bounds, so the caller's drawable is left as it was.
        icon.setBounds(oldBounds);

        return thumbnail;
    }

    public static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        return outputStream.toByteArray();
    }

    public static Bitmap bytes2bitmap(byte[] iconBytes) {
        return BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
    }

    public static Bitmap stream2bitmap(InputStream iconStream) {
        return BitmapFactory.decodeStream(iconStream);
    }

    public static byte[] prepareAndConvert2bytes(Bitmap bitmap) {
        return bitmap2Bytes(prepareIcon(new BitmapDrawable(bitmap)));
    }

    /**
     * Reads the whole entry into memory before decoding. Any failure, including an empty entry or
     * undecodable data, returns null instead of throwing.
     */
    public static Bitmap zipEntry2bitmap(ZipFile zip, ZipEntry entry) {
        InputStream is = null;

        try {
            is = new BufferedInputStream(zip.getInputStream(entry));
            final ByteArrayOutputStream os = new ByteArrayOutputStream();

            byte[] buffer = new byte[BUFFER_SIZE];
            int readCount;

            while ((readCount = is.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, readCount);
            }

            return os.size() == 0 ? null : bytes2bitmap(os.toByteArray());
        } catch (Throwable e) {
            return null;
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
}
