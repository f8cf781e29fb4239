/*
 * Lets the user write a mind map as lines that start with runs of exclamation marks, where the run
 * length gives the level, then saves it as a new or updated map record and opens its graph page.
 * The intent's "type" extra sets flag, and pocessData fills the EMap from shared text, extras or
 * the database before displayModel copies it into the views. Volume keys set keyStatus and
 * totalSub, and the next Enter uses them to choose how many marks addMark inserts. Every text
 * change stores a draft, and a successful save clears it. Saving runs validateData,
 * isDuplicateTitle, Structure and MapsManager in that order.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogConfirmFinish;
import com.pelredor.whatson.easymindmap.dialog.DialogEditTags;
import com.pelredor.whatson.easymindmap.dialog.DialogFolders;
import com.pelredor.whatson.easymindmap.dialog.DialogSetGraphMode;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.FoldersManager;
import com.pelredor.whatson.easymindmap.utils.MTimeUtils;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this activity is for creating or editing map record.<br>
 * When create, there are 2 ways to do:<br>
 * 1. by input data directly<br>
 * 2. by receiving shared data from other app.<br>
 */
public class SubmitActivity extends BaseFragmentActivity implements TextWatcher, AdapterView.OnItemClickListener {

	/**
	 * Values of the "type" extra kept in flag. FLAG_CREATE_NEW equals NO_K, so an intent without
	 * "type" is handled as creating a new map.
	 */
	public final static int FLAG_CREATE_NEW = -1;
	public final static int FLAG_EDIT = 1;
	public final static int FLAG_EDIT_POSITION = 2;
	public final static int FLAG_CREATE_ENCY = 3;
	public final static int FLAG_SAVE_REC = 0;

	/**
	 * States of keyStatus. Volume keys set them and Enter reads them to pick the depth of the next
	 * line.
	 */
	private final static int NO_K = -1;
	private final static int K_UP = 0;

	private final static int K_DOWN = 1;

	/**
	 * Extra level added after volume-down, and also the smallest depth a volume-up Enter can
	 * produce.
	 */
	private final static int MORE = 1;
	/**
	 * Request code for SearchPelredorActivity. onActivityResult also requires the same value as the
	 * result code.
	 */
	private static final int GET_PELREDOR = 0x1001;

	private static final int CREATEMAP = 0x0000;
	EditText et_map;
	EditText et_title;

	TextView tv_tag_num;

	TextView tv_folder;

	TextView tv_gmode;
	ActionBar ab;

	/**
	 * Volume-up presses since the last volume-down or plain Enter. Each press makes the next K_UP
	 * Enter one level shallower.
	 */
	int totalSub;
	private int editposition;
	//for data receive method
	private int flag;

	/**
	 * Holds NO_K, K_UP or K_DOWN. addMark puts it back to NO_K, so a volume key affects only one
	 * Enter.
	 */
	private int keyStatus = NO_K;
	private JSONObject resultjson = new JSONObject();
	/**
	 * List shown in the tag dialog and copied into map.tags on save.
	 */
	ArrayList<String> tags = new ArrayList<String>();
	private DBManager db;

	DialogSetGraphMode dialogSetGraphMode;
	DialogEditTags dialogEditTags;
	DialogFolders dialogfolders = new DialogFolders();

	DialogConfirmFinish dialogConfirmFinish = new DialogConfirmFinish();
	private MapsManager maps_manager;

	private FoldersManager folders_manager;

	private EMap map;
	private String[] gmodeStrs;

	/**
	 * Trimmed content with full-width marks turned into '!'. validateData writes it and
	 * structurelizeData reads it, so validation must run first.
	 */
	private String oriStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit);

		ab = getActionBar();
		if (ab != null){
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setHomeButtonEnabled(true);
			ab.setIcon(R.drawable.logo48);
		}

		setSvg(R.id.iv_unfold, R.raw.folder);
		setSvg(R.id.iv_tag_num, R.raw.tag);
		setSvg(R.id.iv_gmode,R.raw.settings);
		setSvg(R.id.iv_add_one, R.raw.btn_level1);
		setSvg(R.id.iv_add_two, R.raw.btn_level2);
		setSvg(R.id.iv_add_three,R.raw.btn_level3);
		setSvg(R.id.iv_add_emphasis, R.raw.btn_emphasis);
		setSvg(R.id.iv_add_tlink,R.raw.btn_tlink);

		et_title = (EditText) findViewById(R.id.et_title);
		et_map = (EditText) findViewById(R.id.et_map);
		et_title.addTextChangedListener(this);
		et_map.addTextChangedListener(this);

		tv_folder = (TextView) findViewById(R.id.tv_folder_name);
		tv_folder.setOnClickListener(this);

		tv_tag_num = (TextView) findViewById(R.id.tv_tag_num);
		tv_tag_num.setOnClickListener(this);

		tv_gmode = (TextView) findViewById(R.id.tv_gmode);
		tv_gmode.setOnClickListener(this);



		db = DBManager.getInstance();
		maps_manager = new MapsManager();
		folders_manager = FoldersManager.getInstance(this);
		map = new EMap();	
		// Default folder and graph mode are set before pocessData, which may override them or
		// replace map entirely.
		map.folder = getDefaultFolder();
		map.gmode = 1;

		gmodeStrs = getResources().getStringArray(R.array.map_mode);
		// The mark tip is shown once, and the stored flag stops it on later openings.
		if(!app.getBool(R.string.key_add_exclamatoy)){
			Utils.getInstance().makeToast(R.string.tip_manual_add_exclamatory);
			app.setBool(R.string.key_add_exclamatoy, true);
		}
		// flag must be read before pocessData, whose branches depend on it and which may change it
		// to FLAG_SAVE_REC. displayModel is skipped when pocessData returns false.
		flag = getIntent().getIntExtra("type", NO_K); 
		if(pocessData(getIntent())){
			displayModel();
		}
	}

	private void displayModel() {
		int create_mode = app.getInt(R.string.key_input_mode);
		// Modulo 2 maps any stored input mode to 0, which shows the mark buttons, or 1, which
		// hides them.
		create_mode = create_mode%2;

		if(create_mode == 0){
			findViewById(R.id.cont_excalmatory).setVisibility(View.VISIBLE);
		}else if(create_mode == 1){
			findViewById(R.id.cont_excalmatory).setVisibility(View.GONE);
		}
		et_title.setText(map.title);
		et_map.setText(map.content);
		tv_folder.setText(folders_manager.getNameById(map.folder));
		tv_gmode.setText(gmodeStrs[map.gmode]);
		tags = map.tags;
		tv_tag_num.setText(map.tags.size()+"");
		tv_gmode.setText(gmodeStrs[map.gmode]);
		if(flag == FLAG_EDIT){
			ab.setTitle(R.string.page_title_edit);
		}else if(flag == FLAG_EDIT_POSITION){
			ab.setTitle(R.string.page_title_edit);
			// Clamped again after the text is set, so the selection stays inside the content. For
			// example, start 50 on 20 characters becomes 19.
			if(editposition > map.content.length() -1 ){
				editposition = map.content.length() -1;
			}
			et_map.setSelection(editposition);
			et_map.requestFocus();
		}else if(flag == FLAG_SAVE_REC){
			ab.setTitle(R.string.page_title_save_rec);
		}else if(flag == FLAG_CREATE_NEW || flag == FLAG_CREATE_ENCY){
			ab.setTitle(R.string.page_title_create);
		}
	}

	/**
	 * process data passed in by the intent, either from this app or shared as plain text from other app
	 * @param intent 
	 * @return false if a previous unsaved input exists when creating
	 */
	private boolean pocessData(Intent intent) {
		boolean ok = true;
		if( intent != null){
			// Shared plain text only sets the content, cleaned by Structure.initData. Title,
			// folder and graph mode keep the defaults from onCreate.
			if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)
					&& intent.getType().equals("text/plain")){
				String text = intent.getExtras().getCharSequence(Intent.EXTRA_TEXT).toString();
				text = Structure.initData(text).trim();
				map.content = text;
			}else{
				Bundle args = intent.getExtras();

				// The extra carries a folder name, which is turned into the id stored in
				// map.folder.
				if(args.containsKey("folder")){
					map.folder = folders_manager.findIdByName(args.getString("folder"));
				}
				if(flag != FLAG_CREATE_NEW){
					// Saved-record and ency flags take title, content and gmode from extras, with
					// gmode defaulting to 1 when absent.
					if(flag == FLAG_SAVE_REC || flag == FLAG_CREATE_ENCY){
						map.title = intent.getStringExtra("title");
						map.content = intent.getStringExtra("content");
						map.gmode = intent.getIntExtra("gmode", 1); 
					}else{
						int _id = intent.getIntExtra("_id",NO_K);
						// An edit-type flag without an _id is handled as saving a record.
						if(_id ==NO_K){
							flag = FLAG_SAVE_REC;
						}else{
							if(flag == FLAG_EDIT){	
								map = maps_manager.getMapById(_id);
							}else if(flag == FLAG_EDIT_POSITION){
								map = maps_manager.getMapById(_id);
								editposition = intent.getIntExtra("start",0);
								if(editposition > map.content.length() -1 ){
									editposition = map.content.length() -1;
								}
								// The content is loaded first so the selection fits it;
								// displayModel sets both again.
								et_map.setText(map.content);
								et_map.setSelection(editposition);
								et_map.requestFocus();
							}else{
								// Any other flag with an _id reports failure when a draft is
								// stored, leaving the fields empty.
								if(!app.getStr(R.string.key_my_last_input).equals("")){
									ok = false;
								}
							}
						}
					}
				}
			}
		}
		return ok;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true so they only set depth and are not passed on. Other keys clear
		// keyStatus and go to the default handling.
		boolean handled = true;
		if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
			keyStatus = K_UP;
			totalSub++;
		}else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){
			keyStatus = K_DOWN;
			totalSub = 0;
		}else{
			keyStatus = NO_K;
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Counts the marks in the last run before the cursor, after turning '!' into the full-width
	 * mark. For "！a\n！！b" with the cursor at the end, the runs are 1 and 2, so it returns 2. With
	 * no mark it returns 0.
	 */
	private int getLastMark() {
		int lastMarkNum = 0;
		String s = et_map.getEditableText().toString();
		int pos= et_map.getSelectionEnd();
		s = s.substring(0,pos);
		s = s.replaceAll("!", "\uff01");
		if(s.contains("\uff01")){
			Pattern pt =Pattern.compile("\uff01+");
			Matcher m = pt.matcher(s);
			// The contains check guarantees at least one match, and the loop keeps the length of
			// the last run.
			lastMarkNum = 1;
			while(m.find()){
				lastMarkNum = m.group().length();
			}
		}
		return lastMarkNum;
	}

	public void clearTempTxt(){
		// Empties the draft that afterTextChanged writes under the same key.
		app.setStr(R.string.key_my_last_input,"");
	}

	public void setFolderName(String name){
		tv_folder.setText(name);
	}


	/**
	 * check if input data is empty.<br>
	 * check if input data starts with exclamatory mark.<br>
	 * check if title is empty.<br>
	 * @return true when validation is passed.
	 */
	private boolean validateData() {
		boolean ok = false;
		oriStr = et_map.getText().toString().trim();
		oriStr = oriStr.replaceAll("\uff01", "!");
		//check for exclatory mark
		String tempStr = oriStr.replaceAll("<--.+-->", "");
		if( tempStr.length()>1 && tempStr.substring(0,1).equals("\n") )
			tempStr = tempStr.replace("\n", "");
		// Order matters: the empty check comes before substring(0,1) runs on the text.
		if(oriStr.equals("")){
			Utils.getInstance().makeToast(R.string.feedback_no_map);
		}else if(!tempStr.substring(0,1).equals("!")){
			Utils.getInstance().makeToast(R.string.feedback_wrong_format);
		}else if(et_title.getText().toString().trim().equals("")){
			Utils.getInstance().makeToast(R.string.feedback_no_title);
		}else{
			ok = true;
		}
		return ok;
	}

	/**
	 * get default folder.
	 * @return folder._id
	 */
	private int getDefaultFolder(){
		FoldersManager folderManager = FoldersManager.getInstance(this);
		folderManager.initDefaultFolder();
		return folderManager.getSortedFolders().get(0)._id;
	}

	/**
	 *  check when input title is duplicated
	 * @return true if duplicated
	 */
	private boolean isDuplicateTitle(){
		String folder = folders_manager.findIdByName(tv_folder.getText().toString().trim()) + "";
		String title = et_title.getText().toString().trim();

		Cursor c;
		// A map whose _id is -1 matches any row with this folder and title. An existing map
		// excludes its own row, so saving it without renaming is not a duplicate.
		if(map._id == -1){
			c= db.getmDB().rawQuery("select folder,title from maps where folder=? and title=?",
					new String[]{folder, title});
		}else{
			c= db.getmDB().rawQuery("select _id,folder,title from maps where folder=? and title=? and _id!="+map._id,
					new String[]{folder, title});
		}
		int count = c.getCount();
		c.close();
		return (count>0);
	}	

	/**
	 * build structure for all input data
	 */
	private void structurelizeData(){
		// Stops with a toast on invalid input or a duplicate title, so nothing is written and the
		// page stays open.
		if(validateData()){
			if(isDuplicateTitle()){
				app.Tip(R.string.feedback_duplicate_map_title);
			}else{
				map.title = et_title.getText().toString().trim();
				// The stored content is the formatted text, while Structure parses the unformatted
				// oriStr.
				map.content = Utils.formatCont(oriStr); 
				try{
					// A JSONException here skips saving, navigation and draft clearing, and only
					// prints the trace.
					resultjson = Structure.structurelizeData(oriStr, et_title.getText().toString().trim());
					// These getters read results of the structurelizeData call just above, so they
					// must come after it.
					map.first_level = Structure.getFirstLevel();
					map.tags = tags;
					map.folder = folders_manager.findIdByName(tv_folder.getText().toString());
					map.posx = Structure.getFirstLevelX();
					map.posy = Structure.getFirstLevelY();
					// New, saved-record and encyclopedia maps start with star, reminder, dblog
					// and pc id cleared and are stamped now, and take the first id createMaps
					// returns for the one-item list.
					if(flag == FLAG_CREATE_NEW || flag == FLAG_SAVE_REC || flag == FLAG_CREATE_ENCY){
						map.created_at = map.updated_at = MTimeUtils.getCurrentSeconds();
						map.star = 0;
						map.remind = 0;
						map.remind_at = 0;
						map.dblog_id = 0;
						map.pc_map_id = "";
						ArrayList<EMap> maps = new ArrayList<EMap>();
						maps.add(map);
						ArrayList<Integer> ids = maps_manager.createMaps(maps);
						map._id = ids.get(0);
					}else if(flag == FLAG_EDIT ||flag == FLAG_EDIT_POSITION){
						// Edits stamp updated_at in seconds and overwrite the existing row.
						map.updated_at = MTimeUtils.getCurrentSeconds();
						maps_manager.updateMap(map);
					}
					FoldersManager.getInstance(this).updateAllCounters();
					Intent intent = null;
					// open the graph page matching the map's graph mode
					switch (map.gmode) {
					case 0:
						intent = new Intent(this, GraphForceDirectedActivity.class);
						break;
					case 1:
						intent = new Intent(this, GraphTreeActivity.class);
						break;
					case 2:
						intent = new Intent(this, GraphStepsActivity.class);
						break;
					case 3:
						intent = new Intent(this, GraphListicleActivity.class);
						break;
					default:
						break;
					}
					if(intent != null){
						intent.putExtra("_id", map._id);
						startActivity(intent);
					}
					app.setStr(R.string.key_my_last_input, "");
					finish();
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * add exclamatory mark into input area at choosed position.
	 * @param count how many exclamatory mark you want to add
	 */
	private void addMark(int count){
		// Counts below 1 insert nothing. If the cursor follows a character other than a newline, a
		// newline is inserted first so the marks start a line: cursor after "！a" with count 2
		// gives "！a\n！！".
		if(count>=1){
			int pos = et_map.getSelectionStart();
			Editable ed = et_map.getEditableText();
			String beforeChar = null;
			// At position 0 there is no previous character, so marks are inserted without a
			// newline.
			if(pos>0){
				beforeChar = ed.toString().substring(pos-1,pos);
			}
			if( beforeChar != null){
				if(beforeChar.equals("\n")){
					ed.insert(pos, getMarks(count));
				}else{
					ed.insert(pos, "\n"+getMarks(count));
				}
			}else{
				ed.insert(pos, getMarks(count));
			}
			et_map.setFocusable(true);
			et_map.setFocusableInTouchMode(true);
			et_map.requestFocus();
			et_map.requestFocusFromTouch();
			// keyStatus is cleared so the next Enter falls back to the last-mark depth.
			keyStatus = NO_K;
		}
	}

	/**
	 * add emphasis mark
	 */
	private void addEmphasis(){
		int pos = et_map.getSelectionStart();
		Editable ed = et_map.getEditableText();
		ed.insert(pos, getString( R.string.attach_start ));
		et_map.setFocusable(true);
		et_map.setFocusableInTouchMode(true);
		et_map.requestFocus();
		et_map.requestFocusFromTouch();
	}

	/**
	 * add link
	 */
	private void addLink(){
		int pos = et_map.getSelectionStart();
		Editable ed = et_map.getEditableText();
		String insertStr = getString(R.string.attach_link);
		// newpos uses the position from before the insert, so the cursor ends two characters
		// before the end of the inserted text.
		int newpos = insertStr.length()+pos-2;
		ed.insert(pos, insertStr);
		et_map.setFocusable(true);
		et_map.setFocusableInTouchMode(true);
		et_map.requestFocus();
		et_map.requestFocusFromTouch();
		et_map.setSelection(newpos);
	}

	/**
	 * add pelredor url
	 */
	private void addLink(String url){
		int pos = et_map.getSelectionStart();
		Editable ed = et_map.getEditableText();
		// The cursor is placed right after the inserted url.
		int newpos = pos+url.length();
		ed.insert(pos, url);
		et_map.setFocusable(true);
		et_map.setFocusableInTouchMode(true);
		et_map.requestFocus();
		et_map.requestFocusFromTouch();
		et_map.setSelection(newpos);

	}

	/**
	 * get exclamatory marks according to acutal input data
	 * @param count
	 * @return String ! * count
	 */
	private String getMarks(int count){
		// Builds count full-width marks and returns an empty string when count is 0 or less.
		String r = "";
		for( int i = 0; i < count; i++ ){
			if( i == 0 ){
				r = "\uff01";
			}else{
				r += "\uff01";
			}
		}
		return r;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			checkBeforeFinish();
			break;
		case R.id.action_save:
			structurelizeData();
			break;
		case R.id.action_add_start:
			addEmphasis();
			break;
		case R.id.action_add_link:
			addLink();
			break;
		case R.id.action_add_pelredor:
			startActivityForResult(new Intent(this, SearchPelredorActivity.class), GET_PELREDOR);
			break;
		default:
			break;
		}
		// Superclass handling runs for every item, including the ones handled here.
		return super.onOptionsItemSelected(item);
	}

	private void checkBeforeFinish() {
		// The check does not trim, so whitespace alone still asks for confirmation before closing.
		if(et_map.getText().toString().equals("")&&et_title.getText().toString().equals("")){
			finish();
		}else{
			dialogConfirmFinish.show(fm,"dialog");
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is handled on key up and returns false, so the activity closes only through
		// checkBeforeFinish.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			checkBeforeFinish();
		}else if(keyCode == KeyEvent.KEYCODE_ENTER ){
			switch (keyStatus) {
			case NO_K:
				// Plain Enter: empty text becomes one mark with the cursor after it. Text already
				// starting with a mark gets a line at the last-mark depth. Other text is wrapped
				// as a first-level line plus a new mark line.
				String s = et_map.getEditableText().toString().trim();
				if(s.equals("")){
					et_map.setText("\uff01");
					et_map.setSelection(s.length()+1);
				}else if( s.substring(0,1).equals("\uff01") || s.substring(0,1).equals("!") ){
					addMark(getLastMark());
				}else{
					// For s "ab", the text becomes "！ab\n！" with five characters, and s.length()+3
					// puts the cursor at its end.
					et_map.setText("\uff01"+s+"\n\uff01");
					et_map.setSelection(s.length()+3);
				}
				totalSub = 0;
				break;
			case K_DOWN:
				addMark(getLastMark()+MORE);
				break;
			case K_UP:
				// With a last mark of 3 and two volume-up presses, this inserts 1 mark. It never
				// goes below MORE.
				addMark(Math.max(MORE, getLastMark()-totalSub));
				break;
			default:
				handled = super.onKeyUp(keyCode, event);
				break;
			}
		}else{
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.create_map, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	private void openTagDialog() {
		// The dialog and its list are created on first open only. New and saved-record maps get a
		// fresh list, and edits hand over the map's own tags list.
		if(dialogEditTags==null){
			dialogEditTags = new DialogEditTags();
			Bundle args = new Bundle();
			if(flag == FLAG_CREATE_NEW || flag == FLAG_SAVE_REC){
				tags = new ArrayList<String>();
			}else{
				tags = map.tags;
			}
			args.putStringArrayList("tags", tags);
			dialogEditTags.setArguments(args);
		}
		dialogEditTags.show(fm,"DialogEditTags");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_add_one:
			addMark(1);
			break;
		case R.id.iv_add_two:
			addMark(2);
			break;
		case R.id.iv_add_three:
			addMark(3);
			break;
		case R.id.iv_add_emphasis:
			addEmphasis();
			break;
		case R.id.iv_add_tlink:
			addLink();
			break;
		case R.id.tv_folder_name:
			dialogfolders.show(fm,"dialog");
			break;
		case R.id.iv_unfold:
			dialogfolders.show(fm,"dialog");
			break;
		case R.id.tv_tag_num:
			openTagDialog();
			break;
		case R.id.iv_tag_num:
			openTagDialog();
			break;
		case R.id.tv_gmode:
			openModeDialog();
			break;
		case R.id.iv_gmode:
			openModeDialog();
			break;
		default:
			break;
		}
	}

	public void setGmode( int mode){
		// The modulo keeps the index inside gmodeStrs. With four names, mode 5 becomes 1.
		map.gmode =  mode%gmodeStrs.length; 
		tv_gmode.setText(gmodeStrs[map.gmode]);
	}

	private void openModeDialog() {
		if(dialogSetGraphMode == null){
			dialogSetGraphMode = new DialogSetGraphMode();
		}
		// Arguments are rebuilt each time so the dialog starts at the current mode.
		Bundle args = new Bundle();
		args.putInt("gmode", map.gmode);
		dialogSetGraphMode.setArguments(args);
		dialogSetGraphMode.show(fm,"DialogSetGraphMode");
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
		String inputstr = et_map.getText().toString().trim();
		String inputtitle = et_title.getText().toString().trim();
		// A draft is stored only while either field has text, so clearing both keeps the previous
		// draft. Values are inserted as typed between single quotes.
		if(!inputstr.equals("")||!inputtitle.equals("")){
			app.setStr(R.string.key_my_last_input, "{'title':'"+inputtitle+"','cont':'"+inputstr+"'}");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 inserts emphasis and row 1 inserts a link, the same as the matching buttons.
		switch (position) {
		case 0:
			addEmphasis();
			break;
		case 1:
			addLink();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The url is inserted only when both the request and result codes equal GET_PELREDOR.
		if( requestCode == GET_PELREDOR && resultCode == GET_PELREDOR ){
			String url = intent.getExtras().getString("pelredor");
			addLink(url);
		}
	}

	public ArrayList<String> getMTags(){
		return tags;
	}

	public void setMTags(ArrayList<String> tags){
		// A null list shows 0 and also sets map.tags to null. A non-null list only updates the
		// counter.
		if(tags == null){
			tv_tag_num.setText("0");
			map.tags = tags;
		}else{
			tv_tag_num.setText(tags.size()+"");
		}
	}

}
