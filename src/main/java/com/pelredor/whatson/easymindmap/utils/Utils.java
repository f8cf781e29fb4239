/*
 * Helpers shared by the screens. The static part needs no state: SVG icons, bitmaps and files,
 * the normal form of map text (formatCont), tags, input checks and screen facts. The instance part
 * (getInstance()) holds the application object and does what needs it: toasts from any thread,
 * sharing or saving graph images, node bitmaps, the tree colour set and the login test.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.larvalabs.svgandroid.SVGParser;
import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.models.EMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Tree colours: line, root node, level-1 node, level-2 node, deeper nodes, background, text and
     * emphasised text, in the order TreeView reads them.
     */
    public static final String DEFAULT_COLOR_SET = "#94c239,#253317,#62364d,#7a7aa0,#87a4ad,#f7f7f4,#232421,#c25d93";
    private static final int COLOR_SET_SIZE = 8;

    private static Utils utils;
    private App app;

    private Utils() {
        app = App.getInstance();
    }

    public static synchronized Utils getInstance() {
        if (utils == null) {
            utils = new Utils();
        }
        return utils;
    }

    /*-------------------------- Static helpers ---------------------------*/

    public static Drawable getDrawableFromSvg(int rawRes, Context ctx) {
        return SVGParser.getSVGFromResource(ctx.getResources(), rawRes).createPictureDrawable();
    }

    /**
     * Picture drawables are only drawn on a software layer.
     */
    public static void parseSvg(int rawRes, ImageView iv, Context ctx) {
        iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        iv.setImageDrawable(getDrawableFromSvg(rawRes, ctx));
    }

    public static Bitmap drawableToBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bm;
    }

    /**
     * Puts map text in the form it is stored in: '！' becomes '!', every run of '!' (a node) starts
     * its own line, lines are trimmed and blank lines dropped. Structure reads stored text
     * unchanged, so the node offsets it gives can be used on the stored text directly.
     * Example: "!A !!B\n\n!C" becomes "!A\n!!B\n!C".
     */
    public static String formatCont(String cont) {
        if (cont == null) return "";
        String s = cont.replaceAll("！", "!").replaceAll("\r\n?", "\n");
        s = s.replaceAll("(?<!!)!", "\n!");
        StringBuilder sb = new StringBuilder();
        for (String line : s.split("\n")) {
            line = line.trim();
            if (line.equals("")) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Keeps the first of equal strings, in order.
     */
    public static ArrayList<String> removeDuplicateStringForArrayList(ArrayList<String> list) {
        if (list == null) return new ArrayList<String>();
        return new ArrayList<String>(new LinkedHashSet<String>(list));
    }

    public static int[] getScreenSize(Activity ac) {
        DisplayMetrics dm = new DisplayMetrics();
        ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    /**
     * Saves the bitmap as a PNG file dir/fileName and returns it, or null when it cannot be saved
     * (no storage, no bitmap, a write error).
     */
    public static File bitmapToFile(String dir, String fileName, Bitmap bm, int quality, Context ctx) {
        if (bm == null) return null;
        File d = new File(dir);
        if (!d.isDirectory() && !d.mkdirs()) return null;
        File f = new File(d, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            if (!bm.compress(Bitmap.CompressFormat.PNG, quality, out)) return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return f;
    }

    /**
     * Saves an edited map of the older store (my_map) with the columns that follow from its text.
     */
    public static void updateMapData(int tid, String title, String cont) throws JSONException {
        Structure.structurelizeData(cont, title);
        DBManager.getInstance().updateData("my_map", "_id", tid,
                new String[] { "title", "cont", "edittime", "firstlevel", "posx", "posy" },
                new Object[] { title, cont, Structure.genDateStr(), Structure.getFirstLevel(),
                        Structure.getFirstLevelX(), Structure.getFirstLevelY() });
    }

    /**
     * The map that the older screens show, read back from the Structure JSON in key_transfer_map:
     * the root's name is the title, and the nodes' names (each with its '!' marks), one a line in
     * tree order, are the text, so the node offsets match those of the text it was made from.
     */
    public static EMap getTransferMap() {
        EMap map = new EMap();
        try {
            JSONObject json = new JSONObject(App.getInstance().getSpString(R.string.key_transfer_map));
            map.title = json.optString("name");
            StringBuilder sb = new StringBuilder();
            appendNodes(json.getJSONArray("child"), sb);
            map.content = sb.toString().trim();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    private static void appendNodes(JSONArray jarr, StringBuilder sb) throws JSONException {
        for (int i = 0; i < jarr.length(); i++) {
            sb.append(jarr.getJSONObject(i).getString("name")).append("\n");
            appendNodes(jarr.getJSONObject(i).getJSONArray("child"), sb);
        }
    }

    public static boolean validateEmail(String email) {
        return email.trim().matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean validatePw(String pw) {
        return pw.length() >= 6;
    }

    /**
     * The same names that @mentions accept: 2 to 12 Chinese characters, letters, digits or '_'.
     */
    public static boolean validateNickName(String nick) {
        return nick.trim().matches("[\u4e00-\u9fa5A-Za-z0-9_]{2,12}");
    }

    public static boolean validateMobile(String mobile) {
        return mobile.trim().matches("1\\d{10}");
    }

    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Every tag used in maps, once each and without its '#' marks.
     */
    public static ArrayList<String> getAllTags() {
        LinkedHashSet<String> tags = new LinkedHashSet<String>();
        Cursor c = DBManager.getInstance().getmDB().rawQuery("select tags from maps", null);
        while (c.moveToNext()) {
            String s = c.getString(0);
            if (s == null) continue;
            for (String t : s.replaceAll("，", ",").split(",")) {
                t = t.replaceAll("#", "").trim();
                if (!t.equals("")) tags.add(t);
            }
        }
        c.close();
        return new ArrayList<String>(tags);
    }

    /**
     * The word as it is written in an SQL string literal (a quote doubled).
     */
    public static String setEscapeWordForDB(String word) {
        return word.replace("'", "''");
    }

    public static String getUUID(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void closeKeyboard(Activity ac, View v) {
        InputMethodManager imm = (InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /*-------------------------- Instance helpers ---------------------------*/

    public void initUtils(Context ctx) {
        app = (App) ctx.getApplicationContext();
    }

    /**
     * May be called from any thread.
     */
    public void makeToast(int strRes) {
        app.Tip(strRes);
    }

    public void makeToast(String msg) {
        app.Tip(msg);
    }

    public void shareImg(File f, boolean isSaveToShare) {
        shareImg(app, f, isSaveToShare);
    }

    /**
     * Shares a saved graph image with another app, or, when it is only saved, tells where it is.
     */
    public void shareImg(Context ctx, File f, boolean isSaveToShare) {
        if (isSaveToShare) {
            // A file Uri, as the manifest targets SDK 23; from SDK 24 on it would need a
            // FileProvider.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            Intent chooser = Intent.createChooser(intent, null);
            if (!(ctx instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(chooser);
        } else {
            makeToast(app.getString(R.string.feedback_succeed_save_as_img) + "\n" + f.getAbsolutePath());
        }
    }

    public Bitmap createBm(int drawableRes) {
        return BitmapFactory.decodeResource(app.getResources(), drawableRes);
    }

    /**
     * A copy scaled by sx and sy. n is not used: the scale alone sets the size.
     */
    public Bitmap resizeBm(Bitmap bm, float sx, float sy, int n) {
        Matrix m = new Matrix();
        m.postScale(sx, sy);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    /**
     * True when someone is logged in, the same test as the search and backup screens make. The
     * flag does not change the answer; the callers offer the login themselves.
     */
    public boolean isPelredorUser(boolean flag) {
        return !app.getStr(R.string.key_user_nick_name).equals("");
    }

    /**
     * Stores the default tree colours unless the first eight entries of colorSet are "#rrggbb"
     * colours; "" always restores the defaults.
     */
    public void recoverColorSet(String colorSet) {
        String[] cs = colorSet.split(",");
        boolean valid = cs.length >= COLOR_SET_SIZE;
        for (int i = 0; valid && i < COLOR_SET_SIZE; i++) {
            valid = cs[i].matches("#[0-9a-fA-F]{6}");
        }
        if (!valid) {
            app.setStr(R.string.key_color_set, DEFAULT_COLOR_SET);
        }
    }

    /**
     * Recounts the maps, stars and reminders of every folder, then runs onDone when one is given.
     */
    public void updateFolderAnalysis(App app, Runnable onDone) {
        FoldersManager.getInstance(app).updateAllCounters();
        if (onDone != null) onDone.run();
    }
}
