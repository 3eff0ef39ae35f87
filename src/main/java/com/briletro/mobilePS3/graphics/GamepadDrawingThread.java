/*
 * Runs a render loop on its own thread that repaints a gamepad layout onto a SurfaceHolder's
 * canvas. The layout is built on the first updateSize call as an ordered list of GCircle controls,
 * and the touch code relies on their list positions. Position 0 is the left base circle, 1 its
 * stick ball, 2 the right action circle, 3 to 6 the arrows and 7 to 10 the action buttons; on
 * larger screens 11 to 17 hold the extra buttons. setRunning(true) must come before start, or run
 * exits at once, and setRunning(false) ends the loop after the current frame.
 */
package com.briletro.mobilePS3.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

import com.briletro.mobilePS3.App;
import com.briletro.mobilePS3.R;

import java.util.ArrayList;

public class GamepadDrawingThread extends Thread {
	/**
	 * Set once initObjects finishes, so later size changes keep the existing layout.
	 */
	private boolean objCreated;
	private SurfaceHolder mSurfaceHolder;
	private GamepadSurface mPanel;

	private int bgColor, cColor;

	private int sW, sH, textSize;
	private RectF arrowsCircle, actionsCircle;
	boolean smallScreen;

	private boolean tRun = false;
	private float lPad, tPad;

	public boolean pDown;
	public Point[] ptrs;
	float mRadius; // большой радиус
	float sRadius; // малый радиус

	public ArrayList<GCircle> buttons;

	public GamepadDrawingThread(SurfaceHolder surfaceHolder, GamepadSurface panel) {
		mSurfaceHolder = surfaceHolder;
		mPanel = panel;
		buttons = new ArrayList<GCircle>();
		initValues();
	}

	private void initValues() {
		Point scrSize = gTools.getScreenSize();

		// Sizes depend on the screen width in pixels: up to 800 px the big radius is 50 dp, wider
		// screens use 62 dp, and below 700 px the extra buttons are left out.
		if (scrSize.x <= 800) {
			mRadius = gTools.getPixels(50);
			if (scrSize.x < 700) {
				smallScreen = true;
			}
		} else {
			mRadius = gTools.getPixels(62);
		}
		// Label size scales with width, e.g. 1080 / 45 = 24 px.
		textSize = (scrSize.x) / 45;
		sRadius = mRadius / 2f;

		arrowsCircle = new RectF();
		actionsCircle = new RectF();
	}

	public void updateSize(int sw, int sh) {
		// изменение размеров, объекты создаются один раз
		sW = sw;
		sH = sh;
		// sW and sH are stored on every call, but positions derived from them are not recalculated
		// once the objects exist.
		if (!objCreated) {
			buttons.clear();
			initObjects();
		}
	}

	public void setRunning(boolean run) {
		tRun = run;
	}

	public void run() {
		// Each pass locks the canvas, draws a frame and posts it; the finally block posts a canvas
		// that was locked even if Render throws.
		while (tRun) {
			Canvas c = null;
			try {
				c = mSurfaceHolder.lockCanvas(null);
				synchronized (mSurfaceHolder) {
					Render(c);
					mPanel.postInvalidate();
				}
			} finally {
				if (c != null) {
					mSurfaceHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	private void initObjects() {

		// Both clusters are inset 30 dp from the screen edges.
		lPad = tPad = gTools.getPixels(30);

		Bitmap bMotion = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_motion);
		Bitmap bLeft = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_arrow_left);
		Bitmap bRight = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_arrow_right);
		Bitmap bUp = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_arrow_up);
		Bitmap bDown = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_arrow_down);
		Bitmap bTriangle = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_triangle);
		Bitmap bSquare = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_square);
		Bitmap bCircle = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_circle);
		Bitmap bClose = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_close);
		Bitmap bL1 = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_l1);
		Bitmap bL2 = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_l2);
		Bitmap bR1 = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_r1);
		Bitmap bR2 = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_r2);
		Bitmap bMouse = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_mouse);

		Bitmap bAnalog = BitmapFactory.decodeResource(mPanel.getResources(),
				R.drawable.img_controls_analog_stick);

		// левая активная область
		float aBaseX = lPad + sRadius / 2f + mRadius;
		// Each cluster centre is the padding plus half a small radius plus the big radius from its
		// side and bottom edges; with 60 px padding, mRadius 100 and sRadius 50 that is 60 + 25 +
		// 100 = 185 px.
		float aBaseY = (sH - (tPad + sRadius / 2f + mRadius));
		// aBounds and cBounds are the top-left corners of the squares around the big circles, and
		// the arrows and action buttons are centred on the midpoints of those squares' sides.
		float aBoundsX = aBaseX - mRadius;
		float aBoundsY = aBaseY - mRadius;

		// правая активная область (действия)
		float cBaseX = (sW - (lPad + sRadius / 2f + mRadius));
		float cBaseY = (sH - (tPad + sRadius / 2f + mRadius));
		float cBoundsX = cBaseX - mRadius;
		float cBoundsY = cBaseY - mRadius;

		// The order of these adds fixes the list positions; ids differ from positions for items 1
		// to 10 because the ball with id 10 is added second.
		buttons.add(new GCircle(0, aBaseX, aBaseY, mRadius, cColor, bMotion));

		// The stick ball starts on the left centre; updateBall moves it and snaps it back to item
		// 0's centre.
		buttons.add(new GCircle(10, aBaseX, aBaseY, mRadius * .45f, cColor,
				bAnalog));

		buttons.add(new GCircle(1, cBaseX, cBaseY, mRadius, cColor));

		buttons.add(new GCircle(2, aBoundsX, aBoundsY + mRadius, sRadius,
				cColor, bLeft)); // стрелка
																		// влево

		buttons.add(new GCircle(3, aBoundsX + mRadius * 2, aBoundsY + mRadius,
				sRadius, cColor, bRight)); // стрелка вправо

		buttons.add(new GCircle(4, aBoundsX + mRadius, aBoundsY, sRadius,
				cColor, bUp));// стрелка вверх

		buttons.add(new GCircle(5, aBoundsX + mRadius,
				aBoundsY + mRadius * 2, sRadius, cColor, bDown)); // стрелка вниз

		buttons.add(new GCircle(6, cBoundsX, cBoundsY + mRadius, sRadius,
				cColor, bSquare));
		buttons.add(new GCircle(7, cBoundsX + mRadius * 2, cBoundsY + mRadius,
				sRadius, cColor, bCircle));
		buttons.add(new GCircle(8, cBoundsX + mRadius, cBoundsY, sRadius,
				cColor, bTriangle));
		buttons.add(new GCircle(9, cBoundsX + mRadius, cBoundsY + mRadius * 2,
				sRadius, cColor, bClose));

		// These rectangles are the base circles' own bounds objects, not copies; a negative inset
		// grows each side by sRadius, so the edges reach the outer rim of the arrow and action
		// circles.
		arrowsCircle = buttons.get(0).bounds;
		arrowsCircle.inset(-sRadius, -sRadius);

		actionsCircle = buttons.get(2).bounds;
		actionsCircle.inset(-sRadius, -sRadius);

		// Shoulder buttons sit just outside those rims, level with the top and bottom of the left
		// cluster; both clusters share one vertical centre, so the right-hand ones line up too.
		if (!smallScreen) {
			buttons.add(new GCircle(11, arrowsCircle.right + sRadius,
					arrowsCircle.top + sRadius, sRadius, cColor, bL1));

			buttons.add(new GCircle(12, arrowsCircle.right + sRadius,
					arrowsCircle.bottom - sRadius, sRadius, cColor, bL2));

			buttons.add(new GCircle(13, actionsCircle.left - sRadius,
					arrowsCircle.top + sRadius, sRadius, cColor, bR1));

			buttons.add(new GCircle(14, actionsCircle.left - sRadius,
					arrowsCircle.bottom - sRadius, sRadius, cColor, bR2));

			// Items 15 and 16 share a centre: 15 is the right stick's base circle and 16 its
			// smaller ball.
			buttons.add(new GCircle(15, actionsCircle.left + sRadius,
					actionsCircle.top - sRadius * 1.4f, sRadius, cColor));

			buttons.add(new GCircle(16, actionsCircle.left + sRadius,
					actionsCircle.top - sRadius * 1.4f, sRadius * .65f, cColor,
					bAnalog));

			buttons.add(new GCircle(17, arrowsCircle.right - sRadius,
					arrowsCircle.top - sRadius * 1.4f, sRadius, cColor,
					bMouse));
		}

		// Item 0's icon is drawn only in motion mode, and Render sets this flag each frame.
		buttons.get(0).drawIcon = false;

		// words for the buttons that their icons don't name
		String[] words = { "L1", "L2", "R1", "R2", null, null, "Mouse" };
		// Ids 11 to 17 index words from 0, so ids 15 and 16 get null and draw no label; on small
		// screens no id is above 10 and nothing is set.
		for (GCircle button : buttons)
			if (button.id > 10)
				button.text = words[button.id - 11];

		// проставить галку фона
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).withBackground = true;
			buttons.get(i).textSize = textSize;
		}

		objCreated = true;
	}

	private void Render(Canvas c) {
		if (tRun && c != null) {
			try {

				// Colours are reread every frame, so a theme change shows without rebuilding the
				// layout; this also replaces the colour the buttons got at construction.
				bgColor = App.settings.getThemeColor();
				cColor = Color.WHITE;

				// очистим холст и покрасим фоном
				c.drawColor(bgColor);

				// нарисуем фигуры из массива
				for (int i = 0; i < buttons.size(); i++) {
					GCircle buffer = buttons.get(i);
					if (App.motionMode) {
						// In motion mode the left stick ball (1) and the four arrows (3 to 6) are
						// not drawn.
						if (i > 2 && i < 7 || i == 1)
							continue;
					}
					if (buffer.visible) {
						buffer.color = cColor;
						buffer.bgColor = bgColor;
						buffer.draw(c);
					}
				}
				// The flag set here takes effect on the next frame.
				if (App.motionMode)
					buttons.get(0).drawIcon = true;
				else
					buttons.get(0).drawIcon = false;

			} catch (Exception e) {
				Log.i("RENDER", e.getMessage());
			}
		}
	}

	/**
	 * bIndex is a list position, and the ball's base circle must be the item just before it, as
	 * with 1 after 0 and 16 after 15.
	 */
	public void updateBall(int bIndex, float x, float y, boolean drawBall) {
		int bci = bIndex - 1;
		GCircle buffer = buttons.get(bIndex);
		if (drawBall) {
			buffer.cX = x;
			buffer.cY = y;
		} else {
			// вернуть исходное
			buffer.cX = buttons.get(bci).cX;
			buffer.cY = buttons.get(bci).cY;
		}
	}

	public void arrowsVisible(boolean vis) {
		// Positions 3 to 6 are the four arrows; visible only controls drawing.
		for (int i = 3; i <= 6; i++)
			buttons.get(i).visible = vis;
	}

}
