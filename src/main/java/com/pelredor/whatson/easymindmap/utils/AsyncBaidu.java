/*
 * Fetches a Baidu Baike page with Jsoup on a background thread and turns it into either an outline
 * or a list of options for a Crawller. If the page has a catalog list, each level1 or level2 entry
 * becomes a line prefixed with "!" or "!!". Otherwise, links in the paragraph list become option
 * titles paired with absolute URLs. onPreExecute calls onCrawling, and onPostExecute calls
 * onFinished with cont, opstrs and links, or onError when the fetch fails or neither selection
 * matches.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.os.AsyncTask;

import com.pelredor.whatson.easymindmap.interfaces.Crawller;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AsyncBaidu extends AsyncTask<String, Boolean, Boolean> {
	String cont = "";
	String[] opstrs = null;
	String[] links = null;
	Crawller crawller;
	
	public AsyncBaidu(Crawller crawller) {
		this.crawller = crawller;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// Clears earlier results so that only data from this fetch reaches the callback.
		cont = "";
		opstrs = null;
		links = null;
		String url = params[0];
		Boolean success;
		try {
			String UA = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36";
			Document doc = Jsoup.connect(url).userAgent(UA).get();
			Elements eles = doc.select("div.catalog-list>ol li");
			Elements opeles = doc.select("ul.para-list>li a");
			
			// this is a #Structure
			int len = eles.size();
			if (0 == len) {
				// this is a #Listicle
				int olen = opeles.size();
				if (olen > 0) {
					opstrs = new String[olen];
					links = new String[olen];
					for(Element e : opeles){
						// The pre-decrement fills both arrays from the last index down, so they
						// end up in reverse page order: links a, b, c give opstrs [c, b, a], and
						// links[olen] reuses the same index.
						opstrs[--olen] = e.text();
						// The href is treated as site-relative and prefixed with the host to form
						// a full URL.
						links[olen] = "http://baike.baidu.com" + e.attr("href");
					}
					success = true;
				}else{
					success = false;
				}
					
			}else{
				for(Element ele : eles){
					Elements sub_eles = ele.select("span:eq(1)");
					
					// Catalog items with neither class are skipped; each kept entry ends with a
					// newline.
					if (ele.hasClass("level1")) {
						cont += "!" + sub_eles.get(0).text() + "\n";
					} else if (ele.hasClass("level2")) {
						cont += "!!" + sub_eles.get(0).text() + "\n";
					}
				}
				// This is true even when no item had level1 or level2, in which case the callback
				// receives an empty cont.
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
