/*
 * Shows a booking status as a bold header plus one coloured line per entry, parsed from JSON set
 * as the view's text. onTextChanged reads updatedOnNum and status, formats the header from the
 * timestamp, splits status at line breaks and sets the view's height to fit. onDraw then lays out
 * those lines itself. Each line's colour comes from the class attribute in its markup, and span
 * tags split a line into a plain prefix, a coloured middle and a plain suffix. Paints and padding
 * are static and rebuilt by every constructor, while the header, lines and heights belong to each
 * instance.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.PNRService;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class MyTripStatusView extends AppCompatTextView {
	private String mHeader;
	private String[] mTexts;
	/**
	 * Heights of a capital W plus one pixel, used as the line heights for body and header text.
	 */
	int mTextHt, mHeaderHt;
	/**
	 * Spacing unit of two pixel units; each line takes four of these above it.
	 */
	private static int mPadding = 0;
	static TextPaint sPaintText, sPaintHeader, sPaintTextNavl, sPaintTextWL,
			sPaintTextRAC, sPaintTextAvl;

	public MyTripStatusView(Context context) {
		super(context);
		init();

	}

	public MyTripStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		sPaintText = new TextPaint();
		sPaintHeader = new TextPaint();
		sPaintTextNavl = new TextPaint();
		sPaintTextWL = new TextPaint();
		sPaintTextRAC = new TextPaint();
		sPaintTextAvl = new TextPaint();

		sPaintText.setColor(0xff7f0000);
		sPaintText.setAntiAlias(true);

		sPaintHeader.setColor(0xff7f0000);
		sPaintHeader.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintHeader.setAntiAlias(true);

		sPaintTextNavl.setColor(0xffd80707);
		sPaintTextNavl.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintTextNavl.setAntiAlias(true);

		sPaintTextWL.setColor(0xfff9570c);
		sPaintTextWL.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintTextWL.setAntiAlias(true);

		sPaintTextRAC.setColor(0xff0015ff);
		sPaintTextRAC.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintTextRAC.setAntiAlias(true);

		sPaintTextAvl.setColor(0xff006838);
		sPaintTextAvl.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintTextAvl.setAntiAlias(true);

		sPaintText.setTextSize(MyOtherUtils.sSinglePx * 12);
		sPaintHeader.setTextSize(MyOtherUtils.sSinglePx * 12);
		sPaintTextNavl.setTextSize(MyOtherUtils.sSinglePx * 12);
		sPaintTextWL.setTextSize(MyOtherUtils.sSinglePx * 12);
		sPaintTextRAC.setTextSize(MyOtherUtils.sSinglePx * 12);
		sPaintTextAvl.setTextSize(MyOtherUtils.sSinglePx * 12);

		mPadding = (int) (2 * MyOtherUtils.sSinglePx);

		Rect bounds = new Rect();
		sPaintText.getTextBounds("W", 0, 1, bounds);
		mTextHt = bounds.height() + 1;

		bounds = new Rect();
		sPaintHeader.getTextBounds("W", 0, 1, bounds);

		mHeaderHt = bounds.height() + 1;

		// Empty defaults give onDraw something to draw before any text arrives.
		mHeader = "";
		mTexts = new String[] {};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint;
		// The header baseline sits mHeaderHt + 4 * mPadding from the top.
		canvas.drawText(mHeader, 0, 0 + mHeaderHt + mPadding * 4,
				sPaintHeader);

		for (int i = 0; i < mTexts.length; ++i) {
			paint = sPaintText;
			// The first pattern that matches decides the colour, checked in this order, so a line
			// matching both the not-available and the available classes gets the not-available
			// colour.
			if (sPtnNavl.matcher(mTexts[i]).find()) {
				paint = sPaintTextNavl;
			} else if (sPtnWl.matcher(mTexts[i]).find()) {
				paint = sPaintTextWL;
			} else if (sPtnRAC.matcher(mTexts[i]).find()) {
				paint = sPaintTextRAC;
			} else if (sPtnAvl.matcher(mTexts[i]).find()) {
				paint = sPaintTextAvl;
			} else if (PNRService.sPtnTotalFare.matcher(mTexts[i]).find()) {
				paint = sPaintText;
			}
			// After each &nbsp; becomes a space, splitting on opening and closing span tags turns
			// "Fare <span class=pnrwl>WL 5</span> now" into "Fare ", "WL 5" and " now".
			String[] tokens = sPtnSpan.split(sPtnSpace.matcher(mTexts[i])
					.replaceAll(" "));

			if (tokens.length > 1) {
				canvas.drawText(tokens[0], 0, 0 + mHeaderHt + mPadding * 4
						+ ((mTextHt + mPadding * 4) * (i + 1)), sPaintText);

				float xPos = 0;
				if (tokens.length > 1) {
					xPos = xPos + sPaintText.measureText(tokens[0]);

					// Inline img tags in the middle token are replaced by the Rs string resource
					// before drawing.
					String rs = sPtnImgRs.matcher(tokens[1]).replaceAll(
							getResources().getString(R.string.Rs));

					canvas.drawText(rs, xPos, 0 + mHeaderHt + mPadding
							* 4 + ((mTextHt + mPadding * 4) * (i + 1)),
							paint);
				}
				if (tokens.length > 2) {
					// The suffix starts after the middle token's width, measured with the same
					// coloured paint and the same substitution used to draw it.
					xPos = xPos + paint.measureText(sPtnImgRs.matcher(tokens[1]).replaceAll(
							getResources().getString(R.string.Rs)));
					canvas.drawText(tokens[2], xPos, 0 + mHeaderHt + mPadding
							* 4 + ((mTextHt + mPadding * 4) * (i + 1)),
							sPaintText);
				}

			} else {
				// A line without span tags is drawn whole in the plain paint.
				canvas.drawText(tokens[0], 0, 0 + mHeaderHt + mPadding * 4
						+ ((mTextHt + mPadding * 4) * (i + 1)), sPaintText);
			}
		}
	}

	private static final Pattern sPtnImgRs = Pattern
			.compile("<img .*?/>");
	private static final Pattern sPtnBr = Pattern.compile("<br />");
	private static final Pattern sPtnFirstSpan = Pattern.compile("^<span.*?>");
	private static final Pattern sPtnSpan = Pattern.compile("</?span.*?>");

	private static final Pattern sPtnSpace = Pattern.compile("&nbsp;");
	private static final Pattern sPtnNavl = Pattern
			.compile("class=chartnotprepared|class=pnrnavl");
	private static final Pattern sPtnWl = Pattern.compile("class=pnrwl");
	private static final Pattern sPtnRAC = Pattern.compile("class=pnrrac");
	private static final Pattern sPtnAvl = Pattern
			.compile("class=pnravl|class=chartprepared");

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {
		// Empty text keeps the current header and lines.
		if (text.toString().equals("")) {
			return;
		}

		try {
			JSONObject json = new JSONObject(text.toString());
			int updatedOnNum = json.getInt("updatedOnNum");
			String status = json.getString("status");
			// updatedOnNum is in seconds; multiplying by 1000L widens to long before the product,
			// since 1,700,000,000 seconds times 1000 would overflow an int.
			mHeader = "Status: " + MyISTTime.fmtLong(updatedOnNum * 1000L);

			mTexts = sPtnBr.split(status);

			// The height matches onDraw's layout plus two paddings at the bottom: with the sample
			// sizes above and 3 lines, 36 + 34 * 3 + 8 = 146.
			setHeight(mHeaderHt + mPadding * 4 + (mTextHt + mPadding * 4)
					* mTexts.length + 2 * mPadding);
		} catch (Exception e) {
			// A parse failure or missing key is logged, and fields not yet assigned keep their
			// earlier values.
			MyOtherUtils.myLogE(e);
		}

	}
}
