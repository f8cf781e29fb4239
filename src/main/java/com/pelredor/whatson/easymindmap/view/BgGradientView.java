/*
 * A Drawable that fills its bounds with a two-stop gradient, either radial from the centre or
 * linear downwards, rebuilding the shader from the current bounds on every draw.
 */
package com.pelredor.whatson.easymindmap.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class BgGradientView extends Drawable {
	int screenHeight;
	int screenWidth;
	int[] colors;
	boolean isLinear;
	Paint bgPaint;
	
	/**
	 * gradientColors must hold exactly two colours, because both gradients are built with two stop
	 * positions and Android rejects arrays of different lengths.
	 */
	public BgGradientView(int[] gradientColors, boolean linear) {
		colors = gradientColors;
		isLinear = linear;
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Only right and bottom are read, so the bounds are treated as starting at the origin;
		// setBounds below moves them there.
		screenWidth  = getBounds().right ;
		Shader shaderBg = null;
		screenHeight = getBounds().bottom ;
		if (isLinear == false) {
			// The radial gradient is centred, with a radius equal to the full width; the linear
			// one runs vertically from y 0 to 400, and below that the last colour is clamped.
			shaderBg = new RadialGradient(screenWidth  >> 1, screenHeight >> 1, screenWidth,
					colors, new float[] {0.0f, 1.0f}, Shader.TileMode.CLAMP);
		} else {
			shaderBg = new LinearGradient(screenWidth >> 1, 0f, screenWidth >> 1,
					400f, colors, new float[] {0.0f, 1.0f}, Shader.TileMode.CLAMP);
		}
        bgPaint.setShader(shaderBg);
        this.setBounds(0, 0, screenWidth, screenHeight);
        canvas.drawRect(0, 0, screenWidth , screenHeight, bgPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// do nothing
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// do nothing
	}

	@Override
	public int getOpacity() {
		// 0 is PixelFormat.UNKNOWN; alpha and colour filters are ignored.
		return 0;
	}

}
