/*
 * Copies a user's profile into app settings through App.setInt and App.setStr, keyed by string
 * resource ids, and resets the same keys. Numeric fields are always overwritten, while string
 * fields are written only when non-null. clearUserProfile writes fixed values: -1 for the id and
 * sex, 0 for counts and avatar version, and empty strings for text fields.
 */
package com.pelredor.whatson.easymindmap.utils;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.models.Users;

public class AccountManager {
    public static void setUserProfile(Users.UserBean user, App app){
        app.setInt(R.string.key_user_id, user._id);
        app.setInt(R.string.key_user_dblogs_count, user.dblogs_count);
        app.setInt(R.string.key_user_favs_count, user.favs_count);
        app.setInt(R.string.key_user_followees_count, user.followees_count);
        app.setInt(R.string.key_user_followers_count, user.followers_count);
        app.setInt(R.string.key_user_sex, user.sex);
        app.setInt(R.string.key_user_avatar_ver, user.avatar_ver);
        // A null string keeps whatever an earlier profile stored under that key, so stale text can
        // remain after switching users.
        if (user.mobile_number != null)
            app.setStr(R.string.key_user_mobile_number, user.mobile_number);
        if (user.email != null)
            app.setStr(R.string.key_user_email, user.email);
        if (user.nick_name != null)
            app.setStr(R.string.key_user_nick_name, user.nick_name);
        if (user.avatar_ver != 0)
            app.setInt(R.string.key_user_avatar_ver, user.avatar_ver);
        if (user.signature != null)
            app.setStr(R.string.key_user_signature, user.signature);
    }

    /**
     * Also empties the cookie key, which setUserProfile never writes.
     */
    public static void clearUserProfile(App app){
        // -1 marks the absence of a user id, because 0 is a possible real value.
        app.setInt(R.string.key_user_id, -1);
        app.setInt(R.string.key_user_dblogs_count, 0);
        app.setInt(R.string.key_user_favs_count, 0);
        app.setInt(R.string.key_user_followees_count, 0);
        app.setInt(R.string.key_user_followers_count, 0);
        app.setInt(R.string.key_user_sex, -1);
        app.setInt(R.string.key_user_avatar_ver, 0);
        app.setStr(R.string.key_user_mobile_number, "");
        app.setStr(R.string.key_user_email, "");
        app.setStr(R.string.key_user_nick_name, "");
        app.setStr(R.string.key_user_signature, "");
        app.setStr(R.string.key_user_cookie, "");
        app.setInt(R.string.key_user_avatar_ver, 0);
    }
}
