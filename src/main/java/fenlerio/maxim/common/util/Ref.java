package fenlerio.maxim.common.util;

/**
 * Holder that carries a value from one callback to another, for example from a data action to
 * the runnable that follows it.
 */
public class Ref<T> {

    private T myValue;

    public Ref() {
        this(null);
    }

    public Ref(T value) {
        myValue = value;
    }

    public T getValue() {
        return myValue;
    }

    public void setValue(T value) {
        myValue = value;
    }
}
