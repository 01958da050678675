/*
 * Checked exception that carries only a message, thrown by DataUtil when a database action fails.
 */
package fenlerio.maxim.common.data;

public class DBException extends Exception {

    public DBException(String detailMessage) {
        super(detailMessage);
    }
}
