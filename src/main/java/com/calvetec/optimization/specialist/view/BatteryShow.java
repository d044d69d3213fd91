/*
 * Draws a battery gauge as a custom view: a border bitmap with a reflection bitmap beneath it, a
 * colored fill bitmap stretched horizontally to the current percentage, and the percentage text
 * centered on top. A background worker moves mCurrent one step toward mTarget every 15 ms, after a
 * 2 s delay, and posts a message so the handler redraws on its looper thread. update() sets the
 * target and wakes the worker. Touch drags set mCurrent directly and pause the worker until the
 * finger lifts. Writes to mCurrent, mTarget and mAnimation happen under mLock.
 */
package com.calvetec.optimization.specialist.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.weibo.android.R;

import java.io.InputStream;

public class BatteryShow extends View {
	/**
	 * Touch x, clamped to 15..213: the fill spans 198 pixels starting at offset 15.
	 */
	float mX = 213;
	/**
	 * mCurrent is the percentage shown now; mTarget is the one the worker steps toward.
	 */
	int mCurrent = 100;
	int mTarget = 100;
	Bitmap mBorder; // 外边框
	Bitmap mContent; // 内容
	Bitmap mGreen;
	Bitmap mOrange;
	Bitmap mRed;
	Bitmap mProjectionBorder;
	Bitmap mProjectionContent;
	Bitmap mProjectionGreen;
	Bitmap mProjectionOrange;
	Bitmap mProjectionRed;
	Paint mPaint;
	Matrix mMatrix = new Matrix();
	Matrix mProjectionMatrix = new Matrix();
	boolean mAnimation = true;
	public boolean mTouch = true;
	String mStr = "100%";

	Context mContext;
	Thread mThread;
	public final Object mLock = new Object();

	public BatteryShow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		Resources r = this.getResources();

		// 外边框
		InputStream is = r.openRawResource(R.drawable.battery_border);
		BitmapDrawable bmpDraw = new BitmapDrawable(is);
		mBorder = bmpDraw.getBitmap();

		// 内容
		is = r.openRawResource(R.drawable.battery_green);
		bmpDraw = new BitmapDrawable(is);
		mGreen = bmpDraw.getBitmap();
		mContent = mGreen;

		is = r.openRawResource(R.drawable.battery_orange);
		bmpDraw = new BitmapDrawable(is);
		mOrange = bmpDraw.getBitmap();

		is = r.openRawResource(R.drawable.battery_red);
		bmpDraw = new BitmapDrawable(is);
		mRed = bmpDraw.getBitmap();

		// 倒影
		is = r.openRawResource(R.drawable.battery_projection_border);
		bmpDraw = new BitmapDrawable(is);
		mProjectionBorder = bmpDraw.getBitmap();

		// 内容
		is = r.openRawResource(R.drawable.battery_projection_green);
		bmpDraw = new BitmapDrawable(is);
		mProjectionGreen = bmpDraw.getBitmap();
		mProjectionContent = mProjectionGreen;

		is = r.openRawResource(R.drawable.battery_projection_orange);
		bmpDraw = new BitmapDrawable(is);
		mProjectionOrange = bmpDraw.getBitmap();

		is = r.openRawResource(R.drawable.battery_projection_red);
		bmpDraw = new BitmapDrawable(is);
		mProjectionRed = bmpDraw.getBitmap();

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(dip2px(mContext, 30));
		mPaint.setFakeBoldText(true); // 加粗
		mThread = new Thread(mTasks);
		mMatrix.setTranslate(15, 0); // 设置初始坐标
		mThread.start();
	}

	/**
	 * Rounds to the nearest pixel, so 30 dp at density 1.5 gives 30*1.5+0.5 = 45.5, truncated to
	 * 45.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * The level is stored without clamping; notify wakes the worker if it is blocked waiting for a
	 * new target.
	 */
	public void update(int level) {
		synchronized (mLock) {
			mTarget = level;
			mLock.notify();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view put back into a window gets a new worker in place of the one ended at detach.
		if (mThread == null) {
			mThread = new Thread(mTasks);
			mThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Ends the worker, which would otherwise keep this view and its activity alive.
		mThread.interrupt();
		mThread = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The parent's measure specs are overridden: the width is the border's, and the height
		// stacks border and reflection.
		setMeasuredDimension(mBorder.getWidth(), mBorder.getHeight()
				+ mProjectionBorder.getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouch) {
			float x = event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (x < 15) {
					x = 15;
				}
				if (x > 213) {
					x = 213;
				}
				mX = x;

				synchronized (mLock) {
					// The worker stays still while the finger sets the value.
					mAnimation = false;
					// Example: x = 114 gives (114-15)/198*100 = 50.
					mCurrent = (int) ((mX - 15) / 198 * 100);
				}
				doDraw();

				break;
			case MotionEvent.ACTION_UP:
				synchronized (mLock) {
					// Re-enabling animation and notifying lets the worker walk from the dragged
					// value back to mTarget.
					mAnimation = true;
					mLock.notify();
				}
				break;
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 外边框
		canvas.drawBitmap(mBorder, 0, 0, mPaint);
		canvas.drawBitmap(mProjectionBorder, 0, mBorder.getHeight(), mPaint);

		if (mContent != null) {
			// 内容
			canvas.drawBitmap(mContent, mMatrix, mPaint);
			// 倒影
			mProjectionMatrix.set(mMatrix);
			// Shifts the fill's transform down by the fill height, so the reflection mirrors the
			// same scaled width directly below.
			mProjectionMatrix.postTranslate(0, mContent.getHeight());
			canvas.drawBitmap(mProjectionContent, mProjectionMatrix, mPaint);
		}

		// 字符
		float textWidth = mPaint.measureText(mStr);
		// Centered horizontally by the measured width; the baseline sits half the 30 dp text size
		// below the border's middle.
		canvas.drawText(mStr, mBorder.getWidth() / 2 - textWidth / 2, mBorder.getHeight() / 2 + dip2px(mContext, 30) / 2, mPaint);
	}

	Runnable mTasks = new Runnable() {

		@Override
		public void run() {

			// An interrupt, sent when the view leaves its window, ends the worker.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}

			while (true) {

				synchronized (mLock) {
					// The worker sleeps while there is nothing to step or while a drag is in
					// progress.
					while (mCurrent == mTarget || !mAnimation) {
						try {
							mLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}

					if (mCurrent > mTarget) { // 需要减量
						mCurrent--;
					} else if (mCurrent < mTarget) { // 需要增量
						mCurrent++;
					}
				}

				// Redraw is left to the handler rather than done here, because view state must be
				// changed on the UI thread.
				mHandler.sendMessage(new Message());

				try {
					Thread.sleep(15);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	};
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			doDraw();
		}

	};

	/**
	 * Each color band scales its bitmap against the band's own upper bound: 75 gives green at
	 * 0.75, 50 gives orange at 50/60 ≈ 0.83, and 10 gives red at 0.5. Translating by 15 after
	 * scaling keeps the fill's left edge fixed at 15.
	 */
	void doDraw() {
		mMatrix.setTranslate(0, 0);
		
		mStr = mCurrent + "%";

		if (mCurrent >= 60) {
			mMatrix.postScale((float) (mCurrent / 100.0), 1);// 缩放
			mContent = mGreen;
			mProjectionContent = mProjectionGreen;
		} else if (mCurrent >= 20) {
			mMatrix.postScale((float) (mCurrent / 60.0), 1);// 缩放
			mContent = mOrange;
			mProjectionContent = mProjectionOrange;
		} else if (mCurrent >= 1) {
			mMatrix.postScale((float) (mCurrent / 20.0), 1);// 缩放
			mContent = mRed;
			mProjectionContent = mProjectionRed;
		} else {
			// onDraw checks only mContent, so at 0 neither the fill nor its reflection is drawn.
			mContent = null;
		}

		mMatrix.postTranslate(15, 0);
		invalidate();
	}
}
