/*
 * Callbacks for a crawl: progress, a result of source, titles and links, or an error.
 */
package com.pelredor.whatson.easymindmap.interfaces;

public interface Crawller {
    public void onCrawling();
    public void onFinished(String source, String[] titles, String[] links);
    public void onError();
}
