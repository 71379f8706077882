/*
 * Custom text view that turns a comma-separated text value into a multi-column timetable row,
 * painted directly on the canvas, or into one highlighted line when the text has no comma. Setting
 * the text triggers onTextChanged, which splits the fields, cuts the name, address and halt fields
 * into fixed-length chunks, and sets the layout height. onDraw then paints those cached pieces at
 * fixed offsets through the draw helper. Both callbacks rely on the line heights, padding and wrap
 * widths that init computes in the constructor. The paints and the padding are static, so all
 * instances share them, and every construction resets their text sizes.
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

import java.util.regex.Pattern;

import org.renvolix.railcal.utilities.MyOtherUtils;

public class TrainTTRowView extends AppCompatTextView {

    /**
     * Paints shared by all instances. The single-digit set draws unmarked rows; the doubled-digit
     * set draws rows whose second field starts with '#'. Colours and styles are fixed once in the
     * static block, while sizes are set in init.
     */
    final static TextPaint sPaintText0 = new TextPaint();
    final static TextPaint sPaintText1 = new TextPaint();
    final static TextPaint sPaintText2 = new TextPaint();
    final static TextPaint sPaintText3 = new TextPaint();
    final static TextPaint sPaintText4 = new TextPaint();
    final static TextPaint sPaintText5 = new TextPaint();
    final static TextPaint sPaintText6 = new TextPaint();
    final static TextPaint sPaintText7 = new TextPaint();
    final static TextPaint sPaintText00 = new TextPaint();
    final static TextPaint sPaintText11 = new TextPaint();
    final static TextPaint sPaintText22 = new TextPaint();
    final static TextPaint sPaintText33 = new TextPaint();
    final static TextPaint sPaintText44 = new TextPaint();
    final static TextPaint sPaintText55 = new TextPaint();
    final static TextPaint sPaintTextIntermediate = new TextPaint();

    static {
        sPaintText0.setColor(0xFF000000);
        sPaintText0.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText0.setAntiAlias(true);
        sPaintText1.setColor(0xFF7F0000);
        sPaintText1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText1.setAntiAlias(true);
        sPaintText2.setColor(0xFFAE6565);
        sPaintText2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText2.setAntiAlias(true);
        sPaintText3.setColor(0xFFAE6565);
        sPaintText3.setAntiAlias(true);
        sPaintText4.setColor(0xFFAE6565);
        sPaintText4.setAntiAlias(true);
        sPaintText5.setColor(0xFFFF00DC);
        sPaintText5.setAntiAlias(true);
        sPaintText6.setColor(0xFFD3294F);
        sPaintText6.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText6.setAntiAlias(true);
        sPaintText7.setColor(0xFF007F0E);
        sPaintText7.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintText7.setAntiAlias(true);

        // Paints for '#'-marked rows use partly transparent alpha (0x6F or 0x7F) and italic
        // styles, so those rows render faded next to unmarked ones.
        sPaintText00.setColor(0x6F000000);
        sPaintText00.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintText00.setAntiAlias(true);
        sPaintText11.setColor(0x7FD60505);
        sPaintText11.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintText11.setAntiAlias(true);
        sPaintText22.setColor(0x7FD60505);
        sPaintText22.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintText22.setAntiAlias(true);
        sPaintText33.setColor(0x7FD60505);
        sPaintText33.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        sPaintText33.setAntiAlias(true);
        sPaintText44.setColor(0x7FD60505);
        sPaintText44.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        sPaintText44.setAntiAlias(true);
        sPaintText55.setColor(0x7FD60505);
        sPaintText55.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        sPaintText55.setAntiAlias(true);

        // Fully opaque bold-italic paint, used only for the text of rows that contain no comma.
        sPaintTextIntermediate.setColor(0xFFD60505);
        sPaintTextIntermediate.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintTextIntermediate.setAntiAlias(true);
    }

    /**
     * Holds the text of a row without commas. It is exclusive with mTexts: onTextChanged sets one
     * and nulls the other, and onDraw picks the layout by whether mTexts is null.
     */
    private String mIntermediateText;
    private String[] mTexts;

    /**
     * Address chunks, at most three, each mOverFlowSizeSmall characters long except the last.
     * Unused slots stay null and onDraw skips them.
     */
    private String[] mAddress = new String[3];
    /**
     * Halt chunks, split the same way as mAddress but with up to five lines.
     */
    private String[] mHalt = new String[5];

    /**
     * Font values are multiplied by sSinglePx to get paint sizes. The overflow values are
     * character counts, not pixels. mFarSide and mDelayDisp are x positions that draw() scales by
     * sSinglePx, whereas the mTextHt* values are already in pixels.
     */
    int mBigFont,
            mSmallFont,
            mVSmallFont,
            mOverFlowSizeBig,    // Decides when to break the line
            mOverFlowSizeSmall,  // Line break width for the address and halt text
            mDelayDisp,      // Offset of the delay text from mFarSide
            mTextHt,
            mTextHtSmall,
            mTextHtVSmall,
            mFarSide;
    /**
     * Static, so each instance's init overwrites the one value that all views use for their
     * offsets.
     */
    static private int mPadding = 0;  // Common padding all around the text

    Context context;

    public TrainTTRowView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TrainTTRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Picks one of three size profiles from the screen width divided by sScaledDensity. It sizes
     * the shared paints and measures the row heights that onTextChanged and onDraw stack text
     * with.
     */
    private void init() {
        // Right-column x position, 85 units in from the screen width expressed in the units that
        // draw() multiplies by sSinglePx.
        mFarSide = (int) (MyOtherUtils.sScreenWidth / MyOtherUtils.sSinglePx) - 85;

        // At 340 or below, the big font drops to 12 and the name wraps at 22 characters. Above 550
        // the wrap widths widen to 50 and 60. Otherwise they are 26 and 35.
        if (MyOtherUtils.sScreenWidth / MyOtherUtils.sScaledDensity <= 340) {

            mBigFont = 12;
            mSmallFont = 12;
            mVSmallFont = 10;
            mOverFlowSizeBig = 22;
            mOverFlowSizeSmall = 30;
            mDelayDisp = 40;

        } else if (MyOtherUtils.sScreenWidth / MyOtherUtils.sScaledDensity > 550) {

            mBigFont = 14;
            mSmallFont = 12;
            mVSmallFont = 10;
            mOverFlowSizeBig = 50;
            mOverFlowSizeSmall = 60;
            mDelayDisp = 40;
        } else {

            mBigFont = 14;
            mSmallFont = 12;
            mVSmallFont = 10;
            mOverFlowSizeBig = 26;
            mOverFlowSizeSmall = 35;
            mDelayDisp = 40;

        }

        // Sizes go on the static paints, so the most recently built view decides the sizes for
        // every row.
        sPaintText0.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintText1.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintText2.setTextSize(MyOtherUtils.sSinglePx * mSmallFont);
        sPaintText3.setTextSize(MyOtherUtils.sSinglePx * mSmallFont);
        sPaintText4.setTextSize(MyOtherUtils.sSinglePx * mVSmallFont);
        sPaintText5.setTextSize(MyOtherUtils.sSinglePx * mVSmallFont);
        sPaintText6.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintText7.setTextSize(MyOtherUtils.sSinglePx * mBigFont);

        sPaintText00.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintText11.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintText22.setTextSize(MyOtherUtils.sSinglePx * mSmallFont);
        sPaintText33.setTextSize(MyOtherUtils.sSinglePx * mSmallFont);
        sPaintText44.setTextSize(MyOtherUtils.sSinglePx * mVSmallFont);
        sPaintText55.setTextSize(MyOtherUtils.sSinglePx * mVSmallFont);
        sPaintTextIntermediate.setTextSize(MyOtherUtils.sSinglePx * mSmallFont);

        // Four units of sSinglePx. draw() adds this to both coordinates, and the layout uses
        // multiples of it as gaps between lines.
        mPadding = (int) (MyOtherUtils.sSinglePx * 4.0f);
        Rect rect = new Rect();
        // The height of "W" plus one pixel is the line step for each of the three font sizes. It
        // is measured with the paints just resized, so it must follow the setTextSize calls above.
        sPaintText1.getTextBounds("W", 0, 1, rect);
        mTextHt = rect.height() + 1;
        sPaintText2.getTextBounds("W", 0, 1, rect);
        mTextHtSmall = rect.height() + 1;
        sPaintText5.getTextBounds("W", 0, 1, rect);
        mTextHtVSmall = rect.height() + 1;
    }

    /**
     * "+0" as the whole field selects the green delay paint; any other leading '+' selects the red
     * one. The comma pattern separates train fields, and the hash pattern removes one leading '#'
     * from a field.
     */
    private static final Pattern sPtnPlus0 = Pattern.compile("^\\+0$");
    private static final Pattern sPtnPlus = Pattern.compile("^\\+");
    private static final Pattern sPtnComma = Pattern.compile(",");
    private static final Pattern sPtnHash = Pattern.compile("^#");

    /**
     * Rebuilds the cached pieces and resizes the view each time the text changes. A train row
     * needs at least 19 comma-separated fields, because indices up to 18 are read.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // An empty value returns early and keeps the previous pieces and height.
        if (text.equals(""))
            return;

        if (sPtnComma.matcher(text).find()) {  //trainrow

            mIntermediateText = null;

            // A limit of -1 keeps trailing empty fields, so the indices stay fixed even when the
            // last values are blank.
            mTexts = sPtnComma.split(text, -1);

            //heightAdjust for train name text
            int heightAdjust = 0;

            // Adds one name line height for each full mOverFlowSizeBig block beyond the first,
            // capped at three. With a width of 26 and a 60-character name, this adds twice and
            // then breaks at 60 <= 78. That matches the three name lines onDraw paints.
            for (int i = 0; i < 3; i++) {
                if (mTexts[5].length() <= mOverFlowSizeBig * (i + 1))
                    break;
                heightAdjust += mTextHt + mPadding * 2;
            }

                // Clears the previous row's chunks, since onDraw draws every non-null slot.
                for (int i = 0; i < mAddress.length; i++) {

                    mAddress[i] = null;
                }

                // Each pass counts one line. It takes the rest of field 18 and keeps it whole if
                // it fits, otherwise cuts it to one chunk. With a width of 35 and 80 characters,
                // the chunks are 0-35, 35-70 and 70-80. Beyond 105 characters the rest is dropped.
                // An empty field still yields one "" chunk and one counted line.
                for (int i = 0; i < 3; i++) {
                    heightAdjust += mTextHtVSmall + mPadding;
                    mAddress[i] = mTexts[18].substring(mOverFlowSizeSmall * i);
                    if (mTexts[18].length() <= mOverFlowSizeSmall * (i + 1)) {
                        break;
                    } else {
                        mAddress[i] = mTexts[18].substring(mOverFlowSizeSmall * i, mOverFlowSizeSmall * (i + 1));
                    }
                }

                for (int i = 0; i < mHalt.length; i++) {

                    mHalt[i] = null;
                }

                // Same chunking for field 17 into up to five lines, so with a width of 35 at most
                // 175 characters are shown.
                for (int i = 0; i < 5; i++) {

                    heightAdjust += mTextHtVSmall + mPadding;

                    mHalt[i] = mTexts[17].substring(mOverFlowSizeSmall * i);

                    if (mTexts[17].length() <= mOverFlowSizeSmall * (i + 1)) {

                        break;
                    } else {

                        mHalt[i] = mTexts[17].substring(mOverFlowSizeSmall * i, mOverFlowSizeSmall * (i + 1));
                    }

                }

            ViewGroup.LayoutParams lp = getLayoutParams();
            // The first row plus one small row and padding, then whichever is taller: the two
            // small left-column lines below them, or the wrapped name, address and halt stack held
            // in heightAdjust.
            lp.height = mTextHt + mTextHtSmall + mPadding * 4 + Math.max(mTextHtSmall * 2 + mPadding * 4, heightAdjust);
            setLayoutParams(lp);
        } else {  //intermediate station row

            mTexts = null;
            // A row without commas is stored whole and shown as one line.
            mIntermediateText = text.toString();

            ViewGroup.LayoutParams lp = getLayoutParams();
            // Height for that single line plus room for its 2-padding offset and draw's extra
            // padding.
            lp.height = mTextHt + mPadding * 7;
            setLayoutParams(lp);
    }
}

// Draw the train information contained in mTexts
@Override
protected void onDraw(Canvas canvas) {
    // Paints the cached pieces in three columns. Fields 2, 13, 14 and 12 go on the left at x 0.
    // Name, 15, 16, address and halt go in the middle at x 75. Fields 6, 8, 10 and 11 go on the
    // right at mFarSide.
    if (mTexts != null) {   //trainrow..

        // A leading '#' on field 1 switches the row to the faded paints and strips one leading '#'
        // from each field drawn. Delay fields 7 and 9 are not drawn in this branch.
        if (sPtnHash.matcher(mTexts[1]).find()) {  //entries marked with #
            draw(canvas, sPaintText00, sPtnHash.matcher(mTexts[2]).replaceAll(""), 0, 0, mTextHt);
            draw(canvas, sPaintText33, sPtnHash.matcher(mTexts[13]).replaceAll(""), 0, mTextHt + mPadding * 2, mTextHtSmall);
            draw(canvas, sPaintText33, sPtnHash.matcher(mTexts[14]).replaceAll(""), 0, mTextHt + mTextHtSmall + mPadding * 4, mTextHtSmall);
            draw(canvas, sPaintText22, sPtnHash.matcher(mTexts[12]).replaceAll(""), 0, mTextHt + mTextHtSmall * 2 + mPadding * 6, mTextHtSmall);

            // # of lines required for train names
            int heightAdjust = 0;
            // Draws the name in mOverFlowSizeBig-character slices. Each full slice moves the next
            // one down a line, and the last slice takes the remainder. This mirrors the count made
            // in onTextChanged.
            for (int i = 0; i < 3; i++) {
                if (mTexts[5].length() <= mOverFlowSizeBig * (i + 1)) {

                    draw(canvas, sPaintText11, sPtnHash.matcher(mTexts[5]).replaceAll("").substring(mOverFlowSizeBig * i), 75, heightAdjust, mTextHt);

                    break;
                } else {

                    draw(canvas, sPaintText11, sPtnHash.matcher(mTexts[5]).replaceAll("").substring(mOverFlowSizeBig * i, mOverFlowSizeBig * (i + 1)), 75, heightAdjust, mTextHt);
                    heightAdjust += mTextHt + mPadding * 2;
                }
            }

            // Fields 15 and 16 sit on the line just below the last name slice, at x 75 and x 150.
            draw(canvas, sPaintText33, sPtnHash.matcher(mTexts[15]).replaceAll(""), 75, mTextHt + mPadding * 2 + heightAdjust, mTextHtSmall);
            draw(canvas, sPaintText33, sPtnHash.matcher(mTexts[16]).replaceAll(""), 150, mTextHt + mPadding * 2 + heightAdjust, mTextHtSmall);

            // Address lines and then halt lines stack below fields 15 and 16. heightAdjust keeps
            // growing, so each line starts where the previous one ended.
            for (int i = 0; i < 3; i++) {

                if (mAddress[i] == null) {
                    continue;
                }
                draw(canvas, sPaintText44, sPtnHash.matcher(mAddress[i]).replaceAll(""), 75, mTextHt + mTextHtSmall + mPadding * 4 + heightAdjust, mTextHtVSmall);
                heightAdjust += mTextHtVSmall + mPadding;
            }

            for (int i = 0; i < 5; i++) {

                if (mHalt[i] == null) {
                    continue;
                }

                draw(canvas, sPaintText55, sPtnHash.matcher(mHalt[i]).replaceAll(""), 75, mTextHt + mTextHtSmall + mPadding * 4 + heightAdjust, mTextHtVSmall);
                heightAdjust += mTextHtVSmall + mPadding;
            }

            // Right column: fields 6 and 8 on the first two big-font lines, then the halt value
            // and field 11 on the small-font lines.
            draw(canvas, sPaintText11, sPtnHash.matcher(mTexts[6]).replaceAll(""), mFarSide, 0, mTextHt);
            draw(canvas, sPaintText11, sPtnHash.matcher(mTexts[8]).replaceAll(""), mFarSide, mTextHt + mPadding * 2, mTextHt);

            draw(canvas, sPaintText33, "Halt: " + sPtnHash.matcher(mTexts[10]).replaceAll(""), mFarSide, mTextHt + mTextHtSmall + mPadding * 4, mTextHtSmall);
            draw(canvas, sPaintText22, sPtnHash.matcher(mTexts[11]).replaceAll(""), mFarSide, mTextHt + mTextHtSmall * 2 + mPadding * 6, mTextHtSmall);
        } else {  //unmarked entries

            // Unmarked rows show the fields as they are, without stripping '#'.
            draw(canvas, sPaintText0, mTexts[2], 0, 0, mTextHt);
            draw(canvas, sPaintText3, mTexts[13], 0, mTextHt + mPadding * 2, mTextHtSmall);
            draw(canvas, sPaintText3, mTexts[14], 0, mTextHt + mTextHtSmall + mPadding * 4, mTextHtSmall);
            draw(canvas, sPaintText2, mTexts[12], 0, mTextHt + mTextHtSmall * 2 + mPadding * 6, mTextHtSmall);

            int heightAdjust = 0;
            for (int i = 0; i < 3; i++) {
                if (mTexts[5].length() <= mOverFlowSizeBig * (i + 1)) {

                    draw(canvas, sPaintText1, sPtnHash.matcher(mTexts[5]).replaceAll("").substring(mOverFlowSizeBig * i), 75, heightAdjust, mTextHt);

                    break;
                } else {

                    draw(canvas, sPaintText1, sPtnHash.matcher(mTexts[5]).replaceAll("").substring(mOverFlowSizeBig * i, mOverFlowSizeBig * (i + 1)), 75, heightAdjust, mTextHt);
                    heightAdjust += mTextHt + mPadding * 2;
                }
            }

            draw(canvas, sPaintText3, mTexts[15], 75, mTextHt + mPadding * 2 + heightAdjust, mTextHtSmall);
            draw(canvas, sPaintText3, mTexts[16], 150, mTextHt + mPadding * 2 + heightAdjust, mTextHtSmall);

            for (int i = 0; i < 3; i++) {

                if (mAddress[i] == null) {
                    continue;
                }
                draw(canvas, sPaintText4, sPtnHash.matcher(mAddress[i]).replaceAll(""), 75, mTextHt + mTextHtSmall + mPadding * 4 + heightAdjust, mTextHtVSmall);
                heightAdjust += mTextHtVSmall + mPadding;
            }

            for (int i = 0; i < 5; i++) {

                if (mHalt[i] == null) {
                    continue;
                }

                draw(canvas, sPaintText5, sPtnHash.matcher(mHalt[i]).replaceAll(""), 75, mTextHt + mTextHtSmall + mPadding * 4 + heightAdjust, mTextHtVSmall);
                heightAdjust += mTextHtVSmall + mPadding;
            }

            draw(canvas, sPaintText1, mTexts[6], mFarSide, 0, mTextHt);

            // The delay after field 6 appears only when field 7 starts with '+'. Exactly "+0" gets
            // the green paint; any other value, such as "+12", gets the red one. The "m" suffix is
            // appended, and the text is placed mDelayDisp units right of the time.
            if (sPtnPlus0.matcher(mTexts[7]).find()) {

                draw(canvas, sPaintText7, mTexts[7] + "m", mFarSide + mDelayDisp, 0, mTextHt);
            } else if (sPtnPlus.matcher(mTexts[7]).find()) {

                draw(canvas, sPaintText6, mTexts[7] + "m", mFarSide + mDelayDisp, 0, mTextHt);
            }

            draw(canvas, sPaintText1, mTexts[8], mFarSide, mTextHt + mPadding * 2, mTextHt);
            if (sPtnPlus0.matcher(mTexts[9]).find()) {

                draw(canvas, sPaintText7, mTexts[9] + "m", mFarSide + mDelayDisp, mTextHt + mPadding * 2, mTextHt);
            } else if (sPtnPlus.matcher(mTexts[9]).find()) {

                draw(canvas, sPaintText6, mTexts[9] + "m", mFarSide + mDelayDisp, mTextHt + mPadding * 2, mTextHt);
            }

            draw(canvas, sPaintText3, "Halt: " + mTexts[10], mFarSide, mTextHt + mTextHtSmall + mPadding * 4, mTextHtSmall);
            draw(canvas, sPaintText2, mTexts[11], mFarSide, mTextHt + mTextHtSmall * 2 + mPadding * 6, mTextHtSmall);
        }//else
    }//if
    else {  //Intermediate Station Row

        // The single line is inset by 75 units to line up with the middle column.
        draw(canvas, sPaintTextIntermediate, mIntermediateText, 75, mPadding * 2, mTextHt);
    }
}

    // Draw the given string at xpos (scaled by sSinglePx) and ypos specified.
    // The baseline is placed fontSize below ypos, both offset by mPadding.
    void draw(Canvas canvas, TextPaint paint, String str, int xpos, int ypos, int fontSize) {
        // Only x is scaled by sSinglePx; ypos is already in pixels. With sSinglePx 2.0 and xpos
        // 75, the text starts at 150 plus mPadding.
        int posx = (int) (xpos * MyOtherUtils.sSinglePx);
        // drawText takes the baseline, so adding the line height places the glyphs below ypos
        // rather than above it.
        canvas.drawText(str, posx + mPadding, ypos + fontSize + mPadding, paint);
    }
}
