/*
 * Turns outline text, in which each node begins with a run of '!' marks whose length is its depth,
 * into a JSON tree, and lays out the top level for drawing. structurelizeData normalises the text
 * into static oriStr; findNext then recursively matches nodes level by level and slices each
 * node's child text out of oriStr by absolute offsets. getFirstLevel, getFirstLevelX and
 * getFirstLevelY read the static resultArr, so they reflect only the latest structurelizeData
 * call.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class Structure {
	// Node and level mark in string
	private static String oriStr;
	private static JSONArray resultArr = new JSONArray();
	private static JSONObject resultjson = new JSONObject();
	private static final String MARKER = "\n";
	
	/**
	 * 入口
	 * @param rawstr
	 * @param title
	 */
	public static JSONObject structurelizeData(String rawstr, String title) {
		oriStr = initData(rawstr);
		oriStr += MARKER;

		resultjson = new JSONObject();
		resultArr = new JSONArray();
		try {
			resultjson.put("start", 0);
			resultjson.put("name", title);
			resultjson.put("child", resultArr);
			// The root's start of 0 makes every offset computed below a position in oriStr.
			findNext(oriStr,1,resultjson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultjson;
	}

	/**
	 * 初始数据，转全角为半角，判断是否为单行，单行需要添加换行符
	 * @param str
	 * @return
	 */
	public static String initData(String str) {
		// Example: "a!b!!c" has no newline and becomes "a\n!b\n!!c"; the lookbehind keeps a run of
		// marks together.
		String data = str.trim().replaceAll("！", "!");
		if (data.indexOf(MARKER) == -1) {
			// Only one line, add a new line ahead of every ! that does not follow another !
			data = data.replaceAll("(?<!!)!", MARKER + "!");
		}
		return data;
	}
	
	/**
	 * 从string中寻递归地找出节点
	 * @param str
	 * @param level
	 * @throws JSONException
	 */
	private static void findNext(String str, int level, JSONObject parentJson) throws JSONException {
		JSONArray parent = parentJson.getJSONArray("child");
		// The lookbehind and the [^!] after the marks require exactly level marks; the name keeps
		// those marks and runs to the last newline before the next mark.
		String rex = "(?<!!)(!{" + level + "})[^!]+(?=" + MARKER + ")";
		Pattern ptn = Pattern.compile(rex);
		
		if (str.substring(str.length() - 1).equals("!")) {
			// In case, !! be counted by last !, so append MARKER and level marks to end
			str += getEndStr(level);
		}

		Matcher m = ptn.matcher(str);
		String findStr;
		int parentstart = parentJson.getInt("start");
		while (m.find()) {
			findStr = m.group();
			JSONObject json= new JSONObject();
			json.put("name", findStr);
			// m.end() is relative to str; adding the parent's start gives an offset in oriStr just
			// past the name.
			int pos = parentstart + m.end();
			json.put("start", "" + pos);
			
			parent.put(json);
		}
		
		int len = parent.length();
		for (int i = 0; i < len; i++) {
			JSONObject json = parent.getJSONObject(i);
			int start = json.getInt("start");
			int end = str.length() + parentstart;
			if (i != len - 1) {
				// Shrink the end, the next element included name.
				end = parent.getJSONObject(i+1).getInt("start") - parent.getJSONObject(i+1).getString("name").length();
			}
			// Trace for "!a\n!!b\n!c\n": level 1 finds "!a" (start 2) and "!c" (start 9), so a's
			// text is oriStr from 2 to 9 - 2 = 7, which is "\n!!b\n"; in that text level 2 finds
			// "!!b" with start 2 + 4 = 6.
			String betweenStr = oriStr.substring(start, end);
			json.put("child", new JSONArray());
			findNext(betweenStr,level+1,json);
		}
		
	}

	/**
	 * 构造换行符加level个!的字符串
	 * @param level
	 * @return
	 */
	private static String getEndStr(int level) {
		String str = MARKER;
		for (int i = 0; i < level; i++) {
			str += "!";
		}
		return str;
	}
	
	/**
	 * 生产第一层X坐标
	 * @return
	 */
	public static String getFirstLevelX() {
		String result = "0";
		int len = resultArr.length();
		if (len != 0) {
			// Nodes sit evenly on a circle of radius 100, starting at 45 degrees: for 4 nodes x is
			// about 70.7, -70.7, -70.7, 70.7; with no nodes the result is "0".
			float unit = 360f / len;
			for (int i = 0; i < len; i++) {
				double xpos = 100 * Math.cos(Math.toRadians(i*unit + 45));
				if (i == 0) {
					result = "" + xpos;
				} else {
					result += "," + xpos;
				}
			}
		}
		return result;
	}
	
	/**
	 * 生产第一层Y坐标
	 * @return
	 */
	public static String getFirstLevelY() {
		String result = "0";
		// The 0.6 ratio flattens the circle into an ellipse: for 4 nodes y is about 42.4, 42.4,
		// -42.4, -42.4.
		float ratio = 0.6f;
		int len = resultArr.length();
		if (len != 0) {
			float unit = 360f / len;
			for (int i = 0; i < len; i++) {
				double ypos = 100 * Math.sin(Math.toRadians(i*unit + 45)) * ratio;
				if (i == 0) {
					result = "" + ypos;
				} else {
					result += "," + ypos;
				}
			}
		}
		return result;
	}

	public static String getFirstLevel() throws JSONException {
		int len = resultArr.length();
		String result = "";
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				result = resultArr.getJSONObject(i).getString("name");
			} else {
				result += "," + resultArr.getJSONObject(i).getString("name");
			}
		}
		return result;
	}

	/**
	 * 生成日期字串
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String genDateStr() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	public static String getDateStr(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(time));
	}
	
	public static long convertTimeToLong(String time) {
		String[] dateAndTime = time.split(" ");
		String[] ymd = dateAndTime[0].split("-");
		String[] hms = dateAndTime[1].split(":");
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence the minus one; zeroing milliseconds lets a
		// getDateStr value round-trip to whole seconds. Missing fields throw
		// ArrayIndexOutOfBoundsException.
		c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
				Integer.parseInt(ymd[2]), Integer.parseInt(hms[0]),
				Integer.parseInt(hms[1]));
		c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static String removeAnnotation(String str) {
		return str;
	}
}
