/*
 * A text view whose text is a JSON object describing one row of a train trip, which it paints
 * itself instead of showing the raw string. onDraw never calls the superclass, so the JSON text is
 * never drawn. onTextChanged parses the text into mJson and sets the row height by kind: message
 * (seqSub -1), train details (seqMain and seqSub both 0), intermediate station (seqSub not 0) or
 * main station. onDraw reads the same mJson and places each piece through draw, picking a shared
 * static paint by delay. init runs from both constructors and must set sizes and padding before
 * anything is measured or drawn.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.regex.Pattern;

import org.json.JSONObject;

import static org.renvolix.railcal.utilities.MyOtherUtils.fmtArrDepTime;
import static org.renvolix.railcal.utilities.MyOtherUtils.fmtDelay;
import static org.renvolix.railcal.utilities.MyOtherUtils.fmtDelayDetail;
import static org.renvolix.railcal.utilities.MyOtherUtils.myLogE;
import static org.renvolix.railcal.utilities.MyOtherUtils.sScaledDensity;
import static org.renvolix.railcal.utilities.MyOtherUtils.sScreenWidth;
import static org.renvolix.railcal.utilities.MyOtherUtils.sSinglePx;

public class TripStatRowView extends AppCompatTextView {
    Context context;
    /**
     * Set in init from one of three screen-width buckets; only mBigFont and mSmallFont feed the
     * paint sizes here.
     */
    int mBigFont, mSmallFont, mVSmallFont, mFarSide, mOverFlowSizeBig, mOverFlowSizeSmall, mDelayDisp;
    /**
     * Row line height: the bounds of a bold "W" plus one pixel, measured in init; it drives every
     * row height and baseline.
     */
    int mTextHt;
    int mTextHtSmall;
    int mTextHtVSmall;
    /**
     * The paints are static, so all rows share them, and each new view's init resets their sizes
     * for every instance.
     */
    final static TextPaint sPaintText0 = new TextPaint();
    final static TextPaint sPaintText1 = new TextPaint();
    final static TextPaint sPaintText2 = new TextPaint();
    final static TextPaint sPaintText3 = new TextPaint();
    final static TextPaint sPaintText4 = new TextPaint();
    final static TextPaint sPaintText00 = new TextPaint();
    final static TextPaint sPaintText11 = new TextPaint();
    final static TextPaint sPaintText22 = new TextPaint();
    final static TextPaint sPaintText33 = new TextPaint();
    final static TextPaint sPaintText44 = new TextPaint();
    final static TextPaint sPaintTextIntermediate = new TextPaint();
    /**
     * Static as well, so the padding from the last init applies to every row.
     */
    private static int mPadding = 0;
    private static final Pattern sPtnJson = Pattern.compile("^\\{");
    /**
     * Set by onTextChanged and read by onDraw; it stays null until the first non-empty text is
     * parsed.
     */
    private JSONObject mJson;

    static {
      // for 0. main station number & distance
        sPaintText0.setColor(Color.BLACK);
        sPaintText0.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText0.setAntiAlias(true);
      // for 1. train details, main station name
        sPaintText1.setColor(0xFF7F0000);
        sPaintText1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText1.setAntiAlias(true);
      // for 2. very late train
        sPaintText2.setColor(Color.RED);       // hex ff0000 >> -65536
        sPaintText2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText2.setAntiAlias(true);
      // for 3. green, delay fmt
        sPaintText3.setColor(0xFF007F00);      // hex 007f00 green >> -16744704 dec
        sPaintText3.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText3.setAntiAlias(true);
      // for 4. scheduled times of main stations
        sPaintText4.setColor(0xFF7F0000);
        sPaintText4.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        sPaintText4.setAntiAlias(true);
      // for 00,11,22,33,44: intermediate stations
        sPaintText00.setColor(0x6F000000);
        sPaintText00.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintText00.setAntiAlias(true);
        sPaintText11.setColor(0xFFD60505);
        sPaintText11.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintText11.setAntiAlias(true);
        sPaintText22.setColor(0xFFFF0000);
        sPaintText22.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintText22.setAntiAlias(true);
        sPaintText33.setColor(0xFF007F00);
        sPaintText33.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintText33.setAntiAlias(true);
        sPaintText44.setColor(0x7FD60505);
        sPaintText44.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        sPaintText44.setAntiAlias(true);
        // for messages
        sPaintTextIntermediate.setColor(0xFFD60505);
        sPaintTextIntermediate.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintTextIntermediate.setAntiAlias(true);
    }

    public TripStatRowView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TripStatRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // Screen width divided by sSinglePx, less 95.
        mFarSide = (int) (sScreenWidth / sSinglePx) - 95;
        // Buckets use width divided by sScaledDensity: up to 340, above 550, or between. For
        // example, 400 falls in the middle bucket with overflow sizes 26 and 35.
        if (sScreenWidth / sScaledDensity <= 340) {
            mBigFont = 12; mSmallFont = 12; mVSmallFont = 10;
            mOverFlowSizeBig = 22; mOverFlowSizeSmall = 30; mDelayDisp = 40;
        } else if (sScreenWidth / sScaledDensity > 550) {
            mBigFont = 14; mSmallFont = 12; mVSmallFont = 10;
            mOverFlowSizeBig = 50; mOverFlowSizeSmall = 60; mDelayDisp = 40;
        } else {
            mBigFont = 14; mSmallFont = 12; mVSmallFont = 10;
            mOverFlowSizeBig = 26; mOverFlowSizeSmall = 35; mDelayDisp = 40;
        }
        // Every row paint gets the big size; only the message paint below uses mSmallFont, so
        // message rows draw smaller.
        sPaintText0.setTextSize(sSinglePx * mBigFont);
        sPaintText1.setTextSize(sSinglePx * mBigFont);
        sPaintText2.setTextSize(sSinglePx * mBigFont);
        sPaintText3.setTextSize(sSinglePx * mBigFont);
        sPaintText4.setTextSize(sSinglePx * mBigFont);
        sPaintText00.setTextSize(sSinglePx * mBigFont);
        sPaintText11.setTextSize(sSinglePx * mBigFont);
        sPaintText22.setTextSize(sSinglePx * mBigFont);
        sPaintText33.setTextSize(sSinglePx * mBigFont);
        sPaintText44.setTextSize(sSinglePx * mBigFont);
        sPaintTextIntermediate.setTextSize(sSinglePx * mSmallFont);

        // Four units scaled by sSinglePx; rows use it as the inset both across and down.
        mPadding = (int) (4 * sSinglePx);
        Rect mRect = new Rect();
        // Both paints were given the same size and bold typeface above, so mTextHt and
        // mTextHtSmall come out equal.
        sPaintText1.getTextBounds("W", 0, 1, mRect);
        mTextHt = mRect.height() + 1;
        sPaintText2.getTextBounds("W", 0, 1, mRect);
        mTextHtSmall = mRect.height() + 1;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Empty text returns at once, leaving mJson and the height from the previous row
        // unchanged.
        if (text.equals("")) { return; };
        try {
            mJson = new JSONObject(text.toString());
            // Heights by kind, for example with mTextHt 20 and mPadding 8: message 20 + 48 = 68,
            // details (20 + 16) × 4 = 144, intermediate 36 × 2 = 72, main 36 × 3 = 108. Any parse
            // or missing-key exception is logged and the height is left as it was.
            if (mJson.getInt("seqSub") == -1) {
                ViewGroup.LayoutParams vg = this.getLayoutParams();
                vg.height = mTextHt + mPadding * 6;
                this.setLayoutParams(vg);
            } else {
                ViewGroup.LayoutParams vg = this.getLayoutParams();
                if (mJson.getInt("seqMain") == 0 && mJson.getInt("seqSub") == 0) { // train details
                    vg.height = (mTextHt + mPadding * 2) * 4;
                } else if (mJson.getInt("seqSub") != 0){ // intermediate stations
                    vg.height = (mTextHt + mPadding * 2) * 2;
                } else { // main stations
                    vg.height = (mTextHt + mPadding * 2) * 3;
                }
                this.setLayoutParams(vg);
            }
        } catch(Exception ex) {
            myLogE(ex);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // start is the x offset, in sSinglePx units, of the name column; the delay column sits 100
        // units further, at 175.
        int step = 0;
        int start = 75;
        String mText;
        try {
            // If no text has been parsed yet, mJson is null, so this call throws; the catch logs
            // it and nothing is drawn.
            if (mJson.getInt("seqSub") == -1) { // messages
                mText = mJson.getString("content");
                draw(canvas, sPaintTextIntermediate, mText, start, mPadding*2, mTextHt);
            } else {
                // One line slot: text height plus padding above and below; line n of a row starts
                // at step × n.
                step = mTextHt + mPadding * 2;
                if (mJson.getInt("seqMain") == 0 && mJson.getInt("seqSub") == 0) { // train details
                    mText = mJson.getString("content");
                    int mDelay = mJson.getInt("delay");
                    draw(canvas, sPaintText1, mText, start, step, mTextHt);
                    // Any delay up to 15, including negative values, shows green; only delays over
                    // 15 show red.
                    if (mDelay <= 15) {
                        draw(canvas, sPaintText3, fmtDelayDetail(mDelay), start, step * 2, mTextHt); // green = on time
                    } else {
                        draw(canvas, sPaintText2, fmtDelayDetail(mDelay), start, step * 2, mTextHt); // red = delay
                    }
                } else {
                    if (mJson.getInt("seqSub") != 0) { // intermediate stations
                        // 9999 marks "no delay known"; DepDelay wins over ArrDelay when both are
                        // present.
                        int mDelay = 9999;
                        draw(canvas, sPaintText00, mJson.getInt("seqMain") + "." + mJson.getInt("seqSub"), 0, 0, mTextHt);
                        draw(canvas, sPaintText00, mJson.getString("KmRel") + " km", 0, step, mTextHt);
                        draw(canvas, sPaintText11, mJson.getString("Stn"), start, 0, mTextHt);
                        // Intermediate stations show one passing time taken from DepMins.
                        draw(canvas, sPaintText44, "Pass: " + fmtArrDepTime(mJson.getInt("DepMins")), start, step, mTextHt);
                        if (mJson.has("DepDelay")) {
                            mDelay = mJson.getInt("DepDelay");
                        } else if (mJson.has("ArrDelay")) {
                            mDelay = mJson.getInt("ArrDelay");
                        }
                        // The order matters: the 9999 check must come before the sign checks. For
                        // example, -3 prints fmtDelay(3) + " early" in green, and 20 prints "
                        // late" in red.
                        if (mDelay == 9999) {
                            draw(canvas, sPaintText22, "n/a", start + 100, step, mTextHt);
                        } else if (mDelay == 0) {
                            draw(canvas, sPaintText33, "on time", start + 100, step, mTextHt);
                        } else if (mDelay < 0) {
                            draw(canvas, sPaintText33, fmtDelay(-mDelay) + " early", start + 100, step, mTextHt);
                        } else if (mDelay <= 15){
                            draw(canvas, sPaintText33, fmtDelay(mDelay) + " late", start + 100, step, mTextHt); // green
                        } else {
                            draw(canvas, sPaintText22, fmtDelay(mDelay) + " late", start + 100, step, mTextHt); // red
                        }
                    } else { // main stations
                        // Main stations show the plain seqMain number and the distance in solid
                        // black, unlike the "main.sub" label above.
                        draw(canvas, sPaintText0, String.valueOf(mJson.getInt("seqMain")), 0, 0, mTextHt);
                        draw(canvas, sPaintText0, mJson.getString("KmRel") + " km", 0, step, mTextHt);
                        draw(canvas, sPaintText1, mJson.getString("Stn"), start, 0, mTextHt);
                        int mArrMins = mJson.getInt("ArrMins");
                        int mDepMins = mJson.getInt("DepMins");
                        // A time of 0 skips both that time line and its delay text, so that slot
                        // stays blank.
                        if (mArrMins != 0) {
                            draw(canvas, sPaintText4, "Arr: " + fmtArrDepTime(mArrMins), start, step, mTextHt);
                        }
                        if (mDepMins != 0) {
                            draw(canvas, sPaintText4, "Dep: " + fmtArrDepTime(mDepMins), start, step * 2, mTextHt);
                        }
                        if (mArrMins != 0) { // Arr delay
                            int mDelay = 9999;
                            // Unlike intermediate stations, there is no fallback to the other
                            // delay field here; a missing ArrDelay shows "n/a".
                            if (mJson.has("ArrDelay")) {
                                mDelay = mJson.getInt("ArrDelay");
                            }
                            if (mDelay == 9999) {
                                draw(canvas, sPaintText2, "n/a", start + 100, step, mTextHt);
                            } else if (mDelay == 0) {
                                draw(canvas, sPaintText3, "on time", start + 100, step, mTextHt);
                            } else if (mDelay < 0) {
                                draw(canvas, sPaintText3, fmtDelay(-mDelay) + " early", start + 100, step, mTextHt);
                            } else if (mDelay <= 15) {
                                draw(canvas, sPaintText3, fmtDelay(mDelay) + " late", start + 100, step, mTextHt); // green
                            } else {
                                draw(canvas, sPaintText2, fmtDelay(mDelay) + " late", start + 100, step, mTextHt); // red
                            }
                        }
                        if (mDepMins != 0) { // Dep delay
                            int mDelay = 9999;
                            if (mJson.has("DepDelay")) {
                                mDelay = mJson.getInt("DepDelay");
                            }
                            if (mDelay == 9999) {
                                draw(canvas, sPaintText2, "n/a", start + 100, step * 2, mTextHt);
                            } else if (mDelay == 0) {
                                draw(canvas, sPaintText3, "on time", start + 100, step * 2, mTextHt);
                            } else if (mDelay < 0) {
                                draw(canvas, sPaintText3, fmtDelay(-mDelay) + " early", start + 100, step * 2, mTextHt);
                            } else if (mDelay <= 15){
                                draw(canvas, sPaintText3, fmtDelay(mDelay) + " late", start + 100, step * 2, mTextHt); // green
                            } else {
                                draw(canvas, sPaintText2, fmtDelay(mDelay) + " late", start + 100, step * 2, mTextHt); // red
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            myLogE(ex);
        }
    }

    /**
     * x = sSinglePx × start + mPadding, and the baseline y = step + textHt + mPadding, so the
     * glyphs' top sits near step + mPadding. For example, with sSinglePx 2, start 75, mPadding 8,
     * step 36 and textHt 20, text draws at x 158 and baseline 64.
     */
    void draw(Canvas canvas, TextPaint paint, String text, int start, int step, int textHt) {
        canvas.drawText(
                text,
                (int) (sSinglePx * start) + mPadding,
                step + textHt + mPadding,
                paint);
    }

}
