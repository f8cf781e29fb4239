/*
 * App-wide constants and a few shared mutable statics: integer codes for input sides, graph
 * layouts and encyclopedia sources, string markers for remind, star and upload state, directory
 * suffixes, a Bluetooth name and UUID, node icon drawables and four colour palettes. The palettes
 * have nine entries each, so one index is valid in all of them. isNewSDK and the three Bitmap
 * fields are plain non-final statics, so any class can overwrite them and every reader sees the
 * last write.
 */
package com.pelredor.whatson.easymindmap.dataObj;

import android.graphics.Bitmap;

import com.pelredor.whatson.easymindmap.R;

import java.util.UUID;

/**
 * @Description 整个App的常量管理
 */
public class Constant {
    /**
     * Compile-time constant, so changing it takes a rebuild; code testing it sees a fixed value.
     */
    public static final boolean LOG = false;

    /**
     * Four distinct codes from 0 to 3.
     */
    public static final int INPUT_LEFT = 0;
    public static final int INPUT_RIGHT = 1;
    public static final int INPUT_EMPTY_LEFT = 2;
    public static final int INPUT_EMPTY_RIGHT = 3;

    public static final String REMIND_TODAY = "today";
    public static final String REMIND_FUTURE = "future";
    public static final String REMIND_OUTDATED = "";

    /**
     * Each suffix starts with a slash, so it can be joined to a base path without adding a
     * separator.
     */
    public static final String DIR = "/pelredor/easymap";
    public static final String EASY_MAP = "/easymap_bak";
    public static final String IMG_DIR = "/mapImg";

    /**
     * Star and upload flags are stored as strings, so compare them with equals, not ==.
     */
    public static final String STAR_HV = "yes";
    public static final String STAR_NO = "";

    public static final String UPLOAD_ALREADY = "yes";
    public static final String UPLOAD_NOT_YET = "no";

    /**
     * Layout codes run from 0 to 3 with no gaps.
     */
    public static final int GRAPH_RADIATION = 0;
    public static final int GRAPH_TREE = 1;
    public static final int GRAPH_STEP = 2;
    public static final int GRAPH_LISTICLE = 3;

    public static final String BLUETOOTH_CONNECT_NAME = "easymap";
    /**
     * Built from two fixed long values; both ends of a connection must build the same UUID to find
     * each other.
     */
    public static final UUID MY_UUID = new UUID(201406074, 1783929);

    //百科搜索来源类型
    public static final int ENCY_BAIDU = 0;
    public static final int ENCY_BAIKE = 1;
    public static final int ENCY_WIKI_CN = 2;
    public static final int ENCY_WIKI_EN = 3;

    //Whether it's new version of SDK
    public static boolean isNewSDK = false;

    //Global bitmaps
    public static Bitmap nodebm = null;
    /**
     * Never assigned here and start as null, so readers must cope with null until other code sets
     * them.
     */
    public static Bitmap nodebmmid = null;
    public static Bitmap nodebmsmall = null;

    /**
     * Drawable ids in a fixed order, 15 entries, with index 0 being node_z_dot.
     */
    public static Integer[] nodesRes = {
            R.drawable.node_z_dot,
            R.drawable.node_basket,
            R.drawable.node_basketball,
            R.drawable.node_bee,
            R.drawable.node_book,
            R.drawable.node_coffee,
            R.drawable.node_face,
            R.drawable.node_guitar,
            R.drawable.node_owl,
            R.drawable.node_snail,
            R.drawable.node_soccer,
            R.drawable.node_strawberry,
            R.drawable.node_watermelon,
            R.drawable.node_pumpkin,
            R.drawable.node_rabbit
    };

    //为避免在代码中保存灰色等不方便修改的颜色，将灰色等数据提到这里
    public static final String[] bgColors = {
            "#ffffff",
            "#f7f7f4",
            "#f4f5e8",
            "#ecede4",
            "#eff8e4",
            "#232421",
            "#f6e6ef",
            "#f9dce5",
            "#f7f1de",
    };
    /**
     * Same length as bgColors, lineColors and starColors; adding a colour to one array needs one
     * in each of the others to keep shared indexes valid.
     */
    public static final String[] nodeColors = {
            "#253317",
            "#696968",
            "#62364d",
            "#7a7aa0",
            "#9f496b",
            "#8e9288",
            "#87a4ad",
            "#a24863",
            "#353370",
    };
    public static final String[] lineColors = {
            "#94c239",
            "#a1a14f",
            "#b7b8b0",
            "#777478",
            "#b7acb0",
            "#8f868b",
            "#babdb4",
            "#a66449",
            "#797981",
    };
    public static final String[] starColors = {
            "#c25d93",
            "#c25d93",
            "#c25d93",
            "#c25d93",
            "#70a247",
            "#f7f7f4",
            "#a04b7b",
            "#70a247",
            "#c25d93",
    };
}
