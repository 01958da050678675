/*
 * Shared constants; the three START_ACTIVITY_RESULT codes are the distinct values that
 * ActivityUtil.startExternalActivity returns.
 */
package fenlerio.maxim.common;

public interface BaseConstants {

    public static final int REQUEST_DEFAULT = 0;

    public static final int START_ACTIVITY_RESULT_OK = 0;
    public static final int START_ACTIVITY_RESULT_NOT_FOUND = 1;
    public static final int START_ACTIVITY_RESULT_FAILED = 2;

    public static final String EMPTY_STRING = "";
}
