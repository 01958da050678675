/*
 * Integer codes that tell DataUtil whether an action only reads data or also writes it.
 */
package fenlerio.maxim.common.data;

public class DBAccessType {

    public static final int READ = 0;
    public static final int WRITE = 1;
}
