/*
 * Renders a mind map as a numbered list with a patterned header and a centred title. setData runs
 * the map's content and title through Structure into JSON, and poccessNodeData wraps each item and
 * stacks it vertically, which sets each item's position and height and the running totalH. onDraw
 * and drawCont paint everything shifted by totalOffset and scaled by totalRatio, using the palette
 * at index plan. Touch input pans with one finger, zooms with a pinch, toggles scale on a double
 * tap and hit-tests a tap against the items to call OnNodeClick. saveAsBitmap redraws the whole
 * list into an offscreen bitmap at scale 1 and writes it to external storage in an AsyncTask,
 * reporting progress through OnSavingBitmap.
 */
package com.pelredor.whatson.easymindmap.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.pelredor.whatson.easymindmap.utils.MLog;
import com.pelredor.whatson.easymindmap.utils.MapsManager;
import com.pelredor.whatson.easymindmap.utils.StringTools;
import com.pelredor.whatson.easymindmap.utils.Structure;
import com.pelredor.whatson.easymindmap.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws listicle-type mind maps.
 */
public class ListicleView extends View {
	/**
	 * Supplies the title and content for layout; onDraw passes it to setData again when it has to
	 * re-measure.
	 */
	EMap map;
	private Context ctx;
	private Paint pTitle, pCont, pNum, pCircle, pCircleShadow, pItemBg, pFrame, pSign;
	private App app;
	MapsManager maps_manager = new MapsManager();
	OnNodeClick onNodeClick;
	OnSavingBitmap onSavingBitmap;

	private int screenWidth, screenHeight;
	/**
	 * Sizes below are given for an 800-pixel-wide screen and are scaled in initView; each int
	 * field is multiplied with *= by a float, which truncates, so at 1080 pixels wide
	 * BASE_CONT_SIZE 32 becomes 43.
	 */
	private int MARGIN_TITLE_H = 30, MARGIN_TITLE_V = 200;
	private int BASE_CONT_SIZE = 32;
	private int BASE_TITLE_SIZE = 48;
	private int INNER_GAP = 28;
	private int MIN_ITEM_HEIGHT = 60;
	private float RADIUS_NUM = 36;

	/**
	 * Wrap widths, in characters, passed to StringTools.wrapNodeStr.
	 */
	private int maxCharTitle = 1;
	private int maxCharCont = 1;
	/**
	 * Width in pixels of the widest title line, measured by drawTitle and used to centre the
	 * title.
	 */
	private int maxH = 0;

	private int plan;

	/**
	 * Static, so it is shared by every instance; it becomes 2 once a pinch starts and stays 2
	 * until the next ACTION_DOWN, which blocks panning and the tap check.
	 */
	private static int lastPointerCount;
	/**
	 * Holds one colour plan: hex strings parsed by Color.parseColor on each draw, plus the header
	 * pattern bitmap.
	 */
	private class LColors {
		String title;
		String cont;
		String numBg;
		String numShadow;
		String itemBg;
		String num;
		Bitmap bm;
	}

	private ArrayList<LColors> colorArr = new ArrayList<>();

	boolean isSavingBitmap;

	private class Node {
		/**
		 * Used as the baseline of the first text line, since drawText takes y as a baseline.
		 */
		Point pos; //origin of the item's text.
		String name;
		int id;
		int nid;
		int color;
		Rect rect;//save the node's rect area.
		int radius = 0;//circle's radius
		int textlines = 1;
		int height; //height for one node includes circle and it's content.
		/** node linkage*/
		String link;
		int start;//item's start position in the source text
	}

	private final float minScaleRatio = 0.3f;
	private final float middleScaleRatio = 0.6f;
	private static final int moveThreshold = 1;
	/**
	 * Offsets and touch points are in unscaled pixels except lastPos, which holds raw screen
	 * coordinates and is divided by totalRatio only during hit testing.
	 */
	private int[] posOffset = new int[2];//centre offset per each move
	private int[] totalOffset = new int[2];//world offset
	private int[] downOffset = new int[2];
	private int[] lastPos = new int[2];
	/**
	 * the ratio what current view is compared to the origion
	 * the culmulative scaling goes along with fingers paned around the screen
	 */
	private float ratio = 1.0f;
	/**
	 * the final ratio when scaling accomplishes.
	 */
	private float totalRatio = 1.0f;
	/**
	 * Finger distance at the start of a pinch, divided by totalRatio; 0 means no pinch is in
	 * progress.
	 */
	private float baseValue;

	/**
	 * the scale of current screen width to a regular 800 pixel wide screen.
	 */
	private float densityRatio = 1f;
	/**
	 * Parallel per-glyph cache for the title, filled once by drawTitle while posArr is empty and
	 * cleared by setData.
	 */
	ArrayList<Point> posArr= new ArrayList<>();
	ArrayList<String> chars = new ArrayList<>();
	ArrayList<Float> sizeArr = new ArrayList<>();

	/**
	 * Height of the whole list in unscaled pixels; it sizes both the frame and the saved bitmap.
	 */
	int totalH = 0;
	int titleHeight = 0;

	public ListicleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		initView();
	}

	/**
	 * Items in source order; each node's id equals its index, and the drawn number is id + 1.
	 */
	ArrayList<Node> allnodes = new ArrayList<Node>();

	private void initView() {
		app = (App)ctx.getApplicationContext();
		colorArr.clear();
		// The cast requires the view's context to be an Activity.
		int[] data = Utils.getScreenSize((Activity)ctx);
		screenWidth = data[0];
		screenHeight = data[1];
		densityRatio = screenWidth / 800f;
		RADIUS_NUM *= densityRatio;
		MARGIN_TITLE_H *= densityRatio;
		MARGIN_TITLE_V *= densityRatio;
		BASE_CONT_SIZE *= densityRatio;
		BASE_TITLE_SIZE *= densityRatio;
		INNER_GAP *= densityRatio;
		MIN_ITEM_HEIGHT *= densityRatio;
		// At 800 pixels wide this is (800 - 60) / 48 = 15 title characters, and the next line
		// gives (800 - 84 - 72) / 32 = 20 content characters.
		maxCharTitle = (screenWidth - MARGIN_TITLE_H *2) / BASE_TITLE_SIZE;
		maxCharCont = (int) ((screenWidth - INNER_GAP * 3 - 2f * RADIUS_NUM) / BASE_CONT_SIZE);

		// text size of title
		pTitle = new Paint();
		pTitle.setAntiAlias(true);
		pTitle.setTextAlign(Paint.Align.LEFT);
		pTitle.setColor(Color.BLACK);
		pTitle.setTextSize(BASE_TITLE_SIZE);
		//mark sign
		pSign = new Paint();
		pSign.setAntiAlias(true);
		pSign.setTextAlign(Paint.Align.LEFT);
		pSign.setColor(Color.GRAY);
		pSign.setTextSize(BASE_TITLE_SIZE * 0.5f);

		// text size of main content
		pCont = new Paint();
		pCont.setAntiAlias(true);
		pCont.setTextAlign(Paint.Align.LEFT);
		pCont.setColor(Color.BLACK);
		pCont.setTextSize(BASE_CONT_SIZE);

		pNum = new Paint();
		pNum.setAntiAlias(true);
		// Centre alignment puts the item number on the circle's centre x.
		pNum.setTextAlign(Paint.Align.CENTER);
		pNum.setColor(Color.WHITE);
		pNum.setTextSize(BASE_CONT_SIZE);
		pCircle = new Paint();
		pCircle.setAntiAlias(true);
		pCircle.setColor(Color.LTGRAY);//default color
		pCircleShadow = new Paint();
		pCircleShadow.setAntiAlias(true);
		pCircleShadow.setColor(Color.BLACK);
		//color field
		pItemBg = new Paint();
		pItemBg.setAntiAlias(true);
		pItemBg.setColor(Color.GREEN);

		//default frame
		pFrame = new Paint();
		pFrame.setAntiAlias(true);
		pFrame.setColor(Color.GRAY);
		pFrame.setStyle(Paint.Style.STROKE);
		pFrame.setStrokeWidth(1);

		//01.svg
		LColors lc01 = new LColors();
		// Loads five palettes in the order of their plan index, so plan must lie between 0 and 4
		// for colorArr.get to succeed.
		lc01.bm = Utils.drawableToBitmap(Utils.getDrawableFromSvg(R.raw.pattern_01, ctx));
		lc01.title = "#33425c";
		lc01.cont = "#ffffff";
		lc01.itemBg = "#6cb9cc";
		lc01.numBg = "#e04304";
		lc01.numShadow = "#33425c";
		lc01.num = "#ffffff";
		colorArr.add(lc01);
		//02.svg
		LColors lc02 = new LColors();
		lc02.bm = Utils.drawableToBitmap(Utils.getDrawableFromSvg(R.raw.pattern_02, ctx));
		lc02.title = "#865023";
		lc02.cont = "#ffffff";
		lc02.itemBg = "#85b09a";
		lc02.numBg = "#2e6d4d";
		lc02.numShadow = lc02.title;
		lc02.num = "#ffffff";
		colorArr.add(lc02);
		//03.svg
		LColors lc03 = new LColors();
		lc03.bm = Utils.drawableToBitmap(Utils.getDrawableFromSvg(R.raw.pattern_03, ctx));
		lc03.title = "#293d32";
		lc03.cont = "#ffffff";
		lc03.itemBg = "#85b09a";
		lc03.numBg = "#2e6d4d";
		lc03.numShadow = lc03.title;
		lc03.num = "#ffffff";
		colorArr.add(lc03);
		//04.svg
		LColors lc04 = new LColors();
		lc04.bm = Utils.drawableToBitmap(Utils.getDrawableFromSvg(R.raw.pattern_04, ctx));
		lc04.title = "#85424a";
		lc04.cont = "#ffffff";
		lc04.itemBg = "#85b09a";
		lc04.numBg = "#916174";
		lc04.numShadow = "#4f2e46";
		lc04.num = "#ffffff";
		colorArr.add(lc04);
		//05.svg
		LColors lc05 = new LColors();
		lc05.bm = Utils.drawableToBitmap(Utils.getDrawableFromSvg(R.raw.pattern_05, ctx));
		lc05.title = "#c26059";
		lc05.cont = "#ffffff";
		lc05.itemBg = "#e89f7f";
		lc05.numBg = "#c26059";
		lc05.numShadow = lc04.numShadow;
		lc05.num = "#ffffff";
		colorArr.add(lc05);
	}

	public void setData(EMap map) {
		this.map = map;
		//screen background plan--- this 'plan' referes to background pattern index
		//it defaults to 0
		plan = app.getInt(R.string.key_listicle_graph_bgcolor_set);
		if(plan < 0) {
			plan = 0;
			app.setInt(R.string.key_listicle_graph_bgcolor_set, 0);
		}
		// init loading
		allnodes.clear();
		posArr.clear();
		chars.clear();
		sizeArr.clear();
		maxH = 0;
		totalOffset[0] = totalOffset[1] = 0;

		try {
			// On a JSONException the layout stops where it failed, and drawCont draws nothing
			// while allnodes is empty.
			JSONObject json = Structure.structurelizeData(map.content,
					map.title);
			poccessNodeData(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postInvalidate();
	}

	/**
	 * Lays out the items top to bottom, adding each item's height and gaps to totalH, which starts
	 * below the title area.
	 */
	private void poccessNodeData(JSONObject json) throws JSONException {
		//items
		totalH = 0;
		JSONArray jarr = json.getJSONArray("child");
		String title = json.getString("name");
		//draw main title and corresponsive image
		String[] temps = StringTools.wrapNodeStr(title, maxCharTitle).split("\\n");
		titleHeight = temps.length * BASE_TITLE_SIZE;
		// At 800 pixels wide, a one-line title gives totalH = 200 * 2 + 48 + 28 = 476 before the
		// first item.
		totalH = MARGIN_TITLE_V * 2 + titleHeight + INNER_GAP;
		//time to move on to items
		int len = jarr.length();
		// With no items, drawCont returns early, so the title and pattern are not drawn either.
		if (len == 0)
			return;
		for (int i = 0; i < len; i++) {
			JSONObject jo = jarr.getJSONObject(i);
			Node node = new Node();
			node.id = i;
			//The item string might be deemed in some specific format such as hyperlinks and images or even notes and so on.
			//So it needs to parse it first.
			String name = jo.getString("name");
			// verifyClick later passes start - 1 to onEdit.
			node.start = jo.getInt("start") - name.length();
			// getUrl returns an empty string, never null, when no link is attached.
			node.link = getUrl(name);
			if(!node.link.equals("")) {
				name = removeUrlStr(name);
			}
			// Removes full-width and ASCII exclamation marks before wrapping, so they count toward
			// no line length.
			name = name.replaceAll("！", "");
			name = name.replaceAll("!", "");
			name = StringTools.wrapNodeStr(name, maxCharCont);
			temps = name.split("\\n");
			int itemlen = temps.length;
			// Worked case at 800 pixels wide: one line gives a height of 32, which is below 60, so
			// the text is moved down by (60 - 32) / 2 = 14 and the height becomes 60; two lines
			// give 64, which is kept as is.
			node.height = itemlen * BASE_CONT_SIZE;
			node.name = name;
			Point pos = new Point();
			// Text starts to the right of the number circle: 28 * 2 + 72 = 128 at 800 pixels wide.
			pos.x = (int) (INNER_GAP * 2 + 2f * RADIUS_NUM);
			if(node.height < MIN_ITEM_HEIGHT) {
				pos.y = totalH + INNER_GAP + (MIN_ITEM_HEIGHT - node.height) / 2;
				node.height = MIN_ITEM_HEIGHT;
			} else {
				pos.y = totalH + INNER_GAP;
			}

			node.pos = pos;//origion point for next drawing
			// Each item takes its height plus three gaps, and the item bar covers only two of
			// them, so bars never overlap.
			totalH += node.height + INNER_GAP * 3;//GAP for inner space
			allnodes.add(node);
		}
	}

	/**
	 * The link-mark resource is inserted raw into the regex, and the greedy .+ removes everything
	 * up to the last ']'; a reminder string is then appended to the item.
	 */
	private String removeUrlStr(String str) {
		String mark = ctx.getString(R.string.attach_link_reg);
		String replacement = mark + "\\[url=(http|https):\\/{2}.+\\]";
		str = str.replaceAll(replacement, "");
		str += ctx.getString(R.string.attach_link_remind);
		return str;
	}

	/**
	 * Extracts the attached link urls from an item string, separated by spaces.
	 */
	private String getUrl(String str) {
		String result = "";
		String mark = ctx.getString(R.string.attach_link_reg);
		String s = str.indexOf(mark) == 0 ? " " + str : str;
		Pattern p = Pattern.compile(mark + "\\[url=(http|https):\\/{2}[.[^\\]]]+\\]?");
		Matcher m = p.matcher(s);
		while (m.find()) {
			if (result.equals("")) {
				result = m.group();
			} else {
				result = result + " " + m.group();
			}
		}
		if (!result.equals("")) {
			// Strips the mark, the "[url=" prefix and every ']', which leaves only the bare URLs
			// separated by spaces.
			result = result.replaceAll(mark + "\\[url=", "").replaceAll("\\]", "").trim();
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Falls back to the view's own size when initView obtained a width of 0, then runs setData
		// again to redo the layout.
		if (screenWidth == 0 && map != null) {
			screenWidth = getRight();
			screenHeight = getHeight();
			MLog.e("", "screenWidth=" + screenWidth);
			densityRatio = screenWidth / 800f;
			RADIUS_NUM *= densityRatio;
			maxCharTitle = (int) ((screenWidth - MARGIN_TITLE_H *2 *densityRatio)/ BASE_TITLE_SIZE * densityRatio);
			maxCharCont = (int) (((screenWidth - MARGIN_TITLE_H *2 *densityRatio)- 2 * INNER_GAP * densityRatio) / BASE_CONT_SIZE * densityRatio);
			setData(map);
		}
		drawCont(canvas);
	}

	private void drawCont(Canvas canvas) {
		if(allnodes.size() == 0) {
			return;
		}
		// The scale is applied before all drawing; offsets are unscaled, which is why verifyClick
		// divides touch points by totalRatio.
		canvas.scale(totalRatio, totalRatio);
		canvas.drawColor(Color.WHITE);

		// Colours are read from the palette on every draw, so a new plan shows once setData has
		// reloaded it.
		pTitle.setColor(Color.parseColor(colorArr.get(plan).title));
		pCont.setColor(Color.parseColor(colorArr.get(plan).cont));
		pNum.setColor(Color.parseColor(colorArr.get(plan).num));
		pItemBg.setColor(Color.parseColor(colorArr.get(plan).itemBg));
		pCircle.setColor(Color.parseColor(colorArr.get(plan).numBg));
		pCircleShadow.setColor(Color.parseColor(colorArr.get(plan).numShadow));
		//Image and title
		canvas.drawBitmap(colorArr.get(plan).bm,
				(screenWidth /2 + totalOffset[0] - colorArr.get(plan).bm.getWidth()/2),
				MARGIN_TITLE_V + titleHeight + INNER_GAP + totalOffset[1],
				pTitle);
		// The px argument is not used; drawTitle centres the title itself.
		drawTitle(canvas, StringTools.wrapNodeStr(map.title, maxCharTitle), 0, BASE_TITLE_SIZE + MARGIN_TITLE_V + totalOffset[1], pTitle);

		//draw a frame to show the area of listicle pattern.
		canvas.drawRect(0 + totalOffset[0] - INNER_GAP, 0 + totalOffset[1] - INNER_GAP, screenWidth + totalOffset[0] + INNER_GAP, totalH + totalOffset[1] + INNER_GAP, pFrame);

		for (Node node : allnodes) {
			//draw every item of main content
			canvas.drawRect(totalOffset[0] + node.pos.x - INNER_GAP*2 - RADIUS_NUM * 2 ,
					totalOffset[1] -INNER_GAP + node.pos.y - BASE_CONT_SIZE,
					totalOffset[0] + node.pos.x - INNER_GAP*2 - RADIUS_NUM * 2 + screenWidth,
					totalOffset[1] + node.pos.y - BASE_CONT_SIZE + node.height + INNER_GAP, pItemBg);
			//draw the circles
			canvas.drawCircle(totalOffset[0] + node.pos.x - INNER_GAP - RADIUS_NUM, totalOffset[1] + INNER_GAP + node.pos.y - RADIUS_NUM /2, RADIUS_NUM, pCircleShadow);
			canvas.drawCircle(totalOffset[0] + node.pos.x - INNER_GAP - RADIUS_NUM, totalOffset[1] - RADIUS_NUM /4 + node.pos.y, RADIUS_NUM, pCircle);
			//Draw order num.
			canvas.drawText((node.id + 1) + "", totalOffset[0] + node.pos.x - INNER_GAP - RADIUS_NUM,
					totalOffset[1] - BASE_CONT_SIZE/4 + node.pos.y, pNum);
			//draw content
			drawMultiline(canvas, node.name,
					totalOffset[0] + node.pos.x ,
					totalOffset[1] + node.pos.y ,
					pCont, (node.link != null && !node.link.equals("")));
		}
	}

	/*
	 *More than one textlines
	 */
	private void drawTitle(Canvas canvas, String str, float px, float py, Paint p) {
		float size = BASE_TITLE_SIZE;
		if(posArr.size() == 0) {
			Point pos = null;
			int lineX = 0;
			Random r = new Random();
			String[] group = str.split("\n");
			for(String line : group) {
				lineX = 0;
				int len = line.length();
				int offsetH = 0;
				// Shorter lines of a multi-line title are pushed right by half the missing width:
				// 5 characters missing at size 48 gives 5 * 48 >> 1 = 120.
				if(len < maxCharTitle && group.length > 1) {
					offsetH = (maxCharTitle -len) * BASE_TITLE_SIZE >> 1;
				}

				for(int i = 0; i < len; i++) {
					boolean isDoubleChar = StringTools.isDoubleChar(line.charAt(i) + "");
					if(!isDoubleChar) {
						sizeArr.add(0.8f * size);
					} else {
						// Narrow glyphs are always drawn at 80% size; each wide glyph except a
						// line's first has a one-in-two chance of 80%.
						if(r.nextInt(2) == 0 && i != 0) {
							sizeArr.add(0.8f * size);
						} else {
							sizeArr.add(size);
						}
					}
					chars.add("" + line.charAt(i));
					pos = new Point();
					pos.x = lineX + offsetH;
					MLog.e("", "totalH=" + lineX + " offsetH=" + offsetH + " px=" + pos.x + " " + line.charAt(i) + " isDoubleChar=" + isDoubleChar);
					pos.y = (int) py;
					posArr.add(pos);
					// Wide glyphs advance a full size and narrow ones half; the int lineX
					// truncates the float sum.
					lineX += isDoubleChar? size : size / 2f;
				}
				py = py + size;
				maxH = Math.max(maxH, lineX);
			}
		}
		// Centres the widest line: for 800 pixels wide and maxH 480, the margin is 160.
		int margin = (screenWidth - maxH) >> 1;
		MLog.e("", "margin=" + margin + " maxH=" + maxH + " screenWidth=" + screenWidth);
		MLog.e("", "size=" + size);
		int arrlen = posArr.size();
		for(int j = 0; j < arrlen; j++) {
			// The shared title paint is left at the last glyph's size.
			p.setTextSize(sizeArr.get(j));
			canvas.drawText(chars.get(j), posArr.get(j).x + margin + totalOffset[0] , posArr.get(j).y + totalOffset[1], p);
		}
	}

	private void drawMultiline(Canvas m_canvas, String str, float px, float py, Paint paint, boolean hasLink) {
		// The bold flag stays on the shared pCont paint, so every call sets it again for its own
		// item.
		paint.setFakeBoldText(hasLink);

		String[] group = str.split("\n");
		for(String line : group) {
			m_canvas.drawText(line, px, py, paint);
			py += paint.getTextSize();
		}
	}

	/**
	 * Resets zoom to 1 so the bitmap is drawn unscaled; execute calls onPreExecute, and with it
	 * getBm, on the calling thread.
	 */
	public void saveAsBitmap(boolean isSaveToShare){
		totalRatio = 1f;
		new SaveBmTask().execute(isSaveToShare);
	}

	private Bitmap getBm() {
		// Puts the content one gap inside the bitmap's border; these offsets remain in place after
		// the save.
		totalOffset[0] = INNER_GAP;
		totalOffset[1] = INNER_GAP;
		// At 800 pixels wide the bitmap measures 856 by totalH + 56.
		Bitmap bm = Bitmap.createBitmap(INNER_GAP*2 + screenWidth, INNER_GAP * 2 + totalH, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bm);
		drawCont(mCanvas);
		mCanvas.drawText("produced by 思维简图" , totalOffset[0] + INNER_GAP, totalOffset[1] + totalH , pSign);
		mCanvas.drawBitmap(bm, 0, 0, null);
		return bm;
	}

	/**
	 * Touch events
	 */
	private long lastClickTime;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int np = 1;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A second down within 300 ms counts as a double tap and returns before the pointer
			// state is reset.
			if (System.currentTimeMillis() - lastClickTime < 300) {
				onDoubleClick();
				return true;
			}
			lastClickTime = System.currentTimeMillis();
			lastPointerCount = 1;
			lastPos[0] = (int) event.getX();
			lastPos[1] = (int) event.getY();
			downOffset[0] = (int) event.getX();
			downOffset[1] = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			np = event.getPointerCount();
			if (np == 1) {
				int curPosX = (int) event.getX();
				int curPosY = (int) event.getY();
				// movePos doubles this delta before adding it to totalOffset.
				movePos(new int[] { (int) (event.getX() - lastPos[0]), (int) (event.getY() - lastPos[1]) });// moving along with finger
				// record the current position
				lastPos[0] = curPosX;
				lastPos[1] = curPosY;
				lastPointerCount = np;
			} else {
				lastPointerCount = 2;
				// The distance between two fingers
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				float value = (float) Math.sqrt(x * x + y * y) / totalRatio;
				if (baseValue == 0) {
					baseValue = value;
				} else {
					// Changes of 1 pixel or less are ignored; each event changes the scale by at
					// most 2%, and because baseValue is fixed for the whole pinch, holding a
					// spread keeps compounding: 120 against a base of 100 clamps to 1.02 per move.
					if (Math.abs(baseValue - value) > 1) {
						ratio = value / baseValue;
						if (ratio < 0.98)
							ratio = 0.98f;
						if (ratio > 1.02)
							ratio = 1.02f;

						totalRatio = totalRatio * ratio;
						// Zoom is kept between 0.3 and 1.5.
						if (totalRatio > 1.5) {
							totalRatio = 1.5f;
						} else if (totalRatio < minScaleRatio) {// min is 0.3f
							totalRatio = minScaleRatio;
						}
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			baseValue = 0;
			// Any release without a pinch since the last down is checked as a tap, including the
			// end of a one-finger drag.
			if(lastPointerCount < 2 ) {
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
		postInvalidate();
		return true;
	}

	/**
	 * Recomputes each item's hit rectangle from the current layout and pan; each rectangle is its
	 * bar's area, so a point falls within at most one item.
	 */
	private void checkClick() {
		for (Node node : allnodes) {
			int px = node.pos.x;
			int py = node.pos.y;
			if(node.rect == null)
				node.rect = new Rect();
			node.rect.set(px - (((int) (RADIUS_NUM + INNER_GAP)) << 1)+ totalOffset[0],
					py - INNER_GAP + totalOffset[1],
					px - (((int) (RADIUS_NUM + INNER_GAP)) << 1)+ totalOffset[0] + screenWidth,
					py + node.height + INNER_GAP + totalOffset[1]);
			verifyClick(node);
		}
	}

	/**
	 * Notifies the click listener when the last touch position hits the node.
	 */
	private void verifyClick(Node node) {
		// Converts the screen point into unscaled coordinates: at scale 0.6, y = 300 becomes 500.
		int x = (int) (lastPos[0] / totalRatio);
		int y = (int) (lastPos[1] / totalRatio);

		if (node.rect.contains(x, y)) {
			String nodestr = node.name.replaceAll("\n", " ");
			// onNodeClick is called without a null check, so a listener must be set before any
			// item can be tapped.
			onNodeClick.callBack(nodestr, node.id, node.link);
			onNodeClick.onEdit(node.start - 1);
		}
	}

	/**
	 * Doubleclick toggles between the middle scale and the original scale.
	 */
    private void onDoubleClick() {
    	// The exact float comparison holds only when the value was set by this method; after a
    	// pinch, the next double tap goes to the middle scale.
    	if(totalRatio == middleScaleRatio) {
    		totalRatio = 1.0f;
    	} else {
    		totalRatio = middleScaleRatio;
    	}
		totalOffset[0] = totalOffset[1] = 0;
	}

	/**
	 * Move offest applies for all views.
	 */
	public void movePos(int[] dist) {
		// Ignores any delta that is not two-dimensional; while lastPointerCount is 2, it records
		// the delta but does not pan.
		if (dist.length != 2)
			return;
		posOffset = dist;
		if (lastPointerCount != 2) {
			totalOffset[0] += posOffset[0] << 1;
			totalOffset[1] += posOffset[1] << 1;
			postInvalidate();
		}
	}

	/**
	 * On click to a map item event. For either navigating to other activities
	 * or marking things.
	 */
	public void setOnNodeClickListener(OnNodeClick onnodeclick) {
		this.onNodeClick = onnodeclick;
	}

	public void setOnSavingBitmap(OnSavingBitmap onSavingBitmap) {
		this.onSavingBitmap = onSavingBitmap;
	}

	/**
	 * Saves the drawn map as a bitmap file to disk.
	 */
	private class SaveBmTask extends AsyncTask<Boolean, Void, Boolean>{
		/**
		 * Set from the execute argument and passed back to onSaveEnd.
		 */
		boolean isSaveToShare;//indicate whether to save to share folder or raw mum folder

		Bitmap bm;
		File bmFile;
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				if(onSavingBitmap != null && bmFile != null) {
					onSavingBitmap.onSaveEnd(bmFile, isSaveToShare);
				}
			} else {
				if(onSavingBitmap != null) {
					onSavingBitmap.onSaveFailed();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(onSavingBitmap != null) {
				onSavingBitmap.onSaveStart();
			}
			// Drawing happens here on the calling thread; doInBackground only writes the finished
			// bitmap.
			bm = getBm();
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			isSaveToShare = params[0];
			isSavingBitmap = true;

			// Writes a PNG at quality 100, named after the map title, under a fixed folder on
			// external storage; a null file counts as failure.
			String SDPath  = Environment.getExternalStorageDirectory().getAbsolutePath();
			String filename = map.title + ".png";
			bmFile = Utils.bitmapToFile(SDPath + "/pelredor/easymap/mapImg", filename,
					bm, 100, ctx);
			isSavingBitmap = false;
			return bmFile != null;
		}
	}
}
