/*
 * Parses user data from JSON into UserBean objects by two routes. json2bean expects a wrapper that
 * holds a "followed" flag and a nested "user" object, and it returns null if any JSONException
 * occurs. json2beanForSignIn reads the user object directly, uses a partly different set of keys,
 * and on JSONException still returns the bean with whatever fields were set before the failure.
 * Both copy a key only when it is present and not JSON null, and otherwise leave the Java default.
 */
package com.pelredor.whatson.easymindmap.models;

import com.pelredor.whatson.easymindmap.utils.StringTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Users {
    /**
     * user_bean is null when the wrapper has no non-null "user" object.
     */
    public static class UsersBean {
        public boolean followed;
        public UserBean user_bean;
    }

    /**
     * Used by both parsers, but neither fills every field. article_favs_count and dblog_favs_count
     * come only from json2beanForSignIn, while signature, favs_count, avatar_ver, status and
     * recent_tags come only from json2bean.
     */
    public static class UserBean {
        public int _id;
        public String nick_name;
        public int avatar_ver;
        public int sex;
        public List<String> recent_tags;
        public int dblogs_count;
        public int comments_count;
        public int followers_count;
        public int followees_count;
        public String email;
        public int created_at;
        public String mobile_number;
        public int dblog_favs_count;
        public String signature;
        public int favs_count;
        public int status;
        public int article_favs_count;
    }



    /**
     * jobj must be non-null, because only JSONException is caught.
     */
    public static UsersBean json2bean (JSONObject jobj) {
        UsersBean users_bean = null;
        try {
            users_bean = new UsersBean();
            if (jobj.has("followed") && !jobj.isNull("followed")) {
                users_bean.followed = jobj.getBoolean("followed");
            }
            if (jobj.has("user") && !jobj.isNull("user")) {
                JSONObject _obj = jobj.getJSONObject("user");
                // Created only for a present, non-null "user" key. Without that key user_bean
                // stays null, although followed may still be set.
                users_bean.user_bean = new UserBean();
                if (_obj.has("_id") && ! _obj.isNull("_id")) {
                    users_bean.user_bean._id = _obj.getInt("_id");
                }
                if (_obj.has("comments_count") && ! _obj.isNull("comments_count")) {
                    users_bean.user_bean.comments_count = _obj.getInt("comments_count");
                }
                if (_obj.has("created_at") && ! _obj.isNull("created_at")) {
                    users_bean.user_bean.created_at = _obj.getInt("created_at");
                }
                if (_obj.has("dblogs_count") && ! _obj.isNull("dblogs_count")) {
                    users_bean.user_bean.dblogs_count = _obj.getInt("dblogs_count");
                }
                if (_obj.has("email") && ! _obj.isNull("email")) {
                    users_bean.user_bean.email = _obj.getString("email");
                }
                if (_obj.has("followees_count") && ! _obj.isNull("followees_count")) {
                    users_bean.user_bean.followees_count = _obj.getInt("followees_count");
                }
                if (_obj.has("followers_count") && ! _obj.isNull("followers_count")) {
                    users_bean.user_bean.followers_count = _obj.getInt("followers_count");
                }
                if (_obj.has("mobile_number") && ! _obj.isNull("mobile_number")) {
                    users_bean.user_bean.mobile_number = _obj.getString("mobile_number");
                }
                if (_obj.has("nick_name") && ! _obj.isNull("nick_name")) {
                    users_bean.user_bean.nick_name = _obj.getString("nick_name");
                }
                if (_obj.has("signature") && ! _obj.isNull("signature")) {
                    users_bean.user_bean.signature = _obj.getString("signature");
                }
                if (_obj.has("favs_count") && ! _obj.isNull("favs_count")) {
                    users_bean.user_bean.favs_count = _obj.getInt("favs_count");
                }
                if (_obj.has("sex") && ! _obj.isNull("sex")) {
                    users_bean.user_bean.sex = _obj.getInt("sex");
                }
                if (_obj.has("avatar_ver") && ! _obj.isNull("avatar_ver")) {
                    users_bean.user_bean.avatar_ver = _obj.getInt("avatar_ver");
                }
                if (_obj.has("status") && ! _obj.isNull("status")) {
                    users_bean.user_bean.status = _obj.getInt("status");
                }
                if (_obj.has("recent_tags") && !_obj.isNull("recent_tags")) {
                    // Stored as the converter returns it. A missing key leaves recent_tags null
                    // rather than an empty list.
                    users_bean.user_bean.recent_tags = StringTools.convertJarrToList(_obj.getJSONArray("recent_tags"));
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            // Discards the partial result, so the caller gets null on any parse failure, including
            // a bad value inside the nested user object.
            users_bean = null;
        }
        return users_bean;
    }

    /**
     * Unlike json2bean, this builds the bean before the try and the catch keeps it, so the method
     * never returns null. Example: a failure at "email" leaves _id through dblogs_count filled and
     * the keys read after it at their defaults.
     */
    public static UserBean json2beanForSignIn(JSONObject _obj) {
        UserBean user_bean = new UserBean();
        try {
            if (_obj.has("_id") && !_obj.isNull("_id")) {
                user_bean._id = _obj.getInt("_id");
            }
            if (_obj.has("article_favs_count") && !_obj.isNull("article_favs_count")) {
                user_bean.article_favs_count = _obj.getInt("article_favs_count");
            }
            if (_obj.has("comments_count") && !_obj.isNull("comments_count")) {
                user_bean.comments_count = _obj.getInt("comments_count");
            }
            if (_obj.has("created_at") && !_obj.isNull("created_at")) {
                user_bean.created_at = _obj.getInt("created_at");
            }
            if (_obj.has("dblog_favs_count") && !_obj.isNull("dblog_favs_count")) {
                user_bean.dblog_favs_count = _obj.getInt("dblog_favs_count");
            }
            if (_obj.has("dblogs_count") && !_obj.isNull("dblogs_count")) {
                user_bean.dblogs_count = _obj.getInt("dblogs_count");
            }
            if (_obj.has("email") && !_obj.isNull("email")) {
                user_bean.email = _obj.getString("email");
            }
            if (_obj.has("followees_count") && !_obj.isNull("followees_count")) {
                user_bean.followees_count = _obj.getInt("followees_count");
            }
            if (_obj.has("followers_count") && !_obj.isNull("followers_count")) {
                user_bean.followers_count = _obj.getInt("followers_count");
            }
            if (_obj.has("mobile_number") && !_obj.isNull("mobile_number")) {
                user_bean.mobile_number = _obj.getString("mobile_number");
            }
            if (_obj.has("nick_name") && !_obj.isNull("nick_name")) {
                user_bean.nick_name = _obj.getString("nick_name");
            }
            if (_obj.has("sex") && !_obj.isNull("sex")) {
                user_bean.sex = _obj.getInt("sex");
            }
        } catch (JSONException je) {
            // The error is only logged, so callers cannot tell a failed parse from JSON that
            // simply lacked keys.
            je.printStackTrace();
        }
        return user_bean;
    }
}
