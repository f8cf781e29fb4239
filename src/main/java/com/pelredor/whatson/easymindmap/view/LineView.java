/*
 * Draws the base view's edges as straight lines in linePaint and forwards node taps to the
 * OnNodeClick set through setOnNodeClickListener. Save progress reaches the caller through an
 * adapter that maps this class's three-method OnSavingBitmap onto the base view's saving
 * interface.
 */
package com.pelredor.whatson.easymindmap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.io.File;

/**
 * 直线图：EasyRView 的力导向布局，节点之间用直线相连。
 * Data only from the preferences (setData), positions in my_map.fgposition and
 * key_force_graph_position; it reports taps and saved images through its own interfaces.
 */
public class LineView extends EasyRView {

	public interface OnNodeClick {
		void callBack(String title, int level, String url);
	}

	public interface OnSavingBitmap {
		void onSaveStart();

		void onSaveEnd(File bmFile);

		void onSaveFailed();
	}

	OnNodeClick onLineNodeClick;

	public LineView(Context context) {
		super(context);
	}

	public LineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnNodeClickListener(OnNodeClick onNodeClick) {
		this.onLineNodeClick = onNodeClick;
	}

	public void setOnSavingBitmap(final OnSavingBitmap onSavingBitmap) {
		setOnSavingBitmap(new com.pelredor.whatson.easymindmap.interfaces.OnSavingBitmap() {
			@Override
			public void onSaveStart() {
				onSavingBitmap.onSaveStart();
			}

			@Override
			public void onSaveEnd(File bmFile, boolean isSaveToShare) {
				// Only the file reaches the caller; the isSaveToShare flag is not passed on.
				onSavingBitmap.onSaveEnd(bmFile);
			}

			@Override
			public void onSaveFailed() {
				onSavingBitmap.onSaveFailed();
			}
		});
	}

	public void saveAsBitmap() {
		saveAsBitmap(false);
	}

	@Override
	void drawEdge(Canvas canvas, float startX, float startY, float endX, float endY) {
		canvas.drawLine(startX, startY, endX, endY, linePaint);
	}

	@Override
	void onNodeTap(Node node) {
		// With no listener set, a tap is ignored.
		if (onLineNodeClick != null) {
			// Line breaks in a node name become spaces, so "Pack\nTent" reaches the listener as
			// "Pack Tent".
			onLineNodeClick.callBack(node.name.replaceAll("\n", " "), node.level, node.link);
		}
	}
}
