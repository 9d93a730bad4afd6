/*
 * Opens the SDK's SQLite file and creates its only table, msg_info, the first time the file is
 * opened. DB_VERSION stays at 1, so onUpgrade is never reached. A schema change needs a higher
 * version and upgrade code, or existing installs keep the old columns.
 */
package cn.uc.gamesdk.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <p>SDK数据库</p>
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "ucgamesdk.db";

    private static final int DB_VERSION = 1;

    /**
     * has_show, has_read and nolonger_display default to 0, so rows inserted without them start
     * with all three flags at 0.
     */
    private static final String CREATE_MSG_INFO = "CREATE TABLE msg_info ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "msg_id TEXT, "
            + "ucid INTEGER, "
            + "content TEXT, "
            + "start_time INTEGER, "
            + "end_time INTEGER, "
            + "game_id INTEGER, "
            + "has_show INTEGER DEFAULT 0, "
            + "has_read INTEGER DEFAULT 0, "
            + "display_scene INTEGER, "
            + "business TEXT, "
            + "template TEXT, "
            + "display_time INTEGER, "
            + "pull_time INTEGER, "
            + "nolonger_display INTEGER DEFAULT 0)";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_MSG_INFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 只有第一版
    }

}
