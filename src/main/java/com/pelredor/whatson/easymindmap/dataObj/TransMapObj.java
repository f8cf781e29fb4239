/*
 * Keeps a flat, shared list of folder and map entries linked by ids, tracks a check flag on each,
 * and exports the checked ones as JSON arrays. Folders have parentId -1 and hold their children's
 * ids, while maps point at their folder through parentId. updateChildren pushes a folder's flag
 * down to its children, and updateParent recomputes the parent's flag from the siblings. Every id
 * lookup is a linear scan of the static list. getAllFolders exports folder names and getAllMaps
 * exports checked maps with their tags split into objects.
 */
package com.pelredor.whatson.easymindmap.dataObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransMapObj {

	/**
	 * Shared registry that every lookup, toggle and export scans; an entry must be added here
	 * before ids pointing to it can be resolved.
	 */
	public static ArrayList<TransMapObj> all = new ArrayList<TransMapObj>();
	
	public int id;  // self-id
	public int sequence;
	public String title;
	
	public boolean isChecked;
	public int parentId;  // for maps, parentid is foldid, for folders, parentId is -1
	public ArrayList<Integer> children;
	
	// for maps
	public String time;
	public String cont;
	public String folder;
	public String star;
	public String tags;
	public String tid;
	public String gmode;
	public String edittime;
	
	public TransMapObj() {
		id = 0;
		sequence = 0;
		isChecked = true;
		parentId = -1;
		children = new ArrayList<Integer>();
	}
	
	public static JSONArray getAllFolders() {
		JSONArray arr = new JSONArray();
		try {
			for (TransMapObj f : all) {
				// A folder is exported when at least one child is checked; the folder's own
				// isChecked flag is not consulted.
				if (f.parentId == -1 && hasChildChecked(f)) {
					JSONObject json = new JSONObject();
					json.put("name", f.title);
					arr.put(json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arr;
	}
	
	public static boolean hasChildChecked(TransMapObj fobj) {
		boolean result = false;
		ArrayList<Integer> carr = fobj.children;
		for (int id:carr) {
			// findItemById scans the static list, so the receiver instance does not affect the
			// result.
			TransMapObj child = fobj.findItemById(id);
			if (child.isChecked) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static JSONArray getAllMaps() {
		JSONArray arr = new JSONArray();
		try {
			for (TransMapObj f : all) {
				if (f.parentId != -1 && f.isChecked) {
					JSONObject json = new JSONObject();
					json.put("time", f.time);
					json.put("title", f.title);
					json.put("cont", f.cont);
					json.put("folder", f.folder);
					json.put("star", f.star);
					json.put("tags", convertTags(f.tags));
					json.put("tid", f.tid);
					json.put("gmode", f.gmode);
					arr.put(json);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return arr;
	}
	
	private static JSONArray convertTags(String str) {
		JSONArray jarr = new JSONArray();
		// An empty tag string yields an empty array.
		if (!str.equals("")) {
			// Every '#' is removed, not just leading ones, so "#a,#b" yields tags "a" and "b"; a
			// string with no comma yields a single tag.
			String[] arr = str.replaceAll("#", "").split(",");
			for (String s : arr) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("tag", s);
					jarr.put(jo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jarr;
	}
	
	/**
	 * If any entry is checked, all become unchecked; otherwise all become checked.
	 */
	public static void switchSelect() {
		if (all.size() != 0) {
			
			boolean result = false;
			for (TransMapObj tmo : all) {
				if (tmo.isChecked){
					result = true;
					break;
				}
			}
			for (TransMapObj tmo : all) {
				tmo.isChecked = !result;
			}
			
		}
	}
	
	public void updateChildren(boolean change) {
		isChecked = change;
		if (children != null) {
			for (int cid : children) {
				TransMapObj child = findItemById(cid);
				child.isChecked = change;
			}
		}
	}
	
	public void updateParent() {
		// The sibling list includes this entry itself, because it shares its own parentId.
		ArrayList<TransMapObj> slibings = findSlibingsById();
		boolean allChecked = true;
		int id = -1;
		for (TransMapObj f : slibings) {
			if (!f.isChecked) {
				allChecked = false;
			}
			id = f.parentId;
		}
		// id stays -1 for top-level folders, whose parentId is -1, so only maps update a parent.
		if (id != -1) {
			TransMapObj parent = findItemById(id);
			parent.isChecked = allChecked;
		}
	}
	
	public TransMapObj findItemById(int id) {
		TransMapObj found = null;
		for (TransMapObj f : TransMapObj.all) {
			// Without a break, the last match wins when ids repeat; the result stays null when no
			// entry matches.
			if (f.id == id)
				found = f;
		}
		return found;
	}
	
	public int findIdByName(String name) {
		for (TransMapObj f : all) {
			// Null-safe title comparison; the first match wins, and -1 is returned when no title
			// matches.
			if (f.title == null ? name == null : f.title.equals(name)) {
				return f.id;
			}
		}
		return -1;
	}
	
	private ArrayList<TransMapObj> findSlibingsById() {
		ArrayList<TransMapObj> arr = new ArrayList<TransMapObj>();
		for (TransMapObj f : all) {
			if (this.parentId == f.parentId) {
				arr.add(f);
			}
		}
		return arr;
	}
	
}
