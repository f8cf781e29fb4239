/*
 * Draws a mind map as a force-directed graph and lets the user drag, pan, zoom, tap and export it.
 * loadData turns the Structure JSON into a flat preorder list of nodes through poccessData, seeds
 * their positions with placeNode, lets saved positions override and pin them, then calls heat.
 * heat starts a worker thread that runs step about every 30 ms and redraws after each step. The
 * node list, coordinates, dragNode and the layout state are shared between that worker, onDraw and
 * the touch handlers, so all of them read and change this state while holding lock. saveAsBitmap
 * renders the whole visible graph into a bitmap and writes it as a PNG.
 */
package com.pelredor.whatson.easymindmap.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.dataObj.Constant;
import com.pelredor.whatson.easymindmap.db.DBManager;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.models.EMap;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.StringTools;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 放射图：力导向布局的思维导图。
 * The root stays fixed in the middle; every pair of visible nodes pushes apart, every
 * parent-child edge pulls like a spring, and the speeds are damped and cooled until the graph
 * settles. The steps run on a worker thread while the view is attached and setIsWork(false) has
 * not been called. Dragged nodes stay where they are dropped; savePosition stores all positions.
 */
public class EasyRView extends View {
	/**
	 * Half of this is the margin findNode adds around each node's area, so a tap up to 30 graph
	 * units outside a node still hits it.
	 */
	final int RECT_SIZE = 60;
	/**
	 * init replaces this with the screen width divided by 33, kept between 8 and 32; a 1080-pixel
	 * screen gives 32 and a 720-pixel screen gives 21.
	 */
	int BASE_TEXT_SIZE = 28;
	/**
	 * Each step multiplies velocities by DAMPING and the speed cap by COOLING, down to
	 * MIN_TEMPERATURE; with a start of 80 the cap reaches 0.5 after about 167 steps.
	 */
	private static final float DAMPING = 0.85f;
	private static final float COOLING = 0.97f;
	private static final float MIN_TEMPERATURE = 0.5f;
	private static final float SPRING = 0.06f;
	private static final float GRAVITY = 0.01f;
	/**
	 * The layout stops after this many steps even if it has not settled, which is about 12 seconds
	 * at one step per 30 ms.
	 */
	private static final int MAX_STEPS = 400;

	Context ctx;
	App app;
	/**
	 * Colours by index: 0 for lines, 1 to 4 for nodes by level, 5 for the background, 6 for text
	 * and 7 for emphasised text, so the stored set needs at least eight entries.
	 */
	String[] csarr;
	/**
	 * True only when a node graph is chosen and all three node bitmaps are loaded; nodes are then
	 * drawn as bitmaps and their radius is half the bitmap width.
	 */
	boolean isGraphNode;

	/** Null when the data comes from the preference key_transfer_map (setData/renew). */
	EMap map;
	/**
	 * The root's name, also used as the file name of the exported image; it is empty when there
	 * are no nodes.
	 */
	String title = "";
	int visibleLevel = -1;
	boolean showText = true;
	boolean showNum;

	/**
	 * These values are derived from the screen width in init, so the layout scales with the
	 * device.
	 */
	int textBlockWidth;
	int maxCharInLine;
	private float repulsion, minDist, startTemperature;
	private float temperature;
	private int steps;

	/**
	 * Guards allnodes, every node's coordinates, dragNode, temperature, steps, stable and worker.
	 */
	final Object lock = new Object();
	/**
	 * Kept in preorder, so a node's index equals its id and the root is at index 0; loadData swaps
	 * in a whole new list rather than editing this one.
	 */
	ArrayList<Node> allnodes = new ArrayList<Node>();
	/**
	 * The worker rechecks these three flags under lock before each step and exits as soon as one
	 * of them stops it.
	 */
	volatile boolean isWork = true;
	private volatile boolean attached;
	private volatile boolean stable = true;
	/**
	 * Non-null while a layout thread runs; startWork never starts a second one.
	 */
	private Thread worker;

	Paint nodePaint;
	Paint linePaint;
	Paint tPaint;
	Paint tPaintEm;
	Path path = new Path();

	/**
	 * lastPos holds the previous touch point used for move deltas and taps; downPos holds the
	 * ACTION_DOWN point used for the touch-slop test.
	 */
	private int[] posOffset = new int[2], lastPos = new int[2], downPos = new int[2];
	/**
	 * A translation in graph units applied before scaling, so a node appears on screen at
	 * (totalOffset + node position) × totalRatio.
	 */
	private float[] totalOffset = new float[2];
	private int lastPointerCount;
	/**
	 * The pinch distance when the pinch began, or 0 when no pinch is in progress.
	 */
	private float baseValue;
	private final float minScaleRatio = (float) 0.3;
	private final float middleScaleRatio = (float) 0.6;
	private float ratio = 1;
	private float totalRatio = middleScaleRatio;
	private boolean isCentered;
	/**
	 * Starting at -1000 keeps the first ACTION_DOWN from ever counting as a double tap.
	 */
	private long lastClickTime = -1000;
	/**
	 * The node being dragged by one finger; step holds it still, and it is null when the finger
	 * pans instead.
	 */
	private Node dragNode;
	private boolean isMoved;
	private int touchSlop;

	OnNodeClick onNodeClick;
	OnSavingBitmap onSavingBitmap;

	public EasyRView(Context context) {
		super(context);
		ctx = context;
		// The application context must be App, because of this cast.
		app = (App) ctx.getApplicationContext();
		init();
	}

	public EasyRView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		app = (App) ctx.getApplicationContext();
		init();
	}

	private void init() {
		int nodeGraphId = app.getInt(R.string.key_node_graph_id);
		// Images are used only when all three bitmaps exist, because drawCont and getRadius read
		// whichever bitmap matches the level.
		isGraphNode = (nodeGraphId > 0) && (Constant.nodebm != null)
				&& (Constant.nodebmmid != null) && (Constant.nodebmsmall != null);
		csarr = app.getStr(R.string.key_color_set).split(",");

		int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
		// With a 1080-pixel screen: text size 32, textBlockWidth 320, maxCharInLine 10, repulsion
		// 655360, minDist 80 and startTemperature 80.
		BASE_TEXT_SIZE = Math.max(Math.min(screenWidth / 33, 32), 8);
		textBlockWidth = Math.min(screenWidth / 3, 320);
		maxCharInLine = Math.max(textBlockWidth / BASE_TEXT_SIZE, 1);
		// Repulsion grows with the cube of the block width, so the force at a given fraction of
		// that width is the same on any screen: 655360/6400 = 102.4 at 80 units.
		repulsion = 0.02f * textBlockWidth * textBlockWidth * textBlockWidth;
		minDist = textBlockWidth / 4f;
		startTemperature = textBlockWidth / 4f;
		touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.parseColor(csarr[0]));

		nodePaint = new Paint();
		nodePaint.setAntiAlias(true);

		tPaint = new Paint();
		tPaint.setAntiAlias(true);
		tPaint.setColor(Color.parseColor(csarr[6]));
		tPaint.setTextAlign(Paint.Align.LEFT);
		tPaint.setTextSize(BASE_TEXT_SIZE);

		tPaintEm = new Paint();
		tPaintEm.setAntiAlias(true);
		tPaintEm.setColor(Color.parseColor(csarr[7]));
		tPaintEm.setTextAlign(Paint.Align.LEFT);
		tPaintEm.setTextSize(BASE_TEXT_SIZE);
		tPaintEm.setUnderlineText(true);
	}

	/**
	 * 旧版入口：导图 JSON 取自 key_transfer_map，节点位置取自 key_force_graph_position
	 */
	public void setData() {
		try {
			loadData(new JSONObject(app.getSpString(R.string.key_transfer_map)),
					app.getSpString(R.string.key_force_graph_position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void renew() {
		setData();
	}

	public void initView(EMap map) {
		updateMap(map);
	}

	/**
	 * Keeps the map object itself, so savePosition writes into the EMap the activity holds. An
	 * empty force_graph_position lays the graph out afresh.
	 */
	public void updateMap(EMap map) {
		// The map is stored even when it is null; a null map sends savePosition to the older
		// store.
		this.map = map;
		if (map == null) {
			return;
		}
		loadData(Structure.structurelizeData(map.content, map.title),
				map.force_graph_position);
	}

	/**
	 * The list is built before lock is taken, so drawing never sees a half-built list; if parsing
	 * fails partway, the nodes built up to that point are shown.
	 */
	private void loadData(JSONObject json, String positions) {
		ArrayList<Node> nodes = new ArrayList<Node>();
		try {
			poccessData(json, 0, -1, 0, "", nodes);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		synchronized (lock) {
			allnodes = nodes;
			title = nodes.size() > 0 ? json.optString("name") : "";
			// Seeding in preorder means each parent, and for deeper nodes the grandparent, already
			// has its position; the root stays at 0,0.
			for (Node node : allnodes) {
				if (node.parentId != -1) {
					placeNode(node);
				}
			}
			applyPositions(positions);
			// The old drag target belongs to the list that was just replaced.
			dragNode = null;
		}
		// Every reload starts a fresh cooling run, even when all positions came from storage.
		heat();
		postInvalidate();
	}

	/**
	 * Builds nodes depth-first, so ids follow preorder; nid is the node's index among its siblings
	 * and num is its outline number.
	 */
	private void poccessData(JSONObject json, int level, int parentId, int nid,
			String num, ArrayList<Node> nodes) throws JSONException {
		Node node = new Node();
		node.id = nodes.size();
		String name = json.optString("name");
		node.rawName = name;
		// start is the JSON "start" value minus the length of the raw name; onNodeTap passes start
		// - 1 to onEdit.
		node.start = json.getInt("start") - name.length();
		node.link = getUrl(name);
		// When a link is found, its markup is removed from the label and the reminder text is
		// appended.
		if (!node.link.equals("")) {
			name = removeUrlStr(name);
		}
		String em = ctx.getString(R.string.attach_start);
		if (!em.equals("") && name.contains(em)) {
			node.isEm = true;
			name = name.replace(em, "");
		}
		// Removes the level marks, both the full-width and the ASCII kind.
		name = name.replaceAll("！", "").replaceAll("!", "");
		node.name = StringTools.wrapNodeStr(name, maxCharInLine);
		node.level = level;
		node.parentId = parentId;
		node.nid = nid;
		node.num = num;
		// The root is pinned, so step never moves it and it stays the centre that gravity and the
		// saved offsets use.
		node.fixed = parentId == -1;
		nodes.add(node);
		if (parentId != -1) {
			nodes.get(parentId).childrenIds.add(node.id);
		}

		JSONArray jarr = json.optJSONArray("child");
		if (jarr == null) {
			return;
		}
		for (int i = 0, len = jarr.length(); i < len; i++) {
			// The second child of node "1" gets "1.2", and first-level nodes get "1", "2" and so
			// on.
			String n = (num.equals("") ? "" : num + ".") + (i + 1);
			poccessData(jarr.getJSONObject(i), level + 1, node.id, i, n, nodes);
		}
	}

	/**
	 * Seeds a node around its parent: first-level nodes on the ellipse the list thumbnails use
	 * (45 degrees first, as Structure.getFirstLevelX/Y), deeper nodes fanned outwards.
	 */
	private void placeNode(Node node) {
		Node parent = allnodes.get(node.parentId);
		int count = parent.childrenIds.size();
		float len = edgeLength(node.level);
		double angle;
		float squash = 1;
		if (parent.parentId == -1) {
			angle = Math.toRadians(node.nid * (360f / count) + 45);
			squash = 0.6f;
		} else {
			Node grand = allnodes.get(parent.parentId);
			double spread = count > 1 ? Math.min(Math.PI / 4, Math.PI * 2 / 3 / (count - 1)) : 0;
			angle = Math.atan2(parent.y - grand.y, parent.x - grand.x)
					+ (node.nid - (count - 1) / 2.0) * spread;
		}
		// The small shift by id (−2..2 in x and −1..1 in y) keeps nodes seeded on the same spot
		// from coinciding.
		node.x = parent.x + (float) (len * Math.cos(angle)) + (node.id % 5 - 2);
		node.y = parent.y + (float) (len * Math.sin(angle)) * squash + (node.id % 3 - 1);
		node.vx = node.vy = 0;
	}

	/**
	 * The level is the child's level; with a block width of 320, edges to level-1 nodes are 384
	 * units long and deeper edges 256.
	 */
	private float edgeLength(int level) {
		return level <= 1 ? textBlockWidth * 1.2f : textBlockWidth * 0.8f;
	}

	/**
	 * Positions are a JSON array of {"id", "n" (raw node text), "x", "y"} relative to the root. An
	 * entry applies only when the node with that id still has the same text.
	 */
	private void applyPositions(String positions) {
		// Entries with id 0 are skipped, so the root is never moved. A malformed entry stops the
		// loop, but entries applied before it stay applied.
		if (positions == null || positions.equals("")) {
			return;
		}
		try {
			JSONArray arr = new JSONArray(positions);
			for (int i = 0, len = arr.length(); i < len; i++) {
				JSONObject json = arr.getJSONObject(i);
				int id = json.getInt("id");
				if (id > 0 && id < allnodes.size()
						&& allnodes.get(id).rawName.equals(json.getString("n"))) {
					Node node = allnodes.get(id);
					node.x = (float) json.getDouble("x");
					node.y = (float) json.getDouble("y");
					node.fixed = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Positions are stored relative to the root. Saving also pins every node, so the layout stops
	 * moving them afterwards. The result is "" when there are no nodes.
	 */
	private String getPositionStr() throws JSONException {
		JSONArray arr = new JSONArray();
		synchronized (lock) {
			if (allnodes.size() == 0) {
				return "";
			}
			Node root = allnodes.get(0);
			for (Node node : allnodes) {
				JSONObject json = new JSONObject();
				json.put("id", node.id);
				json.put("n", node.rawName);
				json.put("x", (double) (node.x - root.x));
				json.put("y", (double) (node.y - root.y));
				arr.put(json);
				node.fixed = true;
			}
		}
		return arr.toString();
	}

	/**
	 * 保存当前节点位置：EMap 存入 maps.force_graph_position，旧版存入 my_map.fgposition 及
	 * key_force_graph_position
	 */
	public void savePosition(int id) {
		try {
			String str = getPositionStr();
			if (str.equals("")) {
				return;
			}
			if (map != null) {
				map.force_graph_position = str;
				new MapsManager().updateMap(map);
			} else {
				DBManager.getInstance().updateData("my_map", "_id", id,
						new String[] { "fgposition" }, new String[] { str });
				app.setSpString(R.string.key_force_graph_position, str);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only levels up to this one are drawn and laid out; -1 shows all. Nodes that come back into
	 * view are seeded next to their parents unless they were pinned.
	 */
	public void setVisibleLevel(int level) {
		synchronized (lock) {
			int old = visibleLevel;
			visibleLevel = level;
			for (Node node : allnodes) {
				if (old != -1 && node.level > old && isVisible(node) && !node.fixed) {
					placeNode(node);
				}
			}
		}
		heat();
		postInvalidate();
	}

	public int getVisibleLevel() {
		return visibleLevel;
	}

	boolean isVisible(Node node) {
		return visibleLevel == -1 || node.level <= visibleLevel;
	}

	/**
	 * false makes the worker exit at its next check; true starts a worker if there is still layout
	 * work to do.
	 */
	public void setIsWork(boolean isWork) {
		this.isWork = isWork;
		startWork();
	}

	public void switchTextDisplay() {
		showText = !showText;
		postInvalidate();
	}

	public void setShowNum(boolean showNum) {
		this.showNum = showNum;
		postInvalidate();
	}

	public boolean isShowNum() {
		return showNum;
	}

	private void heat() {
		synchronized (lock) {
			temperature = startTemperature;
			steps = 0;
			// With fewer than two nodes nothing can move, and step reads allnodes.get(0), so no
			// worker is started.
			stable = allnodes.size() < 2;
		}
		startWork();
	}

	private void startWork() {
		synchronized (lock) {
			// The checks and the thread creation happen together under lock, which keeps at most
			// one worker running.
			if (worker != null || !isWork || !attached || stable) {
				return;
			}
			worker = new Thread() {
				public void run() {
					while (true) {
						synchronized (lock) {
							if (!isWork || !attached || stable) {
								// worker is cleared inside lock before the thread exits, so a
								// later startWork can start a new one.
								worker = null;
								return;
							}
							layoutSteps(1);
						}
						// Redrawing happens outside lock, so onDraw can take the lock during the
						// sleep.
						postInvalidate();
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							synchronized (lock) {
								worker = null;
							}
							return;
						}
					}
				}
			};
			worker.start();
		}
	}

	/**
	 * Runs up to count layout steps at once; returns false when the graph has settled.
	 */
	boolean layoutSteps(int count) {
		synchronized (lock) {
			for (int i = 0; i < count && !stable; i++) {
				stable = !step();
			}
			return !stable;
		}
	}

	/**
	 * One step of the force layout over the visible nodes; returns false when they have settled.
	 */
	private boolean step() {
		ArrayList<Node> nodes = new ArrayList<Node>();
		for (Node node : allnodes) {
			if (isVisible(node)) {
				node.fx = node.fy = 0;
				nodes.add(node);
			}
		}
		int len = nodes.size();
		float minD2 = minDist * minDist;
		for (int i = 0; i < len; i++) {
			Node a = nodes.get(i);
			for (int j = i + 1; j < len; j++) {
				Node b = nodes.get(j);
				float dx = a.x - b.x;
				float dy = a.y - b.y;
				// Nodes on the same spot are pushed apart along (j−i, i−j), so d is never zero.
				if (dx == 0 && dy == 0) {
					dx = j - i;
					dy = i - j;
				}
				float d2 = dx * dx + dy * dy;
				float d = (float) Math.sqrt(d2);
				// Inverse-square repulsion; the distance is treated as at least minDist, so close
				// pairs cannot get huge forces.
				float f = repulsion / Math.max(d2, minD2);
				a.fx += f * dx / d;
				a.fy += f * dy / d;
				b.fx -= f * dx / d;
				b.fy -= f * dy / d;
			}
		}
		Node root = allnodes.get(0);
		for (Node node : nodes) {
			if (node.parentId != -1) {
				Node parent = allnodes.get(node.parentId);
				float dx = parent.x - node.x;
				float dy = parent.y - node.y;
				// The distance has a floor of 0.01 to avoid dividing by zero. The parent gets the
				// opposite pull, but that has no effect when the parent is pinned, as the root is.
				float d = Math.max((float) Math.sqrt(dx * dx + dy * dy), 0.01f);
				float f = SPRING * (d - edgeLength(node.level));
				node.fx += f * dx / d;
				node.fy += f * dy / d;
				parent.fx -= f * dx / d;
				parent.fy -= f * dy / d;
			}
			// A weak pull towards the root keeps unconnected parts from drifting away.
			node.fx -= GRAVITY * (node.x - root.x);
			node.fy -= GRAVITY * (node.y - root.y);
		}

		float total = 0;
		for (Node node : nodes) {
			// Pinned nodes and the node being dragged lose their velocity and do not move.
			if (node.fixed || node == dragNode) {
				node.vx = node.vy = 0;
				continue;
			}
			node.vx = (node.vx + node.fx) * DAMPING;
			node.vy = (node.vy + node.fy) * DAMPING;
			float v = (float) Math.sqrt(node.vx * node.vx + node.vy * node.vy);
			// The speed is capped at the current temperature, which shrinks each step, so large
			// forces early on cannot make nodes jump.
			if (v > temperature) {
				node.vx = node.vx * temperature / v;
				node.vy = node.vy * temperature / v;
				v = temperature;
			}
			node.x += node.vx;
			node.y += node.vy;
			total += v;
		}
		temperature = Math.max(temperature * COOLING, MIN_TEMPERATURE);
		steps++;
		// The graph counts as settled when the average speed is at most 0.2 (a total of 2 for 10
		// nodes) or after MAX_STEPS steps.
		return total > 0.2f * len && steps < MAX_STEPS;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		startWork();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The worker sees attached == false and exits at its next check.
		attached = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Centring happens only on the first layout, so later size changes keep the user's pan.
		if (!isCentered) {
			centerGraph();
			isCentered = true;
		}
	}

	private void centerGraph() {
		// The offset is in graph units, so the root at 0,0 lands in the middle: for a 1080-pixel
		// width at 0.6, the offset is 900 and 900 × 0.6 = 540.
		totalOffset[0] = getWidth() / 2 / totalRatio;
		totalOffset[1] = getHeight() / 2 / totalRatio;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing under lock means the worker cannot move nodes while a frame is being drawn.
		synchronized (lock) {
			drawCont(canvas);
		}
	}

	private void drawCont(Canvas canvas) {
		canvas.drawColor(Color.parseColor(csarr[5]));
		if (allnodes.size() == 0) {
			return;
		}
		canvas.save();
		canvas.scale(totalRatio, totalRatio);

		// Three passes, edges then nodes then labels, so labels are drawn over everything else.
		for (Node node : allnodes) {
			if (node.parentId != -1 && isVisible(node)) {
				Node parent = allnodes.get(node.parentId);
				// The stroke width is 3 for level 1, 2 for level 2 and 1 for deeper levels.
				linePaint.setStrokeWidth(Math.max(4 - node.level, 1));
				drawEdge(canvas, totalOffset[0] + parent.x, totalOffset[1] + parent.y,
						totalOffset[0] + node.x, totalOffset[1] + node.y);
			}
		}

		for (Node node : allnodes) {
			if (!isVisible(node)) {
				continue;
			}
			float x = totalOffset[0] + node.x;
			float y = totalOffset[1] + node.y;
			if (isGraphNode) {
				Bitmap bm = node.level == 0 ? Constant.nodebm
						: (node.level == 1 ? Constant.nodebmmid : Constant.nodebmsmall);
				canvas.drawBitmap(bm, x - (bm.getWidth() >> 1), y - (bm.getHeight() >> 1), nodePaint);
			} else {
				// Levels 0 to 3 and deeper use colours 1 to 4 of the set.
				nodePaint.setColor(Color.parseColor(csarr[Math.min(node.level, 3) + 1]));
				canvas.drawCircle(x, y, getRadius(node), nodePaint);
			}
		}

		for (Node node : allnodes) {
			// The root's label is drawn even when text is switched off.
			if (isVisible(node) && (showText || node.id == 0)) {
				Paint paint = getTextPaint(node);
				drawMultiline(canvas, getLabel(node), totalOffset[0] + node.x + getRadius(node) + 10,
						totalOffset[1] + node.y + paint.getTextSize() / 3, paint,
						!node.link.equals(""));
			}
		}
		canvas.restore();
	}

	/**
	 * A gentle curve from the parent to the child.
	 */
	void drawEdge(Canvas canvas, float startX, float startY, float endX, float endY) {
		// The control point is moved from the midpoint at right angles to the edge by 15% of its
		// length, so every edge bends the same way relative to its direction.
		float cx = (startX + endX) / 2 - (endY - startY) * 0.15f;
		float cy = (startY + endY) / 2 + (endX - startX) * 0.15f;
		path.reset();
		path.moveTo(startX, startY);
		path.quadTo(cx, cy, endX, endY);
		canvas.drawPath(path, linePaint);
	}

	private void drawMultiline(Canvas m_canvas, String str, float x, float y,
			Paint paint, boolean hasLink) {
		int count = 0;
		paint.setFakeBoldText(hasLink);
		String[] group = str.split("\n");
		for (String line : group) {
			if (count == 0) {
				// The first baseline moves up by half the block height so the label is centred on
				// y; the shift applies to the product, so three lines at size 32 move up 32.
				y -= (int) paint.getTextSize() * (group.length - 1) >> 1;
			}
			m_canvas.drawText(line, x, y, paint);
			y += paint.getTextSize();
			count++;
		}
	}

	private Paint getTextPaint(Node node) {
		Paint paint = node.isEm ? tPaintEm : tPaint;
		// This changes a shared Paint, so it must be called just before the paint is used.
		paint.setTextSize(node.level == 0 ? BASE_TEXT_SIZE + 8 : BASE_TEXT_SIZE);
		return paint;
	}

	private String getLabel(Node node) {
		// The root never shows an outline number.
		return showNum && node.level > 0 ? node.num + " " + node.name : node.name;
	}

	private float getRadius(Node node) {
		if (isGraphNode) {
			Bitmap bm = node.level == 0 ? Constant.nodebm
					: (node.level == 1 ? Constant.nodebmmid : Constant.nodebmsmall);
			return bm.getWidth() >> 1;
		}
		// Circle radii: 16 for the root, 12 for level 1 and 9 for deeper levels.
		return node.level == 0 ? 16 : (node.level == 1 ? 12 : 9);
	}

	/**
	 * The area of a node with its label, in graph coordinates.
	 */
	private RectF getBounds(Node node) {
		float r = getRadius(node);
		float w = 0, h = 0;
		if (showText || node.id == 0) {
			Paint paint = getTextPaint(node);
			String[] lines = getLabel(node).split("\n");
			for (String line : lines) {
				w = Math.max(w, paint.measureText(line));
			}
			w += 10;
			h = lines.length * paint.getTextSize() / 2;
		}
		float half = Math.max(r, h);
		return new RectF(node.x - r, node.y - half, node.x + r + w, node.y + half);
	}

	/**
	 * Returns null when no node is visible.
	 */
	private RectF getRange() {
		RectF range = null;
		for (Node node : allnodes) {
			if (isVisible(node)) {
				if (range == null) {
					range = getBounds(node);
				} else {
					range.union(getBounds(node));
				}
			}
		}
		return range;
	}

	/**
	 * Runs on the UI thread from onPreExecute. It draws at scale 1 and moves the range's top-left
	 * corner to 100,100, which leaves a 100-pixel margin on every side, then restores the view's
	 * zoom and pan.
	 */
	private Bitmap getBm() {
		synchronized (lock) {
			RectF range = getRange();
			if (range == null) {
				return null;
			}
			float[] keepOffset = totalOffset.clone();
			float keepRatio = totalRatio;
			totalRatio = 1;
			totalOffset[0] = -range.left + 100;
			totalOffset[1] = -range.top + 100;
			Bitmap bm = null;
			try {
				bm = Bitmap.createBitmap((int) range.width() + 200,
						(int) range.height() + 200, Bitmap.Config.ARGB_8888);
				Canvas mCanvas = new Canvas(bm);
				drawCont(mCanvas);
				// drawCont may have left the shared paint with another size or fake bold, so both
				// are reset before the footer is drawn.
				tPaint.setTextSize(BASE_TEXT_SIZE);
				tPaint.setFakeBoldText(false);
				mCanvas.drawText("produced by " + ctx.getString(R.string.app_name), 100,
						bm.getHeight() - BASE_TEXT_SIZE * 2, tPaint);
			} catch (OutOfMemoryError e) {
				bm = null;
			}
			totalOffset = keepOffset;
			totalRatio = keepRatio;
			return bm;
		}
	}

	public void saveAsBitmap(boolean isSaveToShare) {
		new SaveBmTask().execute(isSaveToShare);
	}

	/**
	 * The bitmap is drawn on the UI thread and written to a file in the background. A map with the
	 * same title overwrites the earlier image.
	 */
	private class SaveBmTask extends AsyncTask<Boolean, Void, Boolean> {
		Bitmap bm;
		File bmFile;
		boolean isSaveToShare;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (onSavingBitmap != null) {
				onSavingBitmap.onSaveStart();
			}
			bm = getBm();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			isSaveToShare = params[0];
			if (bm == null) {
				return false;
			}
			String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			bmFile = Utils.bitmapToFile(SDPath + "/pelredor/easymap/mapImg", title + ".png",
					bm, 100, ctx);
			return bmFile != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (onSavingBitmap != null) {
				if (result) {
					onSavingBitmap.onSaveEnd(bmFile, isSaveToShare);
				} else {
					onSavingBitmap.onSaveFailed();
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A second ACTION_DOWN within 300 ms toggles the zoom; isMoved is set so that the
			// following ACTION_UP does not count as a tap.
			if ((event.getEventTime() - lastClickTime) < 300) {
				onDoubleClick();
				isMoved = true; // the second tap only zooms
				return true;
			}
			lastClickTime = event.getEventTime();
			lastPointerCount = 1;
			lastPos[0] = downPos[0] = (int) event.getX();
			lastPos[1] = downPos[1] = (int) event.getY();
			isMoved = false;
			synchronized (lock) {
				dragNode = findNode(lastPos[0], lastPos[1]);
				if (dragNode != null && dragNode.id == 0) {
					dragNode = null; // the root stays in the middle: dragging it pans
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downPos[0]) > touchSlop
					|| Math.abs(event.getY() - downPos[1]) > touchSlop) {
				isMoved = true;
			}
			if (event.getPointerCount() == 1) {
				int[] dist = new int[] { (int) (event.getX() - lastPos[0]),
						(int) (event.getY() - lastPos[1]) };
				// A node is dragged only while a single finger has stayed down; dividing by
				// totalRatio turns screen pixels into graph units.
				if (dragNode != null && lastPointerCount == 1) {
					synchronized (lock) {
						dragNode.x += dist[0] / totalRatio;
						dragNode.y += dist[1] / totalRatio;
					}
					// Heating lets the nodes around the dragged one adjust while it moves.
					heat();
				} else {
					movePos(dist);
				}
				lastPos[0] = (int) event.getX();
				lastPos[1] = (int) event.getY();
				lastPointerCount = 1;
			} else {
				// zoom in or out for multiple-touch real device
				lastPointerCount = 2;
				float sX = event.getX(0) - event.getX(1);
				float sY = event.getY(0) - event.getY(1);
				float dist = (float) Math.sqrt(sX * sX + sY * sY) / totalRatio;
				// Each move changes the zoom by at most 2%, and the total zoom stays between 0.3
				// and 1.5; the pinch distance is measured in graph units.
				if (baseValue == 0) {
					baseValue = dist;
				} else if (Math.abs(baseValue - dist) > 1) {
					ratio = dist / baseValue;
					if (ratio < 0.98) {
						ratio = (float) 0.98;
					}
					if (ratio > 1.02) {
						ratio = (float) 1.02;
					}
					totalRatio = totalRatio * ratio;
					if (totalRatio > 1.5) {
						totalRatio = (float) 1.5;
					}
					if (totalRatio < minScaleRatio) {
						totalRatio = minScaleRatio;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			baseValue = 0;
			boolean isDropped;
			synchronized (lock) {
				// A node is pinned only if it moved past the touch slop; a drag that never left
				// the slop is treated as a tap.
				isDropped = dragNode != null && isMoved;
				if (isDropped) {
					dragNode.fixed = true; // stays where it was dropped
				}
				dragNode = null;
			}
			if (isDropped) {
				heat();
			} else if (lastPointerCount < 2 && !isMoved) {
				checkClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			baseValue = 0;
			synchronized (lock) {
				dragNode = null;
			}
			break;
		}
		this.postInvalidate();
		return true;
	}

	private void movePos(int[] dist) {
		posOffset = dist;
		if (lastPointerCount != 2) {
			// A pan moves twice the finger's distance, counted in graph units: a 10-pixel move
			// adds 20, which shows as 12 pixels at zoom 0.6.
			totalOffset[0] += posOffset[0] << 1;
			totalOffset[1] += posOffset[1] << 1;
			this.postInvalidate();
		}
	}

	/**
	 * The topmost visible node under a point on the screen, or null.
	 */
	private Node findNode(int px, int py) {
		// This reverses the drawing transform. The search runs from the end of the list, so the
		// node found is the one drawn last, which is on top.
		float x = px / totalRatio - totalOffset[0];
		float y = py / totalRatio - totalOffset[1];
		float margin = RECT_SIZE / 2f;
		for (int i = allnodes.size() - 1; i >= 0; i--) {
			Node node = allnodes.get(i);
			if (isVisible(node)) {
				RectF rect = getBounds(node);
				rect.inset(-margin, -margin);
				if (rect.contains(x, y)) {
					return node;
				}
			}
		}
		return null;
	}

	private void checkClick() {
		Node node;
		synchronized (lock) {
			node = findNode(lastPos[0], lastPos[1]);
		}
		if (node != null) {
			onNodeTap(node);
		}
	}

	void onNodeTap(Node node) {
		if (onNodeClick != null) {
			// Line breaks added by wrapping are turned back into spaces.
			String nodestr = node.name.replaceAll("\n", " ");
			onNodeClick.callBack(nodestr, node.id, node.link);
			onNodeClick.onEdit(node.start - 1);
		}
	}

	private void onDoubleClick() {
		// A zoom of exactly 0.6 switches to 1; any other zoom, including one set by a pinch,
		// switches to 0.6. The graph is re-centred either way.
		if (totalRatio == middleScaleRatio) { // to max zoom in.
			totalRatio = 1;
		} else {
			totalRatio = middleScaleRatio;
		}
		centerGraph();
	}

	private String getUrl(String str) {
		String result = "";
		String mark = ctx.getString(R.string.attach_link_reg);
		String s = str.indexOf(mark) == 0 ? " " + str : str;
		Pattern p = Pattern.compile(mark
				+ "\\[url=(http|https):\\/{2}[.[^\\]]]+\\]?");
		Matcher m = p.matcher(s);
		// Every match is kept, joined by spaces, and then the mark, "[url=" and "]" are removed.
		while (m.find()) {
			if (result.equals("")) {
				result = m.group();
			} else {
				result = result + " " + m.group();
			}
		}
		if (!result.equals("")) {
			result = result.replaceAll(mark + "\\[url=", "")
					.replaceAll("\\]", "").trim();
		}
		return result;
	}

	private String removeUrlStr(String str) {
		String mark = ctx.getString(R.string.attach_link_reg);
		// Removes the link markup and appends the reminder text that tells the user there is a
		// link.
		return str.replaceAll(mark + "\\[url=(http|https):\\/{2}.+\\]", "")
				+ ctx.getString(R.string.attach_link_remind);
	}

	static class Node {
		int id; // preorder, root 0
		String name; // display text, wrapped
		String rawName; // text in the map JSON, to match saved positions
		String num; // outline number, "1.2"
		String link = "";
		int level;
		int parentId = -1;
		int nid; // index among siblings
		/**
		 * The JSON "start" value minus the length of the raw name.
		 */
		int start;
		boolean isEm;
		ArrayList<Integer> childrenIds = new ArrayList<Integer>();
		float x, y, vx, vy, fx, fy;
		/**
		 * Pinned nodes are left alone by step: the root, and nodes that were dropped, saved or
		 * given a stored position.
		 */
		boolean fixed;
	}

	public void setOnNodeClickListener(OnNodeClick onNodeclick) {
		this.onNodeClick = onNodeclick;
	}

	public void setOnSavingBitmap(OnSavingBitmap onSavingBitmap) {
		this.onSavingBitmap = onSavingBitmap;
	}
}
