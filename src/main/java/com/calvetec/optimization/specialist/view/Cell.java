/*
 * Holds one day square of CalendarView's grid: its bounds, day number, own paint, today and target
 * flags, and the records found for its date. CalendarView creates and positions each Cell, draws
 * it and hit-tests touches against it.
 */
package com.calvetec.optimization.specialist.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;

import com.calvetec.optimization.specialist.db.RecordItem;

public class Cell {

	public static Bitmap mRecordIcon = null;
	protected Rect mBound = null;
	protected int mDayOfMonth = 1;
	/**
	 * Each cell has its own paint, so subclasses can recolour text without touching other cells.
	 */
	protected Paint mPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	boolean mToday = false;
	public boolean mTarget = false;
	public RecordItem[] mRecordItem = null;
	
	int dx;
	int dy;
	int mFontHeight;
	
	public Cell(int dayOfMon, Rect rect, float textSize, boolean isBold) {
		mPaint.setTextAlign(Align.CENTER);
		mDayOfMonth = dayOfMon;
		mBound = rect;
		mPaint.setTextSize(textSize);
		mPaint.setColor(Color.BLACK);
		if (isBold) {
			mPaint.setFakeBoldText(true);
		}
		dx = ((int) mPaint.measureText(String.valueOf(mDayOfMonth))) / 2;
		dy = (int) ((-mPaint.ascent() + mPaint.descent()) / 2);
		FontMetrics fm = mPaint.getFontMetrics();
		// Drawing adds a quarter of this height to the bound's centre y, lowering the baseline so
		// the digits sit roughly centred.
		mFontHeight = (int) Math.ceil(fm.descent - fm.ascent);

	}
	
	public Cell(int dayOfMon, Rect rect, float textSize) {
		this(dayOfMon, rect, textSize, false);
	}
	
	protected void draw(Canvas canvas) {
		// The text colour is saved because the highlight fills reuse mPaint; it is restored before
		// the icon and text are drawn.
		int c = mPaint.getColor();
		if (mTarget) {
			mPaint.setColor(0xFFB5E61D);			
			canvas.drawRect(mBound, mPaint);
		}
		
		// Drawn after the target fill, so on today's cell gray covers the target colour.
		if (mToday) {
			mPaint.setColor(Color.LTGRAY);
			canvas.drawRect(mBound, mPaint);
		}
		
		mPaint.setColor(c);
		
		if (mRecordItem != null) {
			// mRecordIcon must be set before drawing, which CalendarView's constructor does.
			canvas.drawBitmap(mRecordIcon, mBound.left+5, mBound.top+2, mPaint);
		}
		canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX(), mBound.centerY()+mFontHeight/4, mPaint);
	}
	
	public int getDayOfMonth() {
		return mDayOfMonth;
	}
	
	public boolean hitTest(int x, int y) {
		return mBound.contains(x, y);
	}
	
	public Rect getBound() {
		return mBound;
	}
	
	@Override
	public String toString() {
			return String.valueOf(mDayOfMonth) + '(' + mBound.toString() + ')';
		}
}
