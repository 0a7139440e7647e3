/*
 * Owns the app's single SQLite file, upload.db, which holds upload_file, served here, and
 * cache_record, served by CacheRecordDatabaseUtil through this helper. toValues turns an object's
 * Gson tree into ContentValues keyed by field name. read rebuilds each row as a JsonObject for
 * Gson, so class fields and column names must stay identical. Queries on upload_file return rows
 * in ascending id order, and writes are synchronized on the singleton.
 */
package com.collection.audio.client.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.utils.SharedPreferencesKey;
import com.collection.audio.client.utils.SharedPreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 上传记录表，列名与 UploadFileInfo 的字段名相同
 */
public class DatabaseUtil extends SQLiteOpenHelper {

    private static final String TABLE = "upload_file";

    private static DatabaseUtil instance;

    private DatabaseUtil() {
        // Needs MyApplication.getContext(), so the first getInstance call must come after the
        // Application's onCreate; schema version 1.
        super(MyApplication.getContext(), "upload.db", null, 1);
    }

    public static synchronized DatabaseUtil getInstance() {
        if (instance == null) {
            instance = new DatabaseUtil();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when upload.db does not exist yet and creates both tables together; index is
        // quoted because it is an SQL keyword.
        db.execSQL("CREATE TABLE upload_file (id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, taskId TEXT, number TEXT,"
                + " fileName TEXT, filePath TEXT, fileLength INTEGER, uploadState INTEGER, dataId TEXT, taskName TEXT,"
                + " taskType TEXT, md5 TEXT, substituteMd5 TEXT, \"index\" INTEGER, blockId INTEGER,"
                + " cancelUploadState INTEGER, effectiveDuration INTEGER)");
        // No id column, so cache rows are matched by their field values only.
        db.execSQL("CREATE TABLE cache_record (userId TEXT, taskId TEXT, number TEXT, dataId TEXT, filePath TEXT,"
                + " uploadState INTEGER, md5 TEXT, taskType TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void saveDataBase(UploadFileInfo info) {
        // insert returns the new row id, or -1 on failure; writing it back lets later updates and
        // deletes by id find the row.
        long id = getWritableDatabase().insert(TABLE, null, toValues(info));
        info.setId((int) id);
    }

    public List<UploadFileInfo> queryForIdDataBase(Integer id) {
        return query("id = ?", String.valueOf(id));
    }

    public List<UploadFileInfo> queryForStatusDataBase(int status) {
        return query("uploadState = ?", String.valueOf(status));
    }

    public List<UploadFileInfo> queryForLeStatusDataBase(int status) {
        // For example, status 2 returns rows in states 0, 1 and 2.
        return query("uploadState <= ?", String.valueOf(status));
    }

    public List<UploadFileInfo> queryForTaskIdDataBase(String taskId) {
        return query("taskId = ?", taskId);
    }

    public List<UploadFileInfo> queryForTaskIdIsNotUploadedDataBase(String taskId) {
        // Matches every state except 5, including failed and duplicate rows.
        return query("taskId = ? AND uploadState != 5", taskId);
    }

    /**
     * 该任务中等待上传和上传中的记录
     */
    public List<UploadFileInfo> queryForTaskIdUploadingListDataBase(String taskId) {
        return query("taskId = ? AND uploadState <= 2", taskId);
    }

    public List<UploadFileInfo> queryForMd5DataBase(String md5, String taskId) {
        return query("md5 = ? AND taskId = ?", md5, taskId);
    }

    /**
     * 该文件状态不超过 state 的记录
     */
    public List<UploadFileInfo> queryForFilePathDataBase(String filePath, int state) {
        return query("filePath = ? AND uploadState <= ?", filePath, String.valueOf(state));
    }

    public List<UploadFileInfo> queryForFilePathAndTaskIdDataBase(String filePath, String taskId, int state) {
        return query("filePath = ? AND taskId = ? AND uploadState <= ?", filePath, taskId, String.valueOf(state));
    }

    public List<UploadFileInfo> queryForFileTaskIdAndNumberDataBase(String number, String taskId, String md5) {
        return query("number = ? AND taskId = ? AND md5 = ?", number, taskId, md5);
    }

    public synchronized void deleteForItemDataBase(UploadFileInfo info) {
        // Uses the in-memory id, so the record must have been saved or loaded first.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(info.getId())});
    }

    public synchronized void deleteForTaskIdDataBase(String taskId, int state) {
        getWritableDatabase().delete(TABLE, "taskId = ? AND uploadState = ?", new String[]{taskId, String.valueOf(state)});
    }

    /**
     * 删除当前用户该状态的记录
     */
    public synchronized void deleteForUserIdDataBase(int state) {
        // The userId comes from saved preferences, with "000" passed as the fallback.
        String userId = (String) SharedPreferencesUtils.get(MyApplication.getContext(), SharedPreferencesKey.userIdKey, "000");
        getWritableDatabase().delete(TABLE, "userId = ? AND uploadState = ?", new String[]{userId, String.valueOf(state)});
    }

    public synchronized void updateForUploadFileInfoDataBase(UploadFileInfo info) {
        getWritableDatabase().update(TABLE, toValues(info), "id = ?", new String[]{String.valueOf(info.getId())});
    }

    /**
     * 替换该任务中同一编号的记录，没有时新增
     */
    public synchronized void updateForUploadFileInfoAndTaskIdDataBase(UploadFileInfo info) {
        List<UploadFileInfo> list = query("taskId = ? AND number = ?", info.getTaskId(), info.getNumber());
        if (list.isEmpty()) {
            saveDataBase(info);
        } else {
            // Rows come ordered by id, so the oldest match is overwritten; any later duplicates
            // are left as they are.
            info.setId(list.get(0).getId());
            updateForUploadFileInfoDataBase(info);
        }
    }

    private List<UploadFileInfo> query(String selection, String... args) {
        // Arguments are bound as text; the INTEGER affinity of uploadState makes SQLite compare
        // them numerically, so "10" > "2" holds.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "id");
        return read(cursor, UploadFileInfo.class);
    }

    static ContentValues toValues(Object item) {
        ContentValues values = new ContentValues();
        // Gson skips null fields by default, so an insert leaves those columns NULL and an update
        // leaves them unchanged; primitive fields are always written.
        for (Map.Entry<String, JsonElement> entry : new Gson().toJsonTree(item).getAsJsonObject().entrySet()) {
            // Quoting each key lets the "index" field pass as a column name.
            String column = "\"" + entry.getKey() + "\"";
            // Fields must be primitives: a nested object or array would make getAsJsonPrimitive
            // throw.
            if (entry.getValue().getAsJsonPrimitive().isNumber()) {
                // Numbers, including ints such as uploadState, are stored as long; strings and
                // booleans are stored as text.
                values.put(column, entry.getValue().getAsLong());
            } else {
                values.put(column, entry.getValue().getAsString());
            }
        }
        return values;
    }

    static <T> List<T> read(Cursor cursor, Class<T> type) {
        List<T> list = new ArrayList<>();
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            JsonObject row = new JsonObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // NULL, REAL and BLOB columns are skipped, so the matching field keeps its
                // default: null for objects, 0 for primitives.
                if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                    row.addProperty(cursor.getColumnName(i), cursor.getLong(i));
                } else if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                    row.addProperty(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            list.add(gson.fromJson(row, type));
        }
        // The cursor is fully consumed and closed here; callers get only the list.
        cursor.close();
        return list;
    }
}
