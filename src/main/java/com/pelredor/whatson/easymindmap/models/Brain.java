/*
 * Parses a JSON object into plain beans: a BrainBean with an optional nested UserInfoBean.
 * json2bean reads each key only when it is present and non-null, so absent keys leave the Java
 * defaults of 0, false or null. json2beanForSearch runs json2bean and then adds the followed flag.
 * A JSONException from a value of the wrong type makes either method return null instead of
 * throwing.
 */
package com.pelredor.whatson.easymindmap.models;

import com.pelredor.whatson.easymindmap.utils.StringTools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brain json bean
 */
public class Brain {

    public static class BrainBean{
        public int _id;
        public int created_at;
        public List<String> recent_tags;
        public UserInfoBean user_info_bean;
        public int position;
        public int ui_position;
        public boolean is_focus;
        public boolean followed;
    }

    public static class UserInfoBean{
        public int _id;
        public String nick_name;
        public String signature;
        public int sex;
        public int avatar_ver;
    }

    /**
     * json2bean already turns its own failures into null, so this catch only covers a followed
     * value that isn't a boolean, and the bean is dropped in that case too.
     */
    public static BrainBean json2beanForSearch(JSONObject json){
        BrainBean bean = null;
        try {
            bean = json2bean(json);
            if(bean != null && json.has("followed") && !json.isNull("followed")){
                bean.followed = json.getBoolean("followed");
            }
        } catch (JSONException e){
            e.printStackTrace();
            bean = null;
        }
        return bean;
    }

    public static BrainBean json2bean(JSONObject json){
        BrainBean bean = null;
        try{
            // The bean is created before any read, so an object with none of the keys still yields
            // a non-null bean holding default values.
            bean = new BrainBean();
            if(json.has("_id") && !json.isNull("_id")){
                // getInt accepts a number or a numeric string, so "_id": "42" gives 42, while
                // "_id": "n/a" throws and the method returns null.
                bean._id = json.getInt("_id");
            }
            if(json.has("created_at") && !json.isNull("created_at")){
                bean.created_at = json.getInt("created_at");
            }
            if(json.has("position") && !json.isNull("position")){
                bean.position = json.getInt("position");
            }
            if(json.has("ui_position") && !json.isNull("ui_position")){
                bean.ui_position = json.getInt("ui_position");
            }
            if(json.has("recent_tags") && !json.isNull("recent_tags")){
                // recent_tags must be a JSON array. Any other type throws, and the whole bean
                // becomes null.
                bean.recent_tags = StringTools.convertJarrToList(json.getJSONArray("recent_tags"));
            }
            // user_info_bean stays null when user_info is missing or null, while a present empty
            // object gives a bean with default fields.
            if(json.has("user_info") && !json.isNull("user_info")){
                JSONObject user_info = json.getJSONObject("user_info");
                UserInfoBean user_info_bean = new UserInfoBean();
                if(user_info.has("_id") && !user_info.isNull("_id")) {
                    user_info_bean._id = user_info.getInt("_id");
                }
                if(user_info.has("nick_name") && !user_info.isNull("nick_name")){
                    user_info_bean.nick_name = user_info.getString("nick_name");
                }
                if(user_info.has("signature") && !user_info.isNull("signature")){
                    user_info_bean.signature = user_info.getString("signature");
                }
                if(user_info.has("sex") && !user_info.isNull("sex")){
                    user_info_bean.sex = user_info.getInt("sex");
                }
                if(user_info.has("avatar_ver") && !user_info.isNull("avatar_ver")){
                    user_info_bean.avatar_ver = user_info.getInt("avatar_ver");
                }
                bean.user_info_bean = user_info_bean;
            }
        }catch (JSONException e){
            e.printStackTrace();
            bean = null;
        }
        return bean;
    }
}
