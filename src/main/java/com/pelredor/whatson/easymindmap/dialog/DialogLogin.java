/*
 * Signs the user in with email and password against a remote service, then tells the host activity
 * to refresh. OK validates the email, builds a JSON body and sends it through WebUtils, with this
 * fragment as the callback. requsetOnSuccess parses the reply and, when user_info is present,
 * saves the user profile through AccountManager. It then posts a message to the Handler made in
 * onCreateDialog. On the main thread, the Handler either calls the host's refresh method and
 * dismisses, or shows a wrong-credentials tip. The Handler exists only after onCreateDialog, so a
 * reply must not arrive before the dialog is created.
 */
package com.pelredor.whatson.easymindmap.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.GraphListicleActivity;
import com.pelredor.whatson.easymindmap.GraphStepsActivity;
import com.pelredor.whatson.easymindmap.ListicleActivity;
import com.pelredor.whatson.easymindmap.MapListActivity;
import com.pelredor.whatson.easymindmap.OptionsActivity;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.RegisterActivity;
import com.pelredor.whatson.easymindmap.SearchPelredorActivity;
import com.pelredor.whatson.easymindmap.StepGraphActivity;
import com.pelredor.whatson.easymindmap.models.Users;
import com.pelredor.whatson.easymindmap.utils.AccountManager;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.io.IOException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 登录对话框
 */
public class DialogLogin extends DialogFragment implements View.OnClickListener, WebUtils.RequestCallback {

    public static final String TAG = "DialogLogin";

    /**
     * Handler message codes. REQUEST_LOGIN is also sent as the request code, so a successful reply
     * posts it back unchanged; ERROR_NOT_EXIST marks a reply without user info.
     */
    public static final int REQUEST_LOGIN = 0x100;
    public static final int ERROR_NOT_EXIST = 0x200;

    EditText et_email;
    EditText et_pw;

    App app;

    /**
     * Set from the "id" and "isUpload" arguments; itemId stays 0 and isUpload stays true when
     * these are absent.
     */
    int itemId;
    boolean isUpload = true;
    Handler handler;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);
        app = (App) getActivity().getApplicationContext();

        Dialog dialog = new Dialog(getActivity(), R.style.MDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login, null, false);

        et_email = (EditText) view.findViewById(R.id.et_email);
        et_pw = (EditText) view.findViewById(R.id.et_pw);

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.dialog_title_login_pelredor);

        view.findViewById(R.id.tv_register).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Created during onCreateDialog, which runs on the main thread, so its messages are
        // handled there and it can safely call host methods and dismiss.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case REQUEST_LOGIN:
                        // The host is looked up when the message is handled, not when the request
                        // was sent.
                        Activity ac = getActivity();

                        if (ac instanceof OptionsActivity) {
                            ((OptionsActivity) ac).changeUserInfo();
                        } else if (ac instanceof MapListActivity) {
                            // MapListActivity 无需处理
                        } else if (ac instanceof SearchPelredorActivity) {
                            ((SearchPelredorActivity) ac).poccessSearch(true);
                        } else if (ac instanceof GraphStepsActivity) {
                            ((GraphStepsActivity) ac).checkUserType();
                        } else if (ac instanceof GraphListicleActivity) {
                            ((GraphListicleActivity) ac).checkUserType();
                        } else if (ac instanceof StepGraphActivity) {
                            ((StepGraphActivity) ac).checkUserType();
                        } else if (ac instanceof ListicleActivity) {
                            ((ListicleActivity) ac).checkUserType();
                        }

                        // dismissAllowingStateLoss closes the dialog even if the host has already
                        // saved its state, where plain dismiss would throw.
                        dismissAllowingStateLoss();
                        break;
                    case ERROR_NOT_EXIST:
                        // The dialog stays open on wrong credentials so the user can try again.
                        app.Tip(R.string.tip_email_or_password_is_wrong);
                        break;
                }
            }
        };

        return dialog;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Only keys present in the bundle override the field defaults.
        if (args.containsKey("isUpload")) {
            isUpload = args.getBoolean("isUpload");
        }

        if (args.containsKey("id")) {
            itemId = args.getInt("id");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_ok:
                // Only the email format is checked; an empty password is still sent.
                if (validateInput()) {
                    // Both fields are trimmed before sending, unlike the validation read, which
                    // trims only the email.
                    requestLogin(et_email.getText().toString().trim(), et_pw.getText().toString().trim());
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.tv_register:
                // Opens registration and closes this dialog; no result comes back here.
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                startActivity(intent);
                dismiss();
                break;
        }
    }

    private void requestLogin(String email, String pw) {

        Utils.closeKeyboard(getActivity(), et_email);

        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
            data.put("password", pw);

            // request_code is handed back to requsetOnSuccess, which reuses it as the Handler
            // message code.
            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            params.method = "post";
            params.url = "user/session/via_email";
            params.data = data;
            params.request_code = REQUEST_LOGIN;

            WebUtils.getInstance(getActivity()).sendRequest(params, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean validateInput() {
        String emailstr = et_email.getEditableText().toString().trim();

        // On a bad email a toast is shown and no request is made.
        if (!Utils.validateEmail(emailstr)) {
            Utils.getInstance().makeToast(R.string.feedback_invalid_email);
            return false;
        }
        return true;
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {

        try {
            JSONObject json = new JSONObject(result);

            // Results go through the Handler, so host calls and dismissal run on the main thread,
            // not in this callback.
            android.os.Message msg = handler.obtainMessage();
            // 存在/不存在，返回不同的code
            if (json.has("user_info") && !json.isNull("user_info")) {
                Users.UserBean user = Users.json2beanForSignIn(json.getJSONObject("user_info"));
                // The profile is saved before the message is posted, so the host's refresh methods
                // already see the new user.
                AccountManager.setUserProfile(user, app);

                msg.what = request_code;
                handler.sendMessage(msg);
            } else {
                msg.what = ERROR_NOT_EXIST;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not JSON shows the server-error tip only when it equals
            // WebUtils.KEY_JSON_ERROR; any other such reply is only logged.
            if (WebUtils.KEY_JSON_ERROR.equals(result)) app.Tip(R.string.tip_server_error);
        }

        // Returns false on every path, including after a successful sign-in.
        return false;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        // A network error posts no message, so the dialog stays open unchanged.
        return false;
    }
}
