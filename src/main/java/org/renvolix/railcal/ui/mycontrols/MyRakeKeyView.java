/*
 * Draws a fixed legend of fourteen rake-component labels, each paired with an SVG symbol read from
 * a raw resource. onDraw calls getSymRakeComp once per entry. Each call draws at the canvas top
 * and then shifts the canvas down 40 units, so the call order sets the row order. init sets up the
 * shared static paints and stores the instance in thisView.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class MyRakeKeyView extends LinearLayout {

	/**
	 * Holds whichever instance ran init most recently.
	 */
	public static MyRakeKeyView thisView;
	public static Paint sPaintBorder;
	public static Paint sPaint;
	private static Bitmap sBmp;

	private void init() {
		sPaintBorder = new Paint();
		sPaint = new Paint();
		sPaintBorder.setColor(0xFFAF0000);
		sPaintBorder.setStyle(Paint.Style.STROKE);
		sPaintBorder.setStrokeWidth(MyOtherUtils.sSinglePx);
		sPaint.setColor(0xFF7F0000);
		sPaint.setTextAlign(Paint.Align.LEFT);
		sPaint.setAntiAlias(true);
		sPaint.setTextSize(12 * MyOtherUtils.sSinglePx);
		thisView = this;
	}

	public MyRakeKeyView(Context context) {
		super(context);
		// A LinearLayout skips onDraw unless this flag is cleared, so the legend would otherwise
		// not be drawn.
		setWillNotDraw(false);
		init();
	}

	public MyRakeKeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);

		for (int i = 0; i < attrs.getAttributeCount(); i++) {
		}
		init();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// On a hardware-accelerated view with no layer, switches to a software layer so the
		// Picture drawing in getSymRakeComp runs on a software canvas.
		if (isHardwareAccelerated() && (getLayerType() == View.LAYER_TYPE_NONE)) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		getSymRakeComp("Diesel Loco", canvas, R.raw.locod);
		getSymRakeComp("Electric Loco", canvas, R.raw.locoe);
		getSymRakeComp("Diesel & Electric", canvas, R.raw.locode);
		getSymRakeComp("SLR/Generator", canvas, R.raw.eog);
		getSymRakeComp("Un-res/General Coach", canvas, R.raw.gen);
		getSymRakeComp("Pantry Car", canvas, R.raw.pc);
		getSymRakeComp("2nd Sitting", canvas, R.raw.s2);
		getSymRakeComp("Sleeper", canvas, R.raw.sl);
		getSymRakeComp("AC Chair-Car", canvas, R.raw.cc);
		getSymRakeComp("AC Executive Chair-Car", canvas, R.raw.ex);
		getSymRakeComp("AC 3-Tier", canvas, R.raw.a3);
		getSymRakeComp("First Class (non-AC)", canvas, R.raw.fc);
		getSymRakeComp("AC 2-Tier", canvas, R.raw.a2);
		getSymRakeComp("AC First Class", canvas, R.raw.a1);
	}

	void getSymRakeComp(String comp, Canvas canvas, int resource) {
		// The SVG is parsed afresh from its resource on every call, so each onDraw re-reads all
		// fourteen resources.
		SVG svg = new SVGBuilder().readFromResource(getResources(), resource).build();
		Picture svgPicture = svg.getPicture();
		canvas.drawText(comp, 10 * MyOtherUtils.sSinglePx, 20 * MyOtherUtils.sSinglePx, sPaint);
		// The symbol is scaled into a 30×30-unit box ending 40 units before the screen width,
		// measured from sScreenWidth rather than from the view's own width.
		canvas.drawPicture(svgPicture,
				new RectF(MyOtherUtils.sScreenWidth - (70 * MyOtherUtils.sSinglePx), 0 * MyOtherUtils.sSinglePx, MyOtherUtils.sScreenWidth - (40 * MyOtherUtils.sSinglePx), 30 * MyOtherUtils.sSinglePx));
		canvas.drawLine(0, 35 * MyOtherUtils.sSinglePx, MyOtherUtils.sScreenWidth, 35 * MyOtherUtils.sSinglePx, sPaintBorder);
		// Translations accumulate through onDraw without being restored, so fourteen rows span 560
		// units.
		canvas.translate(0, 40 * MyOtherUtils.sSinglePx);
	}

	public static void recycleBmps() {
		// Clears the static bitmap reference and asks the runtime for a garbage collection.
		sBmp = null;
		System.gc();
	}

}
