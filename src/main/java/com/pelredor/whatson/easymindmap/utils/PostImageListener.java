/*
 * Callback pair: progress reports a fractional ratio, and onComplete reports success with a url
 * and message.
 */
package com.pelredor.whatson.easymindmap.utils;

public interface PostImageListener {
    void progress(double ratio);

    void onComplete(boolean is_success, String url, String msg);
}
