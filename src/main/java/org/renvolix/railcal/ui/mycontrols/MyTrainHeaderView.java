/*
 * Draws a horizontally scrolling strip by replaying the shared static Picture sPic, shifted left
 * by the horizontal scroll offset and scaled by the zoom factor, both kept in MyTrainListView.
 * Horizontal drags here update that shared offset and invalidate this view, the date column and
 * the list, so all three move together. Pinches update the shared zoom. A confirmed tap sets or
 * clears MyTrainListView's circled index. Paints and metrics are static and are reset by every
 * construction, and sView holds the most recent instance.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.renvolix.railcal.utilities.MyOtherUtils;

public class MyTrainHeaderView extends View {
	public static Picture sPic;
	public static Paint sPaint, sPaintBorder, sPaintHeader, sPaintSubHeader;
	private GestureDetector mDetector;
	private ScaleGestureDetector mDetector2;
	public static MyTrainHeaderView sView;
	static float sBmpScrollX = 0;
	/**
	 * Row metrics in pixels, computed as in the date column: sHt is one row height and sY is the
	 * baseline that centres text in it.
	 */
	static float sTextWd, sTextHt, sY, sHt;

	private void init() {
		sPaint = new Paint();
		sPaintBorder = new Paint();
		sPaintHeader = new Paint();
		sPaintSubHeader = new Paint();

		sPaintBorder.setColor(0xff7f0000);

		sPaintBorder.setStyle(Paint.Style.STROKE);

		sPaintHeader.setColor(0xff7f0000);
		sPaintHeader.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintHeader.setTextAlign(Paint.Align.CENTER);
		sPaintHeader.setAntiAlias(true);

		sPaintSubHeader.setColor(0xff7f0000);
		sPaintSubHeader.setTextAlign(Paint.Align.CENTER);
		sPaintSubHeader.setAntiAlias(true);

		sPaint.setColor(0xff7f0000);

		sPaint.setAntiAlias(true);
		sPaint.setTypeface(Typeface.MONOSPACE);

		sPaint.setTextSize(MyOtherUtils.sSinglePx * 10);
		sPaintBorder.setStrokeWidth(2 * MyOtherUtils.sSinglePx);
		Rect bounds = new Rect();
		sPaint.getTextBounds("W", 0, 1, bounds);
		sTextWd = sPaint.measureText(" ");
		sTextHt = bounds.height() + 1;

		sHt = MyOtherUtils.sSinglePx * 17 + 1;
		// With sHt 35 and sTextHt 15, sY is 35 - 20 / 2 = 25.
		sY = sHt - (sHt - sTextHt) / 2;

		mDetector = new GestureDetector(getContext(), new MyGestureListener());
		mDetector2 = new ScaleGestureDetector(getContext(), new MyGestureListener2());

	}

	public MyTrainHeaderView(Context context) {
		super(context);

		init();
		sView = this;
	}

	public MyTrainHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); ++i) {
		}

		init();
		sView = this;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Hardware-accelerated canvases may not replay Pictures correctly, so fall back to software
		if (isHardwareAccelerated()) {
			if (getLayerType() == View.LAYER_TYPE_NONE) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Both detectors see every event; returning true keeps the rest of the gesture coming to
		// this view.
		mDetector2.onTouchEvent(event);
		mDetector.onTouchEvent(event);

		return true;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is recorded here, so the view stays blank until sPic is assigned.
		if (sPic == null) {
			return;
		}

		// Only the x axis is shifted, so this strip does not follow vertical scrolling.
		if (MyTrainListView.sTotScrollX != 0) {
			canvas.translate(-MyTrainListView.sTotScrollX, 0);
		}
		canvas.scale(MyTrainListView.sScaleFactor, MyTrainListView.sScaleFactor);
		if (sPic != null) {
			sPic.draw(canvas);
		}
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		int mListSerialNumber = -1;

		@Override
		public boolean onDown(MotionEvent event) {
			mListSerialNumber = MyTrainListView.sListSerialNumber;
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// If the list serial number changed since the press, the tap no longer matches the
			// list and is ignored.
			if (mListSerialNumber != MyTrainListView.sListSerialNumber) {
				return true;
			}
			MyTrainListView.getIndexSelected(event);
			// getIndexSelected fills mIndexSelected from the tap position; -1 means nothing was
			// hit, and nothing changes.
			if (MyTrainListView.sView.mIndexSelected != -1) {
				// Tapping the index that is already circled clears the circle. Tapping another
				// index moves the circle there, re-recording the base pictures before the circle
				// picture and then invalidating.
				if (MyTrainListView.sCircleIndexSelected == MyTrainListView.sView.mIndexSelected) {
					MyTrainListView.sCircleIndexSelected = -1;
					MyTrainListView.drawPics();
					MyTrainListView.myInvalidateAll();
				} else {
					MyTrainListView.sCircleIndexSelected = MyTrainListView.sView.mIndexSelected;
					
					MyTrainListView.drawPics();
					MyTrainListView.drawPicCircle();
					MyTrainListView.myInvalidateAll();
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left, which advances the offset toward
			// sMaxScrollX.
			MyTrainListView.sTotScrollX += distanceX;
			
			if (MyTrainListView.sTotScrollX < 0) {
				MyTrainListView.sTotScrollX = 0;

			} else if (MyTrainListView.sMaxScrollX < 0) {
				MyTrainListView.sTotScrollX = 0;

			} else if (MyTrainListView.sTotScrollX > MyTrainListView.sMaxScrollX) {
				MyTrainListView.sTotScrollX = MyTrainListView.sMaxScrollX;
			}
			// The date column is invalidated too, even though it uses only the vertical offset,
			// which keeps all three views in step.
			MyTrainHeaderView.this.invalidate();
			MyTrainDateView.sView.invalidate();
			MyTrainListView.sView.invalidate();
			return true;
		}
	}

	class MyGestureListener2 extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The pinch ratio compounds; for example, 3 pinched by 1.5 gives 4.5, which is then
			// clamped to 4.
			MyTrainListView.sScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			MyTrainListView.sScaleFactor = Math.max(1f, Math.min(MyTrainListView.sScaleFactor, 4.0f));

			MyTrainListView.myInvalidateAll();
			return true;
		}
	}
}
