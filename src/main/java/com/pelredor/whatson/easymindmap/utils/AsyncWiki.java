/*
 * Fetches a page with Jsoup on a background thread and builds an outline from the li items under
 * div#toc for a Crawller. Each item's class is searched for toclevel-N, and N full-width
 * exclamation marks are prefixed to the text of its span.toctext. opstrs and links stay null.
 * onError is called only when no such li exists or the fetch throws IOException.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.os.AsyncTask;

import com.pelredor.whatson.easymindmap.interfaces.Crawller;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncWiki extends AsyncTask<String, Boolean, Boolean> {
	String cont = "";
	String[] opstrs = null;
	String[] links = null;
	Crawller crawller;
	
	public AsyncWiki(Crawller crawller) {
		this.crawller = crawller;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean success;
		cont = "";
		opstrs = null;
		links = null;
		String url = params[0];
		try {
			String UA = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36";
			Document doc = Jsoup.connect(url).userAgent(UA).get();
			Elements eles = doc.select("div#toc li");
			int len = eles.size();
			if (len == 0) {
				success = false;
			}else{
				String[] temp = new String[len];
				// The lookbehind matches one or two digits directly after "toclevel-" without
				// including the prefix: class "toclevel-2 tocsection-3" yields "2", giving the
				// prefix "！！".
				Pattern p = Pattern.compile("(?<=(toclevel-))\\d{1,2}");
				
				for (int i = 0; i < len; i++) {
					Element wrappers = eles.get(i);
					String wclass = wrappers.attr("class");
					MLog.e("", "wclass="+wclass);
					Matcher m = p.matcher(wclass);
					// An li whose class has no toclevel number leaves its slot null and is dropped
					// when joining.
					if (m.find()) {
						String s = m.group();
						MLog.e("", "find---"+s);
						try{
							int pos = Integer.parseInt(s);
							String pre = "";
							for (int j = 0; j < pos; j++) {
								 pre += "！";
							}
							Elements cores = wrappers.select("span.toctext");
							// An item without span.toctext also leaves a null slot.
							if (cores.size() > 0) {
								temp[i] = pre + cores.get(0).text();
							}
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
					}
				}
				// Slots are concatenated in page order with no separator, so the mark runs delimit
				// entries.
				for(String s : temp){
					if (s != null) {
						cont += s;
					}
				}
				success = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (crawller != null) {
			if (result == false) {
				crawller.onError();
			}else {
				crawller.onFinished(cont, opstrs, links);
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (crawller != null) {
			crawller.onCrawling();
		}
	}
}
