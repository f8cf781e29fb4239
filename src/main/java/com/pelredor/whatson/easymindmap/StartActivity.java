/*
 * Splash screen that prepares app state before opening MainActivity. onCreate starts AsyncUpdate,
 * which shows a loading dialog and waits in the background until the database file and the folders
 * table exist. It then fills in default preferences, loads today's reminder ids into remindIds and
 * moves old folder and map data into the current stores. When the task finishes, the app either
 * posts LETS_GO after 1.5 seconds or, if a local password is set, asks for it first. checkPass
 * reports that answer, and the handler launches MainActivity with the reminder ids.
 */
package com.pelredor.whatson.easymindmap;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.pelredor.whatson.easymindmap.dataObj.Constant;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogFillPass;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FileUtils;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MTimeUtils;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.StringTools;
import com.pelredor.whatson.easymindmap.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseFragmentActivity {
	private DBManager db;
	private MapsManager maps_manager = new MapsManager();
	/**
	 * Written on the background thread in doInBackground and read later by the handler on the main
	 * thread when MainActivity is started.
	 */
	private ArrayList<Integer> remindIds = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);

		setSvg(R.id.iv_center, R.raw.logo_preface);
		db = DBManager.getInstance();
		
		MobclickAgent.updateOnlineConfig( this );

		AsyncUpdate update = new AsyncUpdate();
		update.execute();
	}
	
	/**
	 * 版本更新后，一些变量需要同步
	 * **/
	private void updateVal(){
		// Folder conversion runs at most once. A JSONException, such as an unparsable stored
		// string, also marks it done. Valid JSON without a "list" entry leaves the flag false, so
		// the check runs again on the next start.
		boolean is_finish_folders_convert = app.getBool(R.string.key_finish_convert_folders);
		if(!is_finish_folders_convert){
			String fdstr = app.getStr(R.string.key_folders);
			JSONObject json;
			try {
				json = new JSONObject(fdstr);
				if(json.has("list") && !json.isNull("list")){
					FoldersManager f_manager = FoldersManager.getInstance(this);
					JSONArray arr = json.getJSONArray("list");
					int len = arr.length();
					for(int i = 0; i < len; i++)
						f_manager.addFolder(arr.getJSONObject(i).getString("name"), false);
					
					app.setBool(R.string.key_finish_convert_folders, true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				/**
				 * 如果没有folders
				 * **/
				app.setBool(R.string.key_finish_convert_folders, true);
				
			}
			
		}
		
		
		// Maps are copied from the my_map table into MapsManager. An empty table never sets the
		// flag, so this query repeats on every start.
		if(!app.getBool(R.string.key_finish_covert_maps)){
			Cursor c = db.getmDB().rawQuery("select * from my_map", null);
			if(c.getCount() == 0){
				c.close();
				//如果本身没有map
				
			} else {
				MapsManager maps_manager = new MapsManager();
				FoldersManager f_manager = FoldersManager.getInstance(this);
				ArrayList<EMap> maps = new ArrayList<>();
				c.moveToFirst();
				while(!c.isAfterLast()){
					EMap map = new EMap();
					map.title = c.getString(c.getColumnIndex("title"));
					map.content = c.getString(c.getColumnIndex("cont"));
					map.tags = StringTools.string2list(c.getString(c.getColumnIndex("tags")));
					map.posx = c.getString(c.getColumnIndex("posx"));
					map.posy = c.getString(c.getColumnIndex("posy"));
					map.first_level = c.getString(c.getColumnIndex("firstlevel"));
					map.gmode = Integer.parseInt(c.getString(c.getColumnIndex("gmode")));
					// Folders are matched by name, which is why folder conversion runs first in
					// this method.
					map.folder = f_manager.findIdByName(c.getString(c.getColumnIndex("folder")));
					// Old rows carry no timestamps here, so both times are set to the moment of
					// conversion.
					map.created_at = map.updated_at = MTimeUtils.getCurrentSeconds();
					maps.add(map);
					c.moveToNext();
				}
				c.close();
				maps_manager.createMaps(maps);
				app.setBool(R.string.key_finish_covert_maps, true);
			}
		}
	}
	
	private void initVal(){
		/**
		 * 备份路径
		 * */
		FileUtils.initialDir();

		// A stored -1 is treated as never set throughout this method and is replaced by a default
		// that is saved back.
		int ency = app.getInt(R.string.key_prefer_ency);
		if (ency == -1) {
			app.setInt(R.string.key_prefer_ency, 0);
		}

		db = DBManager.getInstance();

		Constant.isNewSDK = Utils.getAndroidSDKVersion() > 17;
		// 初始化工具类
		Utils.getInstance().initUtils(this);

		FoldersManager.getInstance(this).initDefaultFolder();

		int bg_color_id = app.getInt(R.string.key_bg_color_id);
		if (bg_color_id == -1) {
			bg_color_id = 0;
			app.setInt(R.string.key_bg_color_id, bg_color_id);
		}

		int input_mode = app.getInt(R.string.key_input_mode);
		if (input_mode == -1) {
			input_mode = 0;
			app.setInt(R.string.key_input_mode, input_mode);
		}

		String colorsetting = app.getStr(R.string.key_color_set);
		Utils.getInstance().recoverColorSet(colorsetting);

		int nodegraphid = app.getInt(R.string.key_node_graph_id);
		if (nodegraphid == -1) {
			nodegraphid = 0;
			app.setInt(R.string.key_node_graph_id, nodegraphid);
		}

		// The stored id wraps around the available node resources; with five resources, a stored 7
		// becomes 2. Id 0 leaves the node bitmaps untouched, while other ids build a full-size
		// bitmap plus 0.8 and 0.5 scaled copies.
		nodegraphid = nodegraphid % Constant.nodesRes.length;
		if(nodegraphid > 0 ){
			Constant.nodebm = Utils.getInstance().createBm(
					Constant.nodesRes[nodegraphid]);
			Constant.nodebmmid = Utils.getInstance().resizeBm(
					Constant.nodebm, 0.8f, 0.8f, 60);
			Constant.nodebmsmall = Utils.getInstance().resizeBm(
					Constant.nodebm, 0.5f, 0.5f, 60);
		}

		int collumnofstepgraph = app.getInt(R.string.key_collumn_of_step_graph);
		if (collumnofstepgraph == -1) {
			collumnofstepgraph = 4;
			app.setInt(R.string.key_collumn_of_step_graph, collumnofstepgraph);
		}

		int stepbgcolorset = app.getInt(R.string.key_step_graph_bgcolor_set);
		if (stepbgcolorset == -1) {
			stepbgcolorset = 0;
			app.setInt(R.string.key_step_graph_bgcolor_set, stepbgcolorset);
		}

		int searchtype = app.getInt(R.string.key_search_type);
		if (searchtype == -1) {
			searchtype = 0;
			app.setInt(R.string.key_search_type, searchtype);
		}
		
		// Only on first run with an empty topic string, this subscribes to every topic and stores
		// one "1" per topic, so three topics give "111".
		if(app.getStr(R.string.key_radio_topic).equals("")){
			String[] topics = getResources().getStringArray(R.array.radio_topic);
			String flags = "";
			int count = 0;
			for(String s : topics){
				flags += "1";
				MiPushClient.subscribe(this, topics[count++], null);
			}
			app.setStr(R.string.key_radio_topic, flags);
		}
	}
	
	/**
	 * A correct password moves on at once, without the 1.5-second delay. A wrong one shows a toast
	 * and a fresh password dialog, so the user stays on this screen until they succeed.
	 */
	public void checkPass(boolean isCorrect){
		if(isCorrect){
			handler.sendEmptyMessage(LETS_GO);
		}else{
			Utils.getInstance().makeToast(R.string.feedback_wrong_pw);
			DialogFillPass dialogFillPw = new DialogFillPass();
			dialogFillPw.show(fm, "dialog");
		}
	}
	
	
	
	private class AsyncUpdate extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismisses only if the dialog is still attached. Dismissing with state loss allowed
			// avoids a crash if the activity has already saved its state.
			if(dialogLoading.isAdded())
				dialogLoading.dismissAllowingStateLoss();
			if(app.getStr(R.string.key_user_local_pass).equals("")){
				Message msg = handler.obtainMessage();
				msg.what = LETS_GO;
				handler.sendMessageDelayed(msg, 1500);
			} else {
				DialogFillPass dialogFillPw = new DialogFillPass();
				dialogFillPw.show(fm, "dialog");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialogLoading.show(fm, "dialog");
		}

		@Override
		protected Void doInBackground(Void... params) {
			while(!db.checkDataBaseExists("pelredor_mindmap.db"));
			while(!db.checkTableExists("folders"));
			// initVal runs before updateVal so utilities, the default folder and preference
			// defaults are ready before old data is converted.
			initVal();
			remindIds = maps_manager.getTodayRemindsIds();
			updateVal();
			return null;
		}
		
	}
	
	/**
	 * Message code 4096, used both for the delayed post and for checkPass.
	 */
	private static final int LETS_GO = 1 << 12;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LETS_GO:
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				// Passes the reminder ids gathered in the background; finish then removes the
				// splash from the back stack.
				intent.putIntegerArrayListExtra("remindIds", remindIds);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

}
