/*
 * Fetches a page with Jsoup on a background thread and builds an outline from the li items under
 * div#full-all for a Crawller. Items whose class contains "dot" get two full-width exclamation
 * marks and all others get one, followed by the text of the item's first link. opstrs and links
 * stay null. onError is called when no such li exists or the fetch throws IOException.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.os.AsyncTask;

import com.pelredor.whatson.easymindmap.interfaces.Crawller;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncBaike extends AsyncTask<String, Boolean, Boolean> {
	String cont = "";
	String[] opstrs = null;
	String[] links = null;
	Crawller crawller;
	
	public AsyncBaike(Crawller crawller) {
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
			Elements eles = doc.select("div#full-all li");
			int len = eles.size();
			if (len == 0) {
				success = false;
			}else{
				// temp keeps page order and leaves null slots for items without a link, which the
				// joining loop skips.
				String[] temp = new String[len];
				for (int i = 0; i < len; i++) {
					Element wrappers = eles.get(i);
					String wclass = wrappers.attr("class");
					String pre = "！";
					// contains matches substrings, so any class text that includes "dot" counts as
					// second level.
					if (wclass.contains("dot")) {
						pre = "！！";
					}
					Elements cores = wrappers.select("a");
					if (cores.size() != 0) {
						temp[i] = pre + cores.get(0).text();
					}
				}
				// Entries are joined with no separator, for example "！A！！B", so the level marks
				// alone delimit entries.
				for(String s : temp){
					if (s != null) {
						cont += s;
					}
				}
				// This is true even if every slot stayed null, giving an empty cont.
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
