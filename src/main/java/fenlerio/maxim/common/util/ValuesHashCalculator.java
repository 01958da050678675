package fenlerio.maxim.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Hash over the text of the kept values in the order they were kept, so a changed, added, removed
 * or moved value gives another hash.
 */
public class ValuesHashCalculator {

    private final List<String> myValues = new ArrayList<String>();

    public void keepValue(Object value) {
        myValues.add(String.valueOf(value));
    }

    public int calcHash() {
        return myValues.hashCode();
    }
}
