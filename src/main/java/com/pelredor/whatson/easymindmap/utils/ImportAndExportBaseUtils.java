/*
 * Holds the database and manager handles plus the TransferFolder and TransferMap lists that
 * subclasses fill for import or export. Each folder groups its own maps in f.maps, and the
 * selection helpers work on those lists in memory.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.models.TransferFolder;
import com.pelredor.whatson.easymindmap.models.TransferMap;

import java.util.ArrayList;

public class ImportAndExportBaseUtils {
	public Context ctx;
	public App app;
	public DBManager db;
	public FoldersManager folders_manager;
	public MapsManager maps_manager;

	public ArrayList<TransferFolder> folders = new ArrayList<TransferFolder>();
	public ArrayList<TransferMap> maps = new ArrayList<TransferMap>();

	public ImportAndExportBaseUtils(Context ctx) {
		this.ctx = ctx;
		app = (App) ctx.getApplicationContext();
		db = DBManager.getInstance();
		folders_manager = FoldersManager.getInstance(ctx);
		maps_manager = new MapsManager();
	}

	/**
	 * Toggles selection: if every folder is shown as checked it clears all folders and their maps,
	 * otherwise it checks them all.
	 */
	public void swapSelect() {
		boolean all_selected = this.isAllSelected();
		for (TransferFolder f : folders) {
			f.checked_for_display = f.checked = !all_selected;
			for (TransferMap m : f.maps) {
				m.checked = !all_selected;
			}
		}
	}

	/**
	 * An empty folder list counts as all selected.
	 */
	private boolean isAllSelected() {
		boolean all_selected = true;
		for (TransferFolder f : folders) {
			if (f.checked_for_display == false) {
				all_selected = false;
			}
		}
		return all_selected;
	}
	/**
	 * True as soon as one map in the folder is checked.
	 */
	public boolean hasSelectedMember(TransferFolder folder) {
		boolean has_selected = false;
		for (TransferMap m : folder.maps) {
			if (m.checked) {
				has_selected = true;
				break;
			}
		}
		return has_selected;
	}

	public ArrayList<TransferFolder> getAllFolders() {
		return folders;
	}

}
