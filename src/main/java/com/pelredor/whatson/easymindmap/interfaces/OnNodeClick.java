package com.pelredor.whatson.easymindmap.interfaces;

/**
 * Node point on click callback
 */
public interface OnNodeClick{
    public void callBack(String word, int id, String url);
    public void onEdit(int start);
}
