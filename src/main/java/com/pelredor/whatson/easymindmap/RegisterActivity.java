/*
 * Collects an email, nickname and password, checks them locally, and posts them as JSON to a
 * registration endpoint through WebUtils, with this activity as the callback. When the reply comes
 * back, the response JSON becomes a user bean that is stored through AccountManager. A message
 * whose what is REQUEST_REGISTER is then posted to the handler, which closes the activity. The
 * handler links the request callback to UI work such as finish(). Replies for the email and
 * nickname validation codes also pass through the handler, but it takes no action on them.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.models.Users;
import com.pelredor.whatson.easymindmap.utils.AccountManager;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseFragmentActivity implements WebUtils.RequestCallback {
    /**
     * Request codes placed in the request params and passed back to requsetOnSuccess, which picks
     * its branch by them; REQUEST_REGISTER also serves as the message code that makes the handler
     * finish the activity.
     */
    public static final int REQUEST_REGISTER = 100;
    public static final int REQUEST_VALIDATE_EMAIL = 101;
    public static final int REQUEST_VALIDATE_NICK_NAME = 102;
    private EditText et_email;
    private EditText et_nick_name;
    private EditText et_password;
    private Handler handler;
    DialogLogin dialogLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayUseLogoEnabled(false);
            ab.setHomeButtonEnabled(true);
            ab.setIcon(R.drawable.logo48);
            ab.setTitle(R.string.page_reg);
        }
        // app must be set before isValid and requsetOnSuccess run, since both use it for tips and
        // for saving the profile.
        app = (App) getApplicationContext();
        setContentView(R.layout.activity_reg);
        setView();

        // A Handler built with no looper argument binds to the thread running onCreate, so
        // handleMessage runs there; only REQUEST_REGISTER has an effect, and it is sent only after
        // the profile has been saved.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    case REQUEST_REGISTER:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void setView(){
        et_email = (EditText)findViewById(R.id.email);
        et_nick_name = (EditText)findViewById(R.id.nn);
        et_password = (EditText)findViewById(R.id.pswd);
        // The activity is the click listener for the register button; onClick picks the button by
        // its id.
        findViewById(R.id.btn_reg).setOnClickListener(this);
    }

    /**
     * Checks email, then nickname, then password, and stops at the first failure, so only one tip
     * shows; for example, a bad email together with a short password shows only the email tip.
     * All three are trimmed before checking, as they are sent.
     */
    private boolean isValid(){
        boolean valid = false;

        if(!Utils.validateEmail(et_email.getText().toString().trim())){
            app.Tip(R.string.feedback_invalid_email);
        }else if(!Utils.validateNickName(et_nick_name.getText().toString().trim())){
            app.Tip(R.string.feedback_invalid_nick);
        }else if(!Utils.validatePw(et_password.getText().toString().trim())){
            app.Tip(R.string.feedback_pswd_tooshort);
        }else{
            valid = true;
        }
        return valid;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.btn_reg:
                if(isValid()){
                        try {
                            JSONObject json = new JSONObject();

                            // All three values are trimmed before they go into the JSON body.
                            json.put("email", et_email.getText().toString().trim());
                            json.put("password", et_password.getText().toString().trim());
                            json.put("nick_name", et_nick_name.getText().toString().trim());

                            // request_code REQUEST_REGISTER makes the reply reach the register
                            // branch of requsetOnSuccess; others is left unset.
                            WebUtils.Request_params params = new WebUtils.Request_params();

                            params.api = "rapi";
                            params.method = "post";
                            params.url = "user/register/via_email";
                            params.request_code = REQUEST_REGISTER;
                            params.data = json;

                            WebUtils.getInstance(this).sendRequest(params, this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        Users.UserBean user;
        // The message is obtained up front with request_code in arg1, but it is sent only where a
        // branch sets what and calls sendToTarget. A JSON parse failure, or a validation reply
        // other than "false", leaves it unsent; a reply that was not JSON at all shows a tip.
        Message msg = handler.obtainMessage();
        msg.arg1 = request_code;
        switch(request_code){
            case REQUEST_REGISTER:
                try {
                    JSONObject json = new JSONObject(result);

                    // The profile is stored before the message is sent, so the account is already
                    // saved when the handler finishes the activity.
                    user = Users.json2beanForSignIn(json);
                    AccountManager.setUserProfile(user, app);
                    msg.what = request_code;
                    msg.sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (WebUtils.KEY_JSON_ERROR.equals(result)) app.Tip(R.string.tip_server_error);
                }

                break;
            case REQUEST_VALIDATE_EMAIL:
                // The validation codes post a message only when the body is exactly "false"; the
                // handler has no case for them.
                if(result.equals("false")){
                    msg.what = REQUEST_VALIDATE_EMAIL;
                    msg.sendToTarget();
                }
                break;
            case REQUEST_VALIDATE_NICK_NAME:
                if(result.equals("false")){
                    msg.what = REQUEST_VALIDATE_NICK_NAME;
                    msg.sendToTarget();
                }
                break;
            default:
                break;
        }
        // Returns true for every request code, whichever branch ran.
        return true;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        return false;
    }
}
