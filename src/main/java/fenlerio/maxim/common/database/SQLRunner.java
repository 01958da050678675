/*
 * Runs SQL through a SQLiteOpenHelper. Each call opens a database, and in finally blocks closes it
 * along with any cursor or compiled statement before returning. Reads pass the open cursor to a
 * SQLResultProcessor, and its result is returned after the cursor closes. The getLong, getInt,
 * getDouble and getString helpers use built-in processors that read the first column of the first
 * row. Writes and inserts bind their arguments to placeholders in order.
 */
package fenlerio.maxim.common.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class SQLRunner {

    /**
     * Shared stateless processors. Each returns null when there are no rows or when the first
     * column of the first row is SQL NULL. Otherwise it returns that column converted to the boxed
     * type.
     */
    private static final SQLResultProcessor<Long> SIMPLE_LONG_PROCESSOR = new SQLResultProcessor<Long>() {

        @Override
        public Long process(Cursor cursor) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? Long.valueOf(cursor.getLong(0)) : null;
        }
    };

    private static final SQLResultProcessor<Integer> SIMPLE_INT_PROCESSOR = new SQLResultProcessor<Integer>() {

        @Override
        public Integer process(Cursor cursor) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? Integer.valueOf(cursor.getInt(0)) : null;
        }
    };

    private static final SQLResultProcessor<Double> SIMPLE_DOUBLE_PROCESSOR = new SQLResultProcessor<Double>() {

        @Override
        public Double process(Cursor cursor) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? Double.valueOf(cursor.getDouble(0)) : null;
        }
    };

    private static final SQLResultProcessor<String> SIMPLE_STRING_PROCESSOR = new SQLResultProcessor<String>() {

        @Override
        public String process(Cursor cursor) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        }
    };

    private final SQLiteOpenHelper mySQLiteOpenHelper;

    public SQLRunner(SQLiteOpenHelper sqLiteOpenHelper) {
        mySQLiteOpenHelper = sqLiteOpenHelper;
    }

    /**
     * Builds a placeholder list for an IN clause or similar. A size of 3 gives "?, ?, ?", while 0
     * or a negative size gives an empty string.
     */
    public static String getArrayParameterString(int arraySize) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < arraySize; i++) {
            result.append(", ?");
        }
        // Each pass adds ", " before its "?", so the first two characters are dropped. The empty
        // check avoids calling substring(2) on an empty builder, which would throw.
        return result.length() == 0 ? "" : result.substring(2);
    }

    /**
     * The processor must be done with the cursor before it returns, because the cursor and then
     * the database are closed right after. A processor that returned the Cursor itself would hand
     * back a closed cursor.
     */
    public <T> T executeRead(String sql, SQLResultProcessor<T> queryResultProcessor, String... args) {
        SQLiteDatabase db = mySQLiteOpenHelper.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, args);
            try {
                return queryResultProcessor.process(cursor);
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Runs a statement that returns no rows; execSQL binds args in order to the ? placeholders.
     */
    public void executeWrite(String sql, Object... args) {
        SQLiteDatabase db = mySQLiteOpenHelper.getWritableDatabase();
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }

    /**
     * Binds every argument as a string at positions 1..n. Returns the row ID from
     * SQLiteStatement.executeInsert, which is -1 when the insert fails.
     */
    public long executeInsert(String sql, String... args) {
        SQLiteDatabase db = mySQLiteOpenHelper.getWritableDatabase();
        try {
            SQLiteStatement sqLiteStatement = db.compileStatement(sql);
            try {
                final int argsCount = args.length;
                for (int i = 0; i < argsCount; i++) {
                    sqLiteStatement.bindString(i + 1, args[i]); // sql parameters start with 1
                }
                return sqLiteStatement.executeInsert();
            } finally {
                sqLiteStatement.close();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Typed helpers that call executeRead with the matching single-value processor. Callers must
     * handle null for an empty result or a NULL value.
     */
    public Long getLong(String sql, String... args) {
        return executeRead(sql, SIMPLE_LONG_PROCESSOR, args);
    }

    public Integer getInt(String sql, String... args) {
        return executeRead(sql, SIMPLE_INT_PROCESSOR, args);
    }

    public Double getDouble(String sql, String... args) {
        return executeRead(sql, SIMPLE_DOUBLE_PROCESSOR, args);
    }

    public String getString(String sql, String... args) {
        return executeRead(sql, SIMPLE_STRING_PROCESSOR, args);
    }

    /**
     * Closes the helper itself; each execute method already closes its own database handle.
     */
    public void close() {
        mySQLiteOpenHelper.close();
    }
}
