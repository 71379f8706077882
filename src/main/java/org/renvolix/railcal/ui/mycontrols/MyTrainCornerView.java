/*
 * Paints the background, then two strokes meeting at (sWd, sHt): the right and bottom edges of an
 * 83-by-50 box in units of MyOtherUtils.sSinglePx. Every constructor resets the static paint, the
 * sizes and sView, and show() makes the last-constructed instance visible.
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

public class MyTrainCornerView extends LinearLayout 
{
	public static Paint sPaintBorder;
	
	public static MyTrainCornerView sView;
    static float sHt;
    public static float sWd;
    
	private void init()
	{	
	    sPaintBorder = new Paint(Paint.FILTER_BITMAP_FLAG);
	    
		sPaintBorder.setColor( 0xFF7F0000 );
		sPaintBorder.setStyle( Paint.Style.STROKE ); 
		sPaintBorder.setStrokeWidth( MyOtherUtils.sSinglePx * 2 );
        
        sHt = 50 * MyOtherUtils.sSinglePx;
        sWd = 83 * MyOtherUtils.sSinglePx;
        
		sView = this;
	}  
    
	
	public MyTrainCornerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setWillNotDraw(false); //default is true for viewgroups.
		
		for(int x = 0; x < attrs.getAttributeCount(); x++)
		{
			
		}
		
		init();
	}
	
	public MyTrainCornerView(Context context)
	{
		super(context);
		setWillNotDraw(false); //default is true for viewgroups. 
		init();
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) 
    {
		// Moves to a software layer only when hardware acceleration is on and no layer type has
		// been set yet.
		if(isHardwareAccelerated() && getLayerType() == View.LAYER_TYPE_NONE)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
    }
	
    @Override
	protected void onDraw(Canvas canvas) 
	{
		canvas.drawColor( Color.parseColor("#FFE8D8") );
		
		canvas.drawLine(sWd, 0, sWd, sHt, sPaintBorder);
		canvas.drawLine(0, sHt, sWd, sHt, sPaintBorder);
		
	}
	
	/**
	 * An instance must exist first: sView stays null until a constructor has run init().
	 */
	public static void show()
	{
		sView.setVisibility(View.VISIBLE);
	}
    
    
}
