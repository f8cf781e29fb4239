/*
 * Draws a mind map as a grid of arrow-shaped step boards, each with its child items listed beneath
 * it. setData reads the column count and color-set preferences, turns the map text into JSON, and
 * poccessNodeData lays out every node, filling stepBoards, subNodes, allnodes and graphRange.
 * onDraw measures the view once to size the boards and wrap width, re-runs setData, and then
 * drawCont paints everything shifted by totalOffset and scaled by totalRatio. Touch input pans,
 * pinch-zooms, toggles zoom on a double tap and hit-tests taps against node rectangles.
 * saveAsBitmap renders the full graph range off-screen and writes it to storage in an AsyncTask.
 */
package com.pelredor.whatson.easymindmap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.StringTools;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带有步骤提示的图形化
 */
public class StepView extends View {

    /**
     * Application object used to read the saved preferences in setData.
     */
    App app;
    //每行的方块个数（列数）
    int collumn;

    Paint titleTxtPaint;
    Paint stepTxtPaint;
    Paint subSeqPaint;
    Paint nodeTxtPaint;
    Paint subTxtPaint;
    Paint nodePaint;
    Paint boardBgPaint;
    Paint framePaint;
    /**
     * Board width; onDraw overwrites it from the screen width, and because it is static the new
     * value is shared by every StepView.
     */
    private static int BWIDTH = 240;
    /**
     * Board height; half of it is the depth of the arrow tip, and it also sets the column pitch
     * BWIDTH + BHEIGHT.
     */
    private static int BHEIGHT = 80;
    /**
     * Bounding box of the laid-out content in unscaled coordinates; it sizes the drawn frame and
     * the exported bitmap.
     */
    Rect graphRange = new Rect();
    private static final int TEXT_SIZE = 36;
    /**
     * One board per first-level child, in step order.
     */
    ArrayList<StepBoard> stepBoards = new ArrayList<>();
    /**
     * Children of each step, keyed by the step's overall index (k * collumn + i), which equals
     * that step node's nid.
     */
    HashMap<Integer, ArrayList<Node>> subNodes = new HashMap<>();
    private static final int MARGIN = 50;
    /**
     * Every node of both levels, used for tap hit-testing.
     */
    ArrayList<Node> allnodes = new ArrayList<>();
    MapsManager maps_manager = new MapsManager();

    int maxChar;
    private int maxCharInLine;//每行显示字数
    /**
     * Minimum change in finger distance, in unscaled units, before a pinch step is applied.
     */
    private static final int moveThreshold = 1;
    private final float minScaleRatio = 0.3f;
    /**
     * Zoom level that a double tap toggles to.
     */
    private final float middleScaleRatio = 0.6f;
    /**
     * The saved color-set preference selects one of these string arrays of color strings, which
     * become bgColors.
     */
    private static final int[] colorRes =
            new int[]{R.array.step_colorset_1,
                    R.array.step_colorset_2,
                    R.array.step_colorset_3,
                    R.array.step_colorset_4,
                    R.array.step_colorset_5
            };
    /**
     * verifyClick calls this without a null check, so it must be set before a tap can land on a
     * node.
     */
    OnNodeClick onNodeClick;
    OnSavingBitmap onSavingBitmap;

    public StepView(Context context) {
        super(context);
        // ctx must be assigned before initView, which reads the application context from it.
        this.ctx = context;
        initView();
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        initView();
    }

    private void initView() {
        app = (App) ctx.getApplicationContext();
        boardBgPaint = new Paint();
        boardBgPaint.setAntiAlias(true);
        boardBgPaint.setColor(Color.parseColor("#f09300"));

        titleTxtPaint = new Paint();
        titleTxtPaint.setAntiAlias(true);
        titleTxtPaint.setTextAlign(Paint.Align.LEFT);
        titleTxtPaint.setColor(0xff000000);
        titleTxtPaint.setTextSize(TEXT_SIZE * 1.5f);

        stepTxtPaint = new Paint();
        stepTxtPaint.setAntiAlias(true);
        stepTxtPaint.setTextAlign(Paint.Align.CENTER);
        stepTxtPaint.setColor(0xffffffff);
        stepTxtPaint.setTextSize(TEXT_SIZE * 1.5f);

        subSeqPaint = new Paint();
        subSeqPaint.setAntiAlias(true);
        subSeqPaint.setTextAlign(Paint.Align.CENTER);
        subSeqPaint.setColor(0xffffffff);
        subSeqPaint.setTextSize(TEXT_SIZE);

        nodeTxtPaint = new Paint();
        nodeTxtPaint.setAntiAlias(true);
        nodeTxtPaint.setTextAlign(Paint.Align.LEFT);
        nodeTxtPaint.setColor(0xff000000);
        nodeTxtPaint.setTextSize(TEXT_SIZE);

        subTxtPaint = new Paint();
        subTxtPaint.setAntiAlias(true);
        subTxtPaint.setTextAlign(Paint.Align.LEFT);
        subTxtPaint.setTextSize(TEXT_SIZE);

        nodePaint = new Paint();
        nodePaint.setAntiAlias(true);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setColor(0xff000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
    }


    /**
     * Kept so that onDraw can run setData again once the view size is known.
     */
    EMap map;

    /****
     * 设置要显示的数据
     * setData显示的数据都是Node结构化后的数据，而drawCont是显示画面
     *
     * @param map 要显示的导图
     */
    public void setData(EMap map) {
        this.map = map;
        //在此处读取最新的列数设置
        collumn = app.getInt(R.string.key_collumn_of_step_graph);
        stepBoards.clear();
        subNodes.clear();
        // A new map starts unpanned.
        totalOffset[1] = totalOffset[0] = 0;
        int num = app.getInt(R.string.key_step_graph_bgcolor_set);
        //如果之前保存的是超过现有颜色列表的索引，认为是不正确的索引，将默认设置为0
        if (num < 0 || num > colorRes.length - 1) num = 0;
        // num is already within range here, so the modulo leaves it unchanged.
        bgColors = ctx.getResources().getStringArray(colorRes[num % (colorRes.length)]);
        allnodes.clear();
        // On a JSONException the stack trace is printed, and any boards laid out before the
        // failure stay in the lists.
        try {
            poccessNodeData(Structure.structurelizeData(map.content, map.title));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        postInvalidate();
    }

    /**
     * Draws each newline-separated line one text size below the previous one; fake bold marks a
     * node with a link and stays set on the paint afterwards.
     */
    private void drawMultiline(Canvas m_canvas, String str, float x, float y, Paint paint, boolean hasLink) {
        paint.setFakeBoldText(hasLink);
        String[] group = str.split("\n");
        for (String line : group) {
            m_canvas.drawText(line, x, y, paint);
            y += paint.getTextSize();
        }
    }

    /***
     * 不显示链接，即不把链接字符串显示出来。
     */
    private String removeUrlStr(String str) {
        String mark = ctx.getString(R.string.attach_link_reg);
        // Strips the link marker and its [url=...] part, then appends the reminder text; it is
        // only called once getUrl has found a link.
        str = str.replaceAll(mark + "\\[url=(http|https):\\/{2}.+\\]", "");
        //在结尾添加提示字符串，表示此节点带有链接
        str += ctx.getString(R.string.attach_link_remind);
        return str;
    }

    /***
     * 获取str字符串中的链接地址部分
     */
    private String getUrl(String str) {
        String result = "";
        String mark = ctx.getString(R.string.attach_link_reg);
        //如果以attach_link开头，前面加空格，否则之前的被忽略，造成链接判断出错
        String tstr = str.indexOf(mark) == 0 ? " " + str : str;
        //if link exist
        Pattern p = Pattern.compile(mark + "\\[url=(http|https):\\/{2}[.[^\\]]]+\\]?");
        Matcher m = p.matcher(tstr);
        while (m.find()) {
            if (!result.equals("")) {
                result += " " + m.group();
            } else {
                result = m.group();
            }
        }

        if (!result.equals("")) {
            result = result.replaceAll(mark + "\\[url=", "").replaceAll("\\]", "").trim();
        }
        return result;
    }

    /**
     * Same as setData; it rebuilds the layout for the given map.
     */
    public void renew(EMap map) {
        setData(map);
    }

    /**
     * 处理结构化后的json数据，计算各节点的位置
     */
    private void poccessNodeData(JSONObject json) throws JSONException {
        // count gives every node, step or child, a unique id in creation order; verifyClick
        // reports that id.
        int count = 0;
        int maxY = 0;
        int totalY = 0;

        JSONArray jarr = json.getJSONArray("child");
        String title = json.getString("name");
        int len = jarr.length();
        if (len == 0)
            return;
        // Clamps the column count to the number of steps, so a single row is never wider than
        // needed.
        if (collumn > len) collumn = len;
        // Example: 5 steps in 3 columns gives 5 / 3 + 1 = 2 rows, and the inner break stops the
        // second row after 2 boards.
        int row = (int) Math.floor(len / collumn) + 1;
        for (int k = 0; k < row; k++) {
            // Board centers sit 150 units below the top of the current row.
            int rowY = totalY + 150;
            for (int i = 0; i < collumn; i++) {
                if (k * collumn + i >= len) {
                    break;
                }
                JSONObject jsonlevel1 = jarr.getJSONObject(k * collumn + i);
                Node node = new Node();
                node.id = count;
                count++;
                // Overall step index; it keys subNodes, picks the color and becomes the STEP
                // number.
                node.nid = k * collumn + i;
                node.level = 0;
                Point cen = new Point();
                // Column pitch is BWIDTH + BHEIGHT; with 240 and 80 the centers are 10 + 320 * i +
                // 160, so 170, 490 and so on.
                cen.x = 10 + (BWIDTH + BHEIGHT) * i + (BWIDTH + BHEIGHT) / 2;
                cen.y = rowY;
                node.pos = cen;
                String name = jsonlevel1.getString("name");
                // Uses the raw name length before any markers are stripped, so the offset refers
                // to the unmodified text.
                node.start = jsonlevel1.getInt("start") - name.length();
                //去掉attach_start标志
                name = name.replaceAll(ctx.getString(R.string.attach_start), "");
                node.link = getUrl(name);
                if (!node.link.equals("")) {
                    name = removeUrlStr(name);
                }

                // Removes both full-width and ASCII exclamation marks from the shown text.
                name = name.replaceAll("！", "").replaceAll("!", "");
                name = StringTools.wrapNodeStr(name, maxCharInLine);
                String temps[] = name.split("\\n");
                // Text height is lines × TEXT_SIZE; for example, 3 wrapped lines give 108.
                node.height = temps.length * TEXT_SIZE;
                node.name = name;
                StepBoard board = new StepBoard(node, BWIDTH, BHEIGHT, bgColors[(k * collumn + i) % bgColors.length]);

                stepBoards.add(board);
                allnodes.add(node);

                // Height this column needs: board, step text and an 18-unit gap; child heights are
                // added below.
                int rowHeight = node.height + BHEIGHT + 18;

                //处理子节点
                JSONArray subJarr = jsonlevel1.getJSONArray("child");
                int sublen = subJarr.length();
                ArrayList<Node> items = new ArrayList<>();
                int totalHeight = 0;
                for (int j = 0; j < sublen; j++) {
                    JSONObject subjson = subJarr.getJSONObject(j);
                    Node n = new Node();
                    n.id = count;
                    count++;
                    n.nid = j;
                    n.level = 1;
                    Point subcen = new Point();
                    // Child x is 40 units right of the board center (50 against 10); drawing then
                    // subtracts half of BWIDTH.
                    subcen.x = (BWIDTH + BHEIGHT) * i + 50 + (BWIDTH + BHEIGHT) / 2;
                    // Children stack below the step text, each one starting after the previous
                    // child's height plus 50. Example: cen.y 150, BHEIGHT 80 and height 36 put the
                    // first child at 316; if that child is 72 high, the second sits at 438.
                    subcen.y = cen.y + BHEIGHT + node.height + totalHeight + 50;
                    n.pos = subcen;
                    String subname = subjson.getString("name");
                    n.start = subjson.getInt("start") - subname.length();
                    //去掉attach_start标志
                    subname = subname.replaceAll(ctx.getString(R.string.attach_start), "");
                    n.link = getUrl(subname);
                    if (!n.link.equals("")) { //如果有链接
                        subname = removeUrlStr(subname);
                    }
                    subname = subname.replaceAll("！", "").replaceAll("!", "");
                    subname = StringTools.wrapNodeStr(subname, maxCharInLine);
                    String subtemps[] = subname.split("\\n");
                    n.height = subtemps.length * TEXT_SIZE;
                    totalHeight += n.height + 50;
                    n.name = subname;
                    // Children take their step's board color for their text and number circle.
                    n.color = Color.parseColor(bgColors[(k * collumn + i) % bgColors.length]);
                    items.add(n);
                    allnodes.add(n);
                }
                // Stored even when empty, so drawSubNode finds a list for every step.
                subNodes.put(k * collumn + i, items);
                rowHeight += totalHeight;
                // maxY tracks the tallest column in the row, which sets the height of the whole
                // row.
                maxY = Math.max(maxY, rowHeight);
            }
            // The next row starts 100 units below the tallest column of this row.
            totalY += maxY + 100;
            maxY = 0;
        }
        // Wide enough for the title at 1.5 × TEXT_SIZE or for all the columns, whichever is
        // larger, plus a margin.
        int right = (int) (title.length() * TEXT_SIZE * 1.5f) + 50;
        right = Math.max(right, (BWIDTH + BHEIGHT + 10) * collumn + 50);
        graphRange.set(-50, -50, right, totalY + 100);
    }

    /**
     * Stays zero until the first draw with a map, so the measurement below runs only once.
     */
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screenWidth == 0 && map != null) {
            screenWidth = getRight();
            screenHeight = getHeight();
            //每个方块的宽度
            int num = Math.max(1, screenWidth / 360);
            BWIDTH = screenWidth / num;
            //每行能容纳的最多字数
            maxCharInLine = (BWIDTH - 50) / TEXT_SIZE;
            // Lays out again, now with the measured width and wrap length.
            setData(map);
        }
        drawCont(canvas);
    }

    private void drawCont(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // The scale applies to all drawing below, so totalOffset and the positions are in unscaled
        // units.
        canvas.scale(totalRatio, totalRatio);
        canvas.drawText(map.title, totalOffset[0] + MARGIN, totalOffset[1] + MARGIN, titleTxtPaint);
        canvas.drawRect(totalOffset[0] + graphRange.left, totalOffset[1] + graphRange.top,
                totalOffset[0] + graphRange.right, totalOffset[1] + graphRange.bottom, framePaint);
        for (StepBoard sb : stepBoards) {
            // Connects the board's seven vertices; the last vertex repeats the first, which closes
            // the arrow shape.
            Path path = null;
            for (Point p : sb.vertices) {
                if (path == null) {
                    path = new Path();
                    path.moveTo(totalOffset[0] + p.x, totalOffset[1] + p.y);
                } else {
                    path.lineTo(totalOffset[0] + p.x, totalOffset[1] + p.y);
                }
            }
            boardBgPaint.setColor(Color.parseColor(sb.color));
            canvas.drawPath(path, boardBgPaint);

            String num;
            // Pads to two digits: nid 0 gives STEP01, and nid 9 gives STEP10.
            if (sb.node.nid < 9)
                num = "0" + (sb.node.nid + 1);
            else
                num = "" + (sb.node.nid + 1);
            canvas.drawText("STEP" + num, totalOffset[0] + sb.node.pos.x, totalOffset[1] + sb.node.pos.y + 18, stepTxtPaint);

            // The step name starts at the board's left edge, one board height below the board's
            // center line.
            drawMultiline(canvas, sb.node.name, totalOffset[0] + sb.node.pos.x - (BWIDTH >> 1), totalOffset[1] + sb.node.pos.y + 18 + BHEIGHT, nodeTxtPaint, !sb.node.link.equals(""));
            drawSubNode(sb.node.nid, canvas);
        }
    }

    /**
     * Draws the children of step nid, each with its text and a numbered circle in the step color.
     */
    private void drawSubNode(int nid, Canvas canvas) {
        ArrayList<Node> arr = subNodes.get(nid);
        int radius = 30;

        //**********************处理子节点************************//

        for (Node node : arr) {
            subTxtPaint.setColor(node.color);
            nodePaint.setColor(node.color);
            //在这里减去BWIDTH / 2主要的目的是和上面主节点对齐
            drawMultiline(canvas, node.name, totalOffset[0] + node.pos.x - (BWIDTH >> 1), totalOffset[1] + node.pos.y + 18, subTxtPaint, !node.link.equals(""));
            // The circle sits two radii left of the text, raised by half a radius.
            canvas.drawCircle(totalOffset[0] + node.pos.x - (BWIDTH >> 1) - radius * 2, totalOffset[1] + node.pos.y + 18 - radius / 2, radius, nodePaint);
            canvas.drawText("" + (node.nid + 1), totalOffset[0] + node.pos.x - (BWIDTH >> 1) - radius * 2, totalOffset[1] + node.pos.y + 28.800001f - radius / 2, subSeqPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    int[] pos = new int[2];
                    // Single-finger move: pans by the change since the previous event.
                    pos[0] = (int) (event.getX() - lastPos[0]);
                    pos[1] = (int) (event.getY() - lastPos[1]);
                    movePos(pos);
                    lastPos[0] = (int) event.getX();
                    lastPos[1] = (int) event.getY();
                    lastPointerCount = event.getPointerCount();
                } else {
                    // Marks a two-finger gesture, so movePos ignores pans and the following lift
                    // is not treated as a tap.
                    lastPointerCount = 2;
                    float xlen = event.getX(0) - event.getX(1);
                    float ylen = event.getY(0) - event.getY(1);
                    // Finger distance divided by the current zoom; baseValue keeps the distance at
                    // which the pinch started.
                    float value = (float) Math.sqrt(xlen * xlen + ylen * ylen) / (totalRatio);
                    if (baseValue == 0) {
                        baseValue = value;
                    } else {
                        if (Math.abs(baseValue - value) > moveThreshold) {
                            // Clamped to 0.98 to 1.02, so each move event changes the zoom by at
                            // most 2%; for example, 1.0 × 1.02 = 1.02.
                            ratio = value / baseValue;
                            if (ratio < 0.98)
                                ratio = 0.98f;
                            if (ratio > 1.02)
                                ratio = 1.02f;
                            totalRatio = totalRatio * ratio;
                            // The zoom stays between minScaleRatio and 1.5.
                            if (totalRatio > 1.5) {
                                totalRatio = 1.5f;
                                break;
                            }
                            if (totalRatio < minScaleRatio)
                                totalRatio = minScaleRatio;
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
                baseValue = 0;
                // A lift counts as a tap only if no two-finger gesture happened since the last
                // single-finger move; the tap is tested at lastPos before it is updated.
                if (lastPointerCount < 2) {
                    checkClick();
                }
                lastPos[0] = (int) event.getX();
                lastPos[1] = (int) event.getY();
                break;
            case MotionEvent.ACTION_DOWN:
                //处理双击事件
                if (System.currentTimeMillis() - lastClickTime < 300) {
                    onDoubleClick();
                    return true;
                }
                lastClickTime = System.currentTimeMillis();
                lastPos[0] = (int) event.getX();
                lastPos[1] = (int) event.getY();
                downOffset[0] = (int) event.getX();
                downOffset[1] = (int) event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
                baseValue = 0;
                lastPos[0] = (int) event.getX();
                lastPos[1] = (int) event.getY();
                break;
        }
        // Every touch event asks for a redraw.
        postInvalidate();
        return true;
    }

    private long lastClickTime;

    /**
     * From 0.6 this goes to 1; from any other zoom, including pinched values, it goes to 0.6. In
     * both cases the pan resets.
     */
    private void onDoubleClick() {
        if (totalRatio == middleScaleRatio) {
            totalRatio = 1;
        } else {
            totalRatio = middleScaleRatio;
        }
        totalOffset[0] = totalOffset[1] = 0;
    }

    /**
     * Static, so every StepView shares it.
     */
    private static int lastPointerCount;
    private float baseValue;
    private int[] posOffset = new int[2];
    private int[] totalOffset = new int[2];
    private int[] downOffset = new int[2];
    private int[] lastPos = new int[2];
    private float ratio = 1;
    private float totalRatio = 1;

    /**
     * Moves content by twice the finger delta, so a 10-pixel drag shifts it 20 units; it is
     * skipped while the last gesture used two fingers.
     */
    public void movePos(int[] dist) {
        if (dist.length == 2) {
            posOffset = dist;
            if (lastPointerCount != 2) {
                totalOffset[0] += posOffset[0] << 1;
                totalOffset[1] += posOffset[1] << 1;
                postInvalidate();
            }
        }
    }

    /**
     * Default colors, replaced by the preference-selected resource array in setData.
     */
    private String[] bgColors = new String[]{"#e55948", "#39bddb", "#faa21c", "#1bba9e"};

    /**
     * 该图形的数据类
     */
    public static class Node {
        boolean isCenter;
        String name;
        int[] children;
        Point pos;
        int radius = 0;
        int textlines = 1;
        int level;
        int id;
        /**
         * For a step, nid is the index across all steps; for a child, it is the index within its
         * parent.
         */
        int nid;//在level中的顺序id
        /**
         * Hit box rebuilt by checkClick on every tap with the current pan.
         */
        Rect rect;
        int height;
        int color;
        /**
         * Text offset passed to onEdit minus one.
         */
        int start;
        /**
         * Empty when the node has no link; layout always sets it, which the draw code depends on.
         */
        String link;

    }

    Context ctx;

    /***
     * 将步骤数据形象化的类
     */
    public static class StepBoard {
        public StepBoard(Node node, int width, int height, String color) {
            this.node = node;
            this.width = width;
            this.height = height;
            this.color = color;
            calVertices();
        }

        Node node;
        int width, height;
        Point vertices[] = new Point[7];
        String color;

        /**
         * Builds an arrow that is notched on the left and pointed on the right. Example: width
         * 240, height 80, center (170,150) give (10,110), (290,110), (330,150), (290,190),
         * (10,190), (50,150), (10,110).
         */
        private void calVertices() {
            int side = height >> 1;
            Point cen = node.pos;
            vertices[0] = new Point(cen.x - (width >> 1) - side, cen.y - side);
            vertices[1] = new Point(cen.x + (width >> 1), cen.y - side);
            vertices[2] = new Point(cen.x + (width >> 1) + side, cen.y);
            vertices[3] = new Point(cen.x + (width >> 1), cen.y + side);
            vertices[4] = new Point(cen.x - (width >> 1) - side, cen.y + side);
            vertices[5] = new Point(cen.x - (width >> 1), cen.y);
            vertices[6] = new Point(cen.x - (width >> 1) - side, cen.y - side);
        }
    }

    /**
     * Resets the zoom because the bitmap is sized in unscaled graph coordinates.
     */
    public void saveAsBitmap(boolean isSaveToShare) {
        totalRatio = 1;
        new SaveBmTask().execute(isSaveToShare);
    }

    /**
     * True only while the background write runs.
     */
    boolean isSavingBitmap;

    private class SaveBmTask extends AsyncTask<Boolean, Void, Boolean> {

        Bitmap bm;
        File bmFile;
        boolean isSaveToShare;

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Reports the file on success, and reports failure when no file was produced.
            if (result) {
                if (onSavingBitmap != null && bmFile != null) {
                    onSavingBitmap.onSaveEnd(bmFile, isSaveToShare);
                }
            } else {
                if (onSavingBitmap != null)
                    onSavingBitmap.onSaveFailed();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (onSavingBitmap != null)
                onSavingBitmap.onSaveStart();
            // The bitmap is rendered here on the calling thread, before the background write
            // starts.
            bm = getBm();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            isSaveToShare = params[0];
            //标记正在保存图片
            isSavingBitmap = true;
            String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The file name comes from the map title.
            String filename = map.title + ".png";
            bmFile = Utils.bitmapToFile(SDPath + "/pelredor/easymap/mapImg", filename, bm, 100, ctx);
            //保存结束
            isSavingBitmap = false;
            // A null file from bitmapToFile counts as failure.
            return bmFile != null;
        }
    }

    /**
     * Shifts the pan so that graphRange.left lands at 20 pixels, with a 20-pixel border on each
     * side. Example: range (-50,-50,1010,900) gives offset (70,70) and a 1100×990 bitmap. The pan
     * stays at that offset afterwards.
     */
    private Bitmap getBm() {
        totalOffset[0] = -graphRange.left + 20;
        totalOffset[1] = -graphRange.top + 20;
        Bitmap bm = Bitmap.createBitmap(graphRange.right - graphRange.left + 40,
                graphRange.bottom - graphRange.top + 40, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bm);
        drawCont(mCanvas);
        // Footer text just above the bottom of the frame.
        mCanvas.drawText("produced by 思维简图", totalOffset[0] + graphRange.left + MARGIN, totalOffset[1] + graphRange.bottom + 20 - TEXT_SIZE, nodeTxtPaint);
        mCanvas.drawBitmap(bm, 0, 0, null);
        return bm;
    }

    /***
     * 检测点击是否在节点内部
     */
    private void checkClick() {
        // Rebuilds every node's hit box with the current pan and tests it; a tap inside several
        // boxes reports each of them.
        int RECT_SIZE = 10;//矩形的间距
        for (Node node : allnodes) {
            int nodeX = node.pos.x;
            int nodeY = node.pos.y;
            //记录点击区域，方便在点击事件中找到所点击的那个节点
            if (node.rect == null) {
                node.rect = new Rect();
            }
            if (node.level == 0) {
                // A step's box spans the board width, from just above its center line to below the
                // step name.
                node.rect.set(nodeX - (BWIDTH >> 1) + totalOffset[0], nodeY - RECT_SIZE + totalOffset[1],
                        (BWIDTH >> 1) + nodeX + totalOffset[0], nodeY + 20 + BHEIGHT + totalOffset[1]);
            } else {
                // A child's box is a band 56 units high around its first text line.
                node.rect.set(nodeX - (BWIDTH >> 1) + totalOffset[0], nodeY - 18 - RECT_SIZE + totalOffset[1],
                        (BWIDTH >> 1) + nodeX + totalOffset[0], nodeY + 18 + RECT_SIZE + totalOffset[1]);
            }
            verifyClick(node);
        }
    }

    /***
     * 获取此视图中被点击的节点
     */
    private void verifyClick(Node node) {
        //点击位置需按当前缩放比例换算到画面坐标
        int x = (int) (lastPos[0] / totalRatio);
        int y = (int) (lastPos[1] / totalRatio);
        // The boxes include the pan but not the zoom, so the tap is divided by totalRatio first;
        // for example, a tap at 300 with zoom 0.6 is tested at 500.
        if (node.rect.contains(x, y)) {
            // Line breaks added by wrapping become spaces in the reported name.
            String nodestr = node.name.replaceAll("\n", " ");
            onNodeClick.callBack(nodestr, node.id, node.link);
            onNodeClick.onEdit(node.start - 1);
        }
    }

    public void setOnNodeClickListener(OnNodeClick onNodeclick) {
        this.onNodeClick = onNodeclick;
    }

    public void setOnSavingBitmap(OnSavingBitmap onSavingBitmap) {
        this.onSavingBitmap = onSavingBitmap;
    }
}
