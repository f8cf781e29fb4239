/*
 * Draws a mind map as a left-to-right tree on a custom View and handles panning, pinch zoom,
 * double-tap zoom, taps on nodes and export to a PNG file. The inner TreeData turns the map's
 * content into a JSON tree through Structure and flattens it depth-first into Node objects whose
 * list index equals their id. It records the node ids of each level, then computes y positions
 * bottom-up; x depends only on the level. onDraw builds TreeData lazily on the first pass, once
 * the view size is known, and draws on later passes; renew and setVisibleLevel rebuild it.
 * totalOffset and totalRatio are shared by drawing, hit testing and export, so changing either
 * affects all three.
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
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.pelredor.whatson.easymindmap.App;
import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.dataObj.Constant;
import com.pelredor.whatson.easymindmap.interfaces.OnNodeClick;
import com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap;
import com.pelredor.whatson.easymindmap.models.EMap;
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

public class TreeView extends View {
	/**
	 * Half the height of a node's tap area, and how far that area reaches left of the node point
	 * (see checkClick).
	 */
	final int RECT_SIZE = 60;
	/**
	 * poccessData recomputes this from the view width with a cap of 32; for example, a width of
	 * 720 gives 720/33 = 21.
	 */
	int BASE_TEXT_SIZE = 28;
	EMap map = new EMap();
	int visibleLevel;
	private Paint nodePaint;
	private Paint signPaint;
	private Paint linePaint;
	private Paint tPaint;
	private Paint tPaintEm;
	Path path = new Path();
	int screenWidth;
	int screenHeight;
	/**
	 * posOffset is the last move delta; totalOffset is the pan offset in unscaled canvas units,
	 * added to every node position; downOffset is where the finger went down; lastPos is the
	 * previous touch point in screen pixels.
	 */
	private int[] posOffset = new int[2], totalOffset = new int[2],
			downOffset = new int[2], lastPos = new int[2];
	/**
	 * Static, so it is shared by every TreeView; a value of 2 means the last move was a pinch,
	 * which stops panning in movePos and tap detection on ACTION_UP.
	 */
	private static int lastPointerCount;
	private static final int moveThreshold = 1;
	/**
	 * Finger distance at the start of a pinch, divided by totalRatio; 0 means no pinch is in
	 * progress.
	 */
	private float baseValue;
	private final float minScaleRatio = (float) 0.3;
	private final float middleScaleRatio = (float) 0.6;
	private float ratio = 1;
	/**
	 * Canvas scale used by drawCont; pinching keeps it between minScaleRatio and 1.5, and a double
	 * tap toggles it between middleScaleRatio and 1.
	 */
	private float totalRatio = middleScaleRatio;
	Context ctx;
	/**
	 * True only when a graph id is set and all three node bitmaps are loaded; drawCont then draws
	 * Constant.nodebmsmall instead of a colored dot.
	 */
	boolean isGraphNode;
	boolean isSavingBitmap;

	App app;
	/**
	 * Color set as strings for Color.parseColor: 0 lines, 1 to 4 node dots by level, 5 background,
	 * 6 text, 7 attachment text; at least 8 entries are needed.
	 */
	String[] csarr;

	public TreeView(Context context) {
		super(context);
		ctx = context;
		app = (App) ctx.getApplicationContext();
		init();
	}

	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		app = (App) ctx.getApplicationContext();
		init();
	}

	/**
	 * Reads the node-graph setting and the color set from App and builds the paints; parseColor
	 * throws on an entry it cannot parse, and the text size set here is replaced in poccessData.
	 */
	private void init() { // step 1 in filling data
		int nodeGraphId = app.getInt(R.string.key_node_graph_id);
		isGraphNode = (nodeGraphId > 0) && (Constant.nodebm != null)
				&& (Constant.nodebmmid != null) && (Constant.nodebmsmall != null);
		csarr = app.getStr(R.string.key_color_set).split(",");

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.parseColor(csarr[0]));

		nodePaint = new Paint();
		nodePaint.setAntiAlias(true);
		nodePaint.setColor(Color.parseColor(csarr[1]));

		tPaint = new Paint();
		tPaint.setAntiAlias(true);
		tPaint.setColor(Color.parseColor(csarr[6]));
		tPaint.setTextSize(BASE_TEXT_SIZE);

		signPaint = new Paint();
		signPaint.setAntiAlias(true);
		signPaint.setColor(Color.parseColor(csarr[6]));
		signPaint.setTextAlign(Paint.Align.LEFT);
		signPaint.setTextSize(BASE_TEXT_SIZE);

		tPaintEm = new Paint();
		tPaintEm.setAntiAlias(true);
		tPaintEm.setColor(Color.parseColor(csarr[7]));
		tPaintEm.setTextAlign(Paint.Align.LEFT);
		tPaintEm.setTextSize(BASE_TEXT_SIZE);
		tPaintEm.setUnderlineText(true);
	}

	/**
	 * Returns early while the width is still 0, before the first layout, leaving td untouched. It
	 * reuses an existing td, so its cached treeJson is kept; a level of -1 means every level.
	 */
	private void poccessData(int screenWidth, int screenHeight, int level,
			EMap map) { // step 2 in filling data
		if (screenWidth == 0) {
			return;
		}

		if (td == null) {
			td = new TreeData();
		}

		// For example, width 1080 gives min(32, 32) = 32 and width 600 gives 18.
		BASE_TEXT_SIZE = Math.min(screenWidth / 33, 32);
		tPaint.setTextSize(BASE_TEXT_SIZE);
		tPaintEm.setTextSize(BASE_TEXT_SIZE);
		td.updateData(screenWidth, screenHeight, ctx, BASE_TEXT_SIZE, level,
				map);
		// allnodes is the same list object TreeData holds, so it reflects every later position
		// change.
		allnodes = td.getAllnodes();
		totalnodes = allnodes.size();

		if (totalnodes > 0) {
			postInvalidate();
		}
	}

	private void centerGraph() {
		// Puts the root at the vertical middle of the view and shifts x right by a quarter width
		// scaled by totalRatio; allnodes must already hold the root.
		totalOffset[1] = screenHeight / 2 - allnodes.get(0).pos.y;
		totalOffset[0] = (int) (screenWidth / 4 * totalRatio);
	}

	public void setVisibleLevel(int level, boolean isUpdate) {
		visibleLevel = level;
		if (isUpdate) {
			poccessData(screenWidth, screenHeight, level, map);
			centerGraph();
			// Overrides the x from centerGraph and pulls the tree left by level-1 columns; with
			// width 1080 (block 320, margin 160) and level 3 this is -960.
			totalOffset[0] = -(level - 1)
					* (td.textBlockWidth + td.getHorizontalMargin());
		}
	}

	public int getVisibleLevel() {
		return visibleLevel;
	}

	/**
	 * Dropping td forces a fresh TreeData, so the new map is parsed again instead of reusing the
	 * cached JSON; every level is shown.
	 */
	public void renew(EMap map) {
		td = null;
		this.map = map;
		poccessData(screenWidth, screenHeight, -1, this.map);
	}

	@Override
	protected void onDraw(Canvas canvas) {// step 3 in filling data
		super.onDraw(canvas);
		// getRight and getBottom equal the view's width and height only when its left and top are
		// 0.
		screenWidth = getRight();
		screenHeight = getBottom();

		// The first pass only lays out and centers, leaving this frame blank; poccessData posts an
		// invalidate so the next pass draws.
		if (td == null) {
			poccessData(screenWidth, screenHeight, -1, map);
			centerGraph();
		} else {
			drawCont(canvas);
		}
	}

	/**
	 * Draws in three passes, connectors, then node markers, then labels, so text sits on top.
	 * Positions plus totalOffset are unscaled, because the canvas is scaled by totalRatio. getBm
	 * reuses this on an offscreen canvas.
	 */
	private void drawCont(Canvas canvas) {
		canvas.drawColor(Color.parseColor(csarr[5]));
		if (td.allnodes.size() == 0) {
			return;
		}

		canvas.scale(totalRatio, totalRatio);

		Node node;
		for (int j = 0; j < totalnodes; j++) {
			node = allnodes.get(j);
			// The root has parentId -1 and gets no connector.
			if (node.parentId != -1) {
				drawQPath(canvas, totalOffset[0] + node.pos.x, totalOffset[1]
						+ node.pos.y, totalOffset[0]
						+ td.allnodes.get(node.parentId).pos.x, totalOffset[1]
						+ td.allnodes.get(node.parentId).pos.y);
			}
		}

		for (int k = 0; k < totalnodes; k++) {
			node = allnodes.get(k);
			if (isGraphNode) {
				canvas.drawBitmap(Constant.nodebmsmall, totalOffset[0]
						+ node.getPos().x - 21, totalOffset[1] + node.getPos().y
						- 21, tPaint);
			} else {
				switch (node.level) {
				case 0:
					nodePaint.setColor(Color.parseColor(csarr[1]));
					break;

				case 1:
					nodePaint.setColor(Color.parseColor(csarr[2]));
					break;

				case 2:
					nodePaint.setColor(Color.parseColor(csarr[3]));
					break;

				default:
					nodePaint.setColor(Color.parseColor(csarr[4]));
					break;
				}
				canvas.drawCircle(totalOffset[0] + node.pos.x, totalOffset[1]
						+ node.pos.y, 10, nodePaint);
			}
		}

		for (int i = 0; i < totalnodes; i++) {
			node = allnodes.get(i);
			// The root label is right-aligned, 8 px larger and drawn 50 px left of its point;
			// other labels are left-aligned 30 px to the right. Names with the attach_start marker
			// lose it and use the underlined tPaintEm. Labels with a link are drawn in fake bold.
			if (node.id == 0) { // It is root.
				tPaint.setTextAlign(Paint.Align.RIGHT);
				tPaint.setTextSize(BASE_TEXT_SIZE + 8);
				if (node.getName().contains(
						ctx.getResources().getString(R.string.attach_start))) {
					drawMultiline(canvas, (node.name).replaceAll(ctx
							.getResources().getString(R.string.attach_start),
							""), totalOffset[0] + node.pos.x - 50, totalOffset[1]
							+ node.pos.y + 10, tPaintEm, !node.getLink().equals(""));
				} else {
					drawMultiline(canvas, node.name, totalOffset[0] + node.pos.x
							- 50, totalOffset[1] + node.pos.y + 10, tPaint, !node.getLink().equals(""));
				}
			} else {
				tPaint.setTextAlign(Paint.Align.LEFT);
				// Size and alignment are reset for each non-root node because the root's branch
				// changes them on the shared tPaint.
				tPaint.setTextSize(BASE_TEXT_SIZE);
				if (node.getName().contains(
						ctx.getResources().getString(R.string.attach_start))) {
					drawMultiline(canvas, (node.name).replaceAll(ctx
							.getResources().getString(R.string.attach_start),
							""), totalOffset[0] + node.pos.x + 30, totalOffset[1]
							+ node.pos.y + 10, tPaintEm, !node.getLink().equals(""));
				} else {
					drawMultiline(canvas, node.name, totalOffset[0] + node.pos.x
							+ 30, totalOffset[1] + node.pos.y + 10, tPaint, !node.getLink().equals(""));
				}
			}
		}
	}

	private void drawQPath(Canvas canvas, int start_x, int start_y, int end_x,
			int end_y) {
		path.reset();
		path.moveTo(start_x, start_y);
		// Control points 160 px left of the child and 160 px right of the parent make the curve
		// leave and enter both ends horizontally, giving an S shape.
		path.cubicTo(start_x - 160, start_y, end_x + 160, end_y, end_x, end_y);
		canvas.drawPath(path, linePaint);
	}

	/**
	 * Centers the block of lines vertically on y. The shift binds after the multiplication: with
	 * size 32 and 3 lines, the first baseline moves up 64>>1 = 32, so lines sit at y-32, y and
	 * y+32. The fake-bold setting stays on the paint.
	 */
	private void drawMultiline(Canvas m_canvas, String str, float x, float y,
			Paint paint, boolean hasLink) {
		int count = 0;
		paint.setFakeBoldText(hasLink);
		String[] group = str.split("\n");
		for (String line : group) {
			if (count == 0) {
				y -= (int) paint.getTextSize() * (group.length - 1) >> 1;
			}
			m_canvas.drawText(line, x, y, paint);
			y += paint.getTextSize();
			count++;
		}
	}

	/**
	 * Lays out the whole tree in a bitmap sized to the node range, plus 100 px on each side and
	 * one extra textBlockWidth. It overwrites totalOffset, so the view's pan position is replaced
	 * after export. It returns null when there are no nodes.
	 */
	private Bitmap getBm() {
		Rect rangeRect = getRange();
		if (rangeRect == null) {
			return null;
		}
		totalOffset[0] = -rangeRect.left + 100;
		totalOffset[1] = -rangeRect.top + 100;
		Bitmap bm = Bitmap.createBitmap(rangeRect.right - rangeRect.left + 200
				+ td.getTextBlockWidth(), rangeRect.bottom - rangeRect.top + 200,
				Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bm);
		drawCont(mCanvas);
		// Credit text sits two text sizes above the bottom edge of the 100 px margin below the
		// range.
		mCanvas.drawText("produced by 思维简图", totalOffset[0] + rangeRect.left,
				totalOffset[1] + rangeRect.bottom + 100 - (BASE_TEXT_SIZE * 2),
				tPaint);
		mCanvas.drawBitmap(bm, 0, 0, null);
		return bm;
	}

	/**
	 * Bounding box of the node points, widened by textBlockWidth on the left and right, with half
	 * the last node's height added at the bottom; null when there are no nodes.
	 */
	private Rect getRange() {
		if (totalnodes == 0) {
			return null;
		}

		Point[] all = new Point[totalnodes];

		for (int i = 0; i < totalnodes; i++) {
			Node node = td.allnodes.get(i);
			int x = node.getPos().x;
			int y = node.getPos().y;
			all[i] = new Point(x, y);
		}

		Point[] temp = getMinAndMax(all);
		Point min = new Point(temp[0].x - td.getTextBlockWidth(), temp[0].y);
		Point max = new Point(temp[1].x + td.getTextBlockWidth(), temp[1].y
				+ (allnodes.get(td.totalnodes - 1).height >> 1));

		return new Rect(min.x, min.y, max.x, max.y);
	}

	/**
	 * Both result points start at (0,0), so the minimum is at most 0 and the maximum at least 0 on
	 * each axis.
	 */
	private Point[] getMinAndMax(Point[] points) {
		int len = points.length;
		Point[] result = new Point[] { new Point(0, 0), new Point(0, 0) };
		for (int i = 0; i < len; i++) {
			if (points[i].x < result[0].x) {
				result[0].x = points[i].x;
			}
			if (points[i].y < result[0].y) {
				result[0].y = points[i].y;
			}
			if (points[i].x > result[1].x) {
				result[1].x = points[i].x;
			}
			if (points[i].y > result[1].y) {
				result[1].y = points[i].y;
			}
		}
		return result;
	}

	/**
	 * The root's wrapped name, which may contain newlines; SaveBmTask uses it as the file name.
	 */
	public String getTitle() {
		return td.allnodes.get(0).name;
	}

	/**
	 * Export always renders at scale 1; the task then draws and writes the file in onPostExecute.
	 */
	public void saveAsBitmap(boolean isSaveToShare) {
		totalRatio = 1;
		new SaveBmTask().execute(isSaveToShare);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down within 300 ms of the previous recorded down counts as a double tap.
			// lastClickTime is not updated here, so further quick downs within the same 300 ms
			// also count.
			if ((System.currentTimeMillis() - lastClickTime) < 300) {
				onDoubleClick();
				return true;
			}
			lastClickTime = System.currentTimeMillis();
			lastPos[0] = (int) event.getX();
			lastPos[1] = (int) event.getY();
			downOffset[0] = (int) event.getX();
			downOffset[1] = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1) {
				// Pans by the delta since the previous event.
				movePos(new int[] { (int) (event.getX() - lastPos[0]),
						(int) (event.getY() - lastPos[1]) });
				lastPos[0] = (int) event.getX();
				lastPos[1] = (int) event.getY();
				lastPointerCount = 1;
			} else {
				// zoom in or out for multiple-touch real device
				lastPointerCount = 2;
				float sX = event.getX(0) - event.getX(1);
				float sY = event.getY(0) - event.getY(1);
				// Dividing by totalRatio makes the distance scale-independent. Each event's ratio
				// is clamped to 0.98–1.02, so the zoom changes at most 2% per move, and changes of
				// 1 unit or less are ignored.
				float dist = (float) Math.sqrt(sX * sX + sY * sY) / totalRatio;
				if (baseValue == 0) {
					baseValue = dist;
				} else {
					if (Math.abs(baseValue - dist) > 1) {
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
							// At the upper clamp this leaves the switch early, but postInvalidate
							// below still runs.
							break;
						}
						if (totalRatio < minScaleRatio) {
							totalRatio = minScaleRatio;
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Ends any pinch; a release counts as a tap only when the gesture was not a pinch.
			baseValue = 0;
			if (lastPointerCount < 2) {
				checkClick();
			}
			lastPos[0] = (int) event.getX();
			lastPos[1] = (int) event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
			baseValue = 0;
			lastPos[0] = (int) event.getX();
			lastPos[1] = (int) event.getY();
			break;
		}
		this.postInvalidate();
		return true;
	}

	/**
	 * Adds twice the delta (<<1) to the unscaled offset, so on screen the content moves
	 * 2×totalRatio times the finger distance; at 0.6 that is 1.2×. The call is ignored while the
	 * last gesture was a pinch.
	 */
	public void movePos(int[] dist) {
		if (dist.length != 2) {
			return;
		}

		posOffset = dist;
		if (lastPointerCount != 2) {
			totalOffset[0] += posOffset[0] << 1;
			totalOffset[1] += posOffset[1] << 1;
			this.postInvalidate();
		}
	}

	private long lastClickTime;

	/**
	 * Converts the last touch point to unscaled units and rebuilds each node's hit rect (RECT_SIZE
	 * up, down and left, textBlockWidth right). Among the rects that contain the point, it picks
	 * the node closest to its node point by squared distance. It reports the name with newlines
	 * turned into spaces, the id and the link, then calls onEdit with start-1; onNodeClick must be
	 * set for this.
	 */
	private void checkClick() {
		int x = (int) (lastPos[0] / totalRatio);
		int y = (int) (lastPos[1] / totalRatio);
		Node nearest = null;
		long nearestDist = Long.MAX_VALUE;
		for (int i = 0; i < totalnodes; i++) {
			Node node = td.getAllnodes().get(i);
			int nodeX = node.getPos().x;
			int nodeY = node.getPos().y;
			if (node.rect == null) {
				node.rect = new Rect();
			}
			node.rect.set(nodeX - RECT_SIZE + totalOffset[0], nodeY
					- RECT_SIZE + totalOffset[1], nodeX + td.getTextBlockWidth()
					+ totalOffset[0], nodeY + RECT_SIZE + totalOffset[1]);
			long dx = x - nodeX - totalOffset[0], dy = y - nodeY - totalOffset[1];
			if (node.rect.contains(x, y) && dx * dx + dy * dy < nearestDist) {
				nearest = node;
				nearestDist = dx * dx + dy * dy;
			}
		}
		if (nearest != null) {
			String nodestr = nearest.name.replaceAll("\n", " ");
			onNodeClick.callBack(nodestr, nearest.id, nearest.link);
			onNodeClick.onEdit(nearest.getStart() - 1);
		}
	}

	/**
	 * Toggles between the middle scale and 1, and clears the pan offset.
	 */
	private void onDoubleClick() {
		if (totalRatio == middleScaleRatio) { // to max zoom in.
			totalRatio = 1;
		} else {
			totalRatio = middleScaleRatio;
		}
		totalOffset[0] = 0;
		totalOffset[1] = 0;
	}

	/**
	 * doInBackground only stores the share flag; rendering and file writing happen in
	 * onPostExecute on the main thread. The listener gets onSaveStart, then either onSaveEnd or
	 * onSaveFailed.
	 */
	private class SaveBmTask extends AsyncTask<Boolean, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (onSavingBitmap != null) {
				onSavingBitmap.onSaveStart();
			}
		}

		boolean isSaveToShare;
		File bmFile;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			isSaveToShare = params[0];
			isSavingBitmap = true;
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			String SDPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String filename = getTitle() + ".png";
			Bitmap bm = getBm();

			bmFile = Utils.bitmapToFile(SDPath + "/pelredor/easymap/mapImg",
					filename, bm, 100, ctx);
			isSavingBitmap = false;
			// A failure is reported only when a listener is set.
			if (onSavingBitmap == null || bmFile == null) {
				if (onSavingBitmap != null) {
					onSavingBitmap.onSaveFailed();
				}
			} else {
				onSavingBitmap.onSaveEnd(bmFile, isSaveToShare);
			}
		}
	}

	TreeData td;
	OnNodeClick onNodeClick;
	OnSavingBitmap onSavingBitmap;
	int totalnodes;
	ArrayList<Node> allnodes;

	/**
	 * Lays nodes out by level: x is fixed per level, and y is stacked and then pushed down
	 * bottom-up so that subtrees don't overlap and parents sit beside their children.
	 */
	private class TreeData { // step 4 in filling data (core logical, data
								// processing & also position computing)
		public static final int SINGLE_SIDE = 0;
		public static final int DOUBLE_SIDES = 1;

		int textSize;
		int totalnodes = 0;
		int endLevel = -1;
		ArrayList<Node> allnodes = new ArrayList<Node>();
		/**
		 * dataLeft.get(level) holds that level's node ids in depth-first order; each list is
		 * created when its first node is added, so none is empty.
		 */
		ArrayList<ArrayList<Integer>> dataLeft = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> dataRight = new ArrayList<ArrayList<Integer>>();
		Context ctx;
		App app;
		final int verticalMargin = 40;
		final int horizontalMargin = 160;
		int textBlockWidth;
		int maxCharInLine;

		JSONObject treeJson;
		boolean isSingleSide;
		int totalFirstLevel;

		public void updateData(int screenWidth, int screenHeight, Context ctx,
				int textSize, int endLevel, EMap map) {
			this.ctx = ctx;
			this.textSize = textSize;
			this.endLevel = endLevel;
			dataLeft.clear();
			allnodes.clear();
			totalnodes = 0;
			// For example, width 1080 gives 320, and with text size 32 maxCharInLine is 10.
			textBlockWidth = Math.min(screenWidth / 3, 320);
			maxCharInLine = textBlockWidth / textSize;
			app = (App) ctx.getApplicationContext();

			try {
				// The JSON is parsed only once per TreeData, so level changes reuse it.
				if (treeJson == null) {
					treeJson = Structure.structurelizeData(map.content,
							map.title);
				}
				JSONArray arr = treeJson.getJSONArray("child");
				totalFirstLevel = arr.length();
				isSingleSide = totalFirstLevel < 4;
				poccessData(treeJson, 0, -1, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Order matters: stack, then adjust from the deepest level up, then center the root.
			preliminaryPosition();
			adjustPosition();
			posRootNode();
		}

		/**
		 * Stacks each level's nodes in order: y = height/2 + running total + margin. With heights
		 * 32 and 64, the first y is 16+0+40 = 56 and the total becomes 72; the second y is
		 * 32+72+40 = 144. The deepest-first pass then sets effective heights, so children are done
		 * before their parents.
		 */
		private void preliminaryPosition() {
			int len = dataLeft.size();
			for (int i = 0; i < len; i++) {
				int totalHeight = 0;
				ArrayList<Integer> arr = dataLeft.get(i);
				for (Integer id : arr) {
					Node node = allnodes.get(id);
					node.pos.y = (node.height >> 1) + totalHeight + verticalMargin;
					totalHeight += verticalMargin + node.height;
				}
			}

			for (int i = len - 1; i > -1; i--) {
				SparseArray<ArrayList<Node>> sparr = groupNodeViaParent(dataLeft
						.get(i));
				int slen = sparr.size();
				for (int j = 0; j < slen; j++) {
					int key = sparr.keyAt(j);
					if (key >= 0) {
						ArrayList<Node> arr = sparr.get(key);
						for (Node node : arr) {
							setEffectiveHeight(node);
							updateNodeInAllNodes(node);
						}
					}
				}
			}
		}

		/**
		 * Works deepest level first and per parent group. Each node is placed below its previous
		 * same-level node at half the sum of their effective heights plus the margin. Its subtree
		 * and the later nodes on its level are then pushed down.
		 */
		private void adjustPosition() {
			int len = dataLeft.size();
			for (int i = len - 1; i > -1; i--) {
				SparseArray<ArrayList<Node>> sparr = groupNodeViaParent(dataLeft
						.get(i));
				int slen = sparr.size();
				for (int j = 0; j < slen; j++) {
					int key = sparr.keyAt(j);
					if (key >= 0) {
						int preY = 0;
						ArrayList<Node> arr = sparr.get(key);
						for (Node node : arr) {
							int preId = node.getPreviousSiblingId();
							// Only the first node of a level has no previous sibling; here
							// arr.get(0) is that node itself, so it moves down by half its
							// effective height.
							if (preId == -1) {
								node.pos.y = arr.get(0).pos.y
										+ (node.effectiveHeight >> 1) + preY;
							} else {
								Node preNode = allnodes.get(preId); // to get
																		// preNode
																		// data
								node.pos.y = preNode.pos.y
										+ (node.effectiveHeight + preNode.effectiveHeight >> 1)
										+ verticalMargin;
							}
							preY += node.effectiveHeight + verticalMargin;
							updateSub(node);
							updateSlibing(node);
						}
					}
				}
			}
		}

		/**
		 * Pushes the node after n, and each later node on the level, down to keep the spacing. For
		 * ids [a,b,c] and n=b, it adjusts b against a, then c against b. When n is first on its
		 * level, nothing moves.
		 */
		private void updateSlibing(Node n) {
			ArrayList<Integer> ids = dataLeft.get(n.level);
			int preId = -1;
			boolean isAfter = false;
			for (Integer id : ids) {
				if (preId != -1) {
					if (isAfter) { // update the node after n.
						updateNeighbors(preId, id);
					}
					if (n.id == id) {
						if (preId != -1)
							updateNeighbors(preId, id);
						isAfter = true;
					}
				}
				preId = id;
			}
		}

		private void updateNeighbors(int preId, int id) {
			Node preNode = allnodes.get(preId); // to get preNode data
			Node node = allnodes.get(id);
			// Only ever moves a node down.
			node.pos.y = Math.max(preNode.pos.y
					+ (preNode.effectiveHeight + node.effectiveHeight >> 1)
					+ verticalMargin, node.pos.y);
		}

		/**
		 * Sum of the children's effective heights with a margin between each, but never less than
		 * the node's own height; children of 100 and 60 give 100+40+60 = 200.
		 */
		private void setEffectiveHeight(Node node) {
			node.effectiveHeight = node.height;// default: use node.height if it
												// has no children
			if (node.childrenIds != null) {
				node.effectiveHeight = 0;
				int total = 0;
				for (Integer childId : node.childrenIds) {
					total += allnodes.get(childId).effectiveHeight + verticalMargin;
				}
				total -= verticalMargin;
				node.effectiveHeight = Math.max(total, node.height);
			}
		}

		/**
		 * A single child and its parent take the lower of their two y values. Several children are
		 * packed down from the top of the parent's effective span, never moved up, and the parent
		 * then drops to their middle if that is lower.
		 */
		private void updateSub(Node node) {
			if (node.childrenIds != null) {
				if (node.childrenIds.size() == 1) {
					Node cNode = allnodes.get(node.childrenIds.get(0));
					node.pos.y = Math.max(cNode.pos.y, node.pos.y);
					cNode.pos.y = node.pos.y;
					updateSub(cNode);
				} else {
					int total = 0;
					for (Integer cid : node.childrenIds) {
						Node cNode = allnodes.get(cid);
						cNode.pos.y = Math.max(cNode.pos.y, node.pos.y
								- (node.effectiveHeight >> 1) + total);
						total += cNode.effectiveHeight + verticalMargin;
						updateSub(cNode);
						updateSlibing(cNode);
					}
					node.pos.y = Math.max(node.pos.y, posInVerticalMiddle(node));
				}
			}
		}

		/**
		 * An odd count uses the middle child; an even count uses the midpoint of the two middle
		 * ones (4 children: indices 1 and 2). Fewer than 2 gives 0, which the caller's max
		 * ignores.
		 */
		private int posInVerticalMiddle(Node node) {
			int y = 0;
			if (node.childrenIds == null) {
				y = node.pos.y;
			} else {
				int len = node.childrenIds.size();
				if (len < 2) {
					y = 0;
				} else if (len % 2 == 1) {
					y = allnodes.get(node.childrenIds.get(len - 1 >> 1)).pos.y;
				} else {
					int dist = allnodes.get(node.childrenIds.get(len >> 1)).pos.y
							- allnodes.get(node.childrenIds.get(len - 2 >> 1)).pos.y;
					y = allnodes.get(node.childrenIds.get(len - 2 >> 1)).pos.y
							+ (dist >> 1);
				}
			}
			return y;
		}

		private void posRootNode() {
			Node rootNode = allnodes.get(0);
			rootNode.pos.y = posRootInVerticalMiddle(rootNode);
		}

		/**
		 * Centers the root between its first and last child: ys of 100 and 500 give 300. Without
		 * children it gives 0.
		 */
		private int posRootInVerticalMiddle(Node node) {
			int y = 0;
			if (node.childrenIds == null) {
				y = 0;
			} else {
				ArrayList<Integer> arr = node.childrenIds;
				int len = arr.size();
				int halfSpan = allnodes.get(arr.get(len - 1)).pos.y
						- allnodes.get(arr.get(0)).pos.y >> 1;
				y = allnodes.get(arr.get(0)).pos.y + halfSpan;
			}
			return y;
		}

		/**
		 * Groups ids by parent in their original order; SparseArray iterates keys in ascending
		 * order, and -1 is the root's key.
		 */
		private SparseArray<ArrayList<Node>> groupNodeViaParent(
				ArrayList<Integer> arr) {
			SparseArray<ArrayList<Node>> sparr = null;
			if (arr.size() == 0) {
				return sparr;
			}
			sparr = new SparseArray<ArrayList<Node>>();
			for (Integer id : arr) {
				Node node = allnodes.get(id);
				if (sparr.indexOfKey(node.getParentId()) < 0) {
					ArrayList<Node> subarr = new ArrayList<Node>();
					subarr.add(node);
					sparr.put(node.parentId, subarr);
				} else {
					sparr.get(node.parentId).add(node);
				}
			}
			return sparr;
		}

		private void updateNodeInAllNodes(Node replaceNode) {
			Node node = allnodes.get(replaceNode.getId());
			node.pos.y = replaceNode.pos.y;
		}

		/**
		 * Depth-first pre-order, so id equals list index and parents precede their children.
		 * Levels deeper than endLevel are skipped along with their subtrees.
		 */
		private void poccessData(JSONObject json, int level, int parentId,
				int inLevelId) throws JSONException {
			if (endLevel != -1 && level > endLevel) {
				return;
			}

			Node node = new Node();
			node.id = totalnodes;
			String name = json.getString("name");
			// "start" is taken as the offset where the name ends, so this stores where it begins;
			// checkClick passes start-1 to onEdit.
			node.setStart(json.getInt("start") - name.length());
			node.setLink(getUrl(name));
			if (!node.getLink().equals("")) {
				name = removeUrlStr(name);
			}
			// Removes full-width and ASCII exclamation marks before wrapping.
			name = name.replaceAll("！", "").replaceAll("!", "");
			name = StringTools.wrapNodeStr(name, maxCharInLine);
			String[] temps = name.split("\\n");
			// Height is the number of wrapped lines times the text size.
			node.height = temps.length * textSize;
			node.name = name;
			node.parentId = parentId;
			node.level = level;
			if (parentId != -1) {
				allnodes.get(parentId).childrenIds.add(node.id);
			}

			node.pos = new Point();
			// With a block of 320 and a margin of 160, level 0 is at x = 160 and level 1 at 640.
			node.pos.x = (textBlockWidth + horizontalMargin) * level
					+ horizontalMargin;
			totalnodes++;
			allnodes.add(node);

			ArrayList<Integer> siblings;
			if (dataLeft.size() < level + 1) {
				siblings = new ArrayList<Integer>();
				dataLeft.add(siblings);
			} else {
				siblings = dataLeft.get(level);
			}
			if (siblings.size() > 0) {
				// The previous node on the same level in depth-first order, which may have a
				// different parent.
				node.setPreviousSiblingId(siblings.get(siblings.size() - 1)); // previous
																				// sibling.
			}
			siblings.add(node.id);

			JSONArray jarr = json.getJSONArray("child");
			int len = jarr.length();
			JSONObject jsonnew;
			// Leaves keep childrenIds null, which the layout code uses to detect them.
			if (len == 0) {
				return;
			} else {
				node.childrenIds = new ArrayList<Integer>();
				for (int i = 0; i < len; i++) {
					jsonnew = jarr.getJSONObject(i);
					poccessData(jsonnew, level + 1, node.id, i);
				}
			}
		}

		/**
		 * Collects every marker+[url=http(s)://...] match, joined with spaces, then strips the
		 * marker, "[url=" and "]". The marker string is used as part of a regex.
		 */
		private String getUrl(String str) {
			String result = "";
			String mark = ctx.getString(R.string.attach_link_reg);
			String s = str.indexOf(mark) == 0 ? " " + str : str;
			Pattern p = Pattern.compile(mark
					+ "\\[url=(http|https):\\/{2}[.[^\\]]]+\\]?");
			Matcher m = p.matcher(s);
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

		/**
		 * The greedy .+ removes everything from the first marker URL to the last ']', and the
		 * reminder text is appended.
		 */
		private String removeUrlStr(String str) {
			String mark = ctx.getString(R.string.attach_link_reg);
			return str.replaceAll(mark + "\\[url=(http|https):\\/{2}.+\\]", "")
					+ ctx.getString(R.string.attach_link_remind);
		}

		public ArrayList<Node> getAllnodes() {
			return allnodes;
		}

		public void setAllnodes(ArrayList<Node> allnodes) {
			this.allnodes = allnodes;
		}

		public int getTextBlockWidth() {
			return textBlockWidth;
		}

		public void setTextBlockWidth(int textBlockWidth) {
			this.textBlockWidth = textBlockWidth;
		}

		public int getHorizontalMargin() {
			return horizontalMargin;
		}
	}

	/**
	 * pos is the node's point and height is lines times text size; effectiveHeight is the height
	 * its subtree needs, and rect is the tap area set by checkClick.
	 */
	public class Node { // step 5 in filling data
		int id;
		int color; // To record the kind of color
		int radius = 0;
		String name;
		int textlines = 1;
		int height = 30;
		int subheight = 0;
		int effectiveHeight = 0;
		int parentId = -1;
		int previousSiblingId = -1;
		ArrayList<Integer> childrenIds;
		int level;
		Point pos;
		Rect rect;
		boolean isRightSide;
		String link = "";
		int start = -1;

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getPreviousSiblingId() {
			return previousSiblingId;
		}

		public void setPreviousSiblingId(int previousSiblingId) {
			this.previousSiblingId = previousSiblingId;
		}

		public int getSubheight() {
			return subheight;
		}

		public void setSubheight(int subheight) {
			this.subheight = subheight;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getRadius() {
			return radius;
		}

		public void setRadius(int radius) {
			this.radius = radius;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getTextlines() {
			return textlines;
		}

		public void setTextlines(int textlines) {
			this.textlines = textlines;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Point getPos() {
			return pos;
		}

		public void setPos(Point pos) {
			this.pos = pos;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getParentId() {
			return parentId;
		}

		public void setParentId(int parentId) {
			this.parentId = parentId;
		}

		public Rect getRect() {
			return rect;
		}

		public void setRect(Rect rect) {
			this.rect = rect;
		}

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}
	}

	/**
	 * Must be set before any tap lands on a node, since checkClick calls it without a null check.
	 */
	public void setOnNodeClickListener(OnNodeClick onNodeclick) {
		this.onNodeClick = onNodeclick;
	}

	public void setOnSavingBitmap(OnSavingBitmap onSavingBitmap) {
		this.onSavingBitmap = onSavingBitmap;
	}
}
