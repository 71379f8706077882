/*
 * Renders one row of a train list as a custom-drawn text view. The view's text is a
 * comma-separated record: onTextChanged splits it into mTexts and sets the row height, and onDraw
 * paints chosen fields plus any crossing or overtaking entries straight onto the canvas. onDraw
 * never calls super, so the TextView's own text never appears. init picks font sizes and wrap
 * widths from the screen size in MyOtherUtils and measures row heights. Because the paints are
 * static, each init resizes them for every row. The height formula in onTextChanged and the y
 * offsets in onDraw must stay in step.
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

public class TrainXORowView extends AppCompatTextView{

    /**
     * Paints for unmarked rows, shared by every instance. Their colors and typefaces are fixed
     * once in the static block; their text sizes are reset by each init.
     */
    static final TextPaint sPaintTitle = new TextPaint();
    static final TextPaint sPaintBody = new TextPaint();
    static final TextPaint sPaintSmallBold = new TextPaint();
    static final TextPaint sPaintCrossing = new TextPaint();
    static final TextPaint sPaintOvertaken = new TextPaint();
    static final TextPaint sPaintOvertakes = new TextPaint();
    static final TextPaint sPaintExtra6 = new TextPaint();
    static final TextPaint sPaintExtra7 = new TextPaint();

    /**
     * Variants used when field 1 starts with '#'. The title, body and small paints are partially
     * transparent bold-italic. The three entry paints keep the colors of their plain counterparts
     * but are italic.
     */
    static final TextPaint sPaintTitleFaded = new TextPaint();
    static final TextPaint sPaintBodyFaded = new TextPaint();
    static final TextPaint sPaintSmallFaded = new TextPaint();
    static final TextPaint sPaintCrossingItalic = new TextPaint();
    static final TextPaint sPaintOvertakenItalic = new TextPaint();
    static final TextPaint sPaintOvertakesItalic = new TextPaint();

    private static final Pattern sPtnPlus0 = Pattern.compile("^\\+0$");
    private static final Pattern sPtnPlus = Pattern.compile("^\\+");
    /**
     * Used with limit -1 so trailing empty fields are kept, which keeps index 19 present even when
     * the crossing field at the end is empty.
     */
    public static final Pattern sPtnComma = Pattern.compile(",");
    /**
     * Anchored at position 0, so replaceAll removes at most one leading '#' and leaves any later
     * '#' in place.
     */
    private static final Pattern sPtnHash = Pattern.compile("^#");

    /**
     * Chosen in init by screen class. Font values are multiplied by sSinglePx before use, and
     * mOverFlowSizeBig is the number of characters per wrapped line of field 5.
     */
    int mBigFont ;
    int mSmallFont;
    int mVSmallFont;
    int mOverFlowSizeBig;
    int mOverFlowSizeSmall;
    int mDelayDisp;


    /**
     * X position for the "field 6 - field 8" text, in the same units that draw multiplies by
     * sSinglePx. The screen width converted to those units minus 95 puts that text 95 units in
     * from the right edge, plus draw's padding.
     */
    int mFarSide;

    /**
     * Each is the height of a capital W in one paint plus one pixel. onTextChanged and onDraw use
     * mTextHt as the height of a text row.
     */
    int mTextHt;
    int mTextHtSmall;
    int mTextHtVSmall;

    /**
     * Static, so it is shared by all rows and rewritten by each init as four sSinglePx; for
     * example, sSinglePx 2 gives 8.
     */
    private static int mPadding = 0;

    Context context;

    static {
        sPaintTitle.setColor(0xFF000000);
        sPaintTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintTitle.setAntiAlias(true);

        sPaintBody.setColor(0xFF7F0000);
        sPaintBody.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintBody.setAntiAlias(true);

        sPaintSmallBold.setColor(0xFFAE6565);
        sPaintSmallBold.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        sPaintSmallBold.setAntiAlias(true);

        sPaintCrossing.setColor(0xFF8D16F4);
        sPaintCrossing.setAntiAlias(true);

        sPaintOvertaken.setColor(0xFFF74D4D);
        sPaintOvertaken.setAntiAlias(true);

        sPaintOvertakes.setColor(0xFF26AA26);
        sPaintOvertakes.setAntiAlias(true);

        sPaintExtra6.setColor(0xFFD3294F);
        sPaintExtra6.setAntiAlias(true);

        sPaintExtra7.setColor(0xFF007F0E);
        sPaintExtra7.setAntiAlias(true);

        sPaintTitleFaded.setColor(0x6F000000);
        sPaintTitleFaded.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintTitleFaded.setAntiAlias(true);

        sPaintBodyFaded.setColor(0x7FD60505);
        sPaintBodyFaded.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintBodyFaded.setAntiAlias(true);

        sPaintSmallFaded.setColor(0x7FD60505);
        sPaintSmallFaded.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        sPaintSmallFaded.setAntiAlias(true);

        sPaintCrossingItalic.setColor(0xFF8D16F4);
        sPaintCrossingItalic.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        sPaintCrossingItalic.setAntiAlias(true);

        sPaintOvertakenItalic.setColor(0xFFF74D4D);
        sPaintOvertakenItalic.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        sPaintOvertakenItalic.setAntiAlias(true);

        sPaintOvertakesItalic.setColor(0xFF26AA26);
        sPaintOvertakesItalic.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        sPaintOvertakesItalic.setAntiAlias(true);

    }

    public TrainXORowView(Context context) {
        super(context);
        this.context = context;

        init();
    }

    public TrainXORowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // Example: a width of 1080 with sSinglePx 3 gives 360 - 95 = 265, which draw turns back
        // into 265 * 3 = 795 pixels plus padding.
        mFarSide = ((int) (MyOtherUtils.sScreenWidth / MyOtherUtils.sSinglePx)) - 95;
        // Width divided by sScaledDensity sorts screens into classes: 340 or less is small (22
        // characters per body line), above 550 is large (50), and anything between is medium (26).
        // Example: 1080 / 3 = 360 is medium.
        if (MyOtherUtils.sScreenWidth / MyOtherUtils.sScaledDensity  <= 340 ) { // small size  screen
            mBigFont =  12;
            mSmallFont = 12;
            mVSmallFont = 10;
            mOverFlowSizeBig = 22;
            mOverFlowSizeSmall = 30;
            mDelayDisp = 40;
        } else if (MyOtherUtils.sScreenWidth / MyOtherUtils.sScaledDensity  > 550 ){ // large size screen
            mBigFont = 14;
            mSmallFont = 12;
            mVSmallFont = 10;
            mOverFlowSizeBig = 50;
            mOverFlowSizeSmall = 60;
            mDelayDisp = 40;
        } else { // medium size screen
            mBigFont = 14;
            mSmallFont = 12;
            mVSmallFont = 10;
            mOverFlowSizeBig = 26;
            mOverFlowSizeSmall = 35;
            mDelayDisp = 40;
        }

        // The paints are static, so these calls resize them for rows that already exist too. Every
        // instance computes the same sizes as long as the MyOtherUtils values don't change.
        sPaintTitle.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintBody.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintSmallBold.setTextSize(MyOtherUtils.sSinglePx * mSmallFont);
        sPaintCrossing.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintOvertaken.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintOvertakes.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintExtra6.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintExtra7.setTextSize(MyOtherUtils.sSinglePx * mBigFont);

        sPaintTitleFaded.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintBodyFaded.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintSmallFaded.setTextSize(MyOtherUtils.sSinglePx * mSmallFont);

        sPaintCrossingItalic.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintOvertakenItalic.setTextSize(MyOtherUtils.sSinglePx * mBigFont);
        sPaintOvertakesItalic.setTextSize(MyOtherUtils.sSinglePx * mBigFont);

        // Heights are measured only after the sizes above are set; measuring earlier would read
        // the previous sizes. The one Rect is reused for all three measurements.
        mPadding = (int)(MyOtherUtils.sSinglePx * 4);
        Rect r = new Rect();
        sPaintBody.getTextBounds("W", 0, 1, r);
        mTextHt = r.height() + 1;
        sPaintSmallBold.getTextBounds("W", 0, 1, r);
        mTextHtSmall = r.height() +1;
        sPaintOvertakes.getTextBounds("W", 0, 1, r);
        mTextHtVSmall = r.height() + 1;
    }

    /*inherited methods for changing the height */
    @Override
    public  void onTextChanged (CharSequence s, int start, int before, int count){
        // Runs on every text change. Empty text returns at once, leaving mTexts and the height
        // unchanged. Any other text must split into at least 20 fields, and layout params must
        // already be set, because getLayoutParams is dereferenced without a check.
        if (s.equals("")) {return;} //must to prevent error
        // The result is kept in mTexts for onDraw, so text must be set before the first draw.
        mTexts = sPtnComma.split(s, -1);
        int lineCount = 0;
        // Mirrors the body-wrapping loop in onDraw and counts up to three extra rows. Example:
        // with 26 characters per line and a 60-character field, 60 > 26 and 60 > 52 each add
        // mTextHt + 2*mPadding, then 60 > 78 fails and the loop stops.
        for(int i = 0; i < 3 ; ++i){
            if(mTexts[5].length() > mOverFlowSizeBig * (i+1) ){
                lineCount += mTextHt + 2*mPadding;
            } else {
                break;
            };
        }
        // The base height is one title row plus four paddings. The title shares its row with the
        // first body slice.
        if(mTexts[19].isEmpty()){ //no crossing data
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height =  mTextHt + 4*mPadding + lineCount;
            setLayoutParams(params);
        } else {
            // Each ';'-separated entry adds two rows of mTextHt + 4*mPadding, matching the
            // per-entry stride in onDraw. Entries whose type onDraw does not draw still reserve
            // this space. Example: mTextHt 20, mPadding 8, no wrapping and two entries gives 20 +
            // 32 + 2*2*52 = 260.
            int crLayerCount = mTexts[19].split(";").length;
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = mTextHt + 4*mPadding + lineCount
                    + 2*crLayerCount * (mTextHt + 4*mPadding); // two rows per crossing entry
            setLayoutParams(params);
        }
    }

    /*Core rendering methods*/
    private String mTexts[];
    /**
     * Both branches use the same layout and differ only in their paints and in which fields lose a
     * leading '#'. Any change to the positions must be made in both branches and in onTextChanged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // A leading '#' on field 1 selects the faded paints. In this branch, fields 2, 5, 6, 8 and
        // 19 are drawn with their own leading '#' removed.
        if(sPtnHash.matcher(mTexts[1]).find()){ // entries marked with a leading '#'
            draw(canvas, sPaintTitleFaded, sPtnHash.matcher(mTexts[2]).replaceAll(""),
                    0 , 0, mTextHt);
            int lineCount = 0;
            // Field 5 is drawn at x 75 in slices of mOverFlowSizeBig characters, each slice one
            // row lower. The first slice sits on the title row. After three full slices the loop
            // ends, and any text beyond that is not drawn.
            for(int i = 0; i < 3 ; ++i){
                if(mTexts[5].length() > mOverFlowSizeBig * (i+1) ){
                    draw(canvas, sPaintBodyFaded, sPtnHash.matcher(mTexts[5]).replaceAll("").
                                    substring(mOverFlowSizeBig * i,
                                            mOverFlowSizeBig * (i + 1)),
                            75, lineCount, mTextHt);
                    lineCount += mTextHt + 2 * mPadding;
                } else {
                    draw(canvas, sPaintBodyFaded,
                            sPtnHash.matcher(mTexts[5]).replaceAll("").
                                    substring(mOverFlowSizeBig * i),
                            75, lineCount, mTextHt);
                    break;
                }
            }

            // Drawn on the top row at the far-side position, joined by " - ".
            draw(canvas, sPaintBodyFaded,
                    sPtnHash.matcher(mTexts[6]).replaceAll("") + " - "
                            + sPtnHash.matcher(mTexts[8]).replaceAll(""),
                        mFarSide, 0, mTextHt);
            if(!mTexts[19].isEmpty()){
                String crossDataBlobs[], crData[];
                // Only the '#' at the start of the whole field is removed before the field is
                // split into entries.
                crossDataBlobs = sPtnHash.matcher(mTexts[19]).replaceAll("").split(";");
                for(int i = 0; i < crossDataBlobs.length; ++i) {
                    // Limit -1 keeps empty parts. Each entry must still have at least four
                    // '|'-separated parts, or reading index 3 throws.
                    crData = crossDataBlobs[i].split("\\|", -1);
                    int lineType = MyOtherUtils.myTrimInt(crData[0]);
                    int delay = MyOtherUtils.myTrimInt(crData[1]);
                    String tName2 = MyOtherUtils.myTrim(crData[2]);
                    String tName3 = MyOtherUtils.myTrim(crData[3]);
                    // Part 0 selects the entry type: 1 and 2 draw "Crossing", 3 and 4 draw
                    // "Overtaken", and 5 and 6 draw "Overtakes". Any other value draws nothing for
                    // that entry.
                    switch (lineType) {
                        case 1:
                        case 2:
                            // Entry i starts below the body at lineCount + mTextHt + 4*mPadding,
                            // stepping 2*(mTextHt + 4*mPadding) per entry. Example: lineCount 0,
                            // mTextHt 20, mPadding 8 and i 1 give 52 + 104 = 156. A divider spans
                            // the full screen width there.
                            canvas.drawLine(0, lineCount+mTextHt + 4 * mPadding +  i *2*(mTextHt + 4 * mPadding) ,
                                    MyOtherUtils.sScreenWidth, lineCount+mTextHt + 4 * mPadding +  i *2*(mTextHt + 4 * mPadding),
                                    sPaintCrossingItalic);
                            draw(canvas, sPaintCrossingItalic, "Crossing", 0,
                                    lineCount+mTextHt + 4 * mPadding + i *2*(mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintCrossingItalic, tName2, 75,
                                    lineCount+mTextHt + 4 * mPadding + i *2*(mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            // The second row of an entry sits mTextHt + 2*mPadding below the first
                            // and holds part 3 at x 0.
                            draw(canvas, sPaintCrossingItalic, tName3, 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding) + mTextHt +  2 * mPadding,
                                    mTextHtSmall);
                            break;

                        case 3:
                        case 4:
                            canvas.drawLine(0, lineCount+mTextHt + 4 * mPadding +  i *2*(mTextHt + 4 * mPadding) ,
                                    MyOtherUtils.sScreenWidth, lineCount+mTextHt + 4 * mPadding +  i *2*(mTextHt + 4 * mPadding),
                                    sPaintOvertakenItalic);
                            draw(canvas, sPaintOvertakenItalic, "Overtaken", 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintOvertakenItalic, tName2, 75,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintOvertakenItalic, tName3, 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding) + mTextHt + 2 * mPadding,
                                    mTextHtSmall);
                            break;
                        case 5:
                        case 6:
                            canvas.drawLine(0, lineCount+mTextHt + 4 * mPadding +  i *2*(mTextHt + 4 * mPadding) ,
                                    MyOtherUtils.sScreenWidth, lineCount+mTextHt + 4 * mPadding +  i *2*(mTextHt + 4 * mPadding),
                                    sPaintOvertakesItalic);
                            draw(canvas, sPaintOvertakesItalic, "Overtakes", 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintOvertakesItalic, tName2, 75,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintOvertakesItalic, tName3, 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding) + mTextHt + 2 * mPadding,
                                    mTextHtSmall);
                            break;
                    }
                }
            }

        } else { // unmarked entries
            // In the unmarked branch the title, field 6 and field 8 are drawn unchanged, but field
            // 5 and field 19 still have a leading '#' removed.
            draw(canvas, sPaintTitle, mTexts[2], 0 , 0, mTextHt);
            int lineCount = 0;
            for(int i = 0; i < 3 ; ++i){
                if(mTexts[5].length() > mOverFlowSizeBig * (i+1) ){
                    draw(canvas, sPaintBody, sPtnHash.matcher(mTexts[5]).replaceAll("").
                                    substring(mOverFlowSizeBig * i,
                                            mOverFlowSizeBig * (i + 1)),
                                    75, lineCount, mTextHt);
                    lineCount += mTextHt + 2 * mPadding;
                } else {
                    draw(canvas, sPaintBody,
                            sPtnHash.matcher(mTexts[5]).replaceAll("").
                                    substring(mOverFlowSizeBig * i),
                            75, lineCount, mTextHt);
                    break;
                }
            }

            draw(canvas, sPaintBody, mTexts[6] + " - " + mTexts[8], mFarSide, 0, mTextHt);
            if(!mTexts[19].isEmpty()){
                String crossDataBlobs[], crData[];
                // The entries are parsed the same way as in the faded branch, with the same
                // four-part requirement.
                crossDataBlobs = sPtnHash.matcher(mTexts[19]).replaceAll("").split(";");
                for(int i = 0; i < crossDataBlobs.length; ++i) {
                    crData = crossDataBlobs[i].split("\\|", -1);
                    int lineType = MyOtherUtils.myTrimInt(crData[0]);
                    int delay = MyOtherUtils.myTrimInt(crData[1]);
                    String tName2 = MyOtherUtils.myTrim(crData[2]);
                    String tName3 = MyOtherUtils.myTrim(crData[3]);
                    // Same types, positions and labels as the faded branch, drawn with the plain
                    // colored paints.
                    switch (lineType) {
                        case 1:
                        case 2:
                            canvas.drawLine(0, lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    MyOtherUtils.sScreenWidth, lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    sPaintCrossing);
                            draw(canvas, sPaintCrossing, "Crossing", 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintCrossing, tName2, 75,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintCrossing, tName3, 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding) + mTextHt + 2 * mPadding,
                                    mTextHtSmall);
                            break;
                        case 3:
                        case 4:
                            canvas.drawLine(0, lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    MyOtherUtils.sScreenWidth, lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    sPaintOvertaken);
                            draw(canvas, sPaintOvertaken, "Overtaken", 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintOvertaken, tName2, 75,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintOvertaken, tName3, 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding) + mTextHt + 2 * mPadding,
                                    mTextHtSmall);
                            break;
                        case 5:
                        case 6:
                            canvas.drawLine(0, lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    MyOtherUtils.sScreenWidth, lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    sPaintOvertakes);
                            draw(canvas, sPaintOvertakes, "Overtakes", 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintOvertakes, tName2, 75,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding),
                                    mTextHtSmall);
                            draw(canvas, sPaintOvertakes, tName3, 0,
                                    lineCount + mTextHt + 4 * mPadding + i * 2 * (mTextHt + 4 * mPadding) + mTextHt + 2 * mPadding,
                                    mTextHtSmall);
                            break;
                    }
                }
            }
        }
    }

    /**
     * x is scaled by sSinglePx and shifted by mPadding, and y is the top of the row, with the
     * baseline placed textHt + mPadding below it. Example: x 75, sSinglePx 2, padding 8 gives 158;
     * y 0 with textHt 21 gives a baseline at 29.
     */
    void draw(Canvas c, TextPaint p,  String s, int x, int y, int textHt){
        c.drawText(s, ((int)(x * MyOtherUtils.sSinglePx)) + mPadding, y + textHt + mPadding, p);
    }


    private String mAddress[] = new String[3];

    private String mIntermediateText;
    private String mHalt[] = new String[5];

}
