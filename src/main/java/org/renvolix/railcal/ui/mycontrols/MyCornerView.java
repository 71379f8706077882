/*
 * Paints the fixed corner cell where the header row and the date column meet: a flat background
 * with a border on its right and bottom edges. The paint, the cell size and sView are static, and
 * each constructor resets them, so show() affects the instance built last.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.renvolix.railcal.utilities.MyOtherUtils;

public class MyCornerView extends LinearLayout {
	public static Paint sPaintBorder;
	static float sHt;
	public static float sWd;
	
	public static MyCornerView sView;
		
	private void init() {
		sPaintBorder = new Paint();
		sPaintBorder.setColor(0xFF7F0000);
		sPaintBorder.setStyle(Paint.Style.STROKE);
		sPaintBorder.setStrokeWidth(MyOtherUtils.sSinglePx * 2);
		
		// Sizes are in sSinglePx units; with sSinglePx 2 the cell spans 166 by 140 pixels before
		// the zoom factor.
		sHt = MyOtherUtils.sSinglePx * 70;
		sWd = MyOtherUtils.sSinglePx * 83;
		
		sView = this;
	}
	
	public MyCornerView(Context ctx) {
		super(ctx);
		this.setWillNotDraw(false);
		
		init();
	}
	
	public MyCornerView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.setWillNotDraw(false);

		for (int i=0; i<attrs.getAttributeCount(); i++) {
		}	
		
		init();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// A hardware-accelerated view without a layer type is moved to a software layer.
		if(this.isHardwareAccelerated() && getLayerType() == View.LAYER_TYPE_NONE) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    }

	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Scaling by the shared zoom factor keeps the cell in step with the grid; at factor 2 the
		// right border lands at twice sWd.
		canvas.scale(MyListView.sScaleFactor, MyListView.sScaleFactor);
		canvas.drawColor(Color.parseColor("#FFE8D8"));				
		canvas.drawLine(sWd, 0, sWd, sHt, sPaintBorder);
		canvas.drawLine(0, sHt, sWd, sHt, sPaintBorder);
		// Undoing the scale returns the canvas to its earlier transform for later drawing.
		canvas.scale(1/MyListView.sScaleFactor, 1/MyListView.sScaleFactor);
	}
	
	public static void show() {
		sView.setVisibility(VISIBLE);	
	}
}
