/*
 * Shows the maps whose remind column is greater than 1, using the list state of
 * MapsListBaseActivity (maps, maps_manager, db, updateList). Each time the activity resumes or
 * restores its state, an AsyncDB task clears the shared maps list and refills it from a query in
 * the background. It then refreshes the list on the UI thread and shows a tip when no row matched.
 */
package com.pelredor.whatson.easymindmap;

import android.app.ActionBar;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import com.pelredor.whatson.easymindmap.models.EMap;

public class RemindsActivity extends MapsListBaseActivity{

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
            // The title is the fourth entry of the menu_root string array.
            ab.setTitle(getResources().getStringArray(R.array.menu_root)[3]);
        }
        setContentView(R.layout.activity_maplist);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so remind changes made in other screens show when the user
        // comes back.
        AsyncDB async = new AsyncDB();
        async.execute("");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restore also starts a reload, independent of the one in onResume.
        AsyncDB async = new AsyncDB();
        async.execute("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * The string parameter is never read; the result is 1 when the query returned at least one row
     * and 0 otherwise.
     */
    private class AsyncDB extends AsyncTask<String, String, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // The list is cleared before the query, so results from the last run never mix with
            // new ones.
            maps.clear();
            int result = 0;
            Cursor c = db.getmDB().rawQuery("select _id from maps where remind>1", null);
            if(c.getCount()!=0){
                c.moveToFirst();
                while(!c.isAfterLast()) {
                    // Each _id is turned into a full map through maps_manager.getMapById, so maps
                    // keeps the query's row order.
                    EMap map = maps_manager.getMapById(c.getInt(c.getColumnIndex("_id")));
                    maps.add(map);
                    c.moveToNext();
                }
                c.close();
                result = 1;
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
            // A result of 0 shows the tip, but updateList still runs, so an emptied list is drawn.
            if(result == 0){
                app.Tip(R.string.feedback_no_reminds_today);
            }
            updateList();
        }
    }
}
