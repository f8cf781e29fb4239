/*
 * Collects optional profile details after sign-up: an avatar image, sex and mobile number. Tapping
 * the avatar opens ImagePicker, and a picked file is uploaded by Web.postImg on a worker thread.
 * The upload result arrives in onComplete, which passes a POSTIMG message to the handler built in
 * onCreate, so the dialog is dismissed and the avatar updated on the main thread. Pressing enter
 * runs postInfo, which either finishes at once or posts the details with request code REG. The
 * Web.ReqListenner callbacks then close the activity or show an error toast.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.pelredor.whatson.easymindmap.dataObj.AppContext;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.utils.ImagePicker;
import com.pelredor.whatson.easymindmap.utils.PostImageListener;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.utils.Web;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterExtraActivity extends BaseFragmentActivity implements Web.ReqListenner, PostImageListener{
  /**
   * Shown while an avatar upload runs; created lazily in onClick and dismissed by the handler
   * whatever the upload outcome.
   */
  DialogLoading dialogUploading;
  public static final int POSTIMG = 0;
  public static final int IMG_AVATAR = 1;
  public static final int REG = 1;
  private RadioButton rb_female;
  private RadioButton rb_male;
  private RadioButton rb_unknown;
  private ImageView iv_avatar;
  /**
   * Set from the picked path before the upload starts; the image view shows it only after the
   * upload succeeds.
   */
  private File avatarf;
  private ImagePicker imgPicker;
  private EditText et_mobile;
  
  private Handler handler;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar ab = getActionBar();
    if (ab != null){
      ab.setDisplayShowHomeEnabled(false);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayUseLogoEnabled(false);
      ab.setHomeButtonEnabled(true);
      ab.setIcon(R.drawable.logo48);
      ab.setTitle(R.string.page_reg);
    }
    
    app = (AppContext) getApplicationContext();
    setContentView(R.layout.activity_regextra);
    // Created on the main thread, so messages sent from onComplete are handled where views may be
    // touched.
    handler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch(msg.what){
        case POSTIMG:
          if (dialogUploading != null){
            dialogUploading.dismissAllowingStateLoss();
          }
          // msg.obj is the boxed success flag that onComplete puts in the message.
          if ((Boolean)msg.obj){
            if (avatarf != null){
              iv_avatar.setImageURI(Uri.fromFile(avatarf));
            }
            Utils.getInstance().makeToast(R.string.feedback_success_upload_avatar);
          }else{
            Utils.getInstance().makeToast(R.string.feedback_fail_upload_avatar);
          }
          break;
        }
      }
    };
    setView();
  }
  
  private void setView(){
    iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
    iv_avatar.setOnClickListener(this);
    et_mobile = (EditText) findViewById(R.id.et_mobile);
    rb_female = (RadioButton) findViewById(R.id.rb_female);
    rb_male = (RadioButton) findViewById(R.id.rb_male);
    rb_unknown = (RadioButton) findViewById(R.id.rb_unknown);
    findViewById(R.id.btn_enter).setOnClickListener(this);
  }
  
  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()){
    case R.id.iv_avatar:
      if (imgPicker == null){
        imgPicker = new ImagePicker();
      }
      imgPicker.showDialog(RegisterExtraActivity.this, true, 640, Environment.getExternalStorageDirectory() + "/", "avatar.jpg", new ImagePicker.SendResultImage() {
        @Override
        public void onComplete(Bitmap bm, String path) {
          // A null path means nothing was picked, so no dialog is shown and no upload starts.
          if (path != null){
            avatarf = new File(path);
            final HashMap<String, File> params = new HashMap<String, File>();
            params.put("image", avatarf);
            
            if (dialogUploading == null){
              dialogUploading = new DialogLoading();
            }
            dialogUploading.show(fm,"dialog");
            // The upload does network I/O, which Android does not allow on the main thread.
            new Thread(new Runnable(){
              @Override
              public void run() {
                Web.postImg("avatar", "https://api.mindmap.example/img/upload", app.getSpString(R.string.key_pelredor_token), params, RegisterExtraActivity.this);
              }
            }).start();
          }
        }
      });
      break;
    case R.id.btn_enter:
      postInfo();
      break;
    }
  }

  private void postInfo(){
    String mobile = et_mobile.getText().toString();
    // With sex left as unknown and no mobile number there is nothing to send, so the activity
    // closes with the success toast and makes no request.
    if (rb_unknown.isChecked() && mobile.equalsIgnoreCase("")){
      Utils.getInstance().makeToast(R.string.feedback_reg_success);
      finish();
    }else if (mobile.equalsIgnoreCase("") || Utils.validateMobile(mobile)){
      HashMap<String, String> param = new HashMap<String, String>();
      // The server gets -1 for unknown, 1 for male and 0 for female.
      int sex = -1;
      if (rb_male.isChecked()){
        sex = 1;
      }else if (rb_female.isChecked()){
        sex = 0;
      }
      
      //location
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      Criteria crt = new Criteria();
      crt.setAccuracy(Criteria.ACCURACY_FINE);
      crt.setPowerRequirement(Criteria.POWER_LOW);
      crt.setAltitudeRequired(false);
      crt.setCostAllowed(false);
      // Only enabled providers are considered; a null result means none is enabled, and latlng is
      // then left out.
      String provider = lm.getBestProvider(crt, true);
      if (provider != null){
        // Only a cached fix is read and no update is requested, so the fix may be absent or old.
        Location location = lm.getLastKnownLocation(provider);
        if (location != null){
          double lat = location.getLatitude();
          double lng = location.getLongitude();
          // For example, latitude 31.2 and longitude 121.5 are sent as "31.2,121.5".
          param.put("latlng", lat + "," + lng);
        }
      }
      
      param.put("sex", sex + "");
      param.put("mobile", mobile);
      param.put("device", android.os.Build.BRAND + "_" + android.os.Build.MODEL);
      Web.getInstance(this).postData("https://api.mindmap.example/register/extra", param, this, REG);
    }else{
      Utils.getInstance().makeToast(R.string.feedback_invalid_mobile);
    }
  }
  
  @Override
  public void finish(JSONObject response, int reqcode) {
    // Overload from Web.ReqListenner; the finish() call inside it is Activity's no-argument
    // finish.
    switch(reqcode){
    case REG:
      Utils.getInstance().makeToast(R.string.feedback_reg_success);
      finish();
      break;
    }
  }

  @Override
  public void error(int reqcode) {
    switch(reqcode){
    case REG:
      Utils.getInstance().makeToast(R.string.feedback_fail_to_load_webpage);
      break;
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Passes the camera or gallery result to ImagePicker so that it can deliver the image to its
    // SendResultImage callback.
    if (imgPicker != null){
      imgPicker.sendResultToLibrary(requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void progress(double d) { }
  
  @Override
  public void onComplete(boolean success, String result, String filename) {
    // This may run off the main thread, so it only posts the flag to the handler.
    Message msg = handler.obtainMessage();
    msg.what = POSTIMG;
    msg.obj = success;
    handler.sendMessage(msg);
  }
}
