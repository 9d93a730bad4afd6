/*
 * Stores, updates, deletes and counts push messages in the SQLite table msg_info. Writes turn a
 * MsgInfo into ContentValues, and reads turn cursor rows back into MsgInfo objects. saveMsgInfos
 * checks each message with readMsgInfo inside one transaction, then updates or inserts it. Flag
 * setters such as markAsRead and markAsShown change a single column. Reads build their WHERE
 * clause with joinConditions from an optional caller condition, the current GlobalVars.ucid and a
 * status bitmask where 4 means unread and 2 means not shown. Database handles and the generic
 * update and delete helpers come from BaseDao.
 */
package cn.uc.gamesdk.lib.msg;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import cn.uc.gamesdk.lib.config.Config;
import cn.uc.gamesdk.lib.consts.UCLogLevel;
import cn.uc.gamesdk.lib.db.BaseDao;
import cn.uc.gamesdk.lib.model.MsgInfo;
import cn.uc.gamesdk.lib.log.Logger;
import cn.uc.gamesdk.lib.global.GlobalVars;
import cn.uc.gamesdk.lib.util.StringUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The writers are synchronized on the instance, but queryByTemplates, queryNotifications,
 * queryByDisplayScenes, getBusinessCounts and findMsgInfo are not.
 */
public class MsgInfoDao extends BaseDao {
    private static final String TABLE_NAME = "msg_info";
    
    /**
     * Implementing BaseColumns adds _ID, which the readers copy into MsgInfo.setId; no writer sets
     * it.
     */
    public static final class Columns implements BaseColumns {
        private Columns() {
            // Disabled, forbidden new objects
        }
        
        public static final String MSG_ID = "msg_id"; // 消息ID
        /**
         * readNotificationInfos picks rows with ucid 0 when withAppMsg is false, and rows of the
         * current user otherwise.
         */
        public static final String UCID = "ucid"; // UCID, 全局消息ucid为0
        public static final String CONTENT = "content"; // 通知消息的内容, 携带的消息中可能包含json字符串
        public static final String START_TIME = "start_time"; // 最早显示的时间
        public static final String END_TIME = "end_time"; // 停止显示的时间
        public static final String GAME_ID = "game_id"; // 应用ID
        public static final String HAS_SHOW = "has_show"; // 是否已显示
        public static final String HAS_READ = "has_read"; // 是否已读
        public static final String DISPLAY_SCENE = "display_scene"; //显示的场景
        public static final String BUSINESS = "business";          //业务
        public static final String TEMPLATE = "template";          //消息模版
        public static final String DISPLAY_TIME = "display_time";          //消息显示时间
        public static final String PULL_TIME = "pull_time";   //消息拉取的时间
        /**
         * Never written by toContentValues; it only names the count(*) result in getBusinessCounts
         * and getMsgInfoCount.
         */
        public static final String NUMBER_SUM = "numberSum"; // 例如查询模版为news的，未读消息条数

        /**
         * Rows with 1 here are filtered out by readNotificationInfos and are never overwritten by
         * saveMsgInfos.
         */
        public static final String NOLONGER_DISPLAY = "nolonger_display"; // 消息是否可以在显示消息中心显示
    }
    
    private static final String TAG = "MsgInfoDao";
    
    public MsgInfoDao() {
        // Assigns the inherited tableName so the BaseDao helpers act on msg_info.
        tableName = TABLE_NAME;
    }

    /**
     * 更新或插入一条新的消息
     */
    private synchronized long upsertMsgInfo(SQLiteDatabase db, MsgInfo msgInfo) {
        // Starting at -1 makes a null msgInfo return -1 without touching the database.
        long id = -1;
        if (msgInfo != null) {
            ContentValues values = toContentValues(msgInfo);
            // update returns the number of rows changed, so 0 means no row has this msg_id and
            // control falls through to insert. It matches on msg_id only, unlike saveMsgInfos,
            // which also matches ucid.
            id = db.update(TABLE_NAME, values, Columns.MSG_ID
                    + " = ?", new String[]{String.valueOf(msgInfo.getMsgId())});
            if (id <= 0) {
                // After this the result is the new row id, or -1 if the insert failed, instead of
                // a row count.
                id = db.insert(TABLE_NAME, null, values);
            }
        }

        return id;
    }

    /**
     * 讲一个实体类转换为ContentValues
     */
    private ContentValues toContentValues(MsgInfo msgInfo) {
        // Every stored column except _ID is written, so an update overwrites has_show, has_read
        // and nolonger_display with the incoming object's values.
        ContentValues values = new ContentValues();
        values.put(Columns.MSG_ID, msgInfo.getMsgId());
        values.put(Columns.UCID, msgInfo.getUcid());
        values.put(Columns.CONTENT, msgInfo.getContent());
        values.put(Columns.START_TIME, msgInfo.getStartTime());
        values.put(Columns.END_TIME, msgInfo.getEndTime());
        values.put(Columns.GAME_ID, msgInfo.getGameId());
        values.put(Columns.HAS_SHOW, msgInfo.getHasShow());
        values.put(Columns.HAS_READ, msgInfo.getHasRead());
        values.put(Columns.TEMPLATE, msgInfo.getTemplate());
        values.put(Columns.DISPLAY_SCENE, msgInfo.getDisplayScene());
        values.put(Columns.BUSINESS, msgInfo.getBusiness());
        values.put(Columns.DISPLAY_TIME, msgInfo.getDisplayTime());
        values.put(Columns.PULL_TIME, msgInfo.getPullTime());
        values.put(Columns.NOLONGER_DISPLAY, msgInfo.getNoLongerDisplay());
        return values;
    }

    /**
     * 获取一个消息
     */
    private MsgInfo readMsgInfo(SQLiteDatabase db, String msgId, int ucid) {
        MsgInfo msgInfo = null;
        Cursor c = null;
        String sql = null;
        try {
            // msgId goes in as a bind argument and the int ucid is concatenated; a row must match
            // both.
            sql = " select * from " + TABLE_NAME
                    + " where " + Columns.MSG_ID + "=? AND "
                    + Columns.UCID + "=" + ucid;
            c = db.rawQuery(sql, new String[]{String.valueOf(msgId)});
            // Only the first matching row is mapped. The result stays null when nothing matches or
            // when the query throws, since the exception is logged and swallowed.
            if (c.moveToNext()) {
                msgInfo = new MsgInfo();
                msgInfo.setContent(c.getString(c.getColumnIndex(Columns.CONTENT)));
                msgInfo.setHasRead(c.getInt(c.getColumnIndex(Columns.HAS_READ)));
                msgInfo.setMsgId(c.getString(c.getColumnIndex(Columns.MSG_ID)));
                msgInfo.setId(c.getInt(c.getColumnIndex(Columns._ID)));
                msgInfo.setTemplate(c.getString(c.getColumnIndex(Columns.TEMPLATE)));
                msgInfo.setBusiness(c.getString(c.getColumnIndex(Columns.BUSINESS)));
                msgInfo.setDisplayScene(c.getInt(c.getColumnIndex(Columns.DISPLAY_SCENE)));
                msgInfo.setDisplayTime(c.getInt(c.getColumnIndex(Columns.DISPLAY_TIME)));
                msgInfo.setGameId(c.getInt(c.getColumnIndex(Columns.GAME_ID)));
                msgInfo.setUcid(c.getInt(c.getColumnIndex(Columns.UCID)));
                msgInfo.setStartTime(c.getLong(c.getColumnIndex(Columns.START_TIME)));
                msgInfo.setNoLongerDisplay(c.getInt(c.getColumnIndex(Columns.NOLONGER_DISPLAY)));
                msgInfo.setPullTime(c.getLong(c.getColumnIndex(Columns.PULL_TIME)));
                msgInfo.setEndTime(c.getLong(c.getColumnIndex(Columns.END_TIME)));
                msgInfo.setHasShow(c.getInt(c.getColumnIndex(Columns.HAS_SHOW)));
            }
        } catch (Exception e) {
            Logger.error(TAG, "readMsgInfoByMsgIdUcId", "DB", "sql=" + sql, e,
                    UCLogLevel.ERROR.ordinal(), Config.ERROR_REPORT_MODE);
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            if (c != null) {
                c.close();
            }
        }
        return msgInfo;
    }

    /**
     * 将非空条件用 AND 连接
     */
    private String joinConditions(String[] conditions) {
        // Entries that StringUtil.isNotEmpty rejects are skipped, so callers can pass optional
        // parts without a dangling AND. Example: {null, "a=1", "", "b=2"} gives "a=1 AND b=2".
        StringBuffer sb = new StringBuffer();
        String condition = null;
        for (int i = 0; i < conditions.length; i++) {
            condition = conditions[i];
            if (StringUtil.isNotEmpty(condition)) {
                if (sb.length() != 0) {
                    sb.append(" AND ");
                }
                sb.append(condition);
            }
        }
        return sb.toString();
    }

    /**
     * 获取消息, 统一的方法
     *
     * @param condition   查询消息的条件
     * @param isByPullTime 是否通过拉取时间倒序
     * @param withAppMsg   是否获取应用内消息
     */
    private Queue<MsgInfo> readNotificationInfos(String condition, boolean isByPullTime, boolean withAppMsg, int status, int index, int offset) {
        Queue<MsgInfo> msgInfos = new LinkedList<MsgInfo>();
        Cursor c = null;
        String sql = null;
        try {
            SQLiteDatabase db = getReadableDb();
            String conStr = "";
            // 全局消息与应用内消息
            String globalStr = "";
            // With withAppMsg true the clause becomes ucid = current AND ucid <> 0, so when
            // GlobalVars.ucid is 0 no row matches. With false, only global rows whose ucid is 0
            // are read.
            if (withAppMsg) {
                conStr += Columns.UCID + "=" + GlobalVars.ucid;
            } else {
                conStr += Columns.UCID + " =0 ";
            }
            if (withAppMsg) {
                globalStr += " AND " + Columns.UCID + " <> 0";
            }

            // 状态: 4 为未读, 2 为未显示
            String statusStr = "";
            // status is a bitmask and other bits are ignored. Example: 6 sets both bits and gives
            // "has_read= 0  AND has_show= 0", 4 gives only the unread test, and 0 adds nothing.
            if ((status & 4) == 4) {
                statusStr += Columns.HAS_READ + "= 0 ";
            }
            if ((status & 2) == 2) {
                statusStr += (StringUtil.isNotEmpty(statusStr) ? " AND " : "") + Columns.HAS_SHOW + "= 0 ";
            }
            // The clause order is caller condition, nolonger_display=0, the ucid part, then the
            // status part; empty parts drop out.
            conStr = joinConditions(new String[]{ condition, Columns.NOLONGER_DISPLAY + "=0", conStr + globalStr, statusStr });

            // 翻页
            String pageStr = "";
            // Paging applies only when neither value is -1, and only in the ordered branch. SQLite
            // reads "limit a,b" as skip a, return b, so index 20 and offset 10 give rows 21 to 30.
            if ((index != -1)
                    && (offset != -1)) {
                pageStr = String.format(" limit %d,%d ", index, offset);
            }

            // 查询
            if (isByPullTime) {
                sql = " select * from " + TABLE_NAME
                        + " where "
                        + conStr
                        + " order by "
                        + Columns.PULL_TIME + " DESC ,"
                        + Columns.MSG_ID + " ASC "
                        + pageStr;
            } else {
                sql = " select * from " + TABLE_NAME
                        + " where "
                        + conStr;
            }
            // Every value is already inlined in sql, so no bind arguments are passed.
            c = db.rawQuery(sql, null);
            MsgInfo msgInfo = null;
            while (c.moveToNext()) {
                msgInfo = new MsgInfo();
                msgInfo.setContent(c.getString(c.getColumnIndex(Columns.CONTENT)));
                msgInfo.setHasRead(c.getInt(c.getColumnIndex(Columns.HAS_READ)));
                msgInfo.setMsgId(c.getString(c.getColumnIndex(Columns.MSG_ID)));
                msgInfo.setId(c.getInt(c.getColumnIndex(Columns._ID)));
                msgInfo.setTemplate(c.getString(c.getColumnIndex(Columns.TEMPLATE)));
                msgInfo.setBusiness(c.getString(c.getColumnIndex(Columns.BUSINESS)));
                msgInfo.setDisplayScene(c.getInt(c.getColumnIndex(Columns.DISPLAY_SCENE)));
                msgInfo.setDisplayTime(c.getInt(c.getColumnIndex(Columns.DISPLAY_TIME)));
                msgInfo.setGameId(c.getInt(c.getColumnIndex(Columns.GAME_ID)));
                msgInfo.setUcid(c.getInt(c.getColumnIndex(Columns.UCID)));
                msgInfo.setStartTime(c.getLong(c.getColumnIndex(Columns.START_TIME)));
                msgInfo.setNoLongerDisplay(c.getInt(c.getColumnIndex(Columns.NOLONGER_DISPLAY)));
                // The ordered branch fills pull_time but not end_time or has_show. The unordered
                // branch does the reverse, so the skipped fields keep MsgInfo's defaults.
                if (isByPullTime) {
                    msgInfo.setPullTime(c.getLong(c.getColumnIndex(Columns.PULL_TIME)));
                } else {
                    msgInfo.setEndTime(c.getLong(c.getColumnIndex(Columns.END_TIME)));
                    msgInfo.setHasShow(c.getInt(c.getColumnIndex(Columns.HAS_SHOW)));
                }

                msgInfos.add(msgInfo);
            }
        } catch (Exception e) {
            // On failure the queue gathered so far is returned, possibly empty but never null.
            Logger.error(TAG, "readNotificationInfos", "DB", "sql=" + sql, e,
                    UCLogLevel.ERROR.ordinal(), Config.ERROR_REPORT_MODE);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return msgInfos;
    }

    /**
     * 更新消息不再显示
     */
    public synchronized int updateNoLongerDisplay(String msgId, int ucid, int noLonger) {
        ContentValues values = new ContentValues();
        // Any value other than 1 is stored as 0.
        values.put(Columns.NOLONGER_DISPLAY, noLonger == 1 ? 1 : 0);
        // msgId is escaped into a quoted SQL literal. String.valueOf makes a null msgId the text
        // "null".
        String whereCondition = Columns.MSG_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(msgId));
        // When ucid is 0 or less the ucid filter is dropped, so the flag changes on every row with
        // this msg_id.
        if (ucid > 0) {
            whereCondition += " AND " + Columns.UCID + "=" + ucid;
        }
        return update(values, whereCondition, TABLE_NAME, SQLiteDatabase.CONFLICT_NONE);
    }

    /**
     * 按照业务更新, 将指定字段置为1
     */
    public synchronized int setStatusByBusiness(String fieldName, String business, String template, int ucid) {
        int updateCount = 0;

        // A null business makes this a no-op that returns 0.
        if (business != null) {
            // 拼接条件
            String ucidStr = "";
            // When ucid is 0 or less, matching rows of every ucid are updated.
            if (ucid > 0) {
                ucidStr = Columns.UCID + " = " + ucid;
            }
            // business and template are placed verbatim inside IN (...), so callers pass
            // comma-separated, already quoted literals such as 'a','b'.
            String businessStr = Columns.BUSINESS + " in  (" + business + ") ";
            String templateStr = Columns.TEMPLATE + " in  (" + template + ") ";
            String condition = joinConditions(new String[] {ucidStr, businessStr, templateStr});

            ContentValues values = new ContentValues();
            // fieldName is the column set to 1, for example Columns.HAS_READ.
            values.put(fieldName, 1);
            updateCount = update(values, condition, TABLE_NAME, SQLiteDatabase.CONFLICT_NONE);
        }
        Logger.debug(TAG, "setMsgInfoStatusByBusiness", "" + updateCount);
        return updateCount;
    }

    /**
     * 删除消息 传进来的是JsonArray格式["msgId","msgId2"]
     */
    public synchronized int deleteByMsgIds(JSONArray msgIds) {
        int result = 0;
        if (msgIds != null) {
            StringBuilder ids = new StringBuilder();
            // Each id is escaped and quoted, then comma-joined: ["a","b"] becomes msg_id in (
            // 'a','b' ).
            for (int i = 0; i < msgIds.length(); i++) {
                if (i > 0) {
                    ids.append(",");
                }
                ids.append(DatabaseUtils.sqlEscapeString(msgIds.optString(i)));
            }
            String where = Columns.MSG_ID + " in ( " + ids.toString() + " )";
            result = delete(where, TABLE_NAME, 0);
        }
        return result;
    }

    /**
     * 获取消息
     */
    public Queue<MsgInfo> queryByTemplates(List<String> templates, boolean isByPullTime, int status, int index, int offset) {
        String condition = null;
        // A null or empty list leaves condition null, which joinConditions drops, so every
        // template matches. The entries are joined verbatim and must already be SQL literals.
        if (templates != null && !templates.isEmpty()) {
            condition = Columns.TEMPLATE + " in (" + StringUtil.join(templates, ",") + ")";
        }
        // withAppMsg is always true here, so only the current user's non-global messages are
        // returned.
        return readNotificationInfos(condition, isByPullTime, true, status, index, offset);
    }

    /**
     * 获取显示的消息
     */
    public Queue<MsgInfo> queryNotifications(boolean withAppMsg) {
        // Status 2 limits the result to rows not yet shown, unordered and unpaged. The empty
        // condition is dropped by joinConditions.
        return readNotificationInfos("", false, withAppMsg, 2, -1, -1);
    }

    /**
     * 根据显示场景添加查询条件，默认获取显示的消息
     */
    public Queue<MsgInfo> queryByDisplayScenes(boolean onlyAppMsg, List<Integer> displayScenes) {
        // The scene values are joined into an IN list. Status 2 and no paging give the same
        // filtering as queryNotifications, plus the scene test.
        String condition = Columns.DISPLAY_SCENE + " in (" + StringUtil.join(displayScenes, ",") + ")";
        return readNotificationInfos(condition, false, onlyAppMsg, 2, -1, -1);
    }

    /**
     * 获取某个业务下的消息总条数
     *
     * @return JsonObject {<BUSINESS>:<NUMBERSUM>}
     */
    public JSONObject getBusinessCounts(String[] business, String templates, int status) {
        // Each requested business ends up as a key: found ones get their row count and the rest
        // get 0, for example {"a":3,"b":0}.
        JSONObject counts = new JSONObject();
        if (business != null && business.length > 0) {
            // The names are joined verbatim, so they must already be quoted literals.
            String businessList = StringUtil.joinArray(business, ",");
            SQLiteDatabase db = getReadableDb();
            
            String businessStr = Columns.BUSINESS + " in ( " + businessList + " ) ";
            // ucid is compared as quoted text here and in getMsgInfoCount, while the other methods
            // compare it as a bare integer.
            String ucidStr = Columns.UCID + " = '" + GlobalVars.ucid + "'";
            
            // 消息是否未读
            String statusStr = "";
            if ((status & 4) == 4) {
                statusStr += Columns.HAS_READ + "= 0 ";
            }
            if ((status & 2) == 2) {
                statusStr += (StringUtil.isNotEmpty(statusStr) ? " AND " : "") + Columns.HAS_SHOW + "= 0 ";
            }
            // The template clause is always added, and templates is not checked for null or empty
            // the way business is.
            String conStr = joinConditions(new String[] { businessStr, ucidStr, statusStr, Columns.TEMPLATE + " in (" + templates + ")" });
            String sql = "select "
                    + Columns.BUSINESS + ", "
                    + "count(*) as " + Columns.NUMBER_SUM
                    + " from " + TABLE_NAME + " where "
                    + conStr
                    + " group by " + Columns.BUSINESS;
            Cursor cursor = db.rawQuery(sql, null);
            // GROUP BY yields one row per business that has at least one matching message.
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex(Columns.BUSINESS));
                int value = cursor.getInt(cursor.getColumnIndex(Columns.NUMBER_SUM));
                try {
                    counts.put(key, value);
                } catch (JSONException e) {
                    Logger.error(TAG, "getMsgInfoBusiness", "DB", "sql=" + sql, e,
                            UCLogLevel.ERROR.ordinal(), Config.ERROR_REPORT_MODE);
                }
            }
           
            // 如果某个业务不存在，默认为0
            for(int i=0;i<business.length;i++){
                // This fills 0 for every requested entry that the query did not return as a key.
                if(!counts.has(business[i])){
                    try {
                        counts.put(business[i], 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            if (cursor != null) {
                cursor.close();
            }
        }
        return counts;
    }

    /***
     * 保存消息，当消息已经被接收时，进行update，否则进行insert
     */
    public synchronized void saveMsgInfos(List<MsgInfo> msgInfos) {
        // The whole batch runs in one transaction. If any step throws, the exception is printed
        // and endTransaction runs without setTransactionSuccessful, which rolls back every earlier
        // insert or update in the batch.
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (MsgInfo info : msgInfos) {
                if (info != null) {
                    ContentValues values = toContentValues(info);
                    // msg_id is bound through "?", and ucid is concatenated, matching
                    // readMsgInfo's lookup.
                    String whereCondition = Columns.MSG_ID
                            + " = ?"
                            + " AND " + Columns.UCID + "=" + info.getUcid();

                    // 根据消息ID查询是否已经存在
                    MsgInfo item = readMsgInfo(db, info.getMsgId(), info.getUcid());
                    // 已经存在,不允许重复推送，只能更新原消息
                    if (item != null) {
                        // A stored row flagged no-longer-display is left as is, so a re-pushed
                        // copy never revives it.
                        if (item.getNoLongerDisplay() == 1) {
                            Logger.debug(TAG, "insertMsgInfoToDB", "msg no longer display, msgId = " + info.getMsgId() + ",ucid = " + info.getUcid());
                        } else {
                            // This overwrites every column, including has_read and has_show, with
                            // the incoming object's values.
                            db.update(TABLE_NAME, values,
                                    whereCondition,
                                    new String[]{String.valueOf(info.getMsgId())});
                            Logger.debug(TAG, "insertMsgInfoToDB", "update msg, msgId = " + info.getMsgId() + ",ucid = " + info.getUcid());
                        }
                    } else {
                        // 执行插入
                        db.insert(TABLE_NAME, null, values);
                        Logger.debug(TAG, "insertMsgInfoToDB", "insert msg, msgId = " + info.getMsgId() + ",ucid = " + info.getUcid());
                    }
                }
            }
            // The commit is marked only after the loop finishes without an exception.
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 获取某个业务开头的消息条数
     */
    public synchronized int countByBusinessPrefix(String businessPre, int status) {
        // The prefix is escaped with a trailing %, so "game" matches every business starting with
        // game. Any % or _ inside the prefix still act as wildcards.
        String businessStr = Columns.BUSINESS + " like " + DatabaseUtils.sqlEscapeString(businessPre + "%");
        return getMsgInfoCount(businessStr, status);
    }

    /**
     * 获取消息条数
     */
    public synchronized int getMsgInfoCount(String condition, int status) {
        // count stays 0 when the query fails. Unlike readNotificationInfos, rows flagged
        // nolonger_display are still counted.
        int count = 0;
        
        Cursor cursor = null;
        String sql = null;
        try {
            SQLiteDatabase db = getReadableDb();
            // 应内消息, 消息是否未读
            String statusStr = "";
            if ((status & 4) == 4) {
                statusStr += Columns.HAS_READ + "= 0 ";
            }
            if ((status & 2) == 2) {
                statusStr += (StringUtil.isNotEmpty(statusStr) ? " AND " : "") + Columns.HAS_SHOW + "= 0 ";
            }
            String ucidStr = Columns.UCID + " = '" + GlobalVars.ucid + "'";
            sql = " select " 
                    + "count(*) as "
                    + Columns.NUMBER_SUM 
                    + " from "
                    + TABLE_NAME 
                    + " where " 
                    + joinConditions(new String[] { condition, ucidStr, statusStr });
            cursor = db.rawQuery(sql, null);
            
            // count(*) without GROUP BY returns exactly one row, so this loop runs once.
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex(Columns.NUMBER_SUM));
            }
        } catch (Exception e) {
            Logger.error(TAG, "getMsgInfoCount", "DB", "sql=" + sql, e,
                    UCLogLevel.ERROR.ordinal(), Config.ERROR_REPORT_MODE);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        
        return count;
    }

    /**
     * 更新为消息已读
     */
    public synchronized void markAsRead(final String msgId, final int ucid) {
        // The update runs on a new thread, so this method returns before the row changes. The lock
        // covers only starting the thread, and a read right after the call may still see has_read
        // 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(Columns.HAS_READ, 1);
                String whereCondition = Columns.MSG_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(msgId));
                // When ucid is 0 or less, the message is marked read for every ucid.
                if (ucid > 0) {
                    whereCondition += " AND " + Columns.UCID + "=" + ucid;
                }
                update(values, whereCondition, TABLE_NAME, SQLiteDatabase.CONFLICT_NONE);
            }
        }).start();
    }

    /**
     * 更新为消息已显示
     */
    public synchronized void markAsShown(final String msgId, final int ucid) {
        // Works like markAsRead on a background thread, setting has_show instead. The change is
        // not visible when the call returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(Columns.HAS_SHOW, 1);
                String whereCondition = Columns.MSG_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(msgId));
                if (ucid > 0) {
                    whereCondition += " AND " + Columns.UCID + "=" + ucid;
                }

                update(values, whereCondition, TABLE_NAME, SQLiteDatabase.CONFLICT_NONE);
            }
        }).start();
    }

    /**
     * 根据消息Id查找消息
     *
     * @return MsgInfo
     */
    public MsgInfo findMsgInfo(String msgId, int ucid) {
        // Returns null when no row matches both msgId and ucid, or when the query fails.
        SQLiteDatabase db = getReadableDb();
        return readMsgInfo(db, msgId, ucid);
    }

    @Override
    protected String[] getPrimaryKeyColumns() {
        return new String[] { Columns.MSG_ID };
    }
}
