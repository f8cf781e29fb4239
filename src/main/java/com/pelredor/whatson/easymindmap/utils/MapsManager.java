/*
 * Reads and writes mind-map rows in the SQLite table maps and converts them to and from EMap
 * objects. Each write first passes content through Utils.formatCont and removes duplicate tags;
 * tags are stored as one string and read back with '#' stripped. updateMap and
 * updateMapFromTitleAndContent give the content and title to the static Structure helper and then
 * read first_level and the positions from it, so those getters rely on the structurelizeData call
 * just before them. Reminders use remind 0, 1 or 2 with remind_at in seconds: updateRemindInfo
 * sets them and getTodayRemindsIds ages them.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;
import android.database.Cursor;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.models.EMap;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsManager {
    /**
     * Every query goes through this shared DBManager instance's database handle.
     */
    private DBManager db = DBManager.getInstance();

    public MapsManager() {
    }

    /**
     * 创建
     */
    public ArrayList<Integer> createMaps(ArrayList<EMap> maps) {
        // Ids come back in the order of the input list, each one the insert's row id cast to int.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (EMap map : maps) {
            map.content = Utils.formatCont(map.content);
            map.tags = Utils.removeDuplicateStringForArrayList(map.tags);
            long last_id = db.insertData("maps", new String[] { "pc_map_id",
                    "created_at", "updated_at", "title", "content",
                    "first_level", "tags", "posx", "posy", "folder", "star",
                    "remind", "remind_at", "force_graph_position ", "gmode",
                    "dblog_id" }, new Object[] { map.pc_map_id, map.created_at,
                    map.updated_at, map.title, map.content, map.first_level,
                    StringTools.list2string(map.tags), map.posx, map.posy,
                    map.folder, map.star, map.remind, map.remind_at,
                    map.force_graph_position, map.gmode, map.dblog_id });
            ids.add((int) last_id);
        }
        return ids;
    }

    /**
     * 更新
     */
    public boolean updateMap(EMap map) throws JSONException {
        // Content is formatted first and Structure parses the formatted text; the getters below
        // read state left by that parse, so these steps must stay in this order.
        map.content = Utils.formatCont(map.content);
        Structure.structurelizeData(map.content, map.title);
        // Every save sets updated_at to the current time in seconds, including star and reminder
        // changes.
        map.updated_at = MTimeUtils.getCurrentSeconds();
        map.first_level = Structure.getFirstLevel();
        map.posx = Structure.getFirstLevelX();
        map.posy = Structure.getFirstLevelY();

        map.tags = Utils.removeDuplicateStringForArrayList(map.tags);

        // Every listed column is rewritten from the object, matched on _id, and the result of
        // updateData is returned unchanged.
        boolean r = db.updateData("maps", "_id", map._id, new String[] {
                "pc_map_id", "created_at", "updated_at", "title", "content",
                "first_level", "tags", "posx", "posy", "folder", "star",
                "remind", "remind_at", "force_graph_position ", "gmode",
                "dblog_id" }, new Object[] { map.pc_map_id, map.created_at,
                map.updated_at, map.title, map.content, map.first_level,
                StringTools.list2string(map.tags), map.posx, map.posy,
                map.folder, map.star, map.remind, map.remind_at,
                map.force_graph_position, map.gmode, map.dblog_id });
        return r;
    }

    /**
     * 读取所有数据
     */
    public ArrayList<EMap> getAllMaps() {
        ArrayList<EMap> maps = new ArrayList<EMap>();
        // With no rows the cursor is closed and an empty list is returned.
        Cursor c = db.getmDB().rawQuery("select * from maps", null);
        if (c.getCount() == 0) {
            c.close();
        } else {
            c.moveToFirst();
            for (; !c.isAfterLast(); c.moveToNext()) {
                EMap map = createEmapFromCursor(c);
                maps.add(map);
            }
            c.close();
        }
        return maps;
    }

    /**
     * 根据目录获取maps，是否只显示星记录
     */
    public ArrayList<EMap> getMapsByFolderId(int folder_id, boolean onlyStar) {
        ArrayList<EMap> maps = new ArrayList<EMap>();
        Cursor c = null;
        if (!onlyStar) {
            // Rows come newest first by _id; onlyStar adds the filter star=1.
            c = db.getmDB().rawQuery(
                    "select * from maps where folder=\"" + folder_id
                            + "\" ORDER BY _id DESC", null);
        } else {
            c = db.getmDB()
                    .rawQuery(
                            "select * from maps where folder=\"" + folder_id
                                    + "\" and star=1 ORDER BY _id DESC", null);

        }

        if (c.getCount() == 0) {
            c.close();
        } else {
            c.moveToFirst();
            for (; !c.isAfterLast(); c.moveToNext()) {
                EMap map = createEmapFromCursor(c);
                maps.add(map);
            }
            c.close();
        }
        return maps;
    }

    /**
     * 获取所有remind过的map条目
     */
    public ArrayList<EMap> getMapWithReminds() {
        ArrayList<EMap> maps = new ArrayList<EMap>();
        // The table is checked first, so if it is missing the method returns an empty list without
        // running the query.
        if (isTableExists("maps")) {
            Cursor c = db.getmDB().rawQuery(
                    "select * from maps where remind > 0 ", null);
            if (c.getCount() == 0) {
                c.close();
            } else {
                c.moveToFirst();
                for (; !c.isAfterLast(); c.moveToNext()) {
                    EMap map = createEmapFromCursor(c);
                    maps.add(map);
                }
                c.close();
            }
        }
        return maps;
    }

    /**
     * Copies field by field; tags is assigned by reference, so target and source then share one
     * tag list.
     */
    public void copyEMapInstance(EMap target, EMap source) {
        target._id = source._id;
        target.pc_map_id = source.pc_map_id;
        target.created_at = source.created_at;
        target.updated_at = source.updated_at;
        target.title = source.title;
        target.content = source.content;
        target.first_level = source.first_level;
        target.posx = source.posx;
        target.posy = source.posy;
        target.folder = source.folder;
        target.star = source.star;
        target.remind = source.remind;
        target.remind_at = source.remind_at;
        target.force_graph_position = source.force_graph_position;
        target.gmode = source.gmode;
        target.dblog_id = source.dblog_id;
        target.tags = source.tags;
    }

    /**
     * 从cursor中创建EMap对象
     */
    public EMap createEmapFromCursor(Cursor c) {
        EMap map = new EMap();
        // Columns are looked up by name, so their order in the table does not matter.
        map._id = c.getInt(c.getColumnIndex("_id"));
        map.pc_map_id = c.getString(c.getColumnIndex("pc_map_id"));
        map.created_at = c.getInt(c.getColumnIndex("created_at"));
        map.updated_at = c.getInt(c.getColumnIndex("updated_at"));
        map.title = c.getString(c.getColumnIndex("title"));
        map.content = c.getString(c.getColumnIndex("content"));
        map.first_level = c.getString(c.getColumnIndex("first_level"));
        map.posx = c.getString(c.getColumnIndex("posx"));
        map.posy = c.getString(c.getColumnIndex("posy"));
        map.folder = c.getInt(c.getColumnIndex("folder"));
        map.star = c.getInt(c.getColumnIndex("star"));
        map.remind = c.getInt(c.getColumnIndex("remind"));
        map.remind_at = c.getInt(c.getColumnIndex("remind_at"));
        map.force_graph_position = c.getString(c
                .getColumnIndex("force_graph_position"));
        map.gmode = c.getInt(c.getColumnIndex("gmode"));
        map.dblog_id = c.getInt(c.getColumnIndex("dblog_id"));
        // All '#' characters are removed from the stored string before it is split into the list.
        map.tags = StringTools.string2list(c.getString(c.getColumnIndex("tags"))
                .replaceAll("#", ""));
        return map;
    }

    /**
     * 取得单条数据
     */
    public EMap getMapById(int _id) {
        // Returns null when no row has this _id.
        EMap map;
        Cursor c = db.getmDB().rawQuery("select * from maps where _id=?",
                new String[] { _id + "" });
        if (c.getCount() == 0) {
            c.close();
            map = null;
        } else {
            c.moveToFirst();
            map = createEmapFromCursor(c);
            c.close();
        }
        return map;
    }

    /**
     * 更改star状态
     */
    public void changeStarStatus(EMap map) {
        // Toggles between 0 and 1, and any non-zero value becomes 0: 1 gives 0, 2 gives 0, 0 gives
        // 1. The save also refreshes updated_at.
        map.star = map.star == 0 ? 1 : 0;
        try {
            this.updateMap(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除
     */
    public void delMap(EMap map) {
        db.getmDB().execSQL("delete from maps where _id=" + map._id);
    }

    /**
     * 删除所有地图
     */
    public void delAllMpas() {
        db.getmDB().execSQL("delete from maps;");
    }

    /**
     * 更新地图title和content
     */
    public EMap updateMapFromTitleAndContent(EMap map) {
        // Runs the same structure rebuild as updateMap but does not save, touch updated_at or
        // change tags; it changes the map in place and returns it.
        map.content = Utils.formatCont(map.content);
        Structure.structurelizeData(map.content, map.title);
        try {
            // Unlike in updateMap, a failure here is only printed and first_level keeps its old
            // value.
            map.first_level = Structure.getFirstLevel();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.posx = Structure.getFirstLevelX();
        map.posy = Structure.getFirstLevelY();
        return map;
    }

    /**
     * 读取今日remid条目
     */
    public ArrayList<Integer> getTodayRemindsIds() {
        ArrayList<Integer> remind_today_ids = new ArrayList<Integer>();

        ArrayList<EMap> remind_maps = this.getMapWithReminds();
        // A JSONException from a save ends the loop, and the ids collected so far are returned.
        try {

            for (EMap map : remind_maps) {
                int today_zero = MTimeUtils.getTodayZeroSeconds();
                // With today's midnight T: remind_at = T - 90000 is cleared and saved; T - 3600 is
                // left alone; T + 3600 with remind 1 or 2 is returned. A value of exactly T or T +
                // 86400 matches neither range.
                if (today_zero - map.remind_at > 24 * 3600) {
                    map.remind = 0;
                    this.updateMap(map);
                } else if (map.remind_at > today_zero
                        && map.remind_at < today_zero + 24 * 3600) {
                    // 今日: a later-day reminder (1) falls due today as well
                    if (map.remind == 2 || map.remind == 1) {
                        remind_today_ids.add(map._id);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return remind_today_ids;
    }

    /**
     * Sorts remind_at against today's midnight T. A time before T sets remind 0 and keeps the old
     * remind_at; a time strictly inside (T, T + 86400) sets 2; a time after T + 86400 sets 1.
     * Exactly T or T + 86400 leaves both fields unchanged, but the map is still saved.
     */
    public void updateRemindInfo(int _id, int remind_at) {
        EMap map = this.getMapById(_id);
        int today_zero = MTimeUtils.getTodayZeroSeconds();
        if (remind_at < today_zero) {
            map.remind = 0;
        } else if (remind_at > today_zero
                && remind_at < today_zero + 24 * 3600) {
            map.remind = 2;
            map.remind_at = remind_at;
        } else if (remind_at > today_zero + 24 * 3600) {
            map.remind = 1;
            map.remind_at = remind_at;
        }
        try {
            this.updateMap(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * check exists of table
     */
    public boolean isTableExists(String table_name) {
        boolean ret = false;
        // count(*) always returns one row, holding the number of tables with this name.
        Cursor c = db
                .getmDB()
                .rawQuery(
                        "select count(*) as count from sqlite_master where type=\"table\" and name=?;",
                        new String[] { String.valueOf(table_name) });
        c.moveToFirst();
        if (c.getCount() == 0) {
            c.close();
        } else {
            int count = c.getInt(c.getColumnIndex("count"));
            c.close();
            if (count > 0) {
                ret = true;
            }

        }
        return ret;
    }

    /**
     * 得到该map的提交json
     */
    public JSONObject mapToJson(EMap map, Context ctx) {
        // Builds the upload payload: _id carries pc_map_id rather than the local row id, and the
        // folder goes out as its pc_folder_id and name from FoldersManager.
        JSONObject object = null;

        try {
            object = new JSONObject();

            object.put("tags", StringTools.list2jsonarray(map.tags));
            FoldersManager.Folder folder = FoldersManager.getInstance(ctx)
                    .findFolderById(map.folder);

            object.put("updated_at", map.updated_at);
            object.put("created_at", map.created_at);
            object.put("title", map.title);
            object.put("gmode", map.gmode);
            object.put("star", map.star);
            object.put("content", map.content);
            object.put("_id", map.pc_map_id);
            object.put("pc_folder_id", folder.pc_folder_id);
            object.put("folder", folder.name);

        } catch (JSONException e) {
            // Any JSON failure returns null rather than a partial object.
            e.printStackTrace();
            object = null;
        }
        return object;
    }
}
