/*
 * Shows the header row across the top of the grid and turns touches on it into changes of the
 * shared grid state. onDraw only replays the shared Picture sPic, shifted left by
 * MyListView.sTotScrollX and scaled by MyListView.sScaleFactor. This class never records sPic, and
 * nothing is drawn while it is null. A tap selects or clears a column highlight in MyListView, and
 * a horizontal drag moves the shared scroll offset. A drag near the right end asks for the next
 * page. Pinch zoom writes the same shared factor as the date column.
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

public class MyHeaderView extends View {
	public static Paint sPaint, sPaintHeader, sPaintSubHeader, sPaintBorder;
	/**
	 * sTextWd is the width of one space, sHt the row height and sY the baseline within a row.
	 */
	static float sTextWd, sTextHt;
	static float sHt, sY;
	
	public static Picture sPic;
	public static MyHeaderView sView;
	
	private GestureDetector mDetector;
	private ScaleGestureDetector mDetector2;
		
	private void init() {
		MyHeaderView.sPaint = new Paint();
		MyHeaderView.sPaintBorder = new Paint();
		MyHeaderView.sPaintHeader = new Paint();
		MyHeaderView.sPaintSubHeader = new Paint();
		MyHeaderView.sPaintBorder.setColor(0xFF7F0000);
		MyHeaderView.sPaintBorder.setStyle(Paint.Style.STROKE);
		MyHeaderView.sPaintHeader.setColor(0xFF7F0000);
		MyHeaderView.sPaintHeader.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		MyHeaderView.sPaintHeader.setTextAlign(Paint.Align.CENTER);
		MyHeaderView.sPaintHeader.setAntiAlias(true);
		MyHeaderView.sPaintSubHeader.setColor(0xFF7F0000);
		MyHeaderView.sPaintSubHeader.setTextAlign(Paint.Align.CENTER);
		MyHeaderView.sPaintSubHeader.setAntiAlias(true);
		MyHeaderView.sPaint.setColor(0xFF7F0000);
		MyHeaderView.sPaint.setAntiAlias(true);
		MyHeaderView.sPaint.setTypeface(Typeface.MONOSPACE);
		MyHeaderView.sPaint.setTextSize(MyOtherUtils.sSinglePx * 10);
		MyHeaderView.sPaintBorder.setStrokeWidth(MyOtherUtils.sSinglePx * 2);
		Rect bounds = new Rect();

		MyHeaderView.sPaint.getTextBounds("W", 0, 1, bounds);
		MyHeaderView.sTextWd = MyHeaderView.sPaint.measureText(" ");
		MyHeaderView.sTextHt = bounds.height() + 1;
		// These are the same formulas as in MyDateView, so the header and date rows share height
		// and baseline.
		MyHeaderView.sHt = MyOtherUtils.sSinglePx * 17 + 1;
		MyHeaderView.sY = MyHeaderView.sHt - (MyHeaderView.sHt - MyHeaderView.sTextHt) / 2;
		
		this.mDetector = new GestureDetector(this.getContext(), new MyGestureListener());
		this.mDetector2 = new ScaleGestureDetector(this.getContext(), new MyGestureListener2());
	}
	
	public MyHeaderView(Context ctx) {
		super(ctx);

		// Unlike MyDateView, sView is set after init; either order works, since init does not read
		// sView.
		init();
		
		MyHeaderView.sView = this;
	}
	
	public MyHeaderView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		for (int i=0; i<attrs.getAttributeCount(); i++) {
		}	
		
		init();
		
		MyHeaderView.sView = this;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		if(this.isHardwareAccelerated() && getLayerType() == View.LAYER_TYPE_NONE) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		mDetector2.onTouchEvent(event);
		mDetector.onTouchEvent(event);
		
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (sPic != null) {
			// Only the x offset is applied, so the header scrolls sideways with the grid but stays
			// put vertically.
			if (MyListView.sTotScrollX != 0)
				canvas.translate(-MyListView.sTotScrollX, 0);
			canvas.scale(MyListView.sScaleFactor, MyListView.sScaleFactor);
			sPic.draw(canvas);
		}
	}
	
	
	
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    	@Override
        public boolean onDown(MotionEvent e) {
    		// Remembers which list was showing at touch-down; a confirmed tap is ignored if the
    		// list changed since.
    		mListSerialNumber = MyListView.sListSerialNumber;
            return true;
        }

    	@Override
    	public boolean onSingleTapConfirmed(MotionEvent event) {
    		if (mListSerialNumber != MyListView.sListSerialNumber)
        		return true;
    		
    		MyListView.getIndexSelected(event);
    		// -1 means the tap hit no column. Tapping the circled column again clears the circle;
    		// tapping another one moves the circle there and records its picture before the
    		// redraw.
    		if (MyListView.sView.mIndexSelected != -1) {
    			if (MyListView.sCircleIndexSelected == MyListView.sView.mIndexSelected) {
    				MyListView.sCircleIndexSelected = -1;
    				MyListView.drawPics();
    				MyListView.myInvalidateAll();
    			} else {
    				MyListView.sCircleIndexSelected = MyListView.sView.mIndexSelected;
    				MyListView.drawPics();
    				MyListView.drawPicCircle();
    				MyListView.myInvalidateAll();
    			}
    		}
    		return true;
    	}
    	
    	int mListSerialNumber = -1;

    	@Override
    	public boolean onScroll(MotionEvent e1, MotionEvent e2, 
    			float distanceX, float distanceY) {
        	MyListView.sTotScrollX += distanceX;
        	// The offset is clamped to the range 0 to sMaxScrollX. With sSinglePx 1 and
        	// sMaxScrollX 1000, every scroll event past 800 calls loadNextPage.
        	MyListView.sTotScrollX = Math.min(MyListView.sMaxScrollX, 
        			Math.max(0, MyListView.sTotScrollX));
        	if (MyListView.sTotScrollX > MyListView.sMaxScrollX - MyOtherUtils.sSinglePx * 200) {
        		MyListView.sView.loadNextPage();
        	}
        	
        	MyListView.myInvalidateAll();

            return true;
       	}
    }
	
	class MyGestureListener2 extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // The zoom is shared with the grid and the date column, so a pinch on any of them
	        // rescales all; it stays between 1 and 4.
	        MyListView.sScaleFactor *= detector.getScaleFactor();

	        // Don't let the object get too small or too large.
	        MyListView.sScaleFactor = Math.max(1.0f, Math.min(MyListView.sScaleFactor, 4.0f));
        
        	MyListView.myInvalidateAll();

	        return true;
	    }
	}
}
