/*
 * Mutable model of one map record whose fields callers set directly. Strings start as "", tags as
 * an empty list, and _id and folder as -1, so a fresh instance holds no null references in those
 * fields.
 */
package com.pelredor.whatson.easymindmap.models;

import java.util.ArrayList;

public class EMap {
    public int _id = -1;
    public String pc_map_id = "";
    public String title = "";
    public int dblog_id;
    public int created_at;
    public int updated_at;
    public String content = "";
    public int gmode;
    public String first_level = "";
    public ArrayList<String> tags = new ArrayList<>();
    public String posx = "";
    public String posy = "";
    public int folder = -1;
    public String force_graph_position = "";
    public boolean recommended;
    public int remind;
    public int remind_at;
    public int star;
    public boolean show_num;
    public boolean encyclopedia;
    public boolean hide_text;
    public boolean edit_mode;
}
