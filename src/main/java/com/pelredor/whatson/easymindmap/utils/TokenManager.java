/*
 * Checks whether the stored access token has more than ten minutes left. If it does not, it posts
 * the saved token, platform code and device UUID for a refresh, then stores the returned token,
 * uid and expiry in the app's preferences. tokenstatus becomes VALID_TOKEN either at once or when
 * the asynchronous reply arrives, and callers poll it through getTokenstatus.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.app.Activity;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.dataObj.AppContext;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {

	public static final int REQCODE_LOGIN = 9001;
	public static final String TOKENURL = "https://api.tokenhost.example/account/refreshtoken";
	
	public static final int VALID_TOKEN = 2;
	public static final int EXPIRE_TOKEN = 1;
	public static final int INVALID_TOKEN = -1;	
	public static final int FR = 2;
	
	private int tokenstatus = INVALID_TOKEN;
	
	public void refreshToken(final Activity ac) {
		final AppContext myApp = (AppContext) ac.getApplicationContext();
		long expire = myApp.getSpLong(R.string.key_pelredor_expire);
		// expire is compared with System.currentTimeMillis as epoch milliseconds; with 15 minutes
		// left the token stays valid, with 5 minutes it is refreshed, and a stored value of zero
		// or less always refreshes.
		if (expire > 0 && (expire - System.currentTimeMillis()) > 10 * 60 * 1000) {
			
			tokenstatus = VALID_TOKEN;
			
		} else {
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("token", myApp.getSpString(R.string.key_pelredor_token));
			params.put("fr", FR + "");
			params.put("uuid", Utils.getUUID(ac));

			Web.getInstance(ac).postData(TOKENURL, params, new Web.ReqListenner(){

				@Override
				public void finish(JSONObject response, int reqcode) {
					try {
						myApp.setSpString(R.string.key_pelredor_token, response.getString("tokenid"));
						myApp.setSpString(R.string.key_pelredor_uid, response.getString("uid"));
						myApp.setSpLong(R.string.key_pelredor_expire, response.getLong("expire"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// This is reached even when a field fails to parse, after any fields read
					// before the failure have been stored.
					tokenstatus = VALID_TOKEN;
				}

				@Override
				public void error(int reqcode) {
				}
			}, 0);
			
		}
		
	}

	
	public int getTokenstatus() {
		return tokenstatus;
	}

	public void setTokenstatus(int tokenstatus) {
		this.tokenstatus = tokenstatus;
	}
	
}
