/*
 * Draws a one-month calendar over a border bitmap as a 6×7 grid of Cell objects built from a
 * MonthDisplayHelper, and marks each day of the shown month that has records in MainService.mDb.
 * The constructor loads the bitmaps and derives the grid origin and cell size from them, so
 * initCells must run after those sizes are set. Arrow taps, nextMonth and previousMonth move the
 * helper and then call update, which rebuilds the cells, clears targets, sends the
 * green/yellow/red counts to the statistics listener and redraws. Touches on a cell go to the
 * cell-touch listener.
 */
package com.calvetec.optimization.specialist.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calvetec.optimization.specialist.app.MainService;
import com.calvetec.optimization.specialist.db.RecordItem;
import com.weibo.android.R;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends View {
	private static final int ROWS = 6;

	private static final int COLS = 7;

	private static final int CURRENT_MONTH = 0;

	private static final int PREVIOUS_MONTH = -1;

	private static final int NEXT_MONTH = 1;

	public static final int INVALID_POSITION = -1;

	/**
	 * Sunday-first labels; index i is drawn over grid column i in onDraw.
	 */
	static final String[] WEEK_STR = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	private int leftPadding = 20;

	private int topPadding = 100;

	private int colPadding;

	private int rowPadding;

	private int year;

	private int month;

	private int day;

	/**
	 * Only the fling handler and getDate use this Calendar; drawing and cell layout take the year
	 * and month from mMonthDisplayHelper.
	 */
	private Calendar cal = Calendar.getInstance();

	MonthDisplayHelper mMonthDisplayHelper;

	private List<DateRect> rects;

	/**
	 * Today
	 */
	private Calendar today = (Calendar) cal.clone();

	private float mCellTextSize = 20f;
	private Cell mToday = null;
	/**
	 * Row-major grid; initCells fills every slot, and onDraw and onTouchEvent call each element
	 * without a null check.
	 */
	private Cell mCells[][] = new Cell[ROWS][COLS];

	private final Paint cPaint;

	private final Paint tPaint;

	private GestureDetector mGestureDetector;

	Context mContext;

	private Bitmap mWhiteBg;
	private Bitmap mBorder;
	/**
	 * Top-left corner of the white grid area, in view coordinates.
	 */
	private int mContentX;
	private int mContentY;
	private int mCellWidth;
	private int mCellHeight;
	private final Paint mPaint;
	private int mFontHeight;
	private int mLeftTriangleX;
	private int mLeftTriangleY;
	private int mRightTriangleX;
	private int mRightTriangleY;

	/**
	 * Record counts per category for the shown month; initCells resets and recounts them, and
	 * getStatistics reports them.
	 */
	private int mGreen;
	private int mYellow;
	private int mRed;

	private OnCellTouchListener mOnCellTouchListener = null;
	private OnStatisticsListener mOnStatisticsListener = null;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cPaint.setStyle(Style.FILL_AND_STROKE);
		cPaint.setColor(Color.RED);
		cPaint.setTextSize(20);

		tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tPaint.setStyle(Style.FILL_AND_STROKE);
		tPaint.setColor(Color.BLACK);
		tPaint.setTextSize(20);

		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A right-to-left swipe (start x greater than end x) moves cal forward one
						// month, and a left-to-right swipe moves it back; equal x changes nothing.
						if (e1.getX() > e2.getX()) {
							// next
							cal.add(Calendar.MONTH, +1);
							invalidate();
						}
						if (e1.getX() < e2.getX()) {
							// previous
							cal.add(Calendar.MONTH, -1);
							invalidate();
						}
						return true;
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// Stores the day under the finger from rects, or INVALID_POSITION when no
						// rect holds the point.
						day = getDay(e.getX(), e.getY());
						return true;
					}

				});

		Resources res = getResources();
		InputStream imgInputStream = res
				.openRawResource(R.drawable.calendar_border);
		// Each raw resource is decoded into a bitmap; the record icon is static on Cell, so all
		// cells share it, scaled to 16×25 px.
		BitmapDrawable drawable = new BitmapDrawable(imgInputStream);
		mBorder = drawable.getBitmap();
		imgInputStream = res.openRawResource(R.drawable.calendar_white_bg);
		drawable = new BitmapDrawable(imgInputStream);
		mWhiteBg = drawable.getBitmap();
		imgInputStream = getResources().openRawResource(R.drawable.charge_icon);
		BitmapDrawable bmpDraw = new BitmapDrawable(imgInputStream);
		Cell.mRecordIcon = bmpDraw.getBitmap();
		Cell.mRecordIcon = Bitmap.createScaledBitmap(Cell.mRecordIcon, 16, 25,
				false);

		// Centres the white area horizontally and sets it flush with the bottom. Example: border
		// 720 wide, white 700 gives a 10 px margin; the space above holds the title and week
		// labels.
		mContentX = (mBorder.getWidth() - mWhiteBg.getWidth()) / 2;
		mContentY = mBorder.getHeight() - mWhiteBg.getHeight();
		// Integer division: a 700 px area gives 100 px cells, and any remainder pixels get no
		// cell.
		mCellWidth = mWhiteBg.getWidth() / COLS;
		mCellHeight = mWhiteBg.getHeight() / ROWS;

		// Paint & FontMetrics
		mPaint = new Paint();
		mPaint.setTextSize(20);
		mPaint.setTextAlign(Align.CENTER);
		mPaint.setAntiAlias(true);
		
		FontMetrics fm = mPaint.getFontMetrics();
		mFontHeight = (int) Math.ceil(fm.descent - fm.ascent);

		// 初始化日历数据
		initCalendarView();
		initCells();

		// The arrows sit 100 px either side of the border's centre, at the same y (35) as the
		// title text.
		int middleX = mBorder.getWidth()/2; 
		mLeftTriangleX = middleX - 100;
		mLeftTriangleY = 35;
		mRightTriangleX = middleX + 100;
		mRightTriangleY = 35;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The view always takes the border bitmap's size, whatever the parent's measure specs.
		setMeasuredDimension(mBorder.getWidth(), mBorder.getHeight());
	}

	public static class DateRect {
		private int x;
		private int y;
		private int w;
		private int h;
		private int day;

		public DateRect(int x, int y, int w, int h, int day) {
			super();
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.day = day;
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public int getDay() {
			return day;
		}

		public void setDay(int day) {
			this.day = day;
		}

		/**
		 * Inclusive box centred on (x, y): with x = 100 and w = 40, any selX from 80 to 120
		 * matches.
		 */
		public boolean isSelected(float selX, float selY) {
			if (selX >= x - w / 2 && selX <= x + w / 2 && selY >= y - h / 2
					&& selY <= y + h / 2) {
				return true;
			}
			return false;
		}

		public void onDraw(Canvas canvas, final Paint tPaint) {
			this.onDraw(canvas, tPaint, false);
		}

		public void onDraw(Canvas canvas, final Paint tPaint, boolean isToday) {
			FontMetrics fm = tPaint.getFontMetrics();
			// Adding a quarter of the font height to y lowers the baseline so the digits sit
			// roughly centred on y.
			int h = (int) Math.ceil(fm.descent - fm.ascent);
			// 当前日期
			if (isToday) {
				canvas.drawText(day + "", x, y + h / 4, tPaint);
			} else {
				canvas.drawText(day + "", x, y + h / 4, tPaint);
			}

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 获取列宽和行高
		colPadding = (w - leftPadding) / COLS;
		rowPadding = (h - topPadding) / 7;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Later draws cover earlier ones: border, white area, title, arrows, grid lines, then
		// cells, whose filled backgrounds hide the lines under them.
		canvas.drawBitmap(mBorder, 0, 0, null);
		canvas.drawBitmap(mWhiteBg, mContentX, mContentY, null);

		
		// Draw year and month
		mPaint.setColor(Color.WHITE);
		// getMonth is 0-based, hence the +1.
		canvas.drawText(getYear()+"年"+(getMonth()+1)+"月", mBorder.getWidth()/2, mFontHeight/4+35, mPaint);

		// The arrows are filled with mPaint while it is still white from the title.
		drawLeftTriangle(canvas, mLeftTriangleX, mLeftTriangleY);
		drawRightTriangle(canvas, mRightTriangleX, mRightTriangleY);

		
		// Draw lines
		mPaint.setColor(Color.GRAY);

		// Starting at 1 draws only the 6 inner vertical lines; the loop below draws the 5 inner
		// horizontal ones.
		for (int i = 1; i < COLS; i++) {
			canvas.drawLine(mContentX + mCellWidth * i, mContentY, mContentX
					+ mCellWidth * i, mContentY + mWhiteBg.getHeight(), mPaint);
		}

		for (int i = 1; i < ROWS; i++) {
			canvas.drawLine(mContentX, mContentY + mCellHeight * i, mContentX
					+ mWhiteBg.getWidth(), mContentY + mCellHeight * i, mPaint);
		}

		// Draw cells
		for (Cell[] cellc : mCells) {
			for (Cell cell : cellc) {
				cell.draw(canvas);
			}
		}

		// Draw week strings
		
		for (int i = 0; i < WEEK_STR.length; i++) {
			mPaint.setColor(Color.WHITE);
			// Align.CENTER centres each label in its column; the baseline sits half a font height
			// above the grid top.
			canvas.drawText(WEEK_STR[i], mContentX + mCellWidth/2 + mCellWidth * i, mContentY - mFontHeight/2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int X = (int) event.getX();
		int Y = (int) event.getY();
		// Rect.contains excludes the right and bottom edges, so a point on a shared edge hits only
		// one cell.
		if (mOnCellTouchListener != null) {
			for (Cell[] cellcs : mCells) {
				for (Cell cell : cellcs) {
					if(cell.hitTest(X, Y)) {
						mOnCellTouchListener.onTouch(cell);
					} 
				}
			}
		}
		
		// A 40×40 box around each arrow's centre; it is checked for every touch event this view
		// receives.
		if (X >= (mLeftTriangleX - 20) && X <= (mLeftTriangleX + 20)
				&& Y >= (mLeftTriangleY - 20) && Y <= (mLeftTriangleY + 20)) {
			previousMonth();
		} else if (X >= (mRightTriangleX - 20) && X <= (mRightTriangleX + 20)
				&& Y >= (mRightTriangleY - 20) && Y <= (mRightTriangleY + 20)) {
			nextMonth();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns the day of the first rect containing the point, or INVALID_POSITION.
	 */
	private int getDay(float x, float y) {
		for (DateRect rect : rects) {
			if (rect.isSelected(x, y)) {
				return rect.getDay();
			}
		}
		return INVALID_POSITION;
	}

	/**
	 * These subclasses only change the text colour after Cell sets black; RedCell marks the Sunday
	 * and Saturday columns of the shown month.
	 */
	private class RedCell extends Cell {
		public RedCell(int dayOfMon, Rect rect, float textSize) {
			super(dayOfMon, rect, textSize);
			mPaint.setColor(0xdddd0000);
		}
	}

	private class LTGrayCell extends Cell {
		public LTGrayCell(int dayOfMon, Rect rect, float textSize) {
			super(dayOfMon, rect, textSize);
			mPaint.setColor(Color.LTGRAY);
		}
	}

	private class GrayCell extends Cell {
		public GrayCell(int dayOfMon, Rect rect, float textSize) {
			super(dayOfMon, rect, textSize);
			mPaint.setColor(Color.GRAY);
		}
	}
	
	private void initCalendarView() {
		cal = Calendar.getInstance();
		// Weeks start on Sunday in every locale, as WEEK_STR and the weekend columns expect.
		mMonthDisplayHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH));
	}

	private void initCells() {
		class DayInfo {
			public int day;
			/**
			 * 0 if current, -1 if previous, 1 if next.
			 */
			public int whichMonth;

			public DayInfo(int day) {
				// whichMonth defaults to PREVIOUS_MONTH.
				this(day, PREVIOUS_MONTH);
			}

			public DayInfo(int day, int whichMonth) {
				super();
				this.day = day;
				this.whichMonth = whichMonth;
			}

		};

		DayInfo[][] dis = new DayInfo[ROWS][COLS];
		for (int i = 0; i < dis.length; i++) {
			// getDigitsForRow gives the 7 day numbers of row i; isWithinCurrentMonth tells which
			// belong to the shown month.
			final int[] dayForRow = mMonthDisplayHelper.getDigitsForRow(i);
			for (int j = 0; j < dayForRow.length; j++) {
				if (mMonthDisplayHelper.isWithinCurrentMonth(i, j)) {
					dis[i][j] = new DayInfo(dayForRow[j], CURRENT_MONTH);
				} else if (i == 0) {
					dis[i][j] = new DayInfo(dayForRow[j]);
				} else if (i != 0) {
					dis[i][j] = new DayInfo(dayForRow[j], NEXT_MONTH);
				}
			}
		}

		final Calendar today = Calendar.getInstance();
		int todayInt = 0;
		mToday = null;
		
		// If another month is shown, todayInt stays 0, no day number matches, and mToday stays
		// null.
		if (mMonthDisplayHelper.getYear() == today.get(Calendar.YEAR)
				&& mMonthDisplayHelper.getMonth() == today.get(Calendar.MONTH)) {
			todayInt = today.get(Calendar.DAY_OF_MONTH);
		}

		// bound is a moving template; each cell gets its own copy via new Rect(bound), so later
		// offsets don't move earlier cells.
		Rect bound = new Rect(mContentX, mContentY, mContentX + mCellWidth,
				mContentY + mCellHeight);

		mGreen = 0;
		mYellow = 0;
		mRed = 0;
		
		for (int i = 0; i < mCells.length; i++) {
			Cell[] cellcs = mCells[i];
			for (int j = 0; j < cellcs.length; j++) {
				if (dis[i][j].whichMonth == CURRENT_MONTH) {
					if (j == 0 || j == 6) {
						mCells[i][j] = new RedCell(dis[i][j].day, new Rect(
								bound), mCellTextSize);
					} else {
						mCells[i][j] = new Cell(dis[i][j].day, new Rect(bound),
								mCellTextSize);
					}
					
					// Builds the zero-padded year-month-day key; month index 2 and day 7 give
					// "-03-07".
					int month = mMonthDisplayHelper.getMonth() + 1;
					String m = month+"";
					if (month < 10) {
						m = "0"+month;
					}
					int day = dis[i][j].day;
					String d = day+"";
					if (day < 10) {
						d = "0"+day;
					}
					String date = mMonthDisplayHelper.getYear()+"-"+ m +"-"+d;
					
					// A non-null result makes the cell draw the record icon, and the touch
					// listener receives it with the cell.
					mCells[i][j].mRecordItem = MainService.mDb.find(date);
					if (mCells[i][j].mRecordItem != null) {
						for (int k=0; k<mCells[i][j].mRecordItem.length; k++) {
							RecordItem ri = mCells[i][j].mRecordItem[k];
							// Duration comes first: 21600000 ms (6 hours) or more is red whatever
							// the levels, so a 7-hour charge from 10 to 100 counts red, not
							// yellow. Otherwise, starting below 20 and ending at 100 is yellow,
							// and anything else is green.
							if (ri.mEndTime - ri.mStartTime >= 21600000) {
								mRed ++;
							} else {
								if (ri.mStartLevel < 20 && ri.mEndLevel == 100) {
									mYellow ++;
								} else {
									mGreen ++;
								}
							}
						}
					}
				} else if (dis[i][j].whichMonth == PREVIOUS_MONTH) {
					mCells[i][j] = new GrayCell(dis[i][j].day, new Rect(bound),
							mCellTextSize);
				} else {
					mCells[i][j] = new LTGrayCell(dis[i][j].day,
							new Rect(bound), mCellTextSize);
				}
				// Moves the template one cell right for the next column.
				bound.offset(mCellWidth, 0);
				if (dis[i][j].day == todayInt && dis[i][j].whichMonth == CURRENT_MONTH) {
					mToday = mCells[i][j];
					mToday.mToday = true;
				}
			}
			// After 7 right shifts the template is 7 widths right, so it moves down one row and
			// its left and right edges are reset to column 0.
			bound.offset(0, mCellHeight);
			bound.left = mContentX;
			bound.right = mContentX + mCellWidth;
		}
	}

	public int getYear() {
		return mMonthDisplayHelper.getYear();
	}

	/**
	 * Return the month, 0 based
	 */
	public int getMonth() {
		return mMonthDisplayHelper.getMonth();
	}

	public void nextMonth() {
		mMonthDisplayHelper.nextMonth();
		update();
	}

	public void previousMonth() {
		mMonthDisplayHelper.previousMonth();
		update();
	}

	public boolean firstDay(int day) {
		return (day == 1);
	}

	public boolean lastDay(int day) {
		return mMonthDisplayHelper.getNumberOfDaysInMonth() == day;
	}

	/**
	 * Rebuilds the cells for the current month without notifying the statistics listener.
	 */
	public void goToday() {
		Calendar cal = Calendar.getInstance();
		mMonthDisplayHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH));
		initCells();
		invalidate();
	}

	/**
	 * Returns the field itself, so changes made by the caller affect the view's calendar.
	 */
	public Calendar getDate() {
		return cal;
	}

	public interface OnCellTouchListener {
		public void onTouch(Cell cell);
	}
	
	public interface OnStatisticsListener {
		public void update(int green, int yellow, int red);
	}

	public void setOnCellTouchListener(OnCellTouchListener listener) {
		mOnCellTouchListener = listener;
	}
	
	public void setOnStatisticsListener(OnStatisticsListener listener) {
		mOnStatisticsListener = listener;
	}

	public void drawLeftTriangle(Canvas canvas, int x, int y)
    {
        // The tip is at x−10 and the base at x+10, spanning y±10, so the triangle points left.
        Path path = new Path();
        path.moveTo(x - 10, y);
        path.lineTo(x + 10, y - 10);
        path.lineTo(x + 10, y + 10);
        path.lineTo(x - 10, y);
        canvas.drawPath(path, mPaint);
    }
	
	public void drawRightTriangle(Canvas canvas, int x, int y)
    {
        Path path = new Path();
        path.moveTo(x+10, y);
        path.lineTo(x-10, y-10);
        path.lineTo(x-10, y+10);
        path.lineTo(x+10, y); 
        canvas.drawPath(path, mPaint);
    }
	public void clearTarget() {
		for (Cell[] cells: mCells) {
			for (Cell cell: cells) {
				cell.mTarget = false;
			}
		}
	}
	
	public void getStatistics() {
		if (mOnStatisticsListener != null) {
			mOnStatisticsListener.update(mGreen, mYellow, mRed);
		}
	}
	
	/**
	 * initCells comes first so that clearTarget and the statistics act on the freshly built cells
	 * and counts.
	 */
	public void update() {
		initCells();
		clearTarget();
		getStatistics();
		invalidate();
	}
}
