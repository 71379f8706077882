/*
 * Paints one row of a train's running status by reading the view's text as JSON and drawing it
 * straight onto the canvas. onTextChanged parses the text into mJson and sizes the row to four,
 * two or three text lines from seqMain and seqSub. onDraw reads the same mJson and picks the
 * matching layout: a status summary when both are zero, a passing-stop row when seqSub is
 * non-zero, and a full arrival/departure row otherwise. Font sizes and padding come from init,
 * which scales the shared static paints from screen metrics, and draw turns column offsets into
 * pixels.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import org.json.JSONObject;

import static org.renvolix.railcal.utilities.MyOtherUtils.fmtArrDepTime;
import static org.renvolix.railcal.utilities.MyOtherUtils.fmtDelay;
import static org.renvolix.railcal.utilities.MyOtherUtils.fmtDelayDetail;
import static org.renvolix.railcal.utilities.MyOtherUtils.myLogE;
import static org.renvolix.railcal.utilities.MyOtherUtils.sScaledDensity;
import static org.renvolix.railcal.utilities.MyOtherUtils.sScreenWidth;
import static org.renvolix.railcal.utilities.MyOtherUtils.sSinglePx;

public class TrainStatRowView extends AppCompatTextView {
    /**
     * Static, so every instance shares one value; each init rewrites it as four density units,
     * e.g. sSinglePx 2.0 gives 8 px.
     */
    private static int mPadding = 0;

    /**
     * Screen width in density units less 95, e.g. 720 px at sSinglePx 2.0 gives 265.
     */
    int mFarSide;
    int mTextHt, mTextHtSmall, mTextHtVSmall;
    int mBigFont, mSmallFont, mVSmallFont;
    int mOverFlowSizeBig, mOverFlowSizeSmall, mDelayDisp;
    Context context;

    /**
     * These paints are shared by all rows; the static block fixes colour, style and anti-aliasing
     * once, while text size is set later in init.
     */
    static final TextPaint sPaintBlackBold=new TextPaint();
    static final TextPaint sPaintGreenBold=new TextPaint();
    static final TextPaint sPaintRedBold=new TextPaint();
    static final TextPaint sPaintDarkGreenBold=new TextPaint();
    static final TextPaint sPaintGreenNormal=new TextPaint();
    static final TextPaint sPaintFaintBoldItalic=new TextPaint();
    static final TextPaint sPaintYellowBoldItalic=new TextPaint();
    static final TextPaint sPaintRedBoldItalic=new TextPaint();
    static final TextPaint sPaintDarkGreenBoldItalic=new TextPaint();
    static final TextPaint sPaintGreyItalic=new TextPaint();
    static {
        sPaintBlackBold.setColor(0xFF000000);
        sPaintBlackBold.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintBlackBold.setAntiAlias(true);
        sPaintGreenBold.setColor(0xFF7F0000);
        sPaintGreenBold.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintGreenBold.setAntiAlias(true);
        sPaintRedBold.setColor(0xFFFF0000);
        sPaintRedBold.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintRedBold.setAntiAlias(true);
        sPaintDarkGreenBold.setColor(0xFF008000);
        sPaintDarkGreenBold.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintDarkGreenBold.setAntiAlias(true);
        sPaintGreenNormal.setColor(0xFF7F0000);
        sPaintGreenNormal.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        sPaintGreenNormal.setAntiAlias(true);
        sPaintFaintBoldItalic.setColor(0x6F000000);
        sPaintFaintBoldItalic.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintFaintBoldItalic.setAntiAlias(true);
        sPaintYellowBoldItalic.setColor(0xFFD60505);
        sPaintYellowBoldItalic.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintYellowBoldItalic.setAntiAlias(true);
        sPaintRedBoldItalic.setColor(0xFFFF0000);
        sPaintRedBoldItalic.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintRedBoldItalic.setAntiAlias(true);
        sPaintDarkGreenBoldItalic.setColor(0xFF008000);
        sPaintDarkGreenBoldItalic.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintDarkGreenBoldItalic.setAntiAlias(true);
        sPaintGreyItalic.setColor(0x7FD60505);
        sPaintGreyItalic.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        sPaintGreyItalic.setAntiAlias(true);
    }


    private JSONObject mJson;

    public TrainStatRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TrainStatRowView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init(){
        // Dividing by sSinglePx turns the pixel width into density units.
        mFarSide=(int)(sScreenWidth/sSinglePx)-95;

        // Width in scaled pixels picks one of three size sets: up to 340, above 550, or anything
        // between.
        if (sScreenWidth/sScaledDensity<=340) {
            mBigFont=12;
            mSmallFont=12;
            mVSmallFont=10;
            mOverFlowSizeBig=22;
            mOverFlowSizeSmall=30;
            mDelayDisp=40;
        }
        else if (sScreenWidth/sScaledDensity>550){
            mBigFont=14;
            mSmallFont=12;
            mVSmallFont=10;
            mOverFlowSizeBig=50;
            mOverFlowSizeSmall=60;
            mDelayDisp=40;
        }
        else {
            mBigFont=14;
            mSmallFont=12;
            mVSmallFont=10;
            mOverFlowSizeBig=26;
            mOverFlowSizeSmall=35;
            mDelayDisp=40;
        }
        // The paints are static, so the most recently built view sets the text size for every row
        // on screen.
        sPaintBlackBold.setTextSize(sSinglePx*mBigFont);

        sPaintGreenBold.setTextSize(sSinglePx*mBigFont);
        sPaintRedBold.setTextSize(sSinglePx*mBigFont);
        sPaintDarkGreenBold.setTextSize(sSinglePx*mBigFont);
        sPaintGreenNormal.setTextSize(sSinglePx*mBigFont);
        sPaintFaintBoldItalic.setTextSize(sSinglePx*mBigFont);
        sPaintYellowBoldItalic.setTextSize(sSinglePx*mBigFont);
        sPaintRedBoldItalic.setTextSize(sSinglePx*mBigFont);
        sPaintDarkGreenBoldItalic.setTextSize(sSinglePx*mBigFont);
        sPaintGreyItalic.setTextSize(sSinglePx*mBigFont);

        mPadding = (int) (sSinglePx * 4);

        Rect tBounds=new Rect();

        // Row height comes from the measured bounds of a capital W plus one pixel, so it follows
        // the font size chosen above.
        sPaintGreenBold.getTextBounds("W",0,1,tBounds);
        mTextHt = tBounds.height() + 1;

        sPaintRedBold.getTextBounds("W",0,1,tBounds);
        mTextHtSmall = tBounds.height() + 1;

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        // Empty text leaves mJson and the height unchanged, so the next draw uses whatever was
        // parsed before.
        if (text.equals("")) return;
        try {
            mJson = new JSONObject(text.toString());
            ViewGroup.LayoutParams params = getLayoutParams();
            // Each text line takes mTextHt plus padding above and below, e.g. 20 + 16 = 36 px,
            // giving 144, 72 or 108 px; if parsing or layout lookup throws, the error is logged
            // and the old height stays.
            if ((mJson.getInt("seqMain") == 0) && (mJson.getInt("seqSub") == 0))
                params.height = (mTextHt + mPadding * 2) * 4;
            else if (mJson.getInt("seqSub") != 0)
                params.height = (mTextHt + mPadding * 2) * 2;
            else
                params.height = (mTextHt + mPadding * 2) * 3;
            setLayoutParams(params);
        } catch (Exception e) {
            myLogE(e);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // yPos is the pitch of one text line; y values passed to draw are multiples of it, and
            // draw adds mTextHt to reach the baseline.
            int yPos = mTextHt + mPadding * 2;
            if ((mJson.getInt("seqMain") == 0) && (mJson.getInt("seqSub") == 0)) {
                int schTime=mJson.getInt("schTime");
                int delay=mJson.getInt("delay");
                // Status sits on the second line and the expected time, schedule plus delay, on
                // the third; the delay text moves to column 150 and uses a different paint once it
                // exceeds 15.
                draw(canvas,sPaintGreenBold,mJson.getString("status"),75,yPos,mTextHt);
                draw(canvas,sPaintGreenBold,fmtArrDepTime(schTime+delay),75,yPos*2,mTextHt);
                if (delay<=15)
                    draw(canvas,sPaintDarkGreenBold,fmtDelayDetail(delay),150,yPos*2,mTextHt);
                else
                    draw(canvas,sPaintRedBold,fmtDelayDetail(delay),150,yPos*2,mTextHt);
            } else if (mJson.getInt("seqSub") != 0) {
                // Passing-stop row: the label joins both numbers, e.g. seqMain 3 and seqSub 2 give
                // "3.2", in the faint paint at column 0.
                draw(canvas, sPaintFaintBoldItalic, mJson.getInt("seqMain") + "." + mJson.getInt("seqSub"), 0, 0, mTextHt);
                if (mJson.has("km"))
                    draw(canvas, sPaintFaintBoldItalic, mJson.getInt("km") + " km", 0, yPos, mTextHt);
                draw(canvas, sPaintYellowBoldItalic, mJson.getString("code") + "/" + mJson.getString("name"), 75, 0, mTextHt);
                draw(canvas, sPaintGreyItalic, "Pass: " + fmtArrDepTime(mJson.getInt("depTime")), 75, yPos, mTextHt);
                // a delay of 9999 means no delay information is available
                int depDelay=mJson.getInt("depDelay");
                // Delays are sorted in order: 9999 shows n/a, 0 on time, a negative value is shown
                // by its size as early (e.g. -5 gives fmtDelay(5) plus " early"), 1 to 15 late in
                // one paint, over 15 late in the other.
                if (depDelay==9999)
                    draw(canvas, sPaintRedBoldItalic, "n/a", 175, yPos, mTextHt);
                else if (depDelay==0)
                    draw(canvas, sPaintDarkGreenBoldItalic, "on time", 175, yPos, mTextHt);
                else if (depDelay<0)
                    draw(canvas, sPaintDarkGreenBoldItalic, fmtDelay(-depDelay)+" early", 175, yPos, mTextHt);
                else if (depDelay<=15)
                    draw(canvas, sPaintDarkGreenBoldItalic, fmtDelay(depDelay)+" late", 175, yPos, mTextHt);
                else
                    draw(canvas, sPaintRedBoldItalic, fmtDelay(depDelay)+" late", 175, yPos, mTextHt);
            } else {
                // Main stop row: sequence number on the first line and distance, when present, on
                // the second.
                draw(canvas, sPaintBlackBold, mJson.getInt("seqMain") + "", 0, 0, mTextHt);
                if (mJson.has("km"))
                    draw(canvas, sPaintBlackBold, mJson.getInt("km") + " km", 0, yPos, mTextHt);

                draw(canvas,sPaintGreenBold,mJson.getString("code") + "/" + mJson.getString("name"),75,0,mTextHt);
                // A time of 0 drops that line, and its delay key is then never read, so rows
                // without an arrival or departure need no arrDelay or depDelay.
                int arrTime = mJson.getInt("arrTime");
                int depTime = mJson.getInt("depTime");
                if (arrTime != 0)
                    draw(canvas, sPaintGreenNormal, "Arr: " + fmtArrDepTime(arrTime), 75, yPos, mTextHt);
                if (depTime != 0)
                    draw(canvas, sPaintGreenNormal, "Dep: " + fmtArrDepTime(depTime), 75, yPos*2, mTextHt);
                int arrDelay,depDelay;
                if (arrTime != 0) {
                    arrDelay=mJson.getInt("arrDelay");
                    // Same delay rules as the passing row, drawn on the arrival line at column
                    // 175.
                    if (arrDelay==9999)
                        draw(canvas, sPaintRedBold, "n/a", 175, yPos, mTextHt);
                    else if (arrDelay==0)
                        draw(canvas, sPaintDarkGreenBold, "on time", 175, yPos, mTextHt);
                    else if (arrDelay<0)
                        draw(canvas, sPaintDarkGreenBold, fmtDelay(-arrDelay)+" early", 175, yPos, mTextHt);
                    else if (arrDelay<=15)
                        draw(canvas, sPaintDarkGreenBold, fmtDelay(arrDelay)+" late", 175, yPos, mTextHt);
                    else
                        draw(canvas, sPaintRedBold, fmtDelay(arrDelay)+" late", 175, yPos, mTextHt);
                }
                if (depTime != 0) {
                    depDelay=mJson.getInt("depDelay");
                    // Same rules again for departure, one line lower at yPos*2.
                    if (depDelay==9999)
                        draw(canvas, sPaintRedBold, "n/a", 175, yPos*2, mTextHt);
                    else if (depDelay==0)
                        draw(canvas, sPaintDarkGreenBold, "on time", 175, yPos*2, mTextHt);
                    else if (depDelay < 0)
                        draw(canvas, sPaintDarkGreenBold, fmtDelay(-depDelay) + " early", 175, yPos*2, mTextHt);
                    else if (depDelay <= 15)
                        draw(canvas, sPaintDarkGreenBold, fmtDelay(depDelay) + " late", 175, yPos*2, mTextHt);
                    else
                        draw(canvas, sPaintRedBold, fmtDelay(depDelay) + " late", 175, yPos*2, mTextHt);
                }
            }
        } catch (Exception e) {
            // A missing key throws JSONException and a draw before any text was parsed fails on
            // the null mJson; either is logged and whatever was already drawn stays.
            myLogE(e);
        }
    }

    /**
     * x is a column in density units turned into pixels and shifted by padding, e.g. 75 at
     * sSinglePx 2.0 with 8 px padding lands at 158; y marks the top of a line, so yShift and
     * padding move it down to the baseline.
     */
    void draw(Canvas canvas,TextPaint pntDraw, String message, int x, int y, int yShift){
        canvas.drawText(message,
                (int) (x * sSinglePx) + mPadding, y + yShift + mPadding, pntDraw);
    }
}
