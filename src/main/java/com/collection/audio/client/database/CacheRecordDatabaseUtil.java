/*
 * Reads and writes cache_record rows through the shared DatabaseUtil helper. It reuses that
 * helper's toValues and read mapping, so CacheRecordInfo field names must match the column names.
 */
package com.collection.audio.client.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * 缓存记录表，与上传记录表在同一数据库中
 */
public class CacheRecordDatabaseUtil {

    private static final String TABLE = "cache_record";

    private static CacheRecordDatabaseUtil instance;

    public static synchronized CacheRecordDatabaseUtil getInstance() {
        if (instance == null) {
            instance = new CacheRecordDatabaseUtil();
        }
        return instance;
    }

    private SQLiteDatabase getDatabase() {
        // Each call goes through DatabaseUtil's singleton, whose onCreate is where cache_record is
        // created.
        return DatabaseUtil.getInstance().getWritableDatabase();
    }

    public synchronized void saveDataBase(CacheRecordInfo info) {
        getDatabase().insert(TABLE, null, DatabaseUtil.toValues(info));
    }

    public List<CacheRecordInfo> queryForMd5DataBase(String md5, String taskId) {
        return query("md5 = ? AND taskId = ?", md5, taskId);
    }

    /**
     * 删除并返回匹配的记录，没有时返回 null
     */
    public synchronized CacheRecordInfo deleteForFilePathDataBase(String taskId, String number, String filePath) {
        // ifnull turns a NULL number into '', and a null argument is also passed as '', so a null
        // number matches rows whose number is NULL or empty.
        String selection = "taskId = ? AND ifnull(number, '') = ? AND filePath = ?";
        String[] args = {taskId, number == null ? "" : number, filePath};
        // Rows are read before the delete removes every match; only the first is returned, in
        // whatever order SQLite yields, since no ORDER BY is given.
        List<CacheRecordInfo> list = query(selection, args);
        getDatabase().delete(TABLE, selection, args);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<CacheRecordInfo> query(String selection, String... args) {
        Cursor cursor = getDatabase().query(TABLE, null, selection, args, null, null, null);
        return DatabaseUtil.read(cursor, CacheRecordInfo.class);
    }
}
