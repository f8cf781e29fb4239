/*
 * EMap extended with a folder id string and a checked flag.
 */
package com.pelredor.whatson.easymindmap.models;

public class TransferMap extends EMap {

    public String pc_folder_id;
    public boolean checked;

    /**
     * Writes into transfer_map rather than into this. tags is assigned by reference, so both
     * objects then share one ArrayList and a change made through either shows in both.
     * recommended, show_num, encyclopedia, hide_text, edit_mode, pc_folder_id and checked are not
     * copied.
     */
    public void copyAttrsFromEMap(EMap origin, TransferMap transfer_map) {
        transfer_map._id = origin._id;
        transfer_map.tags = origin.tags;
        transfer_map.folder = origin.folder;
        transfer_map.dblog_id = origin.dblog_id;
        transfer_map.pc_map_id = origin.pc_map_id;
        transfer_map.title = origin.title;
        transfer_map.content = origin.content;
        transfer_map.created_at = origin.created_at;
        transfer_map.updated_at = origin.updated_at;
        transfer_map.gmode = origin.gmode;
        transfer_map.first_level = origin.first_level;
        transfer_map.posx = origin.posx;
        transfer_map.posy = origin.posy;
        transfer_map.force_graph_position = origin.force_graph_position;
        transfer_map.star = origin.star;
        transfer_map.remind = origin.remind;
        transfer_map.remind_at = origin.remind_at;
    }
}
