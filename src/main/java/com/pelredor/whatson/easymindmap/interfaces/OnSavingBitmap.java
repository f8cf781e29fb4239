/*
 * Callbacks for saving a bitmap: start, end with the file and a share flag, or failure.
 */
package com.pelredor.whatson.easymindmap.interfaces;

import java.io.File;

/**
 * Saving bitmap function callback
 */
public interface OnSavingBitmap{
    public void onSaveStart();
    public void onSaveEnd(File bmFile, boolean isSaveToShare);
    public void onSaveFailed();
}
