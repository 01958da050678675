package fenlerio.maxim.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fenlerio.maxim.common.HelpUtil;

/**
 * QR code image of an application's market link.
 */
public class QRCode {

    private static final int SIZE_DIP = 200;

    private final String myText;
    private Bitmap myImage = null;

    public QRCode(String packageName) {
        myText = HelpUtil.createMarketLink(packageName);
    }

    /**
     * Encodes the link into a black on white image; a failed encoding leaves the code not loaded.
     */
    public void load(Context context) {
        final int size = (int) (SIZE_DIP * context.getResources().getDisplayMetrics().density);
        try {
            final BitMatrix matrix = new QRCodeWriter().encode(myText, BarcodeFormat.QR_CODE, size, size);
            final int width = matrix.getWidth();
            final int height = matrix.getHeight();
            final int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            myImage = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            myImage = null;
        }
    }

    public boolean isLoaded() {
        return myImage != null;
    }

    public Bitmap getImage() {
        return myImage;
    }
}
