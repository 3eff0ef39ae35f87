/*
 * Hosts the gamepad on a SurfaceView. It starts a GamepadDrawingThread when the surface appears
 * and stops it when the surface goes. Touch events become key and mouse packets sent through
 * App.actRoot.packets. Each event sets pDown to 0 for a press, 1 for a release or -1 for a move
 * and passes each affected pointer to dispatchButtonEvents. That method walks the thread's button
 * list by position, records which pointer owns each control in pointerId, and sends key state 0 on
 * press and 1 on release.
 */
package com.briletro.mobilePS3.graphics;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.briletro.mobilePS3.App;
import com.briletro.mobilePS3.core.CommandType;
import com.briletro.mobilePS3.core.RequestType;
import com.briletro.mobilePS3.utils.gMath;

public class GamepadSurface extends SurfaceView implements
		SurfaceHolder.Callback {

	GamepadDrawingThread drawingThread;
	long eTime = 0;
	String TAG = "GRAPHICS";
	private int pDown;
	int sWidth;
	int sHeight;

	/**
	 * Set to 1 while the right stick is pushed past its threshold; during that time positions 7, 9
	 * and 13 ignore touches.
	 */
	private int analogiFlag = 0;

	public GamepadSurface(Context context) {
		super(context);

		getHolder().addCallback(this);
		eTime = System.currentTimeMillis();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int sw, int sh) {

		sWidth = sw;
		sHeight = sh;
	}

	public void surfaceCreated(SurfaceHolder holder) {

		// A Thread can be started only once, so a finished thread is replaced by a new one, which
		// also rebuilds the layout.
		if (drawingThread == null
				|| drawingThread.getState() == Thread.State.TERMINATED) {
			// поток либо не создан, либо убит, создаем заново
			drawingThread = new GamepadDrawingThread(getHolder(), this);
		}

		// surfaceChanged may not have reported a size yet, so the view's own size is used instead.
		if (sWidth == 0) {
			sWidth = getWidth();
			sHeight = getHeight();
		}
		drawingThread.updateSize(sWidth, sHeight);

		drawingThread.setRunning(true);
		drawingThread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			if (drawingThread != null) {
				drawingThread.setRunning(false);
				// join waits for the current frame to end, so nothing draws on a surface that is
				// being destroyed; an interrupt is ignored.
				drawingThread.join();
			}
		} catch (InterruptedException e) {
		}
	}

	public int getControlsTop() {
		if (drawingThread != null) {
			// Position 5 is the up arrow, the topmost of the left cluster's arrows.
			return (int) drawingThread.buttons.get(5).bounds.top;
		}
		return 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The action index identifies the changed pointer for up and down actions; moves report
		// every pointer, so they are handled in the loop below.
		int pCount = event.getPointerCount();
		int pIndex = event.getActionIndex();
		int pid = event.getPointerId(pIndex);
		Point p = new Point((int) event.getX(pIndex), (int) event.getY(pIndex));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			pDown = 1;
			dispatchButtonEvents(p, pid);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			pDown = 0;
			dispatchButtonEvents(p, pid);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			pDown = 1;
			dispatchButtonEvents(p, pid);
			break;
		case MotionEvent.ACTION_MOVE:
			pDown = -1;
			for (int i = 0; i < pCount; i++) {
				pid = event.getPointerId(i);
				p = new Point((int) event.getX(i), (int) event.getY(i));
				dispatchButtonEvents(p, pid);
			}
			break;
		}
		// Returning true consumes every event, so the view keeps receiving the rest of each
		// gesture.
		postInvalidate();

		return true;
	}

	private void sendKey(int id, int keyState) {
		// Payload is "id:state", e.g. "7:0" presses id 7.
		App.actRoot.packets.sendPacket(RequestType.set, CommandType.keysData,
				id + ":" + String.valueOf(keyState));
		Log.i("Buttons", String.valueOf(id) + ","
				+ String.valueOf(keyState));
	}

	private void sendXy(int keyState, int x, int y) {
		// Payload is "state:x:y"; state 1 with zero offsets stops the movement.
		App.actRoot.packets.sendPacket(RequestType.set, CommandType.mouseData,
				keyState + ":" + x + ":" + y);
	}

	/**
	 * List positions of the arrow pair held by the left stick, -1 when none is held.
	 */
	int k1 = -1, k2 = -1;

	/**
	 * Arrows of the old pair that are not in the new pair are released first; both new ones are
	 * then sent as pressed, even if they already were.
	 */
	private void pressMultiKeys(int firstIndex, int secondIndex) {
		// отпустить кнопку прежней пары, которой нет в новой
		if ((k1 > -1) && (k1 != firstIndex))
			sendKey(drawingThread.buttons.get(k1).id, 1);
		if ((k2 > -1) && (k2 != secondIndex))
			sendKey(drawingThread.buttons.get(k2).id, 1);
		k1 = firstIndex;
		k2 = secondIndex;
		int aId = drawingThread.buttons.get(firstIndex).id;
		int bId = drawingThread.buttons.get(secondIndex).id;
		sendKey(aId, 0);
		sendKey(bId, 0);
	}

	private void resetMultiKeys(int firstIndex, int secondIndex) {
		int aId = drawingThread.buttons.get(firstIndex).id;
		int bId = drawingThread.buttons.get(secondIndex).id;
		sendKey(aId, 1);
		sendKey(bId, 1);
		k2 = -1;
		k1 = -1;
	}

	private void dispatchButtonEvents(Point p, int pid) {
		// Position 2 is the right action circle and 15 the right stick's base; neither is handled
		// as a button.
		for (int q = 0; q < drawingThread.buttons.size(); q++) {
			// эти круги не обрабатываются как кнопки
			if (q == 2 || q == 15)
				continue;
			if ((q == 13 || q == 9 || q==7) && (analogiFlag == 1))
				continue;

			int bId = drawingThread.buttons.get(q).id;
			// Position 0 acts as a button only in motion mode, where it sets App.motionOn instead
			// of sending a key.
			if ((q == 0) && !(App.motionMode))
				continue;

			if (App.motionMode) {
				if (q > 2 && q < 7 || q == 1)
					continue;
			}

			// Stick branch: position 1 in normal mode, and 16 in both modes.
			if ((q == 1) && !App.motionMode || q == 16) { // это джойстик
				// палец отпущен
				if ((pDown == 1)
						&& (drawingThread.buttons.get(q).pointerId == pid)) {
					// Releasing the owning finger frees the stick, recentres the ball and lets go
					// of any held pair; the right stick also stops the mouse.
					drawingThread.buttons.get(q).pointerDown = false;
					drawingThread.buttons.get(q).pointerId = -1;

					if (q == 1)
						drawingThread.arrowsVisible(true);

					drawingThread.updateBall(q, 0, 0, false);

					// отпустить зажатые парой кнопки
					if ((k1 > -1) || (k2 > -1)) {
						resetMultiKeys(k1, k2);
					}
					if (q == 16) {
						sendXy(1, 0, 0);
						analogiFlag = 0;
					}
				} else {
					// The base circle is the item before the ball in the list.
					GCircle bC = drawingThread.buttons.get(q - 1);
					Point pCenter = new Point((int) (bC.cX), (int) (bC.cY));

					// проверим на попадание пальцем
					if (drawingThread.buttons.get(q).pointerInside(p)) {
						// эта область назначена именно для этого пальца
						if (q == 1)
							drawingThread.arrowsVisible(false);
						drawingThread.buttons.get(q).pointerId = pid;
						drawingThread.buttons.get(q).pointerDown = true;
					}

					// если эта стрелка действительно полей этот палец, будем
					// перемещать кружок
					if (drawingThread.buttons.get(q).pointerId == pid) {
						// Only the finger that claimed the stick drags the ball.
						int bX = p.x;
						int bY = p.y;

						double cLine = gMath.lineLength(pCenter, p);
						double cAngle = gMath.getAngleFromCenterDeg(pCenter, p);

						// Beyond the rim the ball is put back on it along the finger's direction.
						if (cLine > bC.radius) {
							// если за пределы, возвращаем назад
							// в пределы круга
							double rAngle = gMath
									.getAngleFromCenter(pCenter, p);
							// cos and sin times the radius always land exactly one radius from the
							// centre, so a finger 100 px out on a 50 px base leaves the ball 50 px
							// out.
							bX = (int) ((Math.cos(rAngle) * bC.radius)
									+ pCenter.x);
							bY = (int) ((Math.sin(rAngle) * bC.radius)
									+ pCenter.y);
						}
						drawingThread.updateBall(q, bX, bY, true);

						// выполняем кнопочный драйвер
						boolean outOfArrows = true;
						float rLen = (float) gMath.lineLength(pCenter, p);
						if (q != 16) {
							// An arrow pressed directly blocks the diagonal pairs, and setting r
							// to 7 ends the loop.
							for (int r = 3; r < 7; r++) {
								if (drawingThread.buttons.get(r).pointerDown) {
									outOfArrows = !(drawingThread.buttons
											.get(r).pointerDown);
									r = 7; // выход
								}
							}

							if (outOfArrows) {
								// Pairs are pressed only past 0.6 of the base radius, e.g. beyond
								// 60 px on a 100 px base; each 90-degree sector of cAngle picks
								// one of positions 5 or 6 with one of 3 or 4.
								if (rLen > bC.radius * .6f) {
									// сдвинув палец дальше 0.6 радиуса от
									// центра, зажимаем пару стрелок по
									// сектору угла
									if ((cAngle >= 0) && (cAngle < 90)) {
										// continue moves on to the next control when this pair is
										// already held, so no keys are resent.
										if ((k1 == 6) && (k2 == 3))
											continue;
										pressMultiKeys(6, 3);
									} else if ((cAngle >= 90) && (cAngle < 180)) {
										if ((k1 == 6) && (k2 == 4))
											continue;
										pressMultiKeys(6, 4);
									} else if ((cAngle <= -90)
											&& (cAngle > -180)) {
										if ((k1 == 5) && (k2 == 4))
											continue;
										pressMultiKeys(5, 4);
									} else if ((cAngle <= 0) && (cAngle > -90)) {
										if ((k1 == 5) && (k2 == 3))
											continue;
										pressMultiKeys(5, 3);
									}
								}
							}
						} else {
							if (rLen > bC.radius * .45f) {
								// The offset is a tenth of the ball's displacement, truncated
								// toward zero: a ball 80 px right of centre gives mX 8, and 5 px
								// gives 0.
								int mX = (pCenter.x - bX) * -1 / 10;
								int mY = (pCenter.y - bY) * -1 / 10;
								sendXy(0, mX, mY);
								// Vibration happens only when the stick first crosses the
								// threshold, not on every move.
								if (analogiFlag == 0) {
									App.actRoot.vibrate();
									analogiFlag = 1;
								}

							} else {
								// Inside the threshold the movement is stopped.
								sendXy(1, 0, 0);
								analogiFlag = 0;
							}
						}
					}
				}
			} else {
				// The finger that last hit a button takes ownership, but the press is only sent on
				// the first touch.
				if (drawingThread.buttons.get(q).pointerInside(p)) {
					drawingThread.buttons.get(q).pointerId = pid;
					if (!drawingThread.buttons.get(q).pointerDown) {
						// не активирована, активируем
						drawingThread.buttons.get(q).pointerDown = true;
						App.actRoot.vibrate();
						// каждое нновое нажатие кнопки отключает триаду
						if ((k1 > -1) || (k2 > -1)) {
							resetMultiKeys(k1, k2);
						}
						if (q == 0)
							App.motionOn = true;
						else
							sendKey(bId, 0); // кнопка нажата
					}
				} else if (drawingThread.buttons.get(q).pointerId == pid) {
					// палец ушел за пределы кнопки, отпускаем
					drawingThread.buttons.get(q).pointerId = -1;
					drawingThread.buttons.get(q).pointerDown = false;
					if (q == 0)
						App.motionOn = false;
					else
						sendKey(bId, 1); // кнопка отжата
				}

				// палец отпущен над кнопкой
				if (pDown == 1) {
					// An up event over a button runs the hit test above first, so a button that
					// was not held is pressed and then released here in the same pass.
					if (drawingThread.buttons.get(q).pointerId == pid) {
						drawingThread.buttons.get(q).pointerId = -1;
						drawingThread.buttons.get(q).pointerDown = false;
						if (q == 0)
							App.motionOn = false;
						else
							sendKey(bId, 1); // кнопка отжата
					}
				}
			}
		}

	}

}
