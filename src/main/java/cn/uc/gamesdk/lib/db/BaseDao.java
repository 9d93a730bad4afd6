/*
 * Gives table access classes a lazily created DatabaseHelper and wraps its update and delete
 * calls. Each DAO instance builds its own helper on first use, under the instance lock, so
 * GlobalVars.context must be set before the first query or write. Subclasses set tableName and
 * name their key columns.
 */
package cn.uc.gamesdk.lib.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.gamesdk.lib.global.GlobalVars;

/**
 * <p>数据表访问基类</p>
 * The database is opened from GlobalVars.context on first use.
 */
public abstract class BaseDao {

    protected String tableName;

    private DatabaseHelper helper;

    /**
     * Synchronized so that two threads reaching first use together share one helper instead of
     * each opening their own.
     */
    private synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            helper = new DatabaseHelper(GlobalVars.context);
        }
        return helper;
    }

    protected SQLiteDatabase getReadableDb() {
        return getHelper().getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDb() {
        return getHelper().getWritableDatabase();
    }

    /**
     * @param conflictAlgorithm one of SQLiteDatabase's CONFLICT_ values; 0 is CONFLICT_NONE
     * @return the number of rows updated
     */
    protected int update(ContentValues values, String where, String table, int conflictAlgorithm) {
        return getWritableDb().updateWithOnConflict(table, values, where, null, conflictAlgorithm);
    }

    /**
     * @param flags has no meaning: callers pass 0
     * @return the number of rows deleted
     */
    protected int delete(String where, String table, int flags) {
        // where is passed through with no bound arguments. Under Android's delete, a null where
        // removes every row in the table.
        return getWritableDb().delete(table, where, null);
    }

    protected abstract String[] getPrimaryKeyColumns();

}
