/*
 * Keeps folders as a doubly linked list inside the folders table. Each row's position_before and
 * position_after hold the _id of its neighbours, and -1 marks the head and the tail.
 * getSortedFolders walks the chain from the head, so list order is chain order. Adding appends at
 * the tail, while deleting and moving relink the neighbours in memory and write each changed
 * Folder back through updateFolder. One shared instance comes from getInstance, and all SQL runs
 * on the DBManager database.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;
import android.database.Cursor;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.db.DBManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FoldersManager {
	/**
	 * Cached instance built from the first Context passed to getInstance.
	 */
	public static FoldersManager fm;
	private Context ctx;
	private App app;
	private DBManager db;

	public FoldersManager(Context ctx) {
		this.ctx = ctx;
		this.app = (App) ctx.getApplicationContext();
		db = DBManager.getInstance();
	}

	/**
	 * Creates the manager on first use; later calls return the same object and ignore their ctx
	 * argument.
	 */
	public static FoldersManager getInstance(Context ctx) {
		if (fm == null) {
			fm = new FoldersManager(ctx);
		}
		return fm;
	}

	/**
	 * Walks the chain one query per folder: it fetches the row whose position_before equals the
	 * given id, appends it, then recurses with that row's _id. Example: rows A(_id 3, before -1)
	 * and B(_id 7, before 3). The call with -1 adds A, the call with 3 adds B, and the call with 7
	 * finds nothing and returns [A, B]. Recursion depth equals the folder count, and only the
	 * first row is used if several share a position_before.
	 */
	private ArrayList<Folder> findFoldersByPositionAfter(int position_before, ArrayList<Folder> folders) {
		Cursor c = db.getmDB().rawQuery("select * from folders where position_before="+position_before, null);
		if (c.getCount() == 0){
			c.close();
		} else {
			c.moveToFirst();
			Folder f = new Folder();
			f._id = c.getInt(c.getColumnIndex("_id"));
			f.position_before = c.getInt(c.getColumnIndex("position_before"));
			f.position_after = c.getInt(c.getColumnIndex("position_after"));
			f.maps_count = c.getInt(c.getColumnIndex("maps_count"));
			f.reminds_count = c.getInt(c.getColumnIndex("reminds_count"));
			f.stars_count = c.getInt(c.getColumnIndex("stars_count"));
			f.name = c.getString(c.getColumnIndex("name"));
			f.password = c.getString(c.getColumnIndex("password"));
			f.visits_count = c.getInt(c.getColumnIndex("visits_count"));
			f.pc_folder_id = c.getString(c.getColumnIndex("pc_folder_id"));
			folders.add(f);
			c.close();
			// The cursor is closed before recursing, so only one cursor is open at a time.
			folders = findFoldersByPositionAfter(f._id, folders);
		}
		return folders;
	}
	public ArrayList<Folder> getSortedFolders() {
		ArrayList<Folder> folders = new ArrayList<Folder>();
		return findFoldersByPositionAfter(-1, folders);
	}

	/**
	 * Recomputes the three counters from the maps table, matching maps.folder against the folder
	 * _id. Only folders reachable from the head are visited.
	 */
	public void updateAllCounters() {
		ArrayList<Folder> folders = getSortedFolders();
		for (Folder folder : folders) {
			db.getmDB().execSQL("update folders set maps_count=(select count(*) from maps as m where m.folder=folders._id ) where folders._id=" + folder._id + ";");
			db.getmDB().execSQL("update folders set stars_count=(select count(*) from maps as m where m.star=1 and m.folder=folders._id ) where folders._id=" + folder._id + ";");
			db.getmDB().execSQL("update folders set reminds_count=(select count(*) from maps as m where m.remind>0 and m.folder=folders._id ) where folders._id=" + folder._id + ";");
		}
	}
	/**
	 * Rewrites the folder column of maps from folder.name to new_name, so folder.name must still
	 * hold the old name when this runs.
	 */
	public void updateFolderNameInMaps(String new_name, Folder folder) {
		db.getmDB().execSQL("update maps set folder=? where folder=?;", new Object[]{String.valueOf(new_name), String.valueOf(folder.name)});
	}
	public int addFolder(String name, boolean main_thread) {
		return addFolder(name, null, main_thread);
	}
	/**
	 * Returns -1 when the name already exists and shows the duplicate tip only when main_thread is
	 * true. Otherwise it returns the _id of the new tail, which is the inserted row.
	 */
	public int addFolder(String name, String pc_folder_id, boolean main_thread) {
		int result = -1;
		if (checkDuplicateFolderName(name)) {
			if (main_thread) {
				app.Tip(R.string.feedback_duplicated_folder_name);
			}
			result = -1;
		} else {
			// Reads the current tail before inserting. The new row takes that tail's _id as its
			// position_before, or -1 when the table is empty, which makes it the head.
			Cursor c = db.getmDB().rawQuery("select _id from folders where position_after=-1", null);
			int count = c.getCount();
			int last_row_id = -1;
			Folder last_folder = null;
			if (count > 0) {
				c.moveToFirst();
				last_row_id = c.getInt(c.getColumnIndex("_id"));
				last_folder = findFolderById(last_row_id);
			}
			c.close();
			db.getmDB().execSQL("insert into folders (name,password,position_after,position_before,pc_folder_id) values( ?,\"\",-1,"+last_row_id+",?); ",
					new Object[]{String.valueOf(name), String.valueOf(pc_folder_id)});
			if (last_folder != null) {
				// last_insert_rowid gives the new row's _id, which the old tail stores as its
				// position_after so the chain stays linked both ways.
				c = db.getmDB().rawQuery("select last_insert_rowid() as r from folders", null);
				c.moveToFirst();
				last_folder.position_after = c.getInt(c.getColumnIndex("r"));
				c.close();
				this.updateFolder(last_folder, false);
			}
			// After the insert the only row with position_after -1 is the new one, so its _id
			// becomes the result.
			c = db.getmDB().rawQuery("select _id from folders where position_after=-1", null);
			count = c.getCount();
			if (count > 0) {
				c.moveToFirst();
				result = c.getInt(c.getColumnIndex("_id"));
			}
			c.close();
		}
		return result;
	}
	public int addFolder(String name) {
		return addFolder(name, true);
	}

	public void delAllFolders() {
		db.getmDB().execSQL("delete from folders;");
	}
	/**
	 * True when at least one row has exactly this name.
	 */
	public boolean checkDuplicateFolderName(String folder_name) {
		Cursor c = db.getmDB().rawQuery("select name from folders where name=?;", new String[]{String.valueOf(folder_name)});
		int count = c.getCount();
		c.close();
		return count > 0;
	}
	/**
	 * Writes name, password, both links and the three counters, but not visits_count or
	 * pc_folder_id. Callers that only relink pass false, because the folder's own row already
	 * carries its name and would count as a duplicate.
	 */
	public boolean updateFolder(Folder folder, boolean checkFolderName){
		boolean result = false;
		if ( checkFolderName && checkDuplicateFolderName(folder.name)) {
			app.Tip(R.string.feedback_duplicated_folder_name);
			result = false;
		} else {
			db.getmDB().execSQL("update folders set name=?,password=? ,position_after=" + folder.position_after + " ,position_before=" + folder.position_before
					+ ",maps_count="+folder.maps_count+",reminds_count="+folder.reminds_count+",stars_count="+folder.stars_count
					+ " where _id=" + folder._id + ";", new Object[]{String.valueOf(folder.name), String.valueOf(folder.password)});
			result = true;
		}
		return result;
	}
	/**
	 * Guarantees at least one folder exists, named from the default-folder string resource.
	 */
	public void initDefaultFolder() {
		Cursor c = db.getmDB().rawQuery("select * from folders", null);
		int count = c.getCount();
		c.close();
		if (count <= 0) {
			this.addFolder(ctx.getString(R.string.attach_default_folder));
		}
	}
	/**
	 * Creates one folder per distinct maps.folder value. It passes main_thread false, so names
	 * that already exist are skipped without a tip.
	 */
	public void initFoldersFromMaps() {
		Cursor c = db.getmDB().rawQuery("select distinct folder from maps", null);
		int count = c.getCount();
		if (count == 0) {
			c.close();
			return;
		}
		String[] names = new String[count];
		int num = 0;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			names[num] = c.getString(c.getColumnIndex("folder"));
			num += 1;
		}
		c.close();
		for (String s : names) {
			this.addFolder(s, false);
		}
	}
	/**
	 * Unlinks the folder before deleting it. Example: with A, F, C in order, removing F sets
	 * A.after to C and C.before to A. Removing the head or tail instead sets the new end's link to
	 * -1.
	 */
	public void delFolder(Folder folder) {
		Folder folder_before = null;
		Folder folder_after = null;
		if (folder.position_after != -1) {
			folder_after = findFolderById(folder.position_after);
		}
		if (folder.position_before != -1) {
			folder_before = findFolderById(folder.position_before);
		}
		if (folder_before != null && folder_after != null) {
			folder_before.position_after = folder_after._id;
			folder_after.position_before = folder_before._id;
		} else if (folder_after == null && folder_before != null) {
			folder_before.position_after = -1;
		} else if (folder_after != null && folder_before == null) {
			folder_after.position_before = -1;
		}

		if (folder_before != null) {
			this.updateFolder(folder_before, false);
		}
		if (folder_after != null) {
			this.updateFolder(folder_after, false);
		}
		// Rows are deleted by name, and maps whose folder column holds the folder's id are removed
		// with it.
		db.getmDB().execSQL("delete from folders where name=?;", new Object[]{String.valueOf(folder.name)});
		db.getmDB().execSQL("delete from maps where folder=?;", new Object[]{folder._id});

		Cursor c = db.getmDB().rawQuery("select * from folders", null);
		int count = c.getCount();
		c.close();
		// If the last folder was deleted, a default folder is recreated.
		if (count == 0){
			this.initDefaultFolder();
		}
	}
	
	/**
	 * Repeats moveFolderBack until the folder has no predecessor.
	 */
	public void moveFolderToTop(Folder folder) {
		moveFolderBack(folder, true);
	}
	/**
	 * Repeats moveFolderAHead until the folder has no successor.
	 */
	public void moveFolderToBottom(Folder folder) {
		moveFolderAHead(folder, true);
	}
	/**
	 * Swaps the folder with its successor; the last folder stays where it is. Example A, F, B, C: F.before
	 * becomes B and B.after becomes F; C.before becomes F and F.after becomes C; A.after becomes B
	 * and B.before becomes A, giving A, B, F, C.
	 */
	public void moveFolderAHead(Folder folder, boolean to_bottom) {
		Folder folder_before = this.findFolderById(folder.position_before);
		Folder folder_after = this.findFolderById(folder.position_after);
		if (folder_after == null) {
			return;
		}
		Folder folder_after_2 = this.findFolderById(folder_after.position_after);
		if (folder_after != null) {
			folder.position_before = folder_after._id;
			folder_after.position_after = folder._id;
		}
		if (folder_after_2 != null) {
			folder_after_2.position_before = folder._id;
			folder.position_after = folder_after_2._id;
		} else {
			folder.position_after = -1;
		}
		if (folder_before != null) {
			folder_before.position_after = folder_after._id;
			folder_after.position_before = folder_before._id;
		} else {
			folder_after.position_before = -1;
		}
		this.updateFolder(folder, false);
		if (folder_before != null) {
			this.updateFolder(folder_before, false);
		}
		if (folder_after_2 != null) {
			this.updateFolder(folder_after_2, false);
		}
		if (folder_after != null) {
			this.updateFolder(folder_after, false);
		}
		// Recursion reuses the updated in-memory folder and moves it one step per call.
		if (to_bottom && folder.position_after != -1) {
			moveFolderAHead(folder, true);
		}
	}
	/**
	 * Swaps the folder with its predecessor; the first folder stays where it is. Example A, B, F, C: B.before
	 * becomes F and F.after becomes B; B.after becomes C and C.before becomes B; F.before becomes
	 * A and A.after becomes F, giving A, F, B, C.
	 */
	public void moveFolderBack(Folder folder, boolean to_top) {
		Folder folder_before = this.findFolderById(folder.position_before);
		if (folder_before == null) {
			return;
		}
		Folder folder_before_2 = this.findFolderById(folder_before.position_before);
		Folder folder_after = this.findFolderById(folder.position_after);
		if (folder_before != null) {
			folder_before.position_before = folder._id;
			folder.position_after = folder_before._id;
		}
		if (folder_after != null) {
			folder_before.position_after = folder_after._id;
			folder_after.position_before = folder_before._id;
		} else {
			folder_before.position_after = -1;
		}
		if (folder_before_2 != null) {
			folder.position_before = folder_before_2._id;
			folder_before_2.position_after = folder._id;
		} else {
			folder.position_before = -1;
		}
		this.updateFolder(folder, false);
		if (folder_before != null) {
			this.updateFolder(folder_before, false);
		}
		if (folder_before_2 != null) {
			this.updateFolder(folder_before_2, false);
		}
		if (folder_after != null) {
			this.updateFolder(folder_after, false);
		}
		if (to_top && folder.position_before != -1) {
			moveFolderBack(folder, true);
		}
	}
	/**
	 * Returns null when no row has this id, including id -1.
	 */
	public Folder findFolderById(int id) {
		Folder f = null;
		Cursor c = db.getmDB().rawQuery("select * from folders where _id=" + id, null);
		if (c.getCount() == 0) {
			c.close();
		} else {
			c.moveToFirst();
			f = new Folder();
			f._id = c.getInt(c.getColumnIndex("_id"));
			f.position_before = c.getInt(c.getColumnIndex("position_before"));
			f.position_after = c.getInt(c.getColumnIndex("position_after"));
			f.maps_count = c.getInt(c.getColumnIndex("maps_count"));
			f.reminds_count = c.getInt(c.getColumnIndex("reminds_count"));
			f.stars_count = c.getInt(c.getColumnIndex("stars_count"));
			f.name = c.getString(c.getColumnIndex("name"));
			f.password = c.getString(c.getColumnIndex("password"));
			f.visits_count = c.getInt(c.getColumnIndex("visits_count"));
			f.pc_folder_id = c.getString(c.getColumnIndex("pc_folder_id"));
			c.close();
		}

		return f;
	}

	/**
	 * Returns an empty string when the id is not found.
	 */
	public String getNameById(int id) {
		String name;
		Cursor c = db.getmDB().rawQuery("select name from folders where _id=" + id, null);
		if (c.getCount() == 0) {
			c.close();
			name = "";
		} else {
			c.moveToFirst();
			name = c.getString(c.getColumnIndex("name"));
			c.close();
		}
		return name;
	}

	/**
	 * Returns -1 when no folder has this name.
	 */
	public int findIdByName(String name) {
		int id;
		Cursor c = db.getmDB().rawQuery("select _id from folders where name=?", new String[]{String.valueOf(name)});
		if (c.getCount() > 0) {
			c.moveToFirst();
			id = c.getInt(c.getColumnIndex("_id"));
			c.close();
		} else {
			id = -1;
			c.close();
		}
		return id;
	}

	/**
	 * Puts only name and pc_folder_id, the latter under the key "_id", and returns null if the
	 * JSONObject cannot be built.
	 */
	public JSONObject folderToJson(Folder folder) {
		JSONObject object = null;

		try {
			object = new JSONObject();
			object.put("name", folder.name);
			object.put("_id", folder.pc_folder_id);
		} catch (JSONException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	/**
	 * In-memory copy of a folders row; a link value of -1 means no neighbour on that side.
	 */
	public static class Folder {
		public int _id = -1;
		public int position_before = -1;
		public int position_after = -1;
		public int stars_count = 0;
		public int reminds_count = 0;
		public int maps_count = 0;
		public int visits_count = 0;
		public String name;
		public String password;
		public String pc_folder_id;
	}
}
