/*
 * Inflates view_rating into this layout and makes a tap on summaryText toggle detText. Showing the
 * detail switches the parent LinearLayout to vertical, and hiding it switches it back to
 * horizontal. The parent must be a LinearLayout, or the cast in the listener throws.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.renvolix.railcal.R;

public class MyRatingView extends LinearLayout
{	
	public MyRatingView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public MyRatingView(Context context)
	{
		super(context);
		init(context);
	}
	
	private void init(Context context) 
	{
		inflate(getContext(), R.layout.view_rating, this);
		
		View v = findViewById(R.id.summaryText);
		v.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				View tv = findViewById(R.id.detText);

				if(tv.getVisibility() == View.GONE)
				{
					tv.setVisibility(View.VISIBLE);
					((LinearLayout)getParent()).setOrientation(VERTICAL); 
				}
				else
				{
					tv.setVisibility(View.GONE);
					((LinearLayout)getParent()).setOrientation(HORIZONTAL); 
				}
			}
		});			
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{

	}
		
}
