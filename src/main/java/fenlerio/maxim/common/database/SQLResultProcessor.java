/*
 * Specializes GenericProcessor so it turns a database Cursor into a result of type T, as
 * SQLRunner.executeRead uses it.
 */
package fenlerio.maxim.common.database;

import android.database.Cursor;

import fenlerio.maxim.common.util.GenericProcessor;

public interface SQLResultProcessor<T> extends GenericProcessor<T, Cursor> {
}
