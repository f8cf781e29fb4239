/*
 * Searches local maps by tag or by title and shows the matches in the shared maps list. The search
 * type is stored in app under key_search_type. setSearchCont writes it and switches the hint and
 * the autocomplete adapter, and AsyncSearch reads it again when it builds the query. A search
 * starts from the keyboard search action or from a "tag" extra in the launching intent. isValid
 * captures the trimmed text and hides the keyboard. AsyncSearch then runs a LIKE query, filters
 * for exact tags when isVague is false in tag mode, fills maps and calls updateList.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.dialog.DialogSearchMode;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.util.ArrayList;

public class SearchActivity extends MapsListBaseActivity implements TextView.OnEditorActionListener, DatePickerDialog.OnDateSetListener {
    /**
     * Values stored under key_search_type; AsyncSearch compares only with SEARCH_TAGS, so any
     * other stored value searches the title column.
     */
    public final static int SEARCH_TAGS = 0;
    public final static int SEARCH_TITLE = 1;

    AutoCompleteTextView actv_search;
    ImageView iv_del;
    ArrayAdapter<String> searchAdapter;
    String currentStr;
    /**
     * Starts false, so exact tag filtering applies until setVague(true) is called.
     */
    boolean isVague;
    DialogSearchMode dialogSearchMode;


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
            ab.setTitle(R.string.page_search);
        }
        setContentView(R.layout.activity_search);
        iv_del = (ImageView)findViewById(R.id.iv_del);
        setSvg(R.id.iv_del, R.raw.btn_del_gray);

        actv_search = (AutoCompleteTextView)findViewById(R.id.actv_search);
        actv_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        actv_search.setOnEditorActionListener(this);
        // The autocomplete list is built from all known tags; when there are none, searchAdapter
        // stays null and tag mode installs a null adapter.
        ArrayList<String> tags = Utils.getAllTags();
        if(tags.size()>0){
            String[] tagsStrs = new String[tags.size()];
            int len = tags.size();
            for(int i=0;i<len;i++){
                tagsStrs[i] = tags.get(i);
            }
            searchAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, tagsStrs);
            actv_search.setThreshold(0);
            actv_search.setAdapter(searchAdapter);
        }
        // Must run after searchAdapter is built, because tag mode installs it; this restores the
        // search type saved from the last use.
        setSearchCont(app.getInt(R.string.key_search_type));

        Bundle b = getIntent().getExtras();
        // A "tag" extra forces tag mode, saves it as the stored type, and runs the search at once.
        if(b!=null && b.containsKey("tag")){

            setSearchCont(SEARCH_TAGS);
            actv_search.setText(b.getString("tag"));
            if(isValid()){
                new AsyncSearch().execute(actv_search.getText().toString().trim());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Besides returning whether the trimmed text is non-empty, this stores it in currentStr and
     * toggles the soft keyboard; text of only spaces counts as empty.
     */
    private boolean isValid(){
        currentStr = actv_search.getText().toString().trim();
        if(!currentStr.equals("")){
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_option:
                // The mode dialog is created once and reused on later taps.
                if(dialogSearchMode == null){
                    dialogSearchMode = new DialogSearchMode();
                }
                dialogSearchMode.show(fm, "DialogSearchMode");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.search, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.iv_del:
                actv_search.setText("");
                break;
            default:
                break;
        }
    }


    public boolean isVague() {
        return isVague;
    }

    public void setVague(boolean isVague) {
        this.isVague = isVague;
    }
    /**
     * Reads the stored value rather than a field, so it reflects the last setSearchCont call even
     * from an earlier launch.
     */
    public int getSearchCont() {
        return app.getInt(R.string.key_search_type);
    }

    public void setSearchCont(int searchCont) {
        app.setInt(R.string.key_search_type, searchCont);
        // Only SEARCH_TAGS and SEARCH_TITLE change the hint and adapter; any other value is stored
        // but leaves the view as it was.
        switch(searchCont){
            case SEARCH_TAGS:
                actv_search.setHint(R.string.hint_search_tag);
                actv_search.setAdapter(searchAdapter);
                break;
            case SEARCH_TITLE:
                actv_search.setHint(R.string.hint_search_title);
                actv_search.setAdapter(null);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH && isValid()){
            new AsyncSearch().execute(actv_search.getText().toString().trim());
        }
        // Returns false, so the action is not reported as consumed.
        return false;
    }

    private class AsyncSearch extends AsyncTask<String, Boolean, Integer> {
        DBManager db = DBManager.getInstance();
        /** The matches, moved into maps on the UI thread, where the grid reads maps. */
        ArrayList<EMap> found = new ArrayList<EMap>();

        @Override
        protected Integer doInBackground(String... params) {
            int result = 0;
            // Only the column name is joined into the SQL, and it is always one of two fixed
            // names; the word goes in as a bound parameter wrapped in %, so "art" matches tags
            // such as "smart,work".
            String cont = app.getInt(R.string.key_search_type) == SEARCH_TAGS?"tags":"title";
            String words = params[0];
            Cursor c = db.getmDB().rawQuery("select _id,tags from maps where "+cont+" like ? order by _id desc", new String[]{"%" + words + "%"});
            if(c.getCount()!=0){
                c.moveToFirst();
                while(!c.isAfterLast()){
                    EMap map = maps_manager.getMapById(c.getInt(c.getColumnIndex("_id")));
                    // The tags column is split on commas; a null column gives a null array, which
                    // sends the map to the add-all branch even in exact mode.
                    String[] tags_group = c.getString(c.getColumnIndex("tags"))!=null?c.getString(c.getColumnIndex("tags")).split(","):null;
                    // exact tag mode keeps only maps having a tag equal to the search word
                    if(!isVague && tags_group!=null && cont.equals("tags")){
                        for(String s:tags_group){
                            // The word passes through setEscapeWordForDB before it is compared
                            // with each stored tag, read without its '#' marks.
                            if(s.replaceAll("#", "").equals(Utils.setEscapeWordForDB(words))){
                                found.add(map);
                            }
                        }
                    }else{
                        found.add(map);
                    }
                    c.moveToNext();
                }
                c.close();
                // The result is 1 when some map is kept, so exact filtering that keeps none also
                // shows the empty-result toast.
                result = found.size()>0?1:0;
            }else{
                c.close();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            maps.clear();
            maps.addAll(found);
            if(result == 0){
                // The toast text depends on the stored search type at the time the task finishes.
                if(app.getInt(R.string.key_search_type) == SEARCH_TAGS){
                    Utils.getInstance().makeToast(R.string.feedback_no_result_with_this_tag);
                }else{
                    Utils.getInstance().makeToast(R.string.feedback_no_result_with_this_word);
                }
            }
            updateList();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        super.onDateSet(view, year, monthOfYear, dayOfMonth);
    }
}
