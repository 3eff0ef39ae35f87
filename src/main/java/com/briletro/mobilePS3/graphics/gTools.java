/*
 * Static helpers for layout and drawing that use App.actRoot as their Context: dp-to-pixel
 * conversion, screen size, resource colours, centring offsets and multi-line text.
 */
package com.briletro.mobilePS3.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.briletro.mobilePS3.App;

public class gTools {

	/**
	 * Offset that centres a child in its parent, e.g. (100 - 40) / 2 = 30.
	 */
	public static int getCenter(int parentW, int w) {
		return (parentW - w) / 2;
	}

	public static float getCenter(float parentW, float w) {
		return (parentW - w) / 2;
	}

	public static int getPixels(float dp) {
		// перевести dp в пиксели по плотности экрана
		Resources r = App.actRoot.getResources();
		// Scales dp by the display density and truncates, e.g. 30 dp at density 2.0 gives 60 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());

		return (int) px;
	}

	public static Point getScreenSize() {
		Context cntx = App.actRoot;
		Point p = new Point();
		Display display = ((WindowManager) cntx
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Older releases lack Display.getSize, so width and height are read separately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(p);
		} else {
			p.x = display.getWidth();
			p.y = display.getHeight();
		}
		return p;
	}

	public static int getColor(int colorID) {
		Resources resource = App.actRoot.getResources();
		return resource.getColor(colorID);
	}

	public static void drawMultiline(Canvas canvas, String text, float x,
			float y, Paint paint) {
		String[] lines = text.split("\n");
		for (String line : lines) {
			canvas.drawText(line, x, y, paint);
			// Each line's baseline moves down by the line height, descent minus ascent; with
			// ascent -20 and descent 5 that is 25 px, so the text grows downward from y.
			y += -paint.ascent() + paint.descent();
		}
	}

}
