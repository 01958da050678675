/*
 * Runs a caller's processing callback against a newly created data manager, with one process-wide
 * lock so that only one callback runs at a time. The read and write entry points differ in one
 * step: after a write, the factory is told that data changed. SQLite SQL errors are logged and
 * rethrown as the checked DBException. The manager is closed in every case where it was created.
 */
package fenlerio.maxim.common.data;

import android.database.SQLException;
import android.util.Log;

public class DataUtil {

    /**
     * Static, so it is shared by all calls in the process, even calls that use different
     * factories.
     */
    private static final Object ourDataLock = new Object();

    public static <T extends DataManager> void performReadDataActionInCurrentThread(final DataManagerFactory<T> dataManagerFactory,
                                                                                    final DataProcessor<T> dataProcessor) throws DBException {
        performDataActionInCurrentThread(dataManagerFactory, dataProcessor, DBAccessType.READ);
    }

    public static <T extends DataManager> void performWriteDataActionInCurrentThread(final DataManagerFactory<T> dataManagerFactory,
                                                                                     final DataProcessor<T> dataProcessor) throws DBException {
        performDataActionInCurrentThread(dataManagerFactory, dataProcessor, DBAccessType.WRITE);
    }

    private static <T extends DataManager> void performDataActionInCurrentThread(final DataManagerFactory<T> dataManagerFactory,
                                                                                 final DataProcessor<T> dataProcessor,
                                                                                 final int dbAccessType) throws DBException {
        // Starts as null so the finally block can tell whether creation succeeded before it closes
        // the manager.
        T dataManager = null;
        try {
            dataManager = dataManagerFactory.createDataManager();
            // Only processing is inside the lock; creating the manager, the change notification
            // and closing run outside it.
            synchronized (ourDataLock) {
                dataProcessor.process(dataManager);
            }
            // Reached only if processing returned normally, so a failed write never reports a
            // change.
            if (dbAccessType == DBAccessType.WRITE) {
                dataManagerFactory.onDataChanged();
            }
        } catch (final SQLException e) {
            Log.e(DataUtil.class.getName(), "Failed to perform data action", e);
            throw new DBException(e.getLocalizedMessage());
        } finally {
            if (dataManager != null) {
                dataManager.close();
            }
        }
    }
}
