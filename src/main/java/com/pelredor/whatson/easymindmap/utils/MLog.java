/*
 * Logging calls v, i and e take a tag and any object but have empty bodies, so nothing is written
 * anywhere.
 */
package com.pelredor.whatson.easymindmap.utils;

public class MLog {
	public void MLog(){}
	public static final void v(String tag,Object obj){}
    public static final void i(String tag,Object obj){}
    public static final void e(String tag,Object obj){}
}
