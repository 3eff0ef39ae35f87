/*
 * Represents one round on-screen control with a centre, radius, colours and an optional label or
 * icon; it hit-tests touch points against the circle and paints itself onto a Canvas. Callers move
 * it by assigning cX and cY directly, and draw rebuilds bounds from them before it paints an icon.
 * The touch code sets pointerDown, and the next draw then switches the outline to the pressed
 * colours.
 */
package com.briletro.mobilePS3.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.briletro.mobilePS3.R;

public class GCircle {
	/**
	 * Value the touch code sends as the key id; it can differ from the control's position in a
	 * list.
	 */
	public int id;
	public float x;
	public float y;

	public float radius; // просто радиус
	public float originalRadius; // оригинальный (неизменный) радиус
	public float width;
	public float height;
	public float cX;
	public float cY;
	public int color;
	public int bgColor;
	public boolean visible;
	public Paint p = new Paint();

	public String text;
	public boolean withBackground;
	public boolean drawBounds;
	public boolean drawIcon;

	public int shadowColor;

	public int textSize = 24;
	public int pointerId = -1;
	public boolean pointerDown = false;
	public RectF bounds;
	public Bitmap icon;

	public GCircle(int circleId, float centerX, float centerY, float r,
			int color) {
		id = circleId;
		cX = centerX;
		cY = centerY;
		originalRadius = r;
		radius = r;
		this.color = color;
		// x, y, width and height describe the square around the starting circle and are not
		// updated when cX, cY or radius change later.
		x = cX - radius;
		y = cY - radius;
		width = 2 * r;
		height = 2 * r;
		visible = true;
		drawBounds = true;
		drawIcon = true;
		// init must run after centre and radius are set because it builds bounds from them.
		init();
	}

	public GCircle(int circleId, float centerX, float centerY, float r,
			int color, String text) {
		this(circleId, centerX, centerY, r, color);
		this.text = text;
	}

	public GCircle(int circleId, float centerX, float centerY, float r,
			int color, Bitmap icon) {
		this(circleId, centerX, centerY, r, color);
		this.icon = icon;
	}

	public boolean pointerInside(Point evPoint) {
		if (evPoint == null)
			return false;

		// Squared distance is compared with the squared radius, so no square root is needed, and a
		// point exactly on the rim counts as outside: centre (100,100), radius 10 and touch
		// (106,108) give 36 + 64 = 100, which is not below 100, so false.
		double len = (Math.pow((evPoint.x - cX), 2) + Math.pow((evPoint.y - cY),
				2));

		return len < Math.pow(radius, 2);
	}

	private void init() {
		p.setAntiAlias(true);
		p.setColor(color);
		p.setStrokeWidth(2.5f);
		p.setStyle(Paint.Style.STROKE);
		// The unpressed branch of draw restores this same outline shadow.
		p.setShadowLayer(5.5f, 0, 0, 0x80000000);

		updateBounds();

		// txtPaint is declared below, but field initializers run before any constructor body, so
		// it already exists here.
		txtPaint.setColor(Color.GRAY);
		txtPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		txtPaint.setTextAlign(Paint.Align.CENTER);
	}

	private void updateBounds() {
		bounds = new RectF(cX - radius, cY - radius, cX + radius, cY + radius);
	}

	Paint txtPaint = new Paint();

	public void draw(Canvas c) {

		// bg - ясен перец
		if (withBackground) {
			// A fresh Paint defaults to fill style, so this fills the disc behind the icon, text
			// and outline.
			Paint px = new Paint();
			px.setColor(bgColor);
			c.drawCircle(cX, cY, radius, px);
		}

		if (icon != null && drawIcon) {
			// Rebuilding bounds here makes the icon follow a centre that was moved after
			// construction, such as a dragged stick ball.
			updateBounds();
			c.drawBitmap(icon, null, bounds, p);
		}

		// цвет и тень обводки в зависимости от нажатия
		if (drawBounds) {
			// The colour chosen here only shows in the outline drawn at the end of this method.
			if (pointerDown) {
				p.setColor(gTools.getColor(R.color.blue));
				p.setShadowLayer(6.5f, 0, 0,
						gTools.getColor(R.color.darkblue));
			} else {
				p.setColor(color);
				p.setShadowLayer(5.5f, 0, 0, 0x80000000);
			}
		}

		// текст, если надо
		if (text != null) {
			// Offset from the vertical centre to the baseline is half the line height minus the
			// descent; with ascent -20 and descent 5 it is 12.5 - 5 = 7.5, which centres a single
			// line's glyphs on cY.
			float textH = (txtPaint.descent() - txtPaint.ascent()) / 2
					- txtPaint.descent();
			txtPaint.setTextSize(textSize);
			gTools.drawMultiline(c, text, cX, cY + textH, txtPaint);
		}

		// только обводку, после заливки и текста - иначе растворится
		if (drawBounds)
			c.drawCircle(cX, cY, radius, p);

	}
}
