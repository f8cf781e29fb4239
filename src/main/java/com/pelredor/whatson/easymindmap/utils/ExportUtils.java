/*
 * Prepares folders and their maps for export. getAllFolders copies the sorted folders into
 * TransferFolder objects, addMapsForFolder keeps a given list in the shared folders field and
 * fills each folder's maps, and the selection methods keep only entries whose checked flag is set.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.content.Context;

import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.models.TransferFolder;
import com.pelredor.whatson.easymindmap.models.TransferMap;

import java.util.ArrayList;

public class ExportUtils extends ImportAndExportBaseUtils {
	public static final int SUCCESS_EXPORT = 0;
	public static final int NO_SELECT_FILES = 1;
	public static final int WRONG_FOLDER_NAME = 2;


	public ExportUtils(Context ctx) {
		super(ctx);
	}

	@Override
	public ArrayList<TransferFolder> getAllFolders() {
		ArrayList<FoldersManager.Folder> fs = folders_manager.getSortedFolders();
		ArrayList<TransferFolder> tfs = new ArrayList<TransferFolder>();
		for (FoldersManager.Folder f: fs) {
			TransferFolder tf = new TransferFolder();
			tf.copyAttrsFromFolder(f, tf);
			tfs.add(tf);
		}
		return tfs;
	}


	/**
	 * Must run before getSelectedFolders, which reads the list stored here; maps are appended, so
	 * a second call on the same folders adds each map again.
	 */
	public void addMapsForFolder(ArrayList<TransferFolder> folders) {
		this.folders = folders;

		for (TransferFolder folder : folders) {
			ArrayList<EMap> maps = maps_manager.getMapsByFolderId(folder._id, false);
			for (EMap map : maps) {
				TransferMap tm = new TransferMap();
				tm.copyAttrsFromEMap(map, tm);
				folder.maps.add(tm);
			}
		}
	}

	public ArrayList<TransferFolder> getSelectedFolders() {
		ArrayList<TransferFolder> tfs = new ArrayList<TransferFolder>();
		for (TransferFolder tf : folders) {
			if (tf.checked) {
				tfs.add(tf);
			}
		}
		return tfs;
	}

	/**
	 * Filters the caller's list rather than the stored folders, keeping its order.
	 */
	public ArrayList<TransferMap> getSelectedMaps(ArrayList<TransferMap> all_maps) {
		ArrayList<TransferMap> tmaps = new ArrayList<TransferMap>();
		for (TransferMap tmap : all_maps) {
			if (tmap.checked) {
				tmaps.add(tmap);
			}
		}
		return tmaps;
	}
	
	
}
