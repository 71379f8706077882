/*
 * Draws a rake as a strip of pictures parsed from raw SVG resources, one 25-unit cell for each
 * recognised token of mRake, snaking over up to three rows with turn graphics between rows and an
 * end marker after the last cell. init(String,String,String) stores the loco, reversal-station and
 * rake strings and calls setHeight. setHeight walks the tokens with the same row limits as onDraw
 * but passes a null canvas, so it only counts cells and sizes the view at 65 units per row.
 * getSymRakeComp serves both passes: it picks a picture for a token and draws it only when given a
 * canvas. All lengths are multiples of MyOtherUtils.sSinglePx.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class MyRakeView extends LinearLayout 
{
	/**
	 * These paints are static and every constructor rebuilds them through init(), so all instances
	 * draw with the ones built last; sPaint draws centred labels and sPaintBorder draws connector
	 * strokes.
	 */
	public static Paint sPaint;
	public static Paint sPaintBorder;
	
	String mRake = "";
	String mLocoRevStation = "";
	String mLoco = "";
	
	/**
	 * Tested with find() against the whole loco string, so a match anywhere counts; together with
	 * locoe_regex it chooses one of the three loco pictures in getSymRakeComp.
	 */
	public static final Pattern locod_regex = Pattern.compile("wdp|wdg|wdm|wds|demu|dhmu",Pattern.CASE_INSENSITIVE);
	public static final Pattern locoe_regex = Pattern.compile("wap|wag|wam|wcp|wcg|wcm|wcam|wcag|wau",Pattern.CASE_INSENSITIVE);
	/**
	 * Anchored at the token start. Besides picking a loco picture, a matching token ends every row
	 * loop once a cell has been drawn, so a loco token is drawn only while the count is still 0.
	 */
	public static final Pattern loco_regex = Pattern.compile("^(loco|eng)",Pattern.CASE_INSENSITIVE);
	public static final Pattern eog_regex = Pattern.compile("^(eog|sld|slr)",Pattern.CASE_INSENSITIVE);
	/**
	 * getSymRakeComp tests the patterns in a fixed order and the first match wins: "gs12" matches
	 * both gen_regex and a3_regex but gets the gen picture.
	 */
	public static final Pattern gen_regex = Pattern.compile("^(hcpv|gen|ur|lds|gn|gs|pv|mil|mlty|rms)",Pattern.CASE_INSENSITIVE);
	public static final Pattern pc_regex = Pattern.compile("^pc|^ps",Pattern.CASE_INSENSITIVE);
	/**
	 * ".?" allows one optional character between the letter and the digits; tokens come from
	 * splitting on non-alphanumerics, so that character is a letter or digit, and "s10" and "sx10"
	 * both match sl_regex.
	 */
	static final Pattern s2_regex = Pattern.compile("^d.?\\d+",Pattern.CASE_INSENSITIVE);
	static final Pattern sl_regex = Pattern.compile("^s.?\\d+",Pattern.CASE_INSENSITIVE);
	static final Pattern cc_regex = Pattern.compile("^(j|c).?\\d+",Pattern.CASE_INSENSITIVE);
	static final Pattern ex_regex = Pattern.compile("^e.?\\d+",Pattern.CASE_INSENSITIVE);
	static final Pattern a3_regex = Pattern.compile("^(b|g).?\\d+",Pattern.CASE_INSENSITIVE);
	static final Pattern fc_regex = Pattern.compile("^(fc|f\\d)",Pattern.CASE_INSENSITIVE);
	static final Pattern a2_regex = Pattern.compile("^a.?\\d+",Pattern.CASE_INSENSITIVE);
	static final Pattern a1_regex = Pattern.compile("^h.?\\d+",Pattern.CASE_INSENSITIVE);
	
	/**
	 * Holds the last MyRakeView constructed; init() assigns it.
	 */
	public static MyRakeView sView;
	
	public MyRakeView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setWillNotDraw(false); //default is true for viewgroups.
		
		for(int x = 0; x < attrs.getAttributeCount(); x++)
		{
			
		}
		
		init();
	}

	
	public static void recycleBmps()
	{
		System.gc();
	}
	
	public MyRakeView(Context context) 
	{
		super(context);
		
		setWillNotDraw(false); //default is true for viewgroups. 
		init();
	}
	
	
	private void init()
	{	
	    sPaintBorder = new Paint(Paint.FILTER_BITMAP_FLAG);
	    sPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	    
		sPaintBorder.setColor( 0xFFAF0000 );
		sPaintBorder.setStyle( Paint.Style.STROKE ); 
		sPaintBorder.setStrokeWidth( MyOtherUtils.sSinglePx * 2 );
		
		sPaint.setColor( 0xFF7F0000 );
		sPaint.setTextAlign( Paint.Align.CENTER );
		sPaint.setAntiAlias(true);
		sPaint.setTextSize(MyOtherUtils.sSinglePx * 10);
		
		
		sView = this;
	}

	
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) 
    {
		// Switches to a software layer only when hardware acceleration is on and no layer type has
		// been chosen, so onDraw's drawPicture calls render on a software canvas.
		if(isHardwareAccelerated() && getLayerType() == View.LAYER_TYPE_NONE)
		{
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
    }
	
	
    @Override
	protected void onDraw(Canvas canvas) 
	{ 
		SVG svg;
		Picture picture;

		canvas.drawColor(  0xFFFFE8D8 );
		
		// number of coaches that fit in one row
		int maxAsterne = (int)(((MyOtherUtils.sScreenWidth / MyOtherUtils.sSinglePx)-75)/25);
		
		// If the screen is 360 units wide, maxAsterne is (360 - 75) / 25 = 11.4, truncated to 11
		// cells. This translate leaves a 25-unit left margin and 10 units at the top.
		canvas.translate(25*MyOtherUtils.sSinglePx, 10*MyOtherUtils.sSinglePx);
		int numAsterne = 0;
		
		String[] tokens = mRake.replaceAll("\\|.*","").split("\\P{Alnum}+"); //drop everything from the first pipe on, then split on non-alphanumerics
		
		// For "LOCO-S1,S2|x" the tokens are LOCO, S1 and S2. A leading separator gives an empty
		// first token, which matches no pattern and is skipped. i is declared outside the loops
		// because each row continues from where the previous one stopped.
		int i=0;
		
		for(; i< tokens.length; i++)
		{
			if(loco_regex.matcher(tokens[i]).find() && numAsterne > 0) break;
			
			// getSymRakeComp draws at the current origin. Only a recognised token raises the count
			// and shifts the origin 25 units right, so unknown tokens leave no gap.
			if(getSymRakeComp(numAsterne, mLoco, tokens[i], canvas) )
			{
				numAsterne++;
				canvas.translate(25*MyOtherUtils.sSinglePx, 0); //adding 25px
			}
			
			if(numAsterne == maxAsterne) break;
		}
		
		// Reached only when the first row filled up; a loco break or running out of tokens leaves
		// the count below maxAsterne.
		if(numAsterne >= maxAsterne)
		{
			//right turn
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.rrt).build();
			picture = svg.getPicture();        	
			// The right-turn picture sits in the slot after the last cell and is 80 units tall,
			// reaching from this row's cell band into the next row 60 units lower.
			canvas.drawPicture(picture, new RectF(0,14*MyOtherUtils.sSinglePx,20*MyOtherUtils.sSinglePx,94*MyOtherUtils.sSinglePx));
			
			//new line
			canvas.translate(-25*MyOtherUtils.sSinglePx, 60*MyOtherUtils.sSinglePx); //move left 25px, down 60px          	        	

			// The token that filled the row has already been drawn, so the next row starts at i +
			// 1.
			i++;

			// Row 2 runs right to left. The -25 shift undoes the turn slot, so it starts under the
			// last cell of row 1, and it holds maxAsterne - 1 cells: with maxAsterne 11 it stops
			// at a total of 21.
			for(; i< tokens.length; i++)
			{
				if(loco_regex.matcher(tokens[i]).find() && numAsterne > 0) break;

				if(getSymRakeComp(numAsterne, mLoco, tokens[i], canvas) )
				{
					numAsterne++;
					canvas.translate(-25*MyOtherUtils.sSinglePx, 0);//move left 25px
				}

				if(numAsterne == maxAsterne * 2 - 1) break;
			}

			// A total below 2 * maxAsterne - 1 means the rake ended in row 2 and the end marker
			// goes there; otherwise row 2 is full and the elbow leads to row 3.
			if(numAsterne < (maxAsterne * 2 - 1))
			{
				// When a reversal station is set, the down arrow is drawn with the station name as
				// its label, at the same height as the cell labels.
				if(!mLocoRevStation.equals(""))
				{	
					//down arrow
					svg = new SVGBuilder().readFromResource(getResources(), R.raw.darr).build();
					picture = svg.getPicture();
					canvas.drawPicture(picture, new RectF(0,14*MyOtherUtils.sSinglePx,20*MyOtherUtils.sSinglePx,34*MyOtherUtils.sSinglePx));
					canvas.drawLine(20*MyOtherUtils.sSinglePx, 24*MyOtherUtils.sSinglePx, (20+5)*MyOtherUtils.sSinglePx, 24*MyOtherUtils.sSinglePx, sPaintBorder);
					canvas.drawText(mLocoRevStation, 10*MyOtherUtils.sSinglePx, (24+10+10)*MyOtherUtils.sSinglePx, sPaint);
				}
				else
				{
					//right arrow
					svg = new SVGBuilder().readFromResource(getResources(), R.raw.rarr).build();
					picture = svg.getPicture();
					canvas.drawPicture(picture, new RectF(0,14*MyOtherUtils.sSinglePx,20*MyOtherUtils.sSinglePx,34*MyOtherUtils.sSinglePx));
					canvas.drawLine(20*MyOtherUtils.sSinglePx, 24*MyOtherUtils.sSinglePx, (20+5)*MyOtherUtils.sSinglePx, 24*MyOtherUtils.sSinglePx, sPaintBorder);
				}

			}
			else
			{

				//elbow
				svg = new SVGBuilder().readFromResource(getResources(), R.raw.lrt).build();       	
				picture = svg.getPicture();
				// The elbow is 25 units wide, and the following +25 shift puts row 3's first cell
				// under the last cell of row 2.
				RectF bounds = new RectF(0,14*MyOtherUtils.sSinglePx,25*MyOtherUtils.sSinglePx,94*MyOtherUtils.sSinglePx);          
				canvas.drawPicture(picture,bounds);     

				//new line
				canvas.translate(25*MyOtherUtils.sSinglePx, 60*MyOtherUtils.sSinglePx); //move right 25px, down 60px

				i++;

				// Row 3 has no cell limit; it ends only at a later loco token or after the last
				// token.
				for(; i< tokens.length; i++)
				{
					if(loco_regex.matcher(tokens[i]).find() && numAsterne > 0) break;

					if(getSymRakeComp(numAsterne, mLoco, tokens[i], canvas) )
					{
						numAsterne++;
						canvas.translate(25*MyOtherUtils.sSinglePx, 0);//move right 25px
					}
				}

				if(!mLocoRevStation.equals(""))
				{
					//down arrow
					svg = new SVGBuilder().readFromResource(getResources(), R.raw.darr).build();
					picture = svg.getPicture();
					canvas.drawPicture(picture, new RectF(0,14*MyOtherUtils.sSinglePx,20*MyOtherUtils.sSinglePx,34*MyOtherUtils.sSinglePx));
					canvas.drawText(mLocoRevStation, 10*MyOtherUtils.sSinglePx, (24+10+10)*MyOtherUtils.sSinglePx, sPaint);
				}
				else 
				{
					//left arrow
					svg = new SVGBuilder().readFromResource(getResources(), R.raw.larr).build();
					picture = svg.getPicture();
					canvas.drawPicture(picture, new RectF(0,14*MyOtherUtils.sSinglePx,20*MyOtherUtils.sSinglePx,34*MyOtherUtils.sSinglePx));
				}
			}			

		}
		else
		{
			// Single-row rake: the end marker sits in the slot right after the last cell.
			if(!mLocoRevStation.equals(""))
			{
				
				//down arrow
				svg = new SVGBuilder().readFromResource(getResources(), R.raw.darr).build();
				picture = svg.getPicture();
				canvas.drawPicture(picture, new RectF(0,14*MyOtherUtils.sSinglePx,20*MyOtherUtils.sSinglePx,34*MyOtherUtils.sSinglePx));
				canvas.drawText(mLocoRevStation, 10*MyOtherUtils.sSinglePx, (24+10+10)*MyOtherUtils.sSinglePx, sPaint);
			}
			else 
			{
				//left arrow
				svg = new SVGBuilder().readFromResource(getResources(), R.raw.larr).build();
				picture = svg.getPicture();
				canvas.drawPicture(picture, new RectF(0,14*MyOtherUtils.sSinglePx,20*MyOtherUtils.sSinglePx,34*MyOtherUtils.sSinglePx));
			}
		}

	}
    
	/**
	 * Call this before the view draws, because onDraw reads these three fields; it also resizes
	 * the view through setHeight.
	 */
	public void init(String loco, String locoRevStation, String rake)
	{
		mLocoRevStation = locoRevStation;
		mLoco = loco;
		mRake = rake;
		
		setHeight();
	}
	
	public void setHeight()
	{
		// An empty rake returns before the layout height is touched, so the height stays as the
		// layout set it.
		if (mRake.equals("") ) return;
	
		// The three loops below repeat onDraw's row limits with a null canvas, so the row count
		// matches what gets drawn; a change to the layout rules must be made in both methods.
		int numRow = 2;
		
		try
		{

			// number of coaches that fit in one row
			int maxAsterne = (int)(((MyOtherUtils.sScreenWidth / MyOtherUtils.sSinglePx)-75)/25);

			int numAsterne = 0;

			String[] tokens = mRake.replaceAll("\\|.*","").split("\\P{Alnum}+"); //drop everything from the first pipe on, then split on non-alphanumerics

			int i=0;

			for(; i< tokens.length; i++)
			{
				if(loco_regex.matcher(tokens[i]).find() && numAsterne > 0) break;

				if(getSymRakeComp(numAsterne, mLoco, tokens[i], null) )
				{
					numAsterne++;
				}

				if(numAsterne == maxAsterne) break;
			}

			if(numAsterne >= maxAsterne)
			{
				i++;

				for(; i< tokens.length; i++)
				{
					if(loco_regex.matcher(tokens[i]).find() && numAsterne > 0) break;

					if(getSymRakeComp(numAsterne, mLoco, tokens[i], null) )
					{
						numAsterne++;
					}

					if(numAsterne == maxAsterne * 2 - 1) break;
				}

				if(numAsterne >= (maxAsterne * 2 - 1))
				{
					numRow = 3;

					i++;

					for(; i< tokens.length; i++)
					{
						if(loco_regex.matcher(tokens[i]).find() && numAsterne > 0) break;

						if(getSymRakeComp(numAsterne, mLoco, tokens[i], null) )
						{
							numAsterne++;
						}
					}
				}

			}
			else
			{
				numRow = 1;
			}

			ViewGroup.LayoutParams p = getLayoutParams(); 
			// 65 units per row gives heights of 65, 130 or 195 units.
			p.height = (int)(MyOtherUtils.sSinglePx * 65 * numRow);
			setLayoutParams(p); 



		}
		catch(Exception e)
		{
			// Any exception, such as getLayoutParams returning null before the view has layout
			// params, is logged, and the height stays unchanged.
			MyOtherUtils.myLogE(e);
		}

	}
	
	/**
	 * Returns true when comp matches one of the patterns. With a non-null canvas it also draws the
	 * cell at the origin: index i on top, the picture in a 20-unit square, a 5-unit connector and
	 * the uppercased token below. The SVG is parsed from its resource on every call, even when
	 * only measuring.
	 */
	boolean getSymRakeComp(int i, String loco, String comp, Canvas canvas)
	{
		SVG svg = null;
		Picture picture;
		
		if(loco_regex.matcher(comp).find())
		{
			// The loco picture depends on mLoco, not on the token: a loco matching both patterns
			// gets locode, one matching only locoe_regex gets locoe, and all others get locod. For
			// example, "WAP5" gives locoe and "WDM" gives locod.
			if(locoe_regex.matcher(loco).find())
			{
				if(locod_regex.matcher(loco).find())
					svg = new SVGBuilder().readFromResource(getResources(), R.raw.locode).build();
				else
					svg = new SVGBuilder().readFromResource(getResources(), R.raw.locoe).build();
			}
			else
				svg = new SVGBuilder().readFromResource(getResources(), R.raw.locod).build();
		}	
		else if(eog_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.eog).build();
		}
		else if(pc_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.pc).build();
		}
		else if(gen_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.gen).build();
		}
		else if(s2_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.s2).build();
		}
		else if(sl_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.sl).build();
		}
		else if(cc_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.cc).build();
		}
		else if(ex_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.ex).build();
		}
		else if(a3_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.a3).build();
		}
		else if(fc_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.fc).build();
		}
		else if(a2_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.a2).build();
		}
		else if(a1_regex.matcher(comp).find())
		{
			svg = new SVGBuilder().readFromResource(getResources(), R.raw.a1).build();
		}
		
		if(svg != null)
		{
			if(canvas != null)
			{
				picture = svg.getPicture();
				canvas.drawText(String.valueOf(i), 10*MyOtherUtils.sSinglePx, 10*MyOtherUtils.sSinglePx, sPaint);
				canvas.drawPicture(picture, new RectF(0,14*MyOtherUtils.sSinglePx,20*MyOtherUtils.sSinglePx,34*MyOtherUtils.sSinglePx));

				canvas.drawLine((20)*MyOtherUtils.sSinglePx, 24*MyOtherUtils.sSinglePx, 25*MyOtherUtils.sSinglePx, 24*MyOtherUtils.sSinglePx, sPaintBorder);

				canvas.drawText(comp.toUpperCase(), 10*MyOtherUtils.sSinglePx, (24+10+10)*MyOtherUtils.sSinglePx, sPaint);	
			}
			
			return true;
		}

		return false;
	}
}
