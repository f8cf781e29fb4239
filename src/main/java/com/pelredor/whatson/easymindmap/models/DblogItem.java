/*
 * Turns one JSON object into a flat DblogItemBean with an optional nested UserInfoBean, reading
 * each key only when it is present and not JSON null. json2bean is the single entry point: it
 * fills the bean field by field, then builds a shortened copy of the tag list for display, then
 * parses the "user_info" sub-object. Any JSONException, such as a key holding a value of the wrong
 * type, discards the whole partly filled bean, and the method returns null, so callers must check
 * for null.
 */
package com.pelredor.whatson.easymindmap.models;

import com.pelredor.whatson.easymindmap.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DblogItem {

    /**
     * Plain holder filled by json2bean. Fields whose key is absent or null keep Java defaults (0,
     * false, null), so its list and string fields may be null after parsing.
     */
    public static class DblogItemBean {
        public int _id;
        public String _type;
        public int created_at;
        public String sort_value;
        public int created_via;
        public String digest;
        public boolean have_content;
        public List<String> extended_tags;
        public String cover_image;
        public int comments_count;
        public int forwards_count;
        public boolean hidden;
        public String link;
        public String title;
        public int forward_id;
        public int article_id;
        /**
         * Starts at -1 and json2bean does not assign it, so after parsing it is still -1 until
         * other code sets it.
         */
        public int fav_id = -1;
        /**
         * Built only together with tags. Each entry matches the tag at the same index, cut to at
         * most 14 characters plus "...".
         */
        public List<String> tags_display;        // tags for display
        public List<String> tags;
        /**
         * Null when the JSON has no non-null "user_info" object.
         */
        public UserInfoBean user_info_bean;
    }

    public static class UserInfoBean {
        public int _id;
        public String nick_name;
        public int sex;
        public int avatar_ver;
    }

    /**
     * The caller must pass a non-null object, because only JSONException is caught and any other
     * exception escapes to the caller.
     */
    public static DblogItemBean json2bean (JSONObject jo) {
        DblogItemBean dblogitem_bean = null;
        try {
            // Created inside the try so that the catch can reset it to null when parsing fails.
            dblogitem_bean = new DblogItemBean();
            if (jo.has("_id") && !jo.isNull("_id")) {
                dblogitem_bean._id = jo.getInt("_id");
            }
            if (jo.has("_type") && !jo.isNull("_type")) {
                dblogitem_bean._type = jo.getString("_type");
            }
            if (jo.has("created_at") && !jo.isNull("created_at")) {
                dblogitem_bean.created_at = jo.getInt("created_at");
            }
            if (jo.has("sort_value") && !jo.isNull("sort_value")) {
                dblogitem_bean.sort_value = jo.getString("sort_value");
            }
            if (jo.has("created_via") && !jo.isNull("created_via")) {
                dblogitem_bean.created_via = jo.getInt("created_via");
            }
            if (jo.has("digest") && !jo.isNull("digest")) {
                dblogitem_bean.digest = jo.getString("digest");
            }
            if (jo.has("have_content") && !jo.isNull("have_content")) {
                dblogitem_bean.have_content = jo.getBoolean("have_content");
            }
            if (jo.has("extended_tags") && !jo.isNull("extended_tags")) {
                dblogitem_bean.extended_tags = StringTools.convertJarrToList(jo.getJSONArray("extended_tags"));
            }
            if (jo.has("cover_image") && !jo.isNull("cover_image")) {
                dblogitem_bean.cover_image = jo.getString("cover_image");
            }
            if (jo.has("comments_count") && !jo.isNull("comments_count")) {
                dblogitem_bean.comments_count = jo.getInt("comments_count");
            }
            if (jo.has("forwards_count") && !jo.isNull("forwards_count")) {
                dblogitem_bean.forwards_count = jo.getInt("forwards_count");
            }
            if (jo.has("hidden") && !jo.isNull("hidden")) {
                dblogitem_bean.hidden = jo.getBoolean("hidden");
            }
            if (jo.has("link") && !jo.isNull("link")) {
                dblogitem_bean.link = jo.getString("link");
            }
            if (jo.has("title") && !jo.isNull("title")) {
                dblogitem_bean.title = jo.getString("title");
            }
            if (jo.has("forward_id") && !jo.isNull("forward_id")) {
                dblogitem_bean.forward_id = jo.getInt("forward_id");
            }
            if (jo.has("article_id") && !jo.isNull("article_id")) {
                dblogitem_bean.article_id = jo.getInt("article_id");
            }

            if (jo.has("tags") && !jo.isNull("tags")) {
                dblogitem_bean.tags = StringTools.convertJarrToList(jo.getJSONArray("tags"));
                // The display list is derived from tags, so both lists have the same length and
                // order. If "tags" is missing or null, both fields stay null.
                dblogitem_bean.tags_display = new ArrayList<>();
                for (String tag : dblogitem_bean.tags) {
                    // Example: a 20-character tag keeps its first 14 characters and gains "...",
                    // for 17 characters in all. A tag of exactly 14 characters is kept unchanged.
                    if (tag.length() > 14) {
                        dblogitem_bean.tags_display.add(tag.substring(0, 14) + "...");
                    } else {
                        dblogitem_bean.tags_display.add(tag);
                    }
                }
            }
            if (jo.has("user_info") && !jo.isNull("user_info")) {
                JSONObject _jo = jo.getJSONObject("user_info");
                // The nested bean exists only when "user_info" is a non-null object. Its own
                // fields follow the same present-and-not-null rule.
                dblogitem_bean.user_info_bean = new UserInfoBean();
                if (_jo.has("_id") && !_jo.isNull("_id")) {
                    dblogitem_bean.user_info_bean._id = _jo.getInt("_id");
                }
                if (_jo.has("nick_name") && !_jo.isNull("nick_name")) {
                    dblogitem_bean.user_info_bean.nick_name = _jo.getString("nick_name");
                }
                if (_jo.has("sex") && !_jo.isNull("sex")) {
                    dblogitem_bean.user_info_bean.sex = _jo.getInt("sex");
                }
                if (_jo.has("avatar_ver") && !_jo.isNull("avatar_ver")) {
                    dblogitem_bean.user_info_bean.avatar_ver = _jo.getInt("avatar_ver");
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            // Drops the partly filled bean, so callers get either a full parse or null, never half
            // a result.
            dblogitem_bean = null;
        }
        return dblogitem_bean;
    }
}
