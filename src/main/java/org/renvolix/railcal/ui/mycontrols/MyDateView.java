/*
 * Draws the date column on the left of the grid and turns touches on it into changes of the shared
 * grid state. drawPic records every label and row line once into the shared Picture sPic. onDraw
 * then replays it, shifted up by MyListView.sTotScrollY and scaled by MyListView.sScaleFactor, so
 * scrolling and zooming need no new recording. The paints, sizes and sView are static and reset by
 * each constructor, so drawPic always reads the labels of the instance built last. Scroll and
 * pinch gestures write MyListView's shared scroll and zoom values and redraw every view; a tap
 * sets or clears a date filter through AvCalActivity.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.renvolix.railcal.ui.AvCalActivity;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class MyDateView extends View {
	public static Paint sPaint, sPaintBorder, sPaintHighlight, sPaintRev;
	/**
	 * sTextWd is the width of one space and is used as the left indent of each label; sHt is the
	 * row height and sY the text baseline within a row.
	 */
	static float sTextWd, sTextHt;
	static float sHt, sY;
	public static float sDateWidth;
	
	public static Picture sPic;
	
	public static MyDateView sView;
		
	/**
	 * One label per row, indexed by row number; drawPic stops at the first null entry.
	 */
	public String[] mDateDesc;
	
	private GestureDetector mDetector;
	private ScaleGestureDetector mDetector2;
	
	private void init() {
		MyDateView.sPaint = new Paint();
		MyDateView.sPaintHighlight = new Paint();
		MyDateView.sPaintRev = new Paint();
		MyDateView.sPaintBorder = new Paint();
		MyDateView.sPaintBorder.setColor(0xFF7F0000);
		MyDateView.sPaintBorder.setStyle(Paint.Style.STROKE);		
		MyDateView.sPaint.setColor(0xFF7F0000);
		MyDateView.sPaint.setAntiAlias(true);
		MyDateView.sPaint.setTypeface(Typeface.MONOSPACE);
		MyDateView.sPaintHighlight.setColor(0xFFFF00DC);
		MyDateView.sPaintHighlight.setAntiAlias(true);
		MyDateView.sPaintHighlight.setTypeface(Typeface.MONOSPACE);
		MyDateView.sPaintRev.setColor(Color.WHITE);
		MyDateView.sPaintRev.setAntiAlias(true);
		MyDateView.sPaintRev.setTypeface(Typeface.MONOSPACE);
		MyDateView.sPaint.setTextSize(MyOtherUtils.sSinglePx * 10);
		MyDateView.sPaintHighlight.setTextSize(MyOtherUtils.sSinglePx * 10);
		MyDateView.sPaintRev.setTextSize(MyOtherUtils.sSinglePx * 10);
		MyDateView.sPaintBorder.setStrokeWidth(MyOtherUtils.sSinglePx * 2);
		Rect bounds = new Rect();

		MyDateView.sPaint.getTextBounds("W", 0, 1, bounds);
		MyDateView.sTextWd = MyDateView.sPaint.measureText(" ");
		MyDateView.sTextHt = bounds.height() + 1;
		MyDateView.sHt = MyOtherUtils.sSinglePx * 17 + 1;
		// This centers the glyph box in the row: with sHt 18 and sTextHt 8, sY = 18 - (18 - 8) / 2
		// = 13.
		MyDateView.sY = MyDateView.sHt - (MyDateView.sHt - MyDateView.sTextHt) / 2;
		MyDateView.sDateWidth = MyOtherUtils.sSinglePx * 85;
		
		this.mDetector = new GestureDetector(this.getContext(), new MyGestureListener());
		this.mDetector2 = new ScaleGestureDetector(this.getContext(), new MyGestureListener2());
	}
	
	public MyDateView(Context ctx) {
		super(ctx);
		
		MyDateView.sView = this;
		
		init();
	}
	
	public MyDateView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		for (int i=0; i<attrs.getAttributeCount(); i++) {
		}	
		
		MyDateView.sView = this;
		
		init();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		if(this.isHardwareAccelerated() && getLayerType() == View.LAYER_TYPE_NONE) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// to this view.
		mDetector2.onTouchEvent(event);
		mDetector.onTouchEvent(event);
		
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Recording is lazy; drawPic can return without recording, and then nothing is drawn this
		// frame.
		if (sPic == null) {
			drawPic();
		}
		if (sPic != null) {
			// The translation comes before the scale, so the scroll offset is in screen pixels,
			// not zoomed units.
			if (MyListView.sTotScrollY != 0)
				canvas.translate(0, -MyListView.sTotScrollY);
			canvas.scale(MyListView.sScaleFactor, MyListView.sScaleFactor);
			sPic.draw(canvas);
		}
	}
	
	/**
	 * The lock is on the class, so two recordings never interleave; drawPic does nothing until
	 * MyListView.sDrawReady is set and labels exist.
	 */
	public static synchronized void drawPic() {
		if (!MyListView.sDrawReady)
			return;
		if (MyDateView.sView.mDateDesc == null)
    		return;
		
		Picture pic = new Picture();
		// The picture is as tall as all rows, sNumRows times sHt, so scrolling only moves it and
		// never crops the recording.
		Canvas tCanvas = pic.beginRecording((int) sDateWidth, 
            			(int)(MyListView.sNumRows * sHt));
		int rowSelected = AvCalActivity.sAvCalActivity.mDateRowSelected;
		// A value of -1 means no date filter, so every row up to sLastRow is drawn at its own
		// place. Otherwise the rows from rowSelected on move to the top in the highlight paint;
		// with rowSelected 3, row 3 is drawn at sY and row 4 at sHt + sY.
		if (rowSelected == -1) {
			for (int i=0; i<MyListView.sLastRow; i++) {
				// Returning here skips storing the picture, so sPic keeps its earlier value.
				if (MyDateView.sView.mDateDesc[i] == null)
					return;
				tCanvas.drawText(MyDateView.sView.mDateDesc[i].toString(), 
						sTextWd,
						i * sHt + sY, sPaint);
			}
		} else {
			for (int i=rowSelected; i<MyListView.sLastRow; i++) {
				if (MyDateView.sView.mDateDesc[i] == null)
					return;
				tCanvas.drawText(MyDateView.sView.mDateDesc[i].toString(), 
						sTextWd,
						(i - rowSelected) * sHt + sY, sPaintHighlight);
			}
		}
		// drawLines reads four floats per segment (x0, y0, x1, y1); each row gets a horizontal
		// line at its top, so row 2 gives (0, 2*sHt, sDateWidth, 2*sHt).
		float[] floatArray = new float[MyListView.sNumRows*4];
		
		for(int i=0; i<MyListView.sNumRows; i++) {
			floatArray[i*4+0] = 0;
			floatArray[i*4+1] = i*sHt;
			floatArray[i*4+2] = sDateWidth;
			floatArray[i*4+3] = i*sHt;
		}

		// The right border is set 2 px units in, so its 2-unit stroke, centered on x, stays inside
		// the recorded width.
		float x = sDateWidth - MyOtherUtils.sSinglePx * 2;
		tCanvas.drawLines(floatArray, MyListView.sPaintRow);
		tCanvas.drawLine(x, 0, x, MyListView.sNumRows * sHt, sPaintBorder);
		tCanvas.drawLine(0, MyListView.sNumRows * sHt, x, MyListView.sNumRows * sHt, sPaintBorder);
		
		pic.endRecording();
		// sPic is only set after endRecording, so onDraw never replays a picture that is still
		// being recorded.
		MyDateView.sPic = pic;
		
		System.gc();
		
		return;
	}
	

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    	@Override
        public boolean onDown(MotionEvent e) {
    		// Remembers which list was showing at touch-down; onSingleTapConfirmed ignores the tap
    		// if MyListView.sListSerialNumber changed since.
    		mListSerialNumber = MyListView.sListSerialNumber;
            return true;
        }

    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, 
    			float distanceX, float distanceY) {
        	// A scroll first clears any circle selection and re-records the pictures.
        	if (MyListView.sCircleIndexSelected != -1) {
        		MyListView.sCircleIndexSelected = -1;
        		MyListView.drawPics();
        	}
        	MyListView.sTotScrollY += distanceY;
        	// The offset is clamped to the range 0 to sMaxScrollY; for example 10 plus a distanceY
        	// of -25 gives -15, which becomes 0.
        	MyListView.sTotScrollY = Math.min(MyListView.sMaxScrollY, 
        			Math.max(0, MyListView.sTotScrollY));
        	
        	MyListView.myInvalidateAll();

            return true;
       	}
        
    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent event) {
    		if (mListSerialNumber != MyListView.sListSerialNumber)
        		return true;
    		MyListView.getIndexSelected(event);
    		// Taps toggle the filter: with none set, the row that getIndexSelected chose becomes
    		// the filter; with one set, -1 clears it.
    		if (AvCalActivity.sAvCalActivity.mDateRowSelected == -1) {
    			AvCalActivity.sAvCalActivity.dateFilter(MyListView.sView.mRowSelected);
    		} else {
    			AvCalActivity.sAvCalActivity.dateFilter(-1);
    		}
    		return true;
    	}
    	
    	int mListSerialNumber = -1;
    }
	
	class MyGestureListener2 extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // The zoom is multiplied, then kept between 1 and 4; for example 3.5 times 1.5 gives
	        // 5.25, which is cut to 4.
	        MyListView.sScaleFactor *= detector.getScaleFactor();

	        // Don't let the object get too small or too large.
	        MyListView.sScaleFactor = Math.max(1.0f, Math.min(MyListView.sScaleFactor, 4.0f));
        
        	MyListView.myInvalidateAll();

	        return true;
	    }
	}
}
