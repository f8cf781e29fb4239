/*
 * Owns the app's single SQLite database, pelredor_mindmap.db in the app's private database folder.
 * The tables are created in code on first open: folders (a linked list of folders), maps (the
 * current store) and my_map (the store of older versions, still read to move old data and by the
 * old graph screens). The database is opened by App.onCreate through getInstance(), and one
 * handle is shared by all threads.
 */
package com.pelredor.whatson.easymindmap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelredor.whatson.easymindmap.App;

public class DBManager {
    public static final String DB_NAME = "pelredor_mindmap.db";
    private static final int DB_VERSION = 1;

    private static DBManager dbManager;
    private App app;
    private DBHelper helper;
    private SQLiteDatabase mDB;

    /**
     * The one manager, with the database of the running application open. A new application
     * object (a new process) gets its database opened here; the manager itself stays the same,
     * so classes that keep it still work.
     */
    public static synchronized DBManager getInstance() {
        if (dbManager == null) {
            dbManager = new DBManager();
        }
        if (dbManager.app != App.getInstance()) {
            dbManager.app = App.getInstance();
            dbManager.helper = new DBHelper(dbManager.app);
            dbManager.open();
        }
        return dbManager;
    }

    /**
     * Opens the database for writing, creating its file and tables the first time.
     */
    public SQLiteDatabase open() {
        mDB = helper.getWritableDatabase();
        return mDB;
    }

    public SQLiteDatabase getmDB() {
        return mDB;
    }

    public boolean checkDataBaseExists(String dbFileName) {
        return app.getDatabasePath(dbFileName).exists();
    }

    /**
     * False, never an exception, while the database is not open, because the splash screen polls
     * this in a loop.
     */
    public boolean checkTableExists(String table) {
        if (mDB == null || !mDB.isOpen()) return false;
        Cursor c = null;
        try {
            c = mDB.rawQuery("select count(*) from sqlite_master where type='table' and name=?", new String[] { table });
            return c.moveToFirst() && c.getInt(0) > 0;
        } catch (SQLiteException e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Inserts one row, pairing cols[i] with vals[i]. Returns the new row id, or -1 when the row
     * was refused (for example a text _id).
     */
    public long insertData(String table, String[] cols, Object[] vals) {
        return mDB.insert(table, null, toValues(cols, vals));
    }

    /**
     * Updates the rows whose keyCol equals keyVal; true when at least one row changed.
     */
    public boolean updateData(String table, String keyCol, int keyVal, String[] cols, Object[] vals) {
        try {
            return mDB.update(table, toValues(cols, vals), keyCol.trim() + "=?", new String[] { String.valueOf(keyVal) }) > 0;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Column names are trimmed: some callers pass "force_graph_position " with a space.
     */
    private ContentValues toValues(String[] cols, Object[] vals) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i].trim();
            Object v = vals[i];
            if (v == null) {
                cv.putNull(col);
            } else if (v instanceof Integer) {
                cv.put(col, (Integer) v);
            } else if (v instanceof Long) {
                cv.put(col, (Long) v);
            } else if (v instanceof Boolean) {
                cv.put(col, (Boolean) v);
            } else if (v instanceof Float || v instanceof Double) {
                cv.put(col, ((Number) v).doubleValue());
            } else {
                cv.put(col, v.toString());
            }
        }
        return cv;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context ctx) {
            super(ctx, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " password TEXT DEFAULT '', position_before INTEGER DEFAULT -1, position_after INTEGER DEFAULT -1,"
                    + " maps_count INTEGER DEFAULT 0, reminds_count INTEGER DEFAULT 0, stars_count INTEGER DEFAULT 0,"
                    + " visits_count INTEGER DEFAULT 0, pc_folder_id TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS maps (_id INTEGER PRIMARY KEY AUTOINCREMENT, pc_map_id TEXT DEFAULT '',"
                    + " created_at INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0, title TEXT DEFAULT '',"
                    + " content TEXT DEFAULT '', first_level TEXT DEFAULT '', tags TEXT DEFAULT '', posx TEXT DEFAULT '0',"
                    + " posy TEXT DEFAULT '0', folder INTEGER DEFAULT -1, star INTEGER DEFAULT 0, remind INTEGER DEFAULT 0,"
                    + " remind_at INTEGER DEFAULT 0, force_graph_position TEXT DEFAULT '', gmode INTEGER DEFAULT 1,"
                    + " dblog_id INTEGER DEFAULT 0)");
            // Rows of older versions may lack gmode; '1' (tree) lets them still be moved to maps.
            db.execSQL("CREATE TABLE IF NOT EXISTS my_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT DEFAULT '',"
                    + " time TEXT DEFAULT '', title TEXT DEFAULT '', cont TEXT DEFAULT '', edittime TEXT DEFAULT '',"
                    + " firstlevel TEXT DEFAULT '', tags TEXT DEFAULT '', posx TEXT DEFAULT '0', posy TEXT DEFAULT '0',"
                    + " folder TEXT DEFAULT '', star TEXT DEFAULT '', remind TEXT DEFAULT '', hv_remind TEXT DEFAULT '',"
                    + " upload TEXT DEFAULT 'no', gmode TEXT DEFAULT '1', fgposition TEXT DEFAULT '')");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
