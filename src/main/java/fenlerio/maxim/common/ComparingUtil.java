package fenlerio.maxim.common;

public class ComparingUtil {

    /**
     * Two nulls are equal; null never equals a value.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
