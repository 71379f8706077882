/*
 * Draws a left-hand column of date labels by recording them once into the shared static Picture
 * sPic and replaying it on every draw. Each replay applies the vertical scroll offset and zoom
 * factor kept in MyTrainListView. Gestures on this column scroll vertically, zoom, or toggle a
 * date filter through TrainAvCalFragment, and then invalidate this view and the list view so both
 * stay aligned. All drawing state is static and shared: paints, row metrics, sPic, and sView,
 * which holds the most recently constructed instance. drawPic therefore reads its labels from
 * whichever view was built last, and it relies on the metrics that init sets.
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

import org.renvolix.railcal.ui.TrainAvCalFragment;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class MyTrainDateView extends View {
	/**
	 * Holds the recorded labels and grid lines; it stays null until drawPic records, and onDraw
	 * retries the recording while it is still null.
	 */
	public static Picture sPic;
	public static Paint sPaint, sPaintHighlight, sPaintBorder;
	public String mDateDesc[];
	private GestureDetector mDetector;
	private ScaleGestureDetector mDetector2;
	public static MyTrainDateView sView;

	/**
	 * Row metrics in pixels: sHt is one row height, sY is the text baseline within a row, sTextWd
	 * is a one-space left indent, and sDateWidth is the column width.
	 */
	static float sTextWd, sTextHt, sY, sHt, sDateWidth;

	private void init() {
		sPaint = new Paint();
		sPaintHighlight = new Paint();
		sPaintBorder = new Paint();
		sPaintBorder.setColor(0xff7f0000);

		sPaintBorder.setStyle(Paint.Style.STROKE);

		sPaint.setColor(0xff7f0000);
		sPaint.setAntiAlias(true);
		sPaint.setTypeface(Typeface.MONOSPACE);

		sPaintHighlight.setColor(0xffff00dc);
		sPaintHighlight.setAntiAlias(true);
		sPaintHighlight.setTypeface(Typeface.MONOSPACE);

		sPaint.setTextSize(MyOtherUtils.sSinglePx * 10);
		sPaintHighlight.setTextSize(MyOtherUtils.sSinglePx * 10);
		sPaintBorder.setStrokeWidth(2 * MyOtherUtils.sSinglePx);

		Rect bounds = new Rect();
		sPaint.getTextBounds("W", 0, 1, bounds);
		sTextWd = sPaint.measureText(" ");
		sTextHt = bounds.height() + 1;

		sHt = MyOtherUtils.sSinglePx * 17 + 1;
		// Centres the text vertically in the row: with sHt 35 and sTextHt 15, sY is 35 - 10 = 25.
		sY = sHt - (sHt - sTextHt) / 2;

		sDateWidth = 85 * MyOtherUtils.sSinglePx;

		mDetector = new GestureDetector(getContext(),
				new MyGestureListener());
		mDetector2 = new ScaleGestureDetector(getContext(),
				new MyGestureListener2());

	}

	public MyTrainDateView(Context context) {
		super(context);
		// Registers this instance as the one that drawPic and the scroll listener read labels from
		// and invalidate.
		sView = this;
		init();

	}

	public MyTrainDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); ++i) {
		}

		sView = this;
		init();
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

		// Both detectors see every event, so pinch and drag are recognised from the same stream;
		// returning true keeps the rest of the gesture coming to this view.
		mDetector2.onTouchEvent(event);
		mDetector.onTouchEvent(event);

		return true;

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (sPic == null) {
			drawPic();
		}
		if (sPic == null) {
			return;
		}

		// Translating before scaling keeps the scroll offset in screen pixels while the picture
		// itself is magnified.
		if (MyTrainListView.sTotScrollY != 0) {
			canvas.translate(0, -MyTrainListView.sTotScrollY);
		}
		canvas.scale(MyTrainListView.sScaleFactor, MyTrainListView.sScaleFactor);
		sPic.draw(canvas);	
	}

	/**
	 * Returns without recording while the list is not ready; otherwise it replaces sPic. It is
	 * synchronized on the class so two recordings cannot interleave on the shared picture.
	 */
	public synchronized static void drawPic() {
		if (!MyTrainListView.sDrawReady) {
			return;
		}
		MyTrainDateView.sPic = new Picture();
		Canvas canvas = MyTrainDateView.sPic.beginRecording(
				(int) sDateWidth, (int) (MyTrainListView.sNumRows * sHt));

		int rowSelected = TrainAvCalFragment.sFragment.mDateRowSelected;

		// With no selected date, every row below sLastRow is drawn in its own slot; a null label
		// returns at once, so later rows and the grid lines are not drawn.
		if (rowSelected == -1) {
			for (int i = 0; i < MyTrainListView.sLastRow; i++) {
				if (sView.mDateDesc[i] == null) {
					return;
				}
				canvas.drawText(sView.mDateDesc[i], sTextWd, i * sHt + sY,
						sPaint);
			}
		} else {
			// With a selected row, labels start from that row and shift up so it sits in the top
			// slot: for rowSelected 3, row 3 is drawn at baseline sY and row 4 at sHt + sY.
			for (int i = rowSelected; i < MyTrainListView.sLastRow; i++) {
				if (sView.mDateDesc[i] == null) {
					return;
				}
				canvas.drawText(sView.mDateDesc[i], sTextWd, (i - rowSelected) * sHt + sY,
						sPaintHighlight);
			}
		}
		
		// Each horizontal line takes four floats (start x, start y, end x, end y): row 2 gives 0,
		// 2*sHt, sDateWidth, 2*sHt.
		float[] pts = new float[MyTrainListView.sNumRows * 4];
		for (int i = 0; i < MyTrainListView.sNumRows; i++) {
			pts[i * 4] = 0;
			pts[i * 4 + 1] = i * sHt;
			pts[i * 4 + 2] = sDateWidth;
			pts[i * 4 + 3] = i * sHt;
		}
		// The border sits two pixel units in from the right edge, so its two-unit stroke stays
		// inside the recorded width.
		float x = sDateWidth - 2 * MyOtherUtils.sSinglePx;
		canvas.drawLines(pts, MyTrainListView.sPaintRow);
		canvas.drawLine(x, 0, x, MyTrainListView.sNumRows * sHt,
				sPaintBorder);
		canvas.drawLine(0, MyTrainListView.sNumRows * sHt, x,
				MyTrainListView.sNumRows * sHt, sPaintBorder);
		MyTrainDateView.sPic.endRecording();
		System.gc();
	}

	class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		int mListSerialNumber = -1;

		@Override
		public boolean onDown(MotionEvent event) {
			// Snapshots the list serial number at the press so the confirmed tap can tell whether
			// the list changed in between.
			mListSerialNumber = MyTrainListView.sListSerialNumber;
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (mListSerialNumber != MyTrainListView.sListSerialNumber) {
				return true;
			}
			MyTrainListView.getIndexSelected(event);
			// A tap toggles the filter: if a date row is already selected, dateFilter(-1) is
			// called; otherwise dateFilter receives the row that getIndexSelected just stored in
			// mRowSelected.
			if (TrainAvCalFragment.sFragment.mDateRowSelected != -1) {
				TrainAvCalFragment.sFragment.dateFilter(-1);
			} else {
				TrainAvCalFragment.sFragment.dateFilter(MyTrainListView.sView.mRowSelected);
			}

			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// A scroll first drops any circled selection and re-records the list pictures.
			if (MyTrainListView.sCircleIndexSelected != -1) {
				MyTrainListView.sCircleIndexSelected = -1;
				MyTrainListView.drawPics();
			}
			// distanceY is positive when the finger drags up, which moves the content up; the
			// total is then clamped to the range 0 to sMaxScrollY.
			MyTrainListView.sTotScrollY += distanceY;

			if (MyTrainListView.sTotScrollY < 0) {
				MyTrainListView.sTotScrollY = 0;

			} else if (MyTrainListView.sTotScrollY > MyTrainListView.sMaxScrollY) {
				MyTrainListView.sTotScrollY = MyTrainListView.sMaxScrollY;
			}
			MyTrainDateView.this.invalidate();
			MyTrainDateView.sView.invalidate();
			MyTrainListView.sView.invalidate();
			return true;
		}
	}

	class MyGestureListener2 extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The pinch ratio compounds: a factor of 3 pinched by 1.5 reaches 4.5, which the next
			// step clamps to 4.
			MyTrainListView.sScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			MyTrainListView.sScaleFactor = Math.max(1f, Math.min(MyTrainListView.sScaleFactor, 4.0f));

			MyTrainListView.myInvalidateAll();
			return true;
		}
	}
}
