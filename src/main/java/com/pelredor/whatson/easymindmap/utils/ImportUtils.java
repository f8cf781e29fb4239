/*
 * Turns a JSON payload with "folders" and "maps" arrays into transfer objects, then writes the
 * chosen ones into the local database. parseData must run before saveSelectedMaps. Maps are tied
 * to folders by pc_folder_id, and folders are saved first so each map can take its local folder
 * _id. A map whose pc_map_id already exists locally is updated rather than inserted again.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.models.TransferFolder;
import com.pelredor.whatson.easymindmap.models.TransferMap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportUtils extends ImportAndExportBaseUtils {
	/**
	 * Result codes returned by saveSelectedMaps.
	 */
	public static final int SUCCESS_IMPORT = 0;
	public static final int NO_SELECT_FILES = 1;
	public static final int WRONG_FOLDER_NAME = 2;

	public ImportUtils(Context ctx) {
		super(ctx);
	}
	public void parseData( JSONObject json) {
		this.parseData(json, false);
	}
	/**
	 * A JSONException stops parsing, but folders and maps added before it stay in the lists.
	 */
	public void parseData( JSONObject json, boolean is_import_file) {
		try {
			JSONArray folder_arr = json.getJSONArray("folders");
			JSONArray maps_arr = json.getJSONArray("maps");
			for (int i = 0, len=folder_arr.length(); i < len; i++) {
				JSONObject folder_json = folder_arr.getJSONObject(i);

				TransferFolder f = new TransferFolder();
				f.name = folder_json.getString("name");
				f.pc_folder_id = folder_json.getString("_id");
				f.f_id = i;
				f.maps.clear();
				folders.add(f);
			}
			for (int i = 0, len = maps_arr.length(); i < len; i++) {
				JSONObject map_json = maps_arr.getJSONObject(i);
				TransferMap map = new TransferMap();
				map.title = map_json.getString("title");
				map.content = map_json.getString("content");
				// Structure keeps its result in static state, so the three getters must be read
				// right after structurelizeData for this map.
				Structure.structurelizeData(map.content, map.title);
				map.posx = Structure.getFirstLevelX();
				map.posy = Structure.getFirstLevelY();
				map.first_level = Structure.getFirstLevel();
				// File timestamps are strings. Only all-digit values are used and they are cut to
				// their first 10 digits, so a 13-digit millisecond value becomes seconds; other
				// strings leave the fields unchanged.
				if (is_import_file) {
					String timestr = map_json.getString("created_at");
					String editstr = map_json.getString("updated_at");
					if (timestr.matches("\\d+")) {
						if (timestr.length() > 10) {
							timestr = timestr.substring(0, 10);
						}
						map.created_at = Integer.parseInt(timestr);
					}
					if (editstr.matches("\\d+")) {
						if (editstr.length() > 10) {
							editstr = editstr.substring(0, 10);
						}
						map.updated_at = Integer.parseInt(editstr);
					}
				} else {
					// Numeric timestamps longer than 10 digits are divided by 1000, turning
					// milliseconds into seconds.
					long created = map_json.getLong("created_at");
					long updated = map_json.getLong("updated_at");

					if ((created + "").length() > 10) {
						created = created / 1000;
					}
					if ((updated + "").length() > 10) {
						updated = updated / 1000;
					}
					map.created_at = (int) created;
					map.updated_at = (int) updated;
				}
				map.pc_folder_id = map_json.getString("pc_folder_id");
				map.star = map_json.getInt("star");
				map.gmode = map_json.getInt("gmode");
				if (map_json.has("dblog_id") && !map_json.isNull("dblog_id")) {
					map.dblog_id = map_json.getInt("dblog_id");
				}
				map.pc_map_id = map_json.getString("_id");
				// Tags arrive as a string holding a JSON array of objects, and entries without a
				// non-null "tag" are skipped; a file export holds them as plain strings.
				String tags_str = map_json.getString("tags");
				JSONArray tags_arr = new JSONArray(tags_str);
				int tlen = tags_arr.length();
				for (int j = 0; j < tlen; ++j) {
					JSONObject tag_obj = tags_arr.optJSONObject(j);
					if (tag_obj == null) {
						map.tags.add(tags_arr.getString(j));
					} else if( tag_obj.has("tag") && !tag_obj.isNull("tag")){
						map.tags.add(tag_obj.getString("tag"));
					}
				}
				maps.add(map);
				// A map whose pc_folder_id matches no folder stays in maps but joins no folder, so
				// hasSelectedMember never sees it.
				TransferFolder f = this.findFolderByPcFolderId(map.pc_folder_id);
				if (f != null) {
					f.maps.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int saveSelectedMaps() {
		return saveSelectedMaps(false);
	}
	/**
	 * In file-import mode every folder and map is saved whatever its checked state.
	 */
	public int saveSelectedMaps(boolean is_import_file) {
		int result = SUCCESS_IMPORT;
		int count = 0;
		for (TransferFolder f : folders) {
			if (!is_import_file && !this.hasSelectedMember(f)) {
				continue;
			}
			// A blank folder name stops the save, though folders processed before it have already
			// been added.
			if(f.name.trim().equals("")) {
				result = WRONG_FOLDER_NAME;
				return result;
			}
			// addFolder returns -1 for an existing name, and the existing folder's _id is reused,
			// so imported maps merge into it.
			int insert_id = folders_manager.addFolder(f.name, false);
			if (insert_id != -1) {
				f._id = insert_id;
			} else {
				f._id = folders_manager.findIdByName(f.name);
			}
			++count;
		}
		if(count == 0){
			result = NO_SELECT_FILES;
		} else {
			for (TransferMap m : maps) {
				if (!is_import_file && !m.checked) {
					continue;
				}

				// Gets -1 when no transfer folder has the map's pc_folder_id.
				m.folder = this.findFolderIdForMap(m);
				int exist_map_id = findMapByPCMapId(m.pc_map_id);
				if (exist_map_id == -1) {
					ArrayList<EMap> m_arr = new ArrayList<EMap>();
					m_arr.add(m);
					maps_manager.createMaps(m_arr);
				} else {
					m._id = exist_map_id;
					try {
						maps_manager.updateMap(m);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * If several folders share the id, the last match is returned.
	 */
	private TransferFolder findFolderByPcFolderId(String pc_folder_id) {
		TransferFolder folder = null;
		for (TransferFolder f : folders) {
			if (f.pc_folder_id.equals(pc_folder_id)) {
				folder = f;
			}
		}
		return folder;
	}

	/**
	 * Returns the local _id of the first folder with the map's pc_folder_id.
	 */
	private int findFolderIdForMap(TransferMap map) {
		int folder_id = -1;
		for (TransferFolder f : folders) {
			if (map.pc_folder_id.equals(f.pc_folder_id)) {
				folder_id = f._id;
				break;
			}
		}
		return folder_id;
	}

	/**
	 * Null or empty ids return -1 without a query.
	 */
	public int findMapByPCMapId(String pc_map_id) {
		if(TextUtils.isEmpty(pc_map_id)) return -1;
		int map_id = -1;
		Cursor c = db.getmDB().rawQuery("select _id from maps where pc_map_id=?;", new String[]{pc_map_id});
		int count = c.getCount();
		if (count > 0) {
			c.moveToFirst();
			map_id = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();
		return map_id;
	}

}
