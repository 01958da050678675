/*
 * Callback for one unit of data work that may fail with DBException.
 */
package fenlerio.maxim.common.data;

public interface DataAction {

    void run() throws DBException;
}
