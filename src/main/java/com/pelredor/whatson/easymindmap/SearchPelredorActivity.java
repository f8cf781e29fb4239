/*
 * Searches remote dblog entries by tag through WebUtils and pages through the results, then either
 * opens an entry or returns a link to the caller. A search needs a non-empty stored nickname;
 * without one, the login dialog shows instead. poccessSearch sends a GET for the current page and
 * marks the request "refresh" or "continue" in others. requsetOnSuccess reads the call's others
 * header, advances page, and posts to the handler the clearing or appending of arr and then
 * REQUEST_SEARCH. The handler then updates the footer, list and scroll position and dismisses the
 * loading dialog, and it also acts on VIEW and SELECT messages.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelredor.whatson.easymindmap.adapter.DblogsListAdapter;
import com.pelredor.whatson.easymindmap.dialog.DialogLoading;
import com.pelredor.whatson.easymindmap.dialog.DialogLogin;
import com.pelredor.whatson.easymindmap.models.DblogItem;
import com.pelredor.whatson.easymindmap.utils.WebUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchPelredorActivity extends BaseFragmentActivity implements TextView.OnEditorActionListener, WebUtils.RequestCallback {
    /**
     * Result code passed to setResult when a selected entry's link is returned to the caller.
     */
    public static final int RESULT_LINK = 0x1001;
    /**
     * Handler message codes whose arg1 is a position in arr: VIEW opens that entry and SELECT
     * returns its link.
     */
    public static final int VIEW = 0;
    public static final int SELECT = 1;
    public static final int REQUEST_SEARCH = 0x33b;

    Handler handler;
    DblogsListAdapter adapter;
    /**
     * Shared with the adapter; requsetOnSuccess has the UI thread clear it on a refresh and append
     * each new page to it.
     */
    ArrayList<DblogItem.DblogItemBean> arr = new ArrayList<>();
    AutoCompleteTextView actv_search;
    ListView lv_search;
    DialogLogin dialogLogin;
    View ll_more;
    ImageView iv_del;
    String currentStr = "";
    /**
     * Index of the next page to request; it is reset to 0 on a refresh and advanced only when a
     * reply has items. For example, a new search asks for page 0, a reply of 10 items sets page to
     * 1, and "more" then asks for page 1.
     */
    int page = 0;
    public final static String TAG = "SearchPelredorActivity";
    /**
     * The launching intent is kept so setResponse can attach its extras to it and return it.
     */
    Intent intent;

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
            ab.setTitle(R.string.page_title_search_pelredor);
        }
        intent = getIntent();
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                case VIEW:
                    viewDblog(msg.arg1);
                    break;
                case SELECT:
                    setResponse(msg.arg1);
                    break;
                case REQUEST_SEARCH:
                    // arg1 is the number of new items and arg2 the index of the first one, so the
                    // list scrolls to the new page; with 20 old items and 10 new, arr has 30 and
                    // the list jumps to 20.
                    setFooterView(false, msg.arg1);
                    adapter.notifyDataSetChanged();
                    lv_search.setSelection(msg.arg2);
                    dialogLoading.dismiss();
                    break;
                default:
                    break;

                }
            }
        };
        // The adapter is created before setView, which attaches it to the list.
        adapter = new DblogsListAdapter(this, arr, handler);
        setContentView(R.layout.activity_search_pelredor);
        setView();
    }

    private void setView(){
        lv_search = (ListView)findViewById(R.id.lv_search);
        View footer = LayoutInflater.from(this).inflate(R.layout.footer_more, null);
        // The footer is added before setAdapter, as older ListView versions require.
        lv_search.addFooterView(footer);
        lv_search.setDivider(null);
        lv_search.setDividerHeight(10);
        lv_search.setAdapter(adapter);
        ll_more = footer.findViewById(R.id.ll_more);
        ll_more.setOnClickListener(this);
        // Starts with "more" hidden; after each reply it shows only when that reply had at least
        // one item.
        setFooterView(true, 0);

        iv_del = (ImageView)findViewById(R.id.iv_del);
        setSvg(R.id.iv_del, R.raw.btn_del_gray);

        actv_search = (AutoCompleteTextView)findViewById(R.id.actv_search);
        actv_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        actv_search.setOnEditorActionListener(this);
    }

    /**
     * 设置翻页按钮
     * @param is_initial 是否为初始化模式
     * @param total 本次搜索返回的结果数
     */
    private void setFooterView(boolean is_initial, int total){
        if(is_initial){
            ll_more.setVisibility(View.GONE);
        }
        if(total == 0){
            ll_more.setVisibility(View.GONE);
        }else{
            ll_more.setVisibility(View.VISIBLE);
        }
    }

    private void viewDblog(int pos){
        DblogItem.DblogItemBean dblog = arr.get(pos);
        Intent intent = new Intent(this, DblogActivity.class);
        intent.putExtra("dblog_id", dblog._id);
        startActivity(intent);
    }

    private void setResponse(int pos){
        Bundle b = new Bundle();
        DblogItem.DblogItemBean dblog = arr.get(pos);
        String url = getString(R.string.attach_link);
        // Inserts an entry link built from dblog._id just before the " ]" ending of the
        // attach_link string.
        url = url.replace(" ]", "www.site.example/dblog?id="+dblog._id+" ]");
        b.putString("pelredor", url);
        intent.putExtras(b);
        setResult(RESULT_LINK, intent);
        finish();
    }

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
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.iv_del:
                actv_search.setText("");
                break;
            case R.id.ll_more:
                // "More" continues from the current page without clearing arr.
                poccessSearch(false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH && isValid()){
            // An empty stored nickname counts as not signed in and opens the login dialog instead
            // of searching.
            if(!app.getStr(R.string.key_user_nick_name).equals("")){
                poccessSearch(true);
            }else{
                if(dialogLogin == null){
                    dialogLogin = new DialogLogin();
                }
                dialogLogin.show(fm, "dialog");
            }
        }
        return false;
    }

    public void poccessSearch(boolean isRefresh){
        // The loading dialog is created once and shown before each request; the REQUEST_SEARCH
        // handler case dismisses it, or requestOnError when the request fails.
        if(dialogLoading == null){
            dialogLoading = new DialogLoading();
        }
        dialogLoading.show(fm, "DialogLoading");

        if(isRefresh){
            page = 0;
        }
        // The word is read again from the field and put into the query string as typed.
        String word = actv_search.getText().toString().trim();
        WebUtils.Request_params params = new WebUtils.Request_params();

        params.api = "mindapi";
        params.method = "get";
        params.url = "search?type=1&tags=" + word + "&page=" + page;
        params.request_code = REQUEST_SEARCH;
        params.others = isRefresh?"refresh":"continue";

        WebUtils.getInstance(this).sendRequest(params, this);
    }

    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        // The others header carries the refresh or continue mark set in poccessSearch, so a
        // refresh replaces arr and a continue appends to it, on the UI thread.
        final boolean isRefresh = call.request().header("others").equals("refresh");
        if(result == null){ // a reply without a data list
            return requestOnError(call, null);
        }
        final ArrayList<DblogItem.DblogItemBean> items = new ArrayList<>();
        DblogItem.DblogItemBean dblog_item;
        try {
            JSONArray jarr = new JSONArray(result);
            final int len = jarr.length();
            for(int i=0;i<len;i++){
               dblog_item =  DblogItem.json2bean(jarr.getJSONObject(i));
                items.add(dblog_item);
            }
            // An empty page shows a tip and leaves page unchanged; the message is still sent with
            // arg1 0, which hides "more".
            if(len == 0){
                app.Tip(R.string.feedback_no_more_pelredor);
            }else{
                page++;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(isRefresh){
                        arr.clear();
                    }
                    arr.addAll(items);
                    Message msg = handler.obtainMessage();
                    msg.what = REQUEST_SEARCH;
                    msg.arg1 = len;
                    msg.arg2 = arr.size() - len;
                    msg.sendToTarget();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            requestOnError(call, null);
        }
        return false;
    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialogLoading.dismiss();
            }
        });
        return false;
    }
}
