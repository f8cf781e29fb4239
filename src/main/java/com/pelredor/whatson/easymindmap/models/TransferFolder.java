/*
 * Folder model extended with its own list of TransferMap entries and selection flags.
 */
package com.pelredor.whatson.easymindmap.models;

import com.pelredor.whatson.easymindmap.utils.FoldersManager;

import java.util.ArrayList;

public class TransferFolder extends FoldersManager.Folder {

    public ArrayList<TransferMap> maps = new ArrayList<>();
    public boolean checked;
    public boolean checked_for_display;
    public int f_id;

    /**
     * Copies five inherited fields from origin onto new_folder, not onto this. The maps, checked,
     * checked_for_display and f_id fields of new_folder stay as they were.
     */
    public void copyAttrsFromFolder(FoldersManager.Folder origin, TransferFolder new_folder) {
        new_folder._id = origin._id;
        new_folder.name = origin.name;
        new_folder.pc_folder_id = origin.pc_folder_id;
        new_folder.position_after = origin.position_after;
        new_folder.position_before = origin.position_before;
    }
}
