/*
 * Wraps Android's Base64 with NO_WRAP, so encoded output has no line breaks, and turns any failure
 * into a null return instead of an exception.
 */
package fenlerio.maxim.common.base64;

import android.util.Base64;

public class Base64Util {

    public static String encode(byte[] source) {
        String result = null;

        try {
            result = Base64.encodeToString(source, Base64.NO_WRAP);
        } catch (Throwable e) {
            // failure yields null
        }

        return result;
    }

    public static byte[] decode(String source) {
        byte[] result = null;

        try {
            // Malformed input makes Base64.decode throw IllegalArgumentException, which this
            // method turns into a null result.
            result = Base64.decode(source, Base64.NO_WRAP);
        } catch (Throwable e) {
            // failure yields null
        }

        return result;
    }
}
