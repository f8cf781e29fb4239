/*
 * Static string helpers for a mind-map app: wrapping node labels to a width, reading typed JSON
 * fields with fallbacks, stripping HTML and blanks, converting between comma lists, JSON arrays
 * and string lists, and extracting @mentions. The methods share no state; wrapNodeStr depends on
 * addSpace to split punctuation and wide characters into separate tokens, and on isDoubleChar to
 * give each wide token a width of two.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringTools {
	
	/**
	 * Width is counted in half-width units: wrapSize is doubled, a wide token counts 2 and any
	 * other token counts its length. Example: ("hello world", 5) gives a limit of 10; "hello" sets
	 * count to 6, "world" raises it to 11, which is past 10, so the result is "hello\nworld".
	 */
	public static String wrapNodeStr(String oriStr, int wrapSize) {
		wrapSize = wrapSize * 2; // Use double char to calculate
		int count = 0;
		String result = "";
		oriStr = addSpace(oriStr);
		String[] sentence = oriStr.split(" ");
		for (String s : sentence) {
			// addSpace leaves empty tokens between adjacent separators.
			if (s.equals("")) continue;
			// Brand new line
			if (result.equals("")) {
				// Check if first is double char
				if (isDoubleChar(s)) {
					count+=2;
					result = s;
				} else {
					// A token longer than the whole limit is hard-split: 15 letters with limit 10
					// become 10 letters, a hyphen, a newline, then the last 5, and count restarts
					// at 5.
					if (s.length() > wrapSize) {
						if (count == 0) {
							// A very long String, cut it edge to wrapSize, add an 
							// hyphen, and continue the rest str
							result = s.substring(0,wrapSize) + "-" + "\n" + s.substring(wrapSize);
						} else {
							result += "\n" + s.substring(0,wrapSize) + "-" + "\n" + s.substring(wrapSize);
						}
						count = s.substring(wrapSize).length();
					} else {
						result = s;
						count += s.length() + 1;
					}
				}
			} else { // Not brand new
				// Over limit, need new line
				if (count >= wrapSize) {
					result += "\n";
					count = 0;
				}
				
				// Double check will next str over limit, as more as add " "
				if (isDoubleChar(s)) {
					count+=2;
				} else {
					if (s.length() > wrapSize) {
						if (count == 0) {
							// A very long String, cut it edge to wrapSize, add an 
							// hyphen, and continue the rest str
							result += s.substring(0,wrapSize) + "-" + "\n" + s.substring(wrapSize);
						} else {
							result += "\n" + s.substring(0,wrapSize) + "-" + "\n" + s.substring(wrapSize);
						}
						count = s.substring(wrapSize).length();
						// The split token is already appended, so the joining step below must not
						// run.
						continue;
					} else {
						count += s.length();
					}
				}
				// Split by " ", so need to add " "
				if (count > wrapSize) {
					result += "\n" + s;
					if (isDoubleChar(s)) {
						count = 1*2;
					} else {
						count = s.length();
					}
				} else {
					// Check earlier here, except being over limit
					if (isDoubleChar(s)) {
						result = result + s;
					} else {
						result = result + " " + s;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * True only for a non-empty string in which every character lies above 0xFF.
	 */
	public static boolean isDoubleChar(String str) {
		return Pattern.matches("[^\\x00-\\xff]+", str);
	}
	
	/**
	 * Pads the listed punctuation and every character above 0xFF with spaces, so that splitting on
	 * spaces isolates them.
	 */
	private static String addSpace(String str) {
		String result = str;
		result = result.replaceAll("\\.", " \\. ");
		result = result.replaceAll(",", " , ");
		result = result.replaceAll(";", " ; ");
		result = result.replaceAll(":", " : ");
		result = result.replaceAll("\\(", " \\( ");
		result = result.replaceAll("\\)", " \\) ");
		result = result.replaceAll("\\?", " \\? ");
		result = result.replaceAll("\\!", " \\! ");
		result = result.replaceAll("\\+", " \\+ ");
		result = result.replaceAll("\\-", " \\- ");
		result = result.replaceAll("\\*", " \\* ");
		result = result.replaceAll("/", " / ");
		result = result.replaceAll("=", " = ");
		result = result.replaceAll("\\[", " \\[ ");
		result = result.replaceAll("\\]", " \\] ");
		result = result.replaceAll("\\{", " \\{ ");
		result = result.replaceAll("\\}", " \\} ");
		result = result.replaceAll("\\<", " \\< ");
		result = result.replaceAll("\\>", " \\> ");
		
		Pattern pt = Pattern.compile("[^\\x00-\\xff]");
		Matcher m = pt.matcher(result);
		while (m.find()) {
			String temp = m.group();
			result = result.replaceAll(temp, " " + temp + " ");
		}
	return result;
	}
	
	/**
	 * Each overload returns the fallback when the key is missing or holds JSON null; otherwise the
	 * typed getter runs and throws JSONException if the value cannot be converted.
	 */
	public static String getValueFromJson(JSONObject json, String objTag, String defaultValue) throws JSONException {
		return ((json.has(objTag) && !json.isNull(objTag)) ? ((json.getString(objTag) == null) ? defaultValue : json.getString(objTag)) : defaultValue);
	}
	
	public static int getValueFromJson(JSONObject json, String objTag, int defaultValue) throws JSONException {
		return ((json.has(objTag) && !json.isNull(objTag)) ? json.getInt(objTag) : defaultValue);
	}
	
	public static boolean getValueFromJson(JSONObject json, String objTag, boolean defaultValue) throws JSONException {
		return ((json.has(objTag) && !json.isNull(objTag)) ? json.getBoolean(objTag) : defaultValue);
	}
	
	public static JSONArray getValueFromJson(JSONObject json, String objTag, JSONArray defaultValue) throws JSONException {
		return ((json.has(objTag) && !json.isNull(objTag)) ? json.getJSONArray(objTag) : defaultValue);
	}

	public static JSONObject getValueFromJson(JSONObject json, String objTag,
			JSONObject defaultValue) throws JSONException {
		return ((json.has(objTag) && !json.isNull(objTag)) ? json.getJSONObject(objTag) : defaultValue);
	}
	
	/**
	* 将html的元素去除掉
	* @param htmlstr
	* @return
	*/
	public static String removeHtml(String htmlstr) {
		String result = "";
		if (htmlstr == null || htmlstr == "") {
			return result;
		}
		String regEx_html = "<[^>]+>"; // 定义HTML标签的正则表达式
		// Removes every run from '<' to the next '>' and then trims, so "<b>hi</b> " becomes "hi";
		// entities are left as they are.
		result = htmlstr.replaceAll(regEx_html, "").trim(); // 过滤HTML标签
		return result;
	}
	

	/**
	 * Join the list into a comma separated string
	 * @param arr
	 * @return
	 */
	public static String list2string(List<String> arr) {
		// Whether s is empty decides if a comma is added, so leading empty elements leave no
		// separator: ["", "a"] gives "a".
		String s = "";
		if (arr == null) return s;
		for (String o : arr) {
			if (s.equals("")) {
				s = o;
			} else {
				s = s + "," + o;
			}
		}
		return s;
	}
	
	public static JSONArray list2jsonarray(List<String> arr) {
		JSONArray ja = new JSONArray();
		for (String o : arr) {
			ja.put(o);
		}
		return ja;
	}	
	
	public static ArrayList<String> string2list(String s) {
		ArrayList<String> list = new ArrayList<String>();
		if (TextUtils.isEmpty(s)) {
		} else {
			// Full-width commas also separate. split drops trailing empty pieces but keeps leading
			// ones: "a，b," gives [a, b] and ",a" gives ["", "a"].
			s = s.replaceAll("，", ",");
			String[] parts = s.split(",");
			for (String e : parts) {
				list.add(e);
			}
		}
		return list;
	}
	
	public static String removeBlankChars(String str) {
		String result = "";
		if (TextUtils.isEmpty(str)) {
		} else {
			String blank = "\r|\n|\t| ";
			// Spaces, tabs, CR and LF are removed everywhere; the next step strips any other
			// whitespace left at the start only.
			result = str.replaceAll(blank, "");
			result = result.replaceFirst("^\\s*", "");
		}
		return result;
	}

	/**
	 * 把JSONArray的字符串列表，变成字符串数组
	 * @param jarr
	 * @return
	 * @throws JSONException 
	 */
	public static ArrayList<String> convertJarrToList(JSONArray jarr) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		int len = jarr.length();
		for (int i = 0; i < len; i++) {
			list.add(jarr.getString(i));
		}
		return list;
	}

	/**
	 * 提取出字符串中@的内容
	 * @param str
	 * @return 
	 */
	public static ArrayList<String> extractAts(String str) {
		// 特殊处理行尾@xxx的情况
		str += " ";
		ArrayList<String> ats = new ArrayList<String>();
		// Each name is 2 to 12 CJK ideographs, ASCII letters, digits or underscores; a longer run
		// is cut at 12, "@a" yields nothing, and repeated names are all kept.
		Pattern pt = Pattern.compile("@([\\u4e00-\\u9fa5A-Za-z0-9_]{2,12})[\\s]*");
		Matcher m = pt.matcher(str);
		while (m.find()) {
			ats.add(m.group(1));
		}
		return ats;
	}
	
	/**
	 * 去除ArrayList的string重复项
	 * @return
	 */
	public static ArrayList<String> removeDuplicateString(ArrayList<String> arr) {
		ArrayList<String> result = new ArrayList<String>();
		// Map keys collapse duplicates; the result follows HashMap iteration order, not input
		// order.
		HashMap<String,Void> hm = new HashMap<String,Void>();
		for (String str : arr) {
			hm.put(str, null);
		}
		Set<String> set = hm.keySet();
		if (!set.isEmpty()) {
			Iterator<String> it = set.iterator();
			while (it.hasNext()) {
				result.add(it.next());
			}
		}
		return result;
	}
	
	/**
	* 将HTML转义的字符串，变成正常显示的字符串
	*/
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static String decodeHtmlEscapedString(String s){
		// Both branches drop tags and decode entities to plain text; the flags overload exists
		// only from Android N.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {    
	        return Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT).toString();  
	    } else {
	        return Html.fromHtml(s).toString();  
	    }	
	}

	/**
	 * 去除HTML头部分
	 * @param content
	 * @return
	 */
	public static String removeHtmlHead(String content) {
		String result = "";
		if (TextUtils.isEmpty(content)) {
		} else {
			// Without a body element the content is returned as it is
			result = content;
			// The greedy capture spans from the first opening body tag to the last closing one,
			// and matching is case-sensitive.
			Pattern pattern = Pattern.compile("<body[^>]*>([\\s\\S]*)<\\/body>");
			Matcher m = pattern.matcher(content);
			while (m.find()) {
				result = m.group(1);
			}
		}
		return result;
	}
	
}
