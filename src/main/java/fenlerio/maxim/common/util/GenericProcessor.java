package fenlerio.maxim.common.util;

/**
 * Turns a value of type P into a result of type R.
 */
public interface GenericProcessor<R, P> {

    R process(P data);
}
