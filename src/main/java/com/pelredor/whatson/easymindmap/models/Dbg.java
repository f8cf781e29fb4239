/*
 * Parses one JSON object into a DbgBean: two flags plus an optional nested DblogBean, which holds
 * tags, a list of mentioned users and up to three user records. Every key is read only when it is
 * present and non-null. Missing keys keep the field initializer, which is -1 for the id fields of
 * DblogBean and the Java default elsewhere. The three user-record classes have the same four
 * fields and are filled by the same four reads, each from its own key. Any JSONException discards
 * the whole result, and json2bean returns null.
 */
package com.pelredor.whatson.easymindmap.models;

import com.pelredor.whatson.easymindmap.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pelredor dbg json file bean
 */
public class Dbg {

    /**
     * dblog_bean is null when the dblog key is missing or null, even though the two flags may
     * still be set.
     */
    public static class DbgBean{
        public boolean faved;
        public DblogBean dblog_bean;
        public boolean followed;
    }

    public static class DblogBean{
        /**
         * -1 stays when the JSON gives no value, so a supplied 0 can be told apart from an absent
         * id. The same holds for article_id, forwardable_id, origin_dblog_id and user_id.
         */
        public int _id = -1;
        public String _type;
        public int article_id = -1;
        public int comments_count;
        /**
         * Filled with Brain.UserInfoBean objects. Their signature field is never read here and
         * stays null.
         */
        public List<Brain.UserInfoBean> ats;
        public String cover_image;
        public int created_at;
        public int created_via;
        public int forwardable_id = -1;
        public String forwardable_type;
        public int forwards_count;
        public int origin_dblog_id = -1;
        public String title;
        public String digest;
        public int favs_count;
        public boolean have_content;
        /**
         * hidden is false unless the JSON holds a non-null value, and have_content behaves the
         * same way through the Java default.
         */
        public boolean hidden = false;
        public List<String> tags;
        public int updated_at;
        public int user_id = -1;
        public UserInfoBean user_info_bean;
        public OriginUserInfoBean origin_user_info_bean;
        public UpperUserInfoBean upper_user_info_bean;
    }

    /**
     * This class and the two below hold identical fields but stay separate types, one per JSON
     * key, so callers can tell the author, origin and upper records apart.
     */
    public static class UserInfoBean{
        public int _id;
        public String nick_name;
        public int sex;
        public int avatar_ver;
    }

    public static class OriginUserInfoBean{
        public int _id;
        public String nick_name;
        public int sex;
        public int avatar_ver;
    }

    public static class UpperUserInfoBean{
        public int _id;
        public String nick_name;
        public int sex;
        public int avatar_ver;
    }

    public static DbgBean json2bean(JSONObject json){
        DbgBean bean = null;
        try{
            // Created before any read, so an object with none of the keys still gives a non-null
            // bean with both flags false.
            bean = new DbgBean();
            if(json.has("faved") && !json.isNull("faved")){
                bean.faved = json.getBoolean("faved");
            }
            if(json.has("followed") && !json.isNull("followed")){
                bean.followed = json.getBoolean("followed");
            }
            if(json.has("dblog") && !json.isNull("dblog")){
                // A dblog value that is not an object throws here and makes the method return
                // null.
                JSONObject dblog = json.getJSONObject("dblog");
                DblogBean dblog_bean = new DblogBean();
                if(dblog.has("_id") && !dblog.isNull("_id")){
                    // getInt accepts a number or a numeric string, so "_id": "42" gives 42, while
                    // "_id": "n/a" throws and discards the whole bean.
                    dblog_bean._id = dblog.getInt("_id");
                }
                if(dblog.has("_type") && !dblog.isNull("_type")){
                    dblog_bean._type = dblog.getString("_type");
                }
                if(dblog.has("article_id") && !dblog.isNull("article_id")){
                    dblog_bean.article_id = dblog.getInt("article_id");
                }
                if(dblog.has("comments_count") && !dblog.isNull("comments_count")){
                    dblog_bean.comments_count = dblog.getInt("comments_count");
                }
                // An empty array gives an empty list, while a missing or null key leaves ats null,
                // so callers meet both cases.
                if(dblog.has("ats") && !dblog.isNull("ats")){
                    dblog_bean.ats = new ArrayList<>();
                    JSONArray ats_arr = dblog.getJSONArray("ats");
                    int j = ats_arr.length();
                    for (int i = 0; i < j; i++) {
                        Brain.UserInfoBean uib = new Brain.UserInfoBean();
                        // An element that isn't an object, such as a bare number, throws here and
                        // loses the whole DbgBean, not only this entry.
                        JSONObject uib_json = ats_arr.getJSONObject(i);
                        if(uib_json.has("nick_name") && !uib_json.isNull("nick_name")){
                            uib.nick_name = uib_json.getString("nick_name");
                        }
                        if(uib_json.has("sex") && !uib_json.isNull("sex")){
                            uib.sex = uib_json.getInt("sex");
                        }
                        if(uib_json.has("avatar_ver") && !uib_json.isNull("avatar_ver")){
                            uib.avatar_ver = uib_json.getInt("avatar_ver");
                        }
                        if(uib_json.has("_id") && !uib_json.isNull("_id")){
                            uib._id = uib_json.getInt("_id");
                        }
                        // Each element is added even when it has none of the four keys, in which
                        // case its ids are 0 and its name is null.
                        dblog_bean.ats.add(uib);
                    }
                }
                if(dblog.has("cover_image") && !dblog.isNull("cover_image")){
                    dblog_bean.cover_image = dblog.getString("cover_image");
                }
                if(dblog.has("created_at") && !dblog.isNull("created_at")){
                    dblog_bean.created_at = dblog.getInt("created_at");
                }
                if(dblog.has("created_via") && !dblog.isNull("created_via")){
                    dblog_bean.created_via = dblog.getInt("created_via");
                }
                // A forwardable_id or origin_dblog_id left at -1 means the key was absent or null.
                if(dblog.has("forwardable_id") && !dblog.isNull("forwardable_id")){
                    dblog_bean.forwardable_id = dblog.getInt("forwardable_id");
                }
                if(dblog.has("forwardable_type") && !dblog.isNull("forwardable_type")){
                    dblog_bean.forwardable_type = dblog.getString("forwardable_type");
                }
                if(dblog.has("forwards_count") && !dblog.isNull("forwards_count")){
                    dblog_bean.forwards_count = dblog.getInt("forwards_count");
                }
                if(dblog.has("origin_dblog_id") && !dblog.isNull("origin_dblog_id")){
                    dblog_bean.origin_dblog_id = dblog.getInt("origin_dblog_id");
                }
                if(dblog.has("digest") && !dblog.isNull("digest")){
                    dblog_bean.digest = dblog.getString("digest");
                }
                if(dblog.has("favs_count") && !dblog.isNull("favs_count")){
                    dblog_bean.favs_count = dblog.getInt("favs_count");
                }
                if(dblog.has("have_content") && !dblog.isNull("have_content")){
                    dblog_bean.have_content = dblog.getBoolean("have_content");
                }
                if(dblog.has("hidden") && !dblog.isNull("hidden")){
                    dblog_bean.hidden = dblog.getBoolean("hidden");
                }
                if(dblog.has("tags") && !dblog.isNull("tags")){
                    // tags must be a JSON array. Another type throws and the whole bean becomes
                    // null.
                    dblog_bean.tags = StringTools.convertJarrToList(dblog.getJSONArray("tags"));
                }
                if(dblog.has("title") && !dblog.isNull("title")){
                    dblog_bean.title = dblog.getString("title");
                }
                if(dblog.has("updated_at") && !dblog.isNull("updated_at")){
                    dblog_bean.updated_at = dblog.getInt("updated_at");
                }
                if(dblog.has("user_id") && !dblog.isNull("user_id")){
                    dblog_bean.user_id = dblog.getInt("user_id");
                }
                // Each of the three nested user records is built only when its key holds a
                // non-null object, so each can be null on its own.
                if(dblog.has("user_info") && !dblog.isNull("user_info")){
                    JSONObject user_info = dblog.getJSONObject("user_info");
                    UserInfoBean user_info_bean = new UserInfoBean();
                    if(user_info.has("_id") && !user_info.isNull("_id")){
                        user_info_bean._id = user_info.getInt("_id");
                    }
                    if(user_info.has("nick_name") && !user_info.isNull("nick_name")){
                        user_info_bean.nick_name = user_info.getString("nick_name");
                    }
                    if(user_info.has("sex") && !user_info.isNull("sex")){
                        user_info_bean.sex = user_info.getInt("sex");
                    }
                    if(user_info.has("avatar_ver") && !user_info.isNull("avatar_ver")){
                        user_info_bean.avatar_ver = user_info.getInt("avatar_ver");
                    }
                    dblog_bean.user_info_bean = user_info_bean;
                }
                // Same four reads as user_info, stored in the origin record.
                if(dblog.has("origin_user_info") && !dblog.isNull("origin_user_info")){
                    JSONObject origin_user_info = dblog.getJSONObject("origin_user_info");
                    OriginUserInfoBean origin_user_info_bean = new OriginUserInfoBean();
                    if(origin_user_info.has("_id") && !origin_user_info.isNull("_id")){
                        origin_user_info_bean._id = origin_user_info.getInt("_id");
                    }
                    if(origin_user_info.has("nick_name") && !origin_user_info.isNull("nick_name")){
                        origin_user_info_bean.nick_name = origin_user_info.getString("nick_name");
                    }
                    if(origin_user_info.has("sex") && !origin_user_info.isNull("sex")){
                        origin_user_info_bean.sex = origin_user_info.getInt("sex");
                    }
                    if(origin_user_info.has("avatar_ver") && !origin_user_info.isNull("avatar_ver")){
                        origin_user_info_bean.avatar_ver = origin_user_info.getInt("avatar_ver");
                    }
                    dblog_bean.origin_user_info_bean = origin_user_info_bean;
                }
                // Same four reads again, stored in the upper record.
                if(dblog.has("upper_user_info") && !dblog.isNull("upper_user_info")){
                    JSONObject upper_user_info = dblog.getJSONObject("upper_user_info");
                    UpperUserInfoBean upper_user_info_bean = new UpperUserInfoBean();
                    if(upper_user_info.has("_id") && !upper_user_info.isNull("_id")){
                        upper_user_info_bean._id = upper_user_info.getInt("_id");
                    }
                    if(upper_user_info.has("nick_name") && !upper_user_info.isNull("nick_name")){
                        upper_user_info_bean.nick_name = upper_user_info.getString("nick_name");
                    }
                    if(upper_user_info.has("sex") && !upper_user_info.isNull("sex")){
                        upper_user_info_bean.sex = upper_user_info.getInt("sex");
                    }
                    if(upper_user_info.has("avatar_ver") && !upper_user_info.isNull("avatar_ver")){
                        upper_user_info_bean.avatar_ver = upper_user_info.getInt("avatar_ver");
                    }
                    dblog_bean.upper_user_info_bean = upper_user_info_bean;
                }
                // Attached only after every nested read has succeeded. A failure partway jumps to
                // the catch, where the outer bean is discarded too.
                bean.dblog_bean = dblog_bean;
            }
        }catch (JSONException e){
            e.printStackTrace();
            // Reset so a partly filled bean is never returned to the caller.
            bean = null;
        }
        return bean;
    }
}
