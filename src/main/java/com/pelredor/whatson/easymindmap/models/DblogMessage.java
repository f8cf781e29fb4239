/*
 * Parses one JSON object into a DblogMessageBean of counters, timestamps, a read flag and a tag
 * list. json2bean copies each key only when it is present and not JSON null, so missing keys leave
 * 0, false or null. If any read throws JSONException, the method returns null rather than a
 * partial bean.
 */
package com.pelredor.whatson.easymindmap.models;

import com.pelredor.whatson.easymindmap.utils.StringTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DblogMessage {

    /**
     * Filled here only by json2bean. tags may be null when the JSON lacks that key.
     */
    public static class DblogMessageBean {
        public int _id;
        public int ats_count;
        public int comments_count;
        public int created_at;
        public int updated_at;
        public int dblog_id;
        public int forwards_count;
        public boolean read;
        public List<String> tags;
        public int user_id;
        public int new_ats_count;
        public int new_comments_count;
        public int new_forwards_count;
    }

    /**
     * jobj must be non-null, because only JSONException is caught. The keys are read in a
     * different order from the field declarations, which is harmless because each assignment is
     * independent of the others.
     */
    public static DblogMessageBean json2bean (JSONObject jobj) {
        DblogMessageBean dblogmessage_bean = null;
        try {
            dblogmessage_bean = new DblogMessageBean();
            if (jobj.has("_id") && !jobj.isNull("_id")) {
                dblogmessage_bean._id = jobj.getInt("_id");
            }
            if (jobj.has("ats_count") && !jobj.isNull("ats_count")) {
                dblogmessage_bean.ats_count = jobj.getInt("ats_count");
            }
            if (jobj.has("comments_count") && !jobj.isNull("comments_count")) {
                dblogmessage_bean.comments_count = jobj.getInt("comments_count");
            }
            if (jobj.has("created_at") && !jobj.isNull("created_at")) {
                dblogmessage_bean.created_at = jobj.getInt("created_at");
            }
            if (jobj.has("dblog_id") && !jobj.isNull("dblog_id")) {
                dblogmessage_bean.dblog_id = jobj.getInt("dblog_id");
            }
            if (jobj.has("forwards_count") && !jobj.isNull("forwards_count")) {
                dblogmessage_bean.forwards_count = jobj.getInt("forwards_count");
            }
            if (jobj.has("new_ats_count") && !jobj.isNull("new_ats_count")) {
                dblogmessage_bean.new_ats_count = jobj.getInt("new_ats_count");
            }
            if (jobj.has("new_comments_count") && !jobj.isNull("new_comments_count")) {
                dblogmessage_bean.new_comments_count = jobj.getInt("new_comments_count");
            }
            if (jobj.has("new_forwards_count") && !jobj.isNull("new_forwards_count")) {
                dblogmessage_bean.new_forwards_count = jobj.getInt("new_forwards_count");
            }
            if (jobj.has("read") && !jobj.isNull("read")) {
                dblogmessage_bean.read = jobj.getBoolean("read");
            }
            if (jobj.has("tags") && !jobj.isNull("tags")) {
                // The converted list is stored directly. A missing or null "tags" key leaves the
                // field null rather than an empty list.
                dblogmessage_bean.tags = StringTools.convertJarrToList(jobj.getJSONArray("tags"));
            }
            if (jobj.has("updated_at") && !jobj.isNull("updated_at")) {
                dblogmessage_bean.updated_at = jobj.getInt("updated_at");
            }
            if (jobj.has("user_id") && !jobj.isNull("user_id")) {
                dblogmessage_bean.user_id = jobj.getInt("user_id");
            }
        } catch (JSONException je) {
            je.printStackTrace();
            // Discards every field already set, so a bad value in any key, even the last one read,
            // makes the whole result null.
            dblogmessage_bean = null;
        }
        return dblogmessage_bean;
    }

}
