/*
 * Turns a JSON string set as the view's text into a drawn status block. The JSON holds an update
 * time in seconds and an HTML-like status fragment. onTextChanged parses it into a bold header
 * line plus one text line per "<br />" piece and sizes the view to fit. onDraw draws the header,
 * then passes each line to myTagDrawText together with the paint the previous line ended in, so a
 * colour chosen by a tag carries across line breaks. init builds the shared paints and measures
 * the line heights that both the height formula and the drawing positions rely on.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class MyPNRStatusView extends AppCompatTextView {

	/**
	 * Static and shared by every instance; each init call replaces all of them with new objects.
	 */
	static TextPaint sPaintText;
	static TextPaint sPaintHeader;
	static TextPaint sPaintFromTo;
	static TextPaint sPaintTextNavl;
	static TextPaint sPaintTextWL;
	static TextPaint sPaintTextRAC;
	static TextPaint sPaintTextAvl;

	/**
	 * Image tags are replaced by the currency string resource before tag stripping, since sPtnTag
	 * would otherwise remove them silently.
	 */
	private static final Pattern sPtnImgRs = Pattern.compile("<img .*?/>");
	private static final Pattern sPtnBr = Pattern.compile("<br />");
	/**
	 * Non-greedy, so each match covers exactly one opening or closing tag, not everything from the
	 * first "<" to the last ">".
	 */
	private static final Pattern sPtnTag = Pattern.compile("</?.*?>");
	private static final Pattern sPtnSpace = Pattern.compile("&nbsp;");
	private static final Pattern sPtnFromTo = Pattern.compile("color:blue;");

	private static final Pattern sPtnNavl = Pattern.compile("pnrnavl");
	private static final Pattern sPtnWL = Pattern.compile("pnrwl");
	private static final Pattern sPtnRAC = Pattern.compile("pnrrac");
	private static final Pattern sPtnAvl = Pattern.compile("pnravl");
	private static final Pattern sPtnChartNotPrepared = Pattern.compile("chartnotprepared");
	private static final Pattern sPtnChartPrepared = Pattern.compile("chartprepared");
	private String mHeader;
	/**
	 * Also static, so the value computed by the latest init applies to all instances.
	 */
	private static int mPadding = 0;
	/**
	 * Line heights are the bounding-box height of "W" plus one pixel, and serve as the vertical
	 * step for each drawn line.
	 */
	int mTextHt;
	int mHeaderHt;
	private String[] mTexts;

	public MyPNRStatusView(Context context) {
		super(context);
		init();
	}

	public MyPNRStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		sPaintText = new TextPaint();
		sPaintHeader = new TextPaint();
		sPaintFromTo = new TextPaint();
		sPaintTextNavl = new TextPaint();
		sPaintTextWL = new TextPaint();
		sPaintTextRAC = new TextPaint();
		sPaintTextAvl = new TextPaint();

		sPaintText.setColor(0xFF7F0000);
		sPaintText.setAntiAlias(true);
		sPaintHeader.setColor(0xFF7F0000);
		sPaintHeader.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintHeader.setAntiAlias(true);

		sPaintFromTo.setColor(0xFF0000FF);
		sPaintFromTo.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		sPaintFromTo.setAntiAlias(true);

		sPaintTextNavl.setColor(0xFFD80707);
		sPaintTextNavl.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintTextNavl.setAntiAlias(true);

		sPaintTextWL.setColor(0xFFF9570C);
		sPaintTextWL.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintTextWL.setAntiAlias(true);

		sPaintTextRAC.setColor(0xFF0015FF);
		sPaintTextRAC.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintTextRAC.setAntiAlias(true);

		sPaintTextAvl.setColor(0xFF006838);
		sPaintTextAvl.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintTextAvl.setAntiAlias(true);

		// Every size is 12 times sSinglePx, so text scales with the device unit that MyOtherUtils
		// supplies.
		sPaintText.setTextSize(12 * MyOtherUtils.sSinglePx);
		sPaintHeader.setTextSize(12 * MyOtherUtils.sSinglePx);

		sPaintFromTo.setTextSize(12 * MyOtherUtils.sSinglePx);

		sPaintTextNavl.setTextSize(12 * MyOtherUtils.sSinglePx);
		sPaintTextWL.setTextSize(12 * MyOtherUtils.sSinglePx);
		sPaintTextRAC.setTextSize(12 * MyOtherUtils.sSinglePx);
		sPaintTextAvl.setTextSize(12 * MyOtherUtils.sSinglePx);

		mPadding = (int) (2 * MyOtherUtils.sSinglePx);

		Rect rect = new Rect();
		sPaintText.getTextBounds("W", 0, 1, rect);
		mTextHt = rect.height() + 1;

		Rect rect2 = new Rect();
		sPaintHeader.getTextBounds("W", 0, 1, rect2);
		mHeaderHt = rect2.height() + 1;

		// Before any text is set, onDraw draws an empty header and no lines.
		mHeader = "";
		mTexts = new String[]{};

	}

	@Override
	protected void onDraw(Canvas canvas) {

		/* Draw the header */
		canvas.drawText(mHeader, 0, mHeaderHt + (4 * mPadding), sPaintHeader);
		// Starts each draw in the plain paint; each line's closing paint becomes the next line's
		// starting paint.
		TextPaint curPaint = sPaintText;
		for (int i = 0; i < mTexts.length; i++) {
			curPaint = myTagDrawText(canvas, i, curPaint);
		}
	}

	@Override
	public void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
		// Empty text is ignored, so the previously parsed header and lines stay on screen.
		if (text.toString().equals("")) {
			return;
		}
		try {
			JSONObject resObj = new JSONObject(text.toString());
			int updatedOnNum = resObj.getInt("updatedOnNum");
			String status = resObj.getString("status");
			// The cast to long comes before the multiplication; an int seconds value such as
			// 1,700,000,000 times 1000 would overflow int.
			mHeader = "Status: " + MyISTTime.fmtLong((long) updatedOnNum * 1000);
			mTexts = sPtnBr.split(status);
			// Header band is mHeaderHt+4p, each line band mTextHt+4p, plus 2p at the bottom. With
			// heights 13, p=2 and 3 lines this gives 21 + 3·21 + 4 = 88.
			setHeight((mHeaderHt + (4 * mPadding)) + ((mTextHt + (4 * mPadding)) * mTexts.length) + (2 * mPadding));
		} catch (Exception ee) {
			// Any parse failure is only logged; the earlier header, lines and height remain.
			MyOtherUtils.myLogE(ee);
		}
	}

	/**
	 * Walks the tags in line i: text before each tag is drawn in the current paint at x, then x
	 * moves right and the tag picks the paint for the following text. Returns the paint in force
	 * at the end of the line.
	 */
	TextPaint myTagDrawText(Canvas canvas, int i, TextPaint textPaint) {
		CharSequence s = mTexts[i];
		/* Replace some special characters by plain character equivalents */
		s = sPtnSpace.matcher(s).replaceAll(" ");
		s = sPtnImgRs.matcher(s).replaceAll(getResources().getString(R.string.Rs));

		int x = 0;
		Matcher m = sPtnTag.matcher(s);
		TextPaint newPaint = textPaint;
		while (m.find()) {
			StringBuffer sb = new StringBuffer();

			// With an empty replacement, sb receives only the text between the previous tag and
			// this one, with the tag itself dropped.
			m.appendReplacement(sb, "");
			Rect mRect = new Rect();
			newPaint.getTextBounds(sb.toString(), 0, sb.toString().length(), mRect);
			// Baseline sits i+1 line bands below the header band, matching the height set in
			// onTextChanged; for i=0 with the numbers above, y = 21 + 21 = 42.
			canvas.drawText(sb.toString(), x, mHeaderHt + (4 * mPadding) + (mTextHt + (4 * mPadding)) * (i + 1), newPaint);
			// The measured width is scaled by 1.1 to leave a gap before the next segment.
			x += 1.1 * (mRect.width());

			String tag = m.group();
			Matcher mFrom = sPtnFromTo.matcher(tag);
			Matcher mNAVL = sPtnNavl.matcher(tag);
			Matcher mWL = sPtnWL.matcher(tag);
			Matcher mRAC = sPtnRAC.matcher(tag);
			Matcher mAVL = sPtnAvl.matcher(tag);
			Matcher mNotPrepared = sPtnChartNotPrepared.matcher(tag);
			Matcher mPrepared = sPtnChartPrepared.matcher(tag);

			// "chartnotprepared" must be tested before "chartprepared", because the latter is a
			// substring of the former. A closing tag such as "</span>" matches no marker and falls
			// back to the plain paint.
			if (mFrom.find()) {
				newPaint = sPaintFromTo;
			} else if (mNAVL.find()) {
				newPaint = sPaintTextNavl;
			} else if (mWL.find()) {
				newPaint = sPaintTextWL;
			} else if (mRAC.find()) {
				newPaint = sPaintTextRAC;
			} else if (mAVL.find()) {
				newPaint = sPaintTextAvl;
			} else if (mNotPrepared.find()) {
				newPaint = sPaintTextNavl;
			} else if (mPrepared.find()) {
				newPaint = sPaintTextAvl;
			} else {
				newPaint = sPaintText;
			}
		}
		// attach remaining text
		StringBuffer sb = new StringBuffer();
		// Adds the text after the last tag, or the whole line when it has no tags.
		m.appendTail(sb);
		canvas.drawText(sb.toString(), x, mHeaderHt + (4 * mPadding) + (mTextHt + (4 * mPadding)) * (i + 1), newPaint);

		return newPaint;
	}

}
