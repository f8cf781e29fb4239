/*
 * The application object. It keeps every setting in one SharedPreferences store, keyed by the text
 * of a string resource, so the get/set family and the older getSp/setSp family read and write the
 * same values. onCreate opens the database, so DBManager.getInstance() works from any field
 * initialiser. Tip shows a short toast and may be called from any thread.
 */
package com.pelredor.whatson.easymindmap;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.utils.Utils;

public class App extends Application {
    private static App app;
    private SharedPreferences sp;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new Handler(Looper.getMainLooper());
        // The database is created here, before any activity builds its fields.
        DBManager.getInstance();
        Utils.getInstance().initUtils(this);
    }

    /**
     * The running application, for classes that get no Context.
     */
    public static App getInstance() {
        return app;
    }

    /*-------------------------- Settings: -1, "" and false when unset ---------------------------*/

    public int getInt(int keyRes) {
        return sp.getInt(getString(keyRes), -1);
    }

    public void setInt(int keyRes, int v) {
        sp.edit().putInt(getString(keyRes), v).apply();
    }

    public String getStr(int keyRes) {
        return sp.getString(getString(keyRes), "");
    }

    public void setStr(int keyRes, String v) {
        sp.edit().putString(getString(keyRes), v).apply();
    }

    public boolean getBool(int keyRes) {
        return sp.getBoolean(getString(keyRes), false);
    }

    public void setBool(int keyRes, boolean v) {
        sp.edit().putBoolean(getString(keyRes), v).apply();
    }

    /*-------------------------- Older names for the same store ---------------------------*/

    public String getSpString(int keyRes) {
        return getStr(keyRes);
    }

    public void setSpString(int keyRes, String v) {
        setStr(keyRes, v);
    }

    public int getSpInt(int keyRes) {
        return getInt(keyRes);
    }

    public void setSpInt(int keyRes, int v) {
        setInt(keyRes, v);
    }

    public void setSpBoolean(int keyRes, boolean v) {
        setBool(keyRes, v);
    }

    public long getSpLong(int keyRes) {
        return sp.getLong(getString(keyRes), 0);
    }

    public void setSpLong(int keyRes, long v) {
        sp.edit().putLong(getString(keyRes), v).apply();
    }

    /*-------------------------- Toasts ---------------------------*/

    public void Tip(int strRes) {
        Tip(getString(strRes));
    }

    /**
     * A call from a worker thread is passed to the main thread, where toasts must be made.
     */
    public void Tip(final String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
