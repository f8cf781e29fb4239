/*
 * Shows a map in a StepView, built either from recommended text passed as "title" and "cont"
 * extras or from a stored map identified by "tid". Recommended text is structured into JSON and
 * saved through app.setSpString under key_transfer_map. A non-Pelredor user opening a stored map
 * gets a login dialog instead of the view. The options menu switches between browse and edit mode,
 * opens other graph activities for the same tid, and exports or shares a bitmap through the
 * OnSavingBitmap callbacks. In edit mode a node tap reads the map text from my_map and opens
 * DialogEditNode, and updateGraph(node, ...) splices an edited node back into the text, saves it
 * and renews the view.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogEditNode;
import com.pelredor.whatson.easymindmap.dialog.DialogGraphBgColor;
import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.dialog.DialogSetCollumn;
import com.pelredor.whatson.easymindmap.dialog.DialogUrls;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.utils.MLog;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.pelredor.whatson.easymindmap.view.StepView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StepGraphActivity extends GraphBaseActivity implements OnNodeClick, OnSavingBitmap {
  int tid;
  
  StepView stv;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A window feature must be requested before any content view is set, which happens later in
    // checkUserType.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    
    Bundle b = getIntent().getExtras();
    // Whether a "cont" extra is present decides recommend mode, and with it the menu and the login
    // check.
    isRecommend = b.containsKey("cont");
    if (isRecommend) {
      recTitle = b.getString("title");
      recCont = b.getString("cont");
      // Without the MULTILINE flag this pattern matches only a fully blank string, so
      // whitespace-only content becomes empty.
      recCont = recCont.replaceAll("^\\s*$", "");
      recJson = Structure.structurelizeData(recCont, recTitle.trim());
      app.setSpString(R.string.key_transfer_map, recJson.toString());
    }
    
    ab = getActionBar();
    if (ab != null) {
      ab.setDisplayShowHomeEnabled(false);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayUseLogoEnabled(false);
      ab.setHomeButtonEnabled(true);
      ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_trans_bar));
      ab.setTitle(R.string.page_title_map);
    }

    // If there is no "tid" extra, Bundle.getInt returns 0.
    tid = getIntent().getExtras().getInt("tid");
    checkUserType();
  }
  
  public void checkUserType(){
    isPelredorUser = Utils.getInstance().isPelredorUser(!isRecommend);
    // Only stored maps need a Pelredor account; in this case stv stays null and no layout is set.
    if (!isRecommend && !isPelredorUser) {
      DialogLogin dialog = new DialogLogin();
      dialog.show(fm, "dialog");
    } else {
      // Rebuilds the menu now that the mode flags are known, since onPrepareOptionsPanel chooses
      // the menu from them.
      invalidateOptionsMenu();
      setContentView(R.layout.activity_stepgraph);
      stv = (StepView) findViewById(R.id.lnv);
      stv.setOnNodeClickListener(this);
      stv.setOnSavingBitmap(this);
      stv.setData(Utils.getTransferMap());
    }
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    case R.id.action_save:
      Intent intent = new Intent(StepGraphActivity.this, SubmitActivity.class);
      Bundle b = new Bundle();
      b.putInt("type", SubmitActivity.FLAG_SAVE_REC);
      b.putString("title", recTitle);
      b.putString("content", recCont);
      b.putInt("gmode", 2);
      intent.putExtras(b);
      startActivity(intent);
      // The graph activities below start a new screen for the same tid and close this one, so only
      // one map view stays on the back stack.
      finish();
      break;
    case R.id.action_graph_fdg: 
      intent = new Intent(this, ForceGraphActivity.class);
      b = new Bundle();
      b.putInt("tid", tid);
      intent.putExtras(b);
      startActivity(intent);
      finish();
      break;

    case R.id.action_graph_listicle:
      intent = new Intent(this, ListicleActivity.class);
      b = new Bundle();
      b.putInt("tid", tid);
      intent.putExtras(b);
      startActivity(intent);
      finish();
      break;
    case R.id.action_edit:
      // Edit mode is what lets onEdit open the node editor.
      isEditMode = true;
      invalidateOptionsMenu();
      ab = getActionBar();
      if (ab != null) {
        ab.setTitle(R.string.page_title_map_edit_mode);
      }
      break;
    case R.id.action_export_img:
      // The flag is false for export and true for share, and it comes back to onSaveEnd as
      // isSaveToShare.
      stv.saveAsBitmap(false);
      break;
    case R.id.action_share:
      stv.saveAsBitmap(true);
      break;
    case R.id.action_browse:
      isEditMode = false;
      invalidateOptionsMenu();
      ab = getActionBar();
      if (ab != null) {
        ab.setTitle(R.string.page_title_map);
      }
      break;

    case R.id.action_graph_tree:
      intent = new Intent(this, TreeActivity.class);
      b = new Bundle();
      b.putInt("tid", tid);
      intent.putExtras(b);
      startActivity(intent);
      finish();
      break;
    case R.id.action_color:
      if (dialogSetStepBgColor == null) {
        dialogSetStepBgColor = new DialogGraphBgColor();
      }
      b = new Bundle();
      b.putInt("type", DialogGraphBgColor.STEP);
      dialogSetStepBgColor.setArguments(b);
      dialogSetStepBgColor.show(fm, "DialogSetStepBgColor");
      break;
    case R.id.action_collumn:
      if (dialogSetCollumn == null) {
        dialogSetCollumn = new DialogSetCollumn();
      }
      dialogSetCollumn.show(fm, "DialogSetCollumn");
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  public void updateGraph(){
    // stv is null when checkUserType showed the login dialog instead of the layout.
    if (stv != null){
      stv.setData(Utils.getTransferMap());
    }
  }
  
  @Override
  protected boolean onPrepareOptionsPanel(View view, Menu menu) {
    // The panel is prepared again on every invalidateOptionsMenu, so old items are removed before
    // one menu is inflated.
    menu.clear();
    MenuInflater inflater = getMenuInflater();
    if (isRecommend) {
      inflater.inflate(R.menu.graph_push_edit, menu);
    } else if (isPelredorUser) {
      if (isEditMode) {
        inflater.inflate(R.menu.graph_edit, menu);
      } else {
        inflater.inflate(R.menu.step_display, menu);
      }
    } else {
      return super.onPrepareOptionsPanel(view, menu);
    }
    return super.onPrepareOptionsPanel(view, menu);
  }

  @Override
  public void onClick(View arg0) {
    super.onClick(arg0);
  }

  @Override
  public void callBack(String word, int id, String url) {
    // A node can carry several URLs separated by whitespace; one URL opens directly and several
    // open a chooser dialog.
    if (!url.equals("")) {
      String[] group = url.split("\\s+");
      if (group.length == 1) {
        openWebPage(url);
      } else if (group.length > 1) {
        dialogUrls.setUrls(group);
        dialogUrls.show(fm, "dialog");
      }
    }
  }
  
  public void openWebPage(String url){
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    startActivity(intent);
  }

  ActionBar ab;
  boolean isPelredorUser;
  boolean isEditMode;
  DialogGraphBgColor dialogSetStepBgColor;
  DialogSetCollumn dialogSetCollumn;
  
  String recTitle, recCont;
  JSONObject recJson;
  boolean isRecommend;
  DialogUrls dialogUrls = new DialogUrls();
  int maxLevel = -1;

  @Override
  public void onSaveStart() {
    dialogLoading.show(fm, "dialog");
  }

  @Override
  public void onSaveEnd(File bmFile, boolean isSaveToShare) {
    dialogLoading.dismiss();
    Utils.getInstance().shareImg(bmFile, isSaveToShare);
  }

  @Override
  public void onSaveFailed() {
    dialogLoading.dismiss();
    Utils.getInstance().makeToast(R.string.feedback_out_of_memory);
  }
  
  /**
   * Set by onEdit when the node editor opens, so further taps are ignored until setLock(false) is
   * called.
   */
  boolean lock;
  public void setLock(boolean locked){
    lock = locked;
  }
  
  /**
   * end is the inclusive index of the last character replaced. For example, with cont "!a!bb!c",
   * start 2 and end 4, the text becomes "!a" + node + "!c".
   */
  public void updateGraph(String node, int start, int end, String cont, String title){
    if (start < end) {
      int i = end;
      // If end is past the last character, the replaced part runs to the end of cont and the kept
      // tail is empty.
      if (end + 1 > cont.length()) {
        i = cont.length() - 1;
      }
      String[] temp = {cont.substring(0, start), cont.substring(i + 1, cont.length())};
      String result = Utils.formatCont((temp[0] + node + temp[1]).replaceAll("\n", ""));
      try {
        Utils.updateMapData(tid, title, result);
        String jsonStr = Structure.structurelizeData(result, title).toString();
        app.setSpString(R.string.key_transfer_map, jsonStr);
        // The saved JSON is parsed again so that a JSONException skips renew.
        new JSONObject(jsonStr);
        if (stv != null) {
          stv.renew(Utils.getTransferMap());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  public void onEdit(int start) {
    MLog.e("", "start=" + start);
    // -1 is treated as the start of the text, and anything lower is ignored.
    if (start < -1){
      return;
    }
    if (start == -1){
      start = 0;
    }
    if (isEditMode && !lock) {
      lock = true;
      DBManager db = DBManager.getInstance();
      // tid is an int, so concatenating it into the selection cannot add other SQL.
      Cursor c = db.getmDB().query("my_map", new String[] { "_id", "title", "cont", "folder" }, "_id=" + tid, null, null, null, null);
      c.moveToFirst();
      if (c.getCount() > 0) {
        String cont = c.getString(c.getColumnIndex("cont"));
        String title = c.getString(c.getColumnIndex("title"));
        // Only the text from the tapped offset onward is searched, so the first node found there
        // is the tapped one.
        String temp = cont.substring(start);
        // The full-width exclamation mark is normalised to '!' so that both forms mark node
        // levels.
        temp = temp.replaceAll("！", "!");
        temp = temp.replaceAll("\n", "");
        temp = temp + "!";
        // The pattern matches one or more '!' followed by non-'!' text, but only if another '!'
        // follows; the '!' appended above lets the last node match. For example, "!!child!next!"
        // yields "!!child".
        Pattern p = Pattern.compile("!!*[^!]+(?=!)");
        Matcher m = p.matcher(temp);
        String node = "";
        if (m.find()) {
          node = m.group();
        }
        DialogEditNode dialogEditNode = new DialogEditNode();
        Bundle args = new Bundle();
        args.putString("node", node);
        args.putInt("start", start);
        args.putString("full", cont);
        args.putString("title", title);
        dialogEditNode.setArguments(args);
        dialogEditNode.show(fm, "DialogEditNode");
        c.close();
      } else {
        c.close();
        lock = false;
      }
    }
  }
}
