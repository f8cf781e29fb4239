package com.pelredor.whatson.easymindmap.interfaces;

/**
 * Node point on click callback
 */
public interface OnNodeClick{
    public void callBack(String str, int point, String durl);
    public void onEdit(int point);
}
