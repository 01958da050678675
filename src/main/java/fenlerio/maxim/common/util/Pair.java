package fenlerio.maxim.common.util;

public class Pair<F, S> {

    private final F myFirst;
    private final S mySecond;

    private Pair(F first, S second) {
        myFirst = first;
        mySecond = second;
    }

    public static <F, S> Pair<F, S> create(F first, S second) {
        return new Pair<F, S>(first, second);
    }

    public F getFirst() {
        return myFirst;
    }

    public S getSecond() {
        return mySecond;
    }
}
