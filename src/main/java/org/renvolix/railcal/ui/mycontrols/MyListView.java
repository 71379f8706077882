/*
 * Draws a scrollable, zoomable availability grid with one column per train read from a cursor and
 * one row per date starting today, plus a header band per column and an optional detail circle for
 * one train. initCursor fills many static lists: some are per train, and others are indexed by
 * date, train and class for each journey leg. computeBorders sizes the columns, and drawPics
 * records header and body into Pictures that onDraw replays under the current scroll and zoom. A
 * tap on a column with no data starts FetchInfoTask, which hands one request per date, leg and
 * class to a pool of services; updateAvCal merges replies into the lists and redraws. A tap or
 * long press on a column with data runs expandCol, which toggles its detail view with a short
 * animation. All state is static and shared with the header, date and corner views, and
 * sListSerialNumber lets async work notice that a newer list has replaced the one it started on.
 */
package org.renvolix.railcal.ui.mycontrols;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.AvblService0;
import org.renvolix.railcal.services.AvblService1;
import org.renvolix.railcal.services.AvblService2;
import org.renvolix.railcal.services.AvblService3;
import org.renvolix.railcal.services.AvblService4;
import org.renvolix.railcal.services.AvblService5;
import org.renvolix.railcal.services.AvblService6;
import org.renvolix.railcal.services.AvblService7;
import org.renvolix.railcal.services.AvblService8;
import org.renvolix.railcal.services.AvblService9;
import org.renvolix.railcal.ui.AvCalActivity;
import org.renvolix.railcal.ui.TrainActivity;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** Availability calendar: one column per train, one row per date */
public class MyListView extends View {
	/**
	 * Per-train lists, all indexed by column. initCursor appends exactly one entry to each for
	 * every cursor row, so index i in every list describes the same train.
	 */
	static ArrayList<String> sTrainNumbers;
	static ArrayList<String> sFromStationCodes;
	static ArrayList<String> sThruStationCodes;
	static ArrayList<String> sToStationCodes;
	static ArrayList<Integer> sTrainIDs;
	static ArrayList<Integer> sFromStationIDs;
	static ArrayList<Integer> sThruStationIDs;
	static ArrayList<Integer> sToStationIDs;
	static ArrayList<String> sTrainNames;
	static ArrayList<Byte> sTrainTypes;
	static ArrayList<String> sFares;
	static ArrayList<String> sFromStationNames;
	static ArrayList<String> sThruStationNames;
	static ArrayList<String> sToStationNames;
	/**
	 * Times are split into a day count by dividing by 1440 for the "+N" labels. Leg 1 runs from
	 * sDepTimes1 to sArrTimes1 at the through station, and leg 2 from sDepTimes2 to sArrTimes2.
	 */
	static ArrayList<Short> sDepTimes1;
	static ArrayList<Short> sArrTimes1;
	static ArrayList<Short> sDepTimes2;
	static ArrayList<Short> sArrTimes2;
	static ArrayList<String> sDepPfNums;
	static ArrayList<String> sArrPfNums;
	/**
	 * Day-of-week bit masks; the same cursor columns are ANDed with MyISTTime.getDayOfWeek in
	 * initCursor to decide which dates run.
	 */
	static ArrayList<Short> sDepDaysOfWeek;
	static ArrayList<Short> sArrDaysOfWeek;
	static ArrayList<Short> sKms;
	static ArrayList<Short> sTravelTimes;
	static ArrayList<Short> sNumHalts;
	/**
	 * True while requests for the column are outstanding; drawPic then shades the whole column
	 * with sPaintWait.
	 */
	static ArrayList<Boolean> sWait;
	/**
	 * Number of requests FetchInfoTask.onPostExecute has started for the column minus the replies
	 * updateAvCal has handled; it is incremented per service start and decremented per reply.
	 */
	static ArrayList<Byte> sFetchingInfo;
	/**
	 * Bit flags tested with & and == 3: bit 1 means leg 1 is shown, bit 2 means leg 2, and 3 means
	 * both legs via the through station.
	 */
	static ArrayList<Byte> sJourneyLegs;
	/** Classes to fetch */
	static ArrayList<String> sFetchClasses;
	/** Whether availability info has been received for the train */
	static ArrayList<Boolean> sAvl;
	public static ArrayList<Boolean> sExpanded;
	/**
	 * Seconds since the epoch, either read from the cursor or set to now in updateAvCal;
	 * drawPicHeader multiplies by 1000 before formatting.
	 */
	static ArrayList<Integer> sUpdatedOnNums;
	/**
	 * One digit per class, each an index into sClassAvl, so "25" means SL then 3A; its length is
	 * stored in sNumClasses.
	 */
	static ArrayList<String> sAvlClasses;
	/**
	 * Four floats (x1, y1, x2, y2) of the column's right border line, for the body and the header
	 * respectively; computeBorders rebuilds them whenever the width changes.
	 */
	static ArrayList<ArrayList<Float>> sPtsBorders;
	static ArrayList<ArrayList<Float>> sPtsBordersHeader;
	/**
	 * sDims holds each column's width in unscaled pixels; sCumDims holds the running total, so
	 * sCumDims[i] is the right edge of column i and sCumDims[i-1] its left edge.
	 */
	static ArrayList<Float> sDims;
	static ArrayList<Float> sCumDims;
	static ArrayList<Byte> sNumClasses;
	
	/** <row index (date), <column index (per train), runs or not>> for the first leg.
	Path codes per class: 0 = none; 1, 5..8 = waitlist; 2 = RAC; 3 = available; 4 = not available
	 */
	static ArrayList<ArrayList<Boolean>> sRunDates1;
	/**
	 * True on the 1st, 7th, 13th... running day of leg 1, counting from row 0; only these dates
	 * get a request from FetchInfoTask.
	 */
	static ArrayList<ArrayList<Boolean>> sFetchDates1;
	/**
	 * Indexed [date row][train column][class]; each byte is a code as described above, and the
	 * inner list has sNumClasses entries.
	 */
	static ArrayList<ArrayList<ArrayList<Byte>>> sPaths1;
	/**
	 * Number shown next to each code, such as the waitlist position. It is -2 when no stored path
	 * exists, and -3 to -6 are shown as words by getAvlDet when the code is 4.
	 */
	static ArrayList<ArrayList<ArrayList<Short>>> sAvlDets1;
	/** Same as the first-leg lists, for the second leg */
	static ArrayList<ArrayList<Boolean>> sRunDates2;
	static ArrayList<ArrayList<Boolean>> sFetchDates2;
	static ArrayList<ArrayList<ArrayList<Byte>>> sPaths2;
	static ArrayList<ArrayList<ArrayList<Short>>> sAvlDets2;
	
	/**
	 * Today's date in units of 100000 ms, so one day is 864 units (86,400,000 ms / 100000). Row i
	 * is the date sFirstDateNum + 864 * i.
	 */
	public static Integer sFirstDateNum;
	/**
	 * sPic is the recorded body of the whole grid, replayed by onDraw; sPicCircle is the detail
	 * circle for sCircleIndexSelected.
	 */
	public static Picture sPic;
	public static Picture sPicCircle;
	/**
	 * Header colour per train type, indexed by sTrainTypes like sShortTypes and sLongTypes.
	 */
	public static final int[] sColors = {-8416513, -8416513, -1966080, -16739585, -16739585, -16744690, -8900608,
		-8454089, -5177268, -2621234, -5684224, -11184811, -9699266, -3669902, -8416513, -8416513, -8416513,
		-16740744, -16766977, -7916032, -8416513, -1292282, -8454089, -9961319, -4502784, -41892, -5373736,
		-15019552, -5373736, -5373736, -5373736, -9961319};
	
	/** Text paint for the body */
	public static Paint sPaint;
	/** Background color */
	public static Paint sPaintBkGnd;
	/** Column borders */
	public static Paint sPaintCol;
	/** Row lines */
	public static Paint sPaintRow;
	public static Paint sPaintBorderDivider;//line separating header from datewise list; bottom border of the list
	/**
	 * Marker paints, one per cell state, so drawPic can issue a single drawPoints call per state.
	 */
	public static Paint sPaintNoRun, sPaintWL, sPaintRAC, sPaintAvl, sPaintNavl, sPaintWait, sPaintNoRunEven;
	public static Paint sPaintHeader,sPaintHeaderBk, sPaintSubHeader, sPaintCircle,sPaintSubCircle,sPaintTimeStamp,sPaintFares;
	/** toast can take really long to fade out if number of toasts keep pouring in - so use this variable to allow just one toast at a time */
	static boolean sToastShown = false;
	/**
	 * Pinch zoom factor, kept between 1 and 4 by MyGestureListener2.
	 */
	public static float sScaleFactor = 1f;
	/**
	 * Both arrays are indexed by the train type byte; the short form is used in collapsed headers
	 * and in requests, the long form in expanded headers and the circle.
	 */
	public static final String[] sShortTypes = {"???", "Chn", "Raj", "Shtb", "JShtb", "GR", "Exp", "ACExp", "ACSF", "Spl", "", "Pass", "MEMU", "DEMU", "MMTS", "Del", "Hyd", "Toy", "SKr", "Mail", "Klkt", "Drnt", "Yuva", "Mumb", "SF", "DD", "Prm", "Hms", "Tjs", "Udy", "Ant", "Pune"};
	public static final String[] sLongTypes = {"???", "EMU - Chennai", "Rajdhani", "Shatabdi", "Jan Shatabdi", "Garib Rath", "Mail/Express", "AC Express", "AC SuperFast", "Special", "", "Passenger", "MEMU", "DEMU", "Hyderabad MMTS", "EMU - Delhi", "Hyderabad Suburban", "Hill Train", "Sampark Kranti", "Mail", "EMU - Kolkata", "Duronto", "Yuva", "EMU - Mumbai", "SuperFast", "Double Decker", "Suvidha", "Humsafar", "Tejas", "Uday", "Antyodaya", "EMU - Pune"};
	/**
	 * Two-letter class names indexed by the digits of sAvlClasses; every entry is two characters,
	 * which the fixed-width text layout relies on.
	 */
	public static final String[] sClassAvl = {"II", "2S", "SL", "CC", "EC", "3A", "FC", "2A", "1A", "3E"};
	/**
	 * Quota codes indexed by sQuotaID; the selected one is sent with every request.
	 */
	public static final String[] sQuota = {"GN", "TQ", "PT", "LD", "DF", "FT", "SS", "HO", "HP", "PH", "DP", "YU"};
	/**
	 * "!" separates per-class entries in stored and received path strings.
	 */
	public static final Pattern sPtnExc = Pattern.compile("!");
	public static final Pattern sPtnVowels = Pattern.compile("[aeiou]");
	/**
	 * Removes a trailing " Junction", " Central" or "Terminus" from station names in expanded
	 * headers.
	 */
	public static final Pattern sPtnStnSuffix = Pattern.compile(" Junction$| Central$|Terminus$");
	
	/**
	 * False while initCursor rebuilds the lists; drawPic, drawPicHeader and drawPicCircle return
	 * without drawing until it is set again.
	 */
	public static boolean sDrawReady = false;
	/**
	 * Index of the last loaded page of ten trains; initCursor increments it before use, so the
	 * first call after -1 gives page 0 and list offset 0.
	 */
	public static int sMaxPageNum = -1;
	public static int sQuotaID = 0;//GN
	
	/**
	 * sNumRows is how many date rows are drawn, and sLastRow is the exclusive end row; both equal
	 * sCount unless a date row is selected.
	 */
	public static int sNumRows = 0;
	public static int sLastRow = 0;
	/**
	 * Scroll offsets in screen pixels, clamped in onScroll to 0..sMaxScroll; the maximums are
	 * recomputed when the invalidate handler receives message 1.
	 */
	static float sTotScrollX = 0f;
	static float sTotScrollY = 0f;
	static float sMaxScrollY = 0f;
	static float sMaxScrollX = 0f;
	/**
	 * Text and row metrics set in init. sTextWd is the width of one monospace character, sHt the
	 * row height, sY the text baseline in a row, and sY1 to sY5 and sYY the line offsets for
	 * header and circle text.
	 */
	static float sTextHt = 0, sTextWd = 0, sY = 0, sY1 = 0, sY2 =0, sY3 = 0, sY4 = 0, sY5 = 0, sYY = 0,sHt = 0;
	/**
	 * Detail circle geometry from drawPicCircle; onSingleTapConfirmed reuses it for the hit test.
	 */
	static float sCenterX = 0, sCenterY = 0, sTopY = 0, sCircleRadius = 0;
	/**
	 * Total number of date rows, set to 122 in initCursor.
	 */
	static int sCount = 0;
	/**
	 * Handlers created in init on the constructing thread. Background code such as expandCol posts
	 * to them instead of touching views directly.
	 */
	private static Handler sToastHandler;
	private static Handler sInvalidateHandler;
	
	/**
	 * mDetector handles taps, scrolls and long presses; mDetector2 handles pinch zoom.
	 */
	private GestureDetector mDetector;
	private ScaleGestureDetector mDetector2;
	/**
	 * Column whose detail circle is shown, or -1 for none.
	 */
	public static int sCircleIndexSelected = -1;
	/**
	 * Column and row under the last touch-down, set by getIndexSelected; the column is -1 when the
	 * touch was right of all columns.
	 */
	int mIndexSelected = -1;
	int mRowSelected = -1;
	/**
	 * The most recently constructed instance; static code uses it to reach a Context and to
	 * invalidate.
	 */
	static MyListView sView;
	public static float sListWidth = 0f, sHeaderHt = 0, sUpdatedOnHt = 0;
	static Path sCircleClipPath, sCirclePath, sRevCirclePath;
	/**
	 * Generation counter that initCursor increments for each new list. Tasks and callbacks compare
	 * their saved copy with it and stop if they differ, so replies for an old list never write
	 * into the new lists.
	 */
	static int sListSerialNumber = 0;
	
	/**
	 * Both constructors end in init, which rebuilds the shared static paints, handlers and metrics
	 * and makes this instance sView.
	 */
	public MyListView(Context context) {
        super(context);
        init();
    }
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for(int i = 0; i < attrs.getAttributeCount(); i++) {
		}
		init();
	}
	private void init() {
		// Must run first: every size below is a multiple of MyOtherUtils.sSinglePx.
		MyOtherUtils.setScreenMetrics(getContext());
		sPaint = new Paint();
		sPaintBkGnd = new Paint();
		sPaintCol = new Paint();
		sPaintRow = new Paint();
		sPaintBorderDivider = new Paint();
		sPaintNoRun = new Paint();
		sPaintWL = new Paint();
		sPaintRAC = new Paint();
		sPaintAvl = new Paint();
		sPaintNavl =  new Paint();
		sPaintWait =  new Paint();
		sPaintNoRunEven =  new Paint();
		sPaintHeader =  new Paint();
		sPaintHeaderBk =  new Paint();
		sPaintSubHeader =  new Paint();
		sPaintCircle =  new Paint();
		sPaintSubCircle =  new Paint();
		sPaintTimeStamp =  new Paint();
		sPaintFares = new Paint();
		sPaint.setColor(0xff222222);
		sPaint.setAntiAlias(true);
		sPaint.setTypeface(Typeface.MONOSPACE);
		sPaintBkGnd.setColor(0xffffd7b8);
		sPaintBkGnd.setAlpha(0x00fffff0);
		sPaintCol.setColor(0xff7f0000);
		sPaintCol.setStyle(Paint.Style.STROKE);
		sPaintRow.setColor(0x227f0000);
		sPaintRow.setStyle(Paint.Style.STROKE);
		sPaintBorderDivider.setColor(0xff7f0000);
		sPaintBorderDivider.setAntiAlias(true);
		sPaintBorderDivider.setStyle(Paint.Style.STROKE);
		sPaintNoRun.setColor(0x7faaaaaa);
		sPaintWL.setColor(0xfff49b77);
		sPaintRAC.setColor(0xff9da3f5);
		sPaintAvl.setColor(0xff79f287);
		sPaintNavl.setColor(0xfff2713e);
		sPaintWait.setColor(0x2f000000);
		sPaintNoRunEven.setColor(0xcfffe8d8);
		sPaintHeader.setColor(0xff7f0000);
		sPaintHeader.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintHeader.setTextAlign(Paint.Align.CENTER);
		sPaintHeader.setAntiAlias(true);
		sPaintSubHeader.setColor(0xff7f0000);
		sPaintSubHeader.setTextAlign(Paint.Align.CENTER);
		sPaintSubHeader.setAntiAlias(true);
		sPaintCircle.setColor(0xff7f0000);
		sPaintCircle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		sPaintCircle.setTextAlign(Paint.Align.CENTER);
		sPaintCircle.setAntiAlias(true);
		sPaintSubCircle.setColor(0xff7f0000);
		sPaintSubCircle.setTextAlign(Paint.Align.CENTER);
		sPaintSubCircle.setAntiAlias(true);
		sPaintTimeStamp.setColor(0xffff0000);
		sPaintTimeStamp.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		sPaintTimeStamp.setTextAlign(Paint.Align.CENTER);
		sPaintTimeStamp.setAntiAlias(true);
		sPaintFares.setColor(0xff0000cc);
		sPaintFares.setTypeface(Typeface.MONOSPACE);
		sPaintFares.setTextAlign(Paint.Align.CENTER);
		sPaintFares.setAntiAlias(true);
		// Shows the "message" string of a posted Bundle as a centred long toast. Only the first
		// message after sToastShown is cleared is shown; onSingleTapConfirmed clears it before
		// each new fetch, so a burst of error replies yields one toast.
		sToastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				if (!sToastShown) {
					sToastShown = true;
					Toast t = Toast.makeText(sView.getContext(), b.getString("message"), Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
		};
		// Message 1 also resizes the layouts and recomputes scroll limits; any message redraws the
		// list, header and date views.
		sInvalidateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					//resize the list, header, date and corner views to the current scale
					ViewGroup.LayoutParams params = getLayoutParams();
					// The scaled width of the list plus two pixels of border, never less than the
					// screen width, is applied to both the list and the header.
					int wd = (int)(sListWidth + MyOtherUtils.sSinglePx * 2);
					params.width = (int)Math.max(wd * sScaleFactor, MyOtherUtils.sScreenWidth);
					setLayoutParams(params);
					params = MyHeaderView.sView.getLayoutParams();
					params.width = (int)Math.max(wd * sScaleFactor, MyOtherUtils.sScreenWidth);
					params.height = (int)(sHeaderHt * sScaleFactor);
					MyHeaderView.sView.setLayoutParams(params);
					params = MyDateView.sView.getLayoutParams();
					// The date and corner views scale with the zoom, so their widths are
					// MyDateView.sDateWidth times the scale.
					params.width =(int)(MyDateView.sDateWidth * sScaleFactor);
					MyDateView.sView.setLayoutParams(params);
					params = MyCornerView.sView.getLayoutParams();
					params.width =(int)(MyDateView.sDateWidth * sScaleFactor);
					params.height = (int)(sHeaderHt * sScaleFactor);
					MyCornerView.sView.setLayoutParams(params);
					ViewGroup.LayoutParams cornerParams = params;
					//spinners take the corner's width and half its height
					View spinner = MyCornerView.sView.findViewById(R.id.filter_spinner);
					params = spinner.getLayoutParams();
					params.width = (int)(cornerParams.width - 2 * MyOtherUtils.sSinglePx * sScaleFactor);
					params.height = (int)(cornerParams.height * 0.5);
					spinner.setLayoutParams(params);
					spinner = MyCornerView.sView.findViewById(R.id.quota_spinner);
					params = spinner.getLayoutParams();
					params.width = (int)(cornerParams.width - 2 * MyOtherUtils.sSinglePx * sScaleFactor);
					params.height = (int)(cornerParams.height * 0.5);
					spinner.setLayoutParams(params);
					// Visible width is the screen less 90 sSinglePx units, scaled. For example, wd
					// 1000, scale 1, screen 720 and sSinglePx 2 give 1000 - (720 - 180) = 460 as
					// the right scroll limit.
					sMaxScrollX = Math.max(0, wd * sScaleFactor - (MyOtherUtils.sScreenWidth - MyOtherUtils.sSinglePx * 90 * sScaleFactor));
					// Vertical limit works the same way from the body height sHt * sNumRows,
					// scaled, with 90 + 72 sSinglePx units subtracted from the screen height.
					sMaxScrollY = Math.max(0, sHt * sNumRows * sScaleFactor - (MyOtherUtils.sScreenHeight - (MyOtherUtils.sSinglePx * (90 + 72)) * sScaleFactor));
				}
				sView.invalidate();
				MyHeaderView.sView.invalidate();
				MyDateView.sView.invalidate();
			}
		};
		// Static drawing and handler code refers to this instance from now on.
		sView = this;
		sCircleIndexSelected = mIndexSelected = -1;
		// Header is 70 units tall; the line drawn at sUpdatedOnHt (56 units) separates the last
		// header text line.
		sHeaderHt = MyOtherUtils.sSinglePx * 70;
		sUpdatedOnHt = MyOtherUtils.sSinglePx * 56;
		// At least one pixel, so grid lines stay visible on low-density screens.
		sPaintCol.setStrokeWidth(Math.max(1, MyOtherUtils.sSinglePx * .5f));
		sPaintRow.setStrokeWidth(Math.max(1, MyOtherUtils.sSinglePx * .5f));
        sPaintBorderDivider.setStrokeWidth(MyOtherUtils.sSinglePx * 2);
		sPaint.setTextSize(MyOtherUtils.sSinglePx * 10);
		// With a 14-unit stroke each drawn point becomes a block that fills most of the 17-unit
		// row.
		sPaintNoRun.setStrokeWidth(MyOtherUtils.sSinglePx * 14);
		sPaintWL.setStrokeWidth(MyOtherUtils.sSinglePx * 14);
        sPaintRAC.setStrokeWidth(MyOtherUtils.sSinglePx * 14);
        sPaintAvl.setStrokeWidth(MyOtherUtils.sSinglePx * 14);
        sPaintNavl.setStrokeWidth(MyOtherUtils.sSinglePx * 14);
        sPaintNoRunEven.setStrokeWidth(MyOtherUtils.sSinglePx * 14);
		sPaintHeader.setTextSize(MyOtherUtils.sSinglePx * 10);
		sPaintSubHeader.setTextSize(MyOtherUtils.sSinglePx * 8);
		if (MyOtherUtils.sLargeScreen) sPaintCircle.setTextSize(MyOtherUtils.sSinglePx * 16);
		else sPaintCircle.setTextSize(MyOtherUtils.sSinglePx * 14);
		sPaintSubCircle.setTextSize(MyOtherUtils.sSinglePx * 14);
        sPaintTimeStamp.setTextSize(MyOtherUtils.sSinglePx * 10);
		sPaintFares.setTextSize(MyOtherUtils.sSinglePx * 10);
		Rect bounds = new Rect();
		// sTextWd is the width of a space; in the monospace typeface every character has this
		// width, so it is the step used to place markers under class labels.
		sPaint.getTextBounds("W", 0, 1, bounds);
		sTextWd = sPaint.measureText(" ");
		sTextHt = bounds.height() + 1;
		// Row height: 17 units plus one pixel.
		sHt = MyOtherUtils.sSinglePx * 17 + 1;
		// Baseline that centres the text vertically: with sHt 18 and sTextHt 8 it is 18 - 5 = 13.
		sY = sHt - (sHt - sTextHt)/2;
		sY1 = MyOtherUtils.sSinglePx * 5;
		sY2 = MyOtherUtils.sSinglePx * 15;
		sY3 = MyOtherUtils.sSinglePx * 25;
		sY4 = MyOtherUtils.sSinglePx * 35;
		sY5 = MyOtherUtils.sSinglePx * 49;
		sYY = MyOtherUtils.sSinglePx * 20;
		mDetector = new GestureDetector(getContext(), new MyGestureListener());
		mDetector2 = new ScaleGestureDetector(getContext(), new MyGestureListener2());
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// When hardware accelerated and no layer is set yet, a software layer is requested, so
		// recorded Pictures and the circle clip path are replayed in software.
		if(isHardwareAccelerated() && getLayerType() == LAYER_TYPE_NONE) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
        // Nothing is drawn until drawPics has recorded a body picture.
        if (sPic != null) {
        	canvas.save();
            // Translation comes before scaling, so the scroll offsets are in screen pixels while
            // the picture is in unscaled pixels.
            if (sTotScrollX != 0 || sTotScrollY != 0) canvas.translate(-sTotScrollX, -sTotScrollY);
            canvas.scale(sScaleFactor,sScaleFactor);
            sPic.draw(canvas);
            // Restored so the circle below is neither scrolled nor zoomed.
            canvas.restore();
            if (sCircleIndexSelected != -1 && sPicCircle != null) {
            	// Moves left by the scaled date column width; onSingleTapConfirmed adds the same
            	// width to tap positions before testing the circle.
            	canvas.translate(-MyDateView.sDateWidth * sScaleFactor, 0);
            	// Clip radius is two units larger than the drawn circle, so its border stroke is
            	// not cut off.
            	canvas.clipPath(sCircleClipPath);
            	sPicCircle.draw(canvas);
            }
        }
    }
	/**
	 * Draws one faint horizontal line at the top of every row, and a thicker line at the bottom of
	 * the last row.
	 */
	static void drawLines(Canvas canvas) {
    	// Four floats (x1, y1, x2, y2) per line, as Canvas.drawLines expects.
    	float[] pts = new float[sNumRows * 4];//points of the horizontal row lines
    	for(int row = 0; row < sNumRows; row++) {
    		pts[4*row + 0] = 0;
    		pts[4*row + 1] = row * sHt;
    		pts[4*row + 2] = sListWidth;
    		pts[4*row + 3] = row * sHt;
    	}
    	canvas.drawLines(pts, sPaintRow);
    	canvas.drawLine(0, sNumRows * sHt, sListWidth, sNumRows * sHt, sPaintBorderDivider);
	}
	/**
	 * Draws the line under the text band at sUpdatedOnHt and the thicker divider at the header's
	 * bottom edge.
	 */
	static void drawLinesHeader(Canvas canvas) {
    	canvas.drawLine(0, sUpdatedOnHt, sListWidth, sUpdatedOnHt, sPaintCol);
    	canvas.drawLine(0, sHeaderHt, sListWidth, sHeaderHt, sPaintBorderDivider);
	}
	/**
	 * Records one animation frame of the header from the three pictures prepared by preparePics,
	 * then hands it to MyHeaderView. The layout is explained in drawPics(ArrayList, int, float)
	 * below.
	 */
	public static synchronized void drawPicsHeader(ArrayList<Picture> pics, int indexShort, float distFactor) {
    	Picture pic = new Picture();
    	Canvas canvas = pic.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
    	drawLinesHeader(canvas);
    	pics.get(0).draw(canvas);
		// Moves to the left edge of the reshaped column: the right edge of the previous column, or
		// 0 for column 0. Only the reshaped column's width changes, so this edge is the same
		// before and after.
		if (indexShort > 0) canvas.translate(sCumDims.get(indexShort - 1), 0);
		canvas.scale(distFactor, 1);//shrink/expand x-axis of the reshaped column
    	pics.get(1).draw(canvas);
		// Applied in scaled space, so this moves right by the new width times distFactor, the
		// column's current on-screen width; later columns follow it directly.
		canvas.translate(sDims.get(indexShort), 0);
		// Undoes the stretch, so the columns after the reshaped one keep their normal widths.
		canvas.scale(1/distFactor, 1);
    	pics.get(2).draw(canvas);
		pic.endRecording();
		// MyHeaderView replays this picture; the assignment happens only after recording is
		// finished.
		MyHeaderView.sPic = pic;
    	System.gc();
	}
	/** Uses the stored pictures for a smooth shrink/expand animation of one column
	 * @param pics contains a ArrayList containing 0: header before, 1: header at, 2: header after ... 3: body before, 4: body at, 5: body after
	 * @param indexShort index of the column being reshaped
	 * @param distFactor factor by which the column is being shrunk / expanded */
	public static synchronized void drawPics(ArrayList<Picture> pics, int indexShort, float distFactor) {
    	// Frame layout: grid lines and the columns before the index at the origin; the reshaped
    	// column stretched by distFactor at its left edge; and the later columns right after its
    	// current width.
    	Picture pic = new Picture();
    	Canvas canvas = pic.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
		drawLines(canvas);
    	pics.get(3).draw(canvas);
		// Same positioning as in the header frame above, using the body pictures 3 to 5.
		if (indexShort > 0) canvas.translate(sCumDims.get(indexShort - 1), 0);
		canvas.scale(distFactor, 1);//shrink/expand x-axis of the reshaped column
    	pics.get(4).draw(canvas);
		canvas.translate(sDims.get(indexShort), 0);
		canvas.scale(1/distFactor, 1);
    	pics.get(5).draw(canvas);
		pic.endRecording();
		// onDraw picks up the new frame at the next invalidate; myInvalidatePartial in expandCol
		// requests it.
		sPic = pic;
    	System.gc();
	}
	/** Creates 6 pictures, to be used later to process different columns with the limited memory there is - 3 each for header (called as indices 0..2), and body (called as indices 3..5) */
	public static ArrayList<Picture> preparePics(int index) {
		// Called after computeBorders has set the new width of column index, so all six pictures
		// use the new widths.
		int i;
		Picture picHeaderBefore = new Picture(), picHeaderAt = new Picture(), picHeaderAfter = new Picture(), picBodyBefore = new Picture(), picBodyAt = new Picture(), picBodyAfter = new Picture();
		Canvas canvasHeaderBefore = picHeaderBefore.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
		canvasHeaderBefore.save();
		Canvas canvasHeaderAt = picHeaderAt.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
		canvasHeaderAt.save();
		Canvas canvasHeaderAfter = picHeaderAfter.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
		canvasHeaderAfter.save();
		Canvas canvasBodyBefore = picBodyBefore.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
		canvasBodyBefore.save();
		Canvas canvasBodyAt = picBodyAt.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
		canvasBodyAt.save();
		Canvas canvasBodyAfter = picBodyAfter.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
		canvasBodyAfter.save();
		// Each column goes into exactly one of three groups, and each group's canvas moves right
		// by the column's width after drawing it. Each group therefore starts at its own origin 0;
		// drawPics places the groups later.
		for (i=0;i<sDims.size();++i) {
			if (i < index) {
				drawPicHeader(i, canvasHeaderBefore);
				drawPic(i, canvasBodyBefore);
				canvasHeaderBefore.translate(sDims.get(i), 0);
				canvasBodyBefore.translate(sDims.get(i), 0);
			} else if (i == index) {
				drawPicHeader(i, canvasHeaderAt);
				drawPic(i, canvasBodyAt);
				canvasHeaderAt.translate(sDims.get(i), 0);
				canvasBodyAt.translate(sDims.get(i), 0);
			} else if (i > index) {
				drawPicHeader(i, canvasHeaderAfter);
				drawPic(i, canvasBodyAfter);
				canvasHeaderAfter.translate(sDims.get(i), 0);
				canvasBodyAfter.translate(sDims.get(i), 0);
			}
		}
		// Balances the save calls above, undoing the column translations before recording ends.
		canvasHeaderBefore.restore();
		canvasHeaderAt.restore();
		canvasHeaderAfter.restore();
		canvasBodyBefore.restore();
		canvasBodyAt.restore();
		canvasBodyAfter.restore();
		picHeaderBefore.endRecording();
		picHeaderAt.endRecording();
		picHeaderAfter.endRecording();
		picBodyBefore.endRecording();
		picBodyAt.endRecording();
		picBodyAfter.endRecording();
    	// Order matters: drawPicsHeader uses indices 0 to 2 and drawPics uses 3 to 5.
    	ArrayList<Picture> pics = new ArrayList<Picture>(6);
    	pics.add(picHeaderBefore);
    	pics.add(picHeaderAt);
    	pics.add(picHeaderAfter);
    	pics.add(picBodyBefore);
    	pics.add(picBodyAt);
    	pics.add(picBodyAfter);
    	return pics;
	}
	/**
	 * Draws the grid lines, then every column left to right, moving the canvas right by each
	 * column's width; each column draws in its own coordinates from 0 to its width.
	 */
	public static synchronized void drawPics(Canvas canvas) {
		drawLines(canvas);
		int i;
		for (i=0;i<sDims.size();++i) {
			drawPic(i, canvas);
			canvas.translate(sDims.get(i), 0);
		}
	}
	/**
	 * Header counterpart of drawPics(Canvas): divider lines, then every column's header side by
	 * side.
	 */
	public static synchronized void drawPicsHeader(Canvas canvas) {
		drawLinesHeader(canvas);
		int i;
		for (i=0;i<sDims.size();++i) {
			drawPicHeader(i, canvas);
			canvas.translate(sDims.get(i), 0);
		}
	}
	/**
	 * Records the header (5 rows tall) and the full body, then publishes both. The views keep
	 * replaying the previous pictures until these assignments, so they never see a picture still
	 * being recorded.
	 */
	public static synchronized void drawPics() {
		Picture picHeader = new Picture();
    	Canvas canvas = picHeader.beginRecording((int)sListWidth, (int)(sHt * 5));
		drawPicsHeader(canvas);
		picHeader.endRecording();
		
		Picture picBody = new Picture();
    	canvas = picBody.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
		drawPics(canvas);
		picBody.endRecording();
		MyHeaderView.sPic = picHeader;
		sPic = picBody;
    	System.gc();
	}
	/** Draws body column indexShort */
	public static void drawPic(int indexShort, Canvas canvas) {
		// Lists may be half-built during initCursor, so nothing is drawn then.
		if (!sDrawReady) return;
		// When a date row is selected in the activity, drawing starts at that row and shifts it to
		// the top; otherwise it starts at row 0.
		int rowIndexSelected = 0;
		 if (AvCalActivity.sAvCalActivity.mDateRowSelected != -1) rowIndexSelected = AvCalActivity.sAvCalActivity.mDateRowSelected;
		String fullAvl;
		ArrayList<Float> ptsNoRun = new ArrayList<Float>(), ptsWL = new ArrayList<Float>(), ptsRAC = new ArrayList<Float>(), ptsAvl = new ArrayList<Float>(), ptsNavl = new ArrayList<Float>(), ptsNoRunEven = new ArrayList<Float>();
		// Each class cell adds its marker to the list of the matching state; addPoints decides
		// which.
		for (int row = rowIndexSelected; row < sLastRow; ++row) {
			try {
				// The try sits outside the class loop, so an index out of range ends only the
				// current row.
				for (int col = 0; col < sPaths1.get(row).get(indexShort).size(); ++col) addPoints(ptsNoRunEven, ptsNoRun, ptsWL, ptsRAC, ptsAvl, ptsNavl, row, rowIndexSelected, indexShort, col);
			} catch(Exception e) {/*rest of this row is skipped*/}
		}

		// The collapsed label text is the same on every row, so it is built once.
		fullAvl = getFullAvl(indexShort);
		// Lists are converted to float arrays and drawn one state at a time. Each state's paint
		// colour applies to all of its points.
		canvas.drawPoints(MyOtherUtils.myToArray(ptsNoRun), sPaintNoRun);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsWL), sPaintWL);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsRAC), sPaintRAC);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsAvl), sPaintAvl);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsNavl), sPaintNavl);
		// Expanded columns show each row's own codes and numbers; collapsed columns repeat the
		// class names over the coloured markers.
		if (sExpanded.get(indexShort)) for (int row = rowIndexSelected; row < sLastRow; ++row) canvas.drawText(getFullAvlDet(row, indexShort), 0, sY + sHt * (row - rowIndexSelected), sPaint);
		else for (int row = rowIndexSelected; row < sLastRow; ++row) canvas.drawText(fullAvl, 0, sY + sHt * (row - rowIndexSelected), sPaint);
		// Drawn after the text, so rows where neither leg runs are covered by this nearly opaque
		// colour and hide their labels.
		canvas.drawPoints(MyOtherUtils.myToArray(ptsNoRunEven), sPaintNoRunEven);
		// Right border of the column, from computeBorders.
		canvas.drawLines(MyOtherUtils.myToArray(sPtsBorders.get(indexShort)), sPaintCol);
		// Translucent overlay over the full column height while requests are pending.
		if (sWait.get(indexShort)) {
			canvas.drawRect(0, 0, sDims.get(indexShort), sNumRows * sHt, sPaintWait); 
		}
	}
	/**
	 * Building requests reads many lists, so it runs in an AsyncTask; onPostExecute starts the
	 * services on the UI thread.
	 */
	public void fetchInfo(int listSerialNumber, int indexSelected) {
		new FetchInfoTask(listSerialNumber, indexSelected).execute();
	}
	/**
	 * Loads one page of trains from the cursor. Page 0 replaces all lists with new ones and
	 * increments sListSerialNumber; later pages append columns at offset sMaxPageNum * 10. It ends
	 * by sizing all columns, recording pictures and posting a full relayout.
	 */
	public static void initCursor(Cursor cursor) {
		// A null cursor leaves every list and counter as it was, including sMaxPageNum.
		if (cursor == null) return;
		int i, j;
		int count = cursor.getCount();
		// 61 * 2 = 122 date rows, from today onward.
		sCount = 61 * 2;
		// Date labels are rebuilt on every page; every train of a page writes the same label for
		// each row.
		MyDateView.sView.mDateDesc = new String[sCount];
		// Blocks drawing until the loop below has finished appending.
		sDrawReady = false;
		
		sFirstDateNum = (int)(MyISTTime.getTodaysDate().getTime() / 100000);
		sNumRows = sCount;
		sLastRow = sCount;
		// A selected date row limits drawing to at most 21 rows. For example, row 110 gives
		// sLastRow = min(122, 131) = 122 and sNumRows = 12.
		int rowIndexSelected = AvCalActivity.sAvCalActivity.mDateRowSelected;
		if (rowIndexSelected != -1) {
			sLastRow = Math.min(sCount, rowIndexSelected + 21);
			sNumRows = sLastRow - rowIndexSelected;
		}
		// Pages hold ten trains: page 0 starts at column 0, page 1 at column 10, and so on.
		sMaxPageNum++;
		int listOffset = (sMaxPageNum * 10);
		
		// First page of a new list: the scroll resets, cached date pictures are dropped, and every
		// list is allocated empty. The older list's async work sees the new serial number and
		// stops.
		if (listOffset == 0) {
			sListSerialNumber++;
    		MyListView.sTotScrollX = 0;
        	MyListView.sTotScrollY = 0;
        	if (MyDateView.sPic != null) MyDateView.sPic = null;
			sTrainNumbers = new ArrayList<String>(count);
	    	sFromStationCodes = new ArrayList<String>(count);
	    	sThruStationCodes = new ArrayList<String>(count);
	    	sToStationCodes = new ArrayList<String>(count);
	    	sTrainIDs = new ArrayList<Integer>(count);
	    	sFromStationIDs = new ArrayList<Integer>(count);
	    	sThruStationIDs = new ArrayList<Integer>(count);
	    	sToStationIDs = new ArrayList<Integer>(count);
	    	sTrainNames = new ArrayList<String>(count);
	    	sTrainTypes = new ArrayList<Byte>(count);
	    	sFares = new ArrayList<String>(count);
	    	sFromStationNames = new ArrayList<String>(count);
	    	sThruStationNames = new ArrayList<String>(count);
	    	sToStationNames = new ArrayList<String>(count);
	    	sDepTimes1 = new ArrayList<Short>(count);
	    	sArrTimes1 = new ArrayList<Short>(count);
	    	sDepTimes2 = new ArrayList<Short>(count);
	    	sArrTimes2 = new ArrayList<Short>(count);
	    	sDepPfNums = new ArrayList<String>(count);
	    	sArrPfNums = new ArrayList<String>(count);		
	    	sDepDaysOfWeek = new ArrayList<Short>(count);
	    	sArrDaysOfWeek = new ArrayList<Short>(count);
	    	sKms = new ArrayList<Short>(count);
	    	sTravelTimes = new ArrayList<Short>(count);
	    	sNumHalts = new ArrayList<Short>(count);
	    	sWait = new ArrayList<Boolean>(count);
	    	sFetchingInfo = new ArrayList<Byte>(count);
	    	sJourneyLegs = new ArrayList<Byte>(count);
	    	sFetchClasses = new ArrayList<String>(count);
	    	sAvl = new ArrayList<Boolean>(count);
	    	sExpanded = new ArrayList<Boolean>(count);
	    	sUpdatedOnNums = new ArrayList<Integer>(count);
	    	sAvlClasses = new ArrayList<String>(count);
	    	sPtsBorders = new ArrayList<ArrayList<Float>>(count);
	    	sPtsBordersHeader = new ArrayList<ArrayList<Float>>(count);
	    	sDims = new ArrayList<Float>(count);
	    	sCumDims = new ArrayList<Float>(count);
	    	sNumClasses = new ArrayList<Byte>(count);
	    	sRunDates1 = new ArrayList<ArrayList<Boolean>>(sCount);
	    	sFetchDates1 = new ArrayList<ArrayList<Boolean>>(sCount);
	    	sPaths1 = new ArrayList<ArrayList<ArrayList<Byte>>>(sCount);
	    	sAvlDets1 = new ArrayList<ArrayList<ArrayList<Short>>>(sCount);
	    	sRunDates2 = new ArrayList<ArrayList<Boolean>>(sCount);
	    	sFetchDates2 = new ArrayList<ArrayList<Boolean>>(sCount);
	    	sPaths2 = new ArrayList<ArrayList<ArrayList<Byte>>>(sCount);
	    	sAvlDets2 = new ArrayList<ArrayList<ArrayList<Short>>>(sCount);
		} else {
			// Later pages keep the existing columns and only reserve room for the new ones.
			sTrainNumbers.ensureCapacity(listOffset + count);
	    	sFromStationCodes.ensureCapacity(listOffset + count);
	    	sThruStationCodes.ensureCapacity(listOffset + count);
	    	sToStationCodes.ensureCapacity(listOffset + count);
	    	sTrainIDs.ensureCapacity(listOffset + count);
	    	sFromStationIDs.ensureCapacity(listOffset + count);
	    	sThruStationIDs.ensureCapacity(listOffset + count);
	    	sToStationIDs.ensureCapacity(listOffset + count);
	    	sTrainNames.ensureCapacity(listOffset + count);
	    	sTrainTypes.ensureCapacity(listOffset + count);
	    	sFares.ensureCapacity(listOffset + count);
	    	sFromStationNames.ensureCapacity(listOffset + count);
	    	sThruStationNames.ensureCapacity(listOffset + count);
	    	sToStationNames.ensureCapacity(listOffset + count);
	    	sDepTimes1.ensureCapacity(listOffset + count);
	    	sArrTimes1.ensureCapacity(listOffset + count);
	    	sDepTimes2.ensureCapacity(listOffset + count);
	    	sArrTimes2.ensureCapacity(listOffset + count);
	    	sDepPfNums.ensureCapacity(listOffset + count);
	    	sArrPfNums.ensureCapacity(listOffset + count);
	    	sDepDaysOfWeek.ensureCapacity(listOffset + count);
	    	sArrDaysOfWeek.ensureCapacity(listOffset + count);
	    	sKms.ensureCapacity(listOffset + count);
	    	sTravelTimes.ensureCapacity(listOffset + count);
	    	sNumHalts.ensureCapacity(listOffset + count);	
	    	sWait.ensureCapacity(listOffset + count);
	    	sFetchingInfo.ensureCapacity(listOffset + count);
	    	sJourneyLegs.ensureCapacity(listOffset + count);
	    	sFetchClasses.ensureCapacity(listOffset + count);
	    	sAvl.ensureCapacity(listOffset + count);
	    	sExpanded.ensureCapacity(listOffset + count);
	    	sUpdatedOnNums.ensureCapacity(listOffset + count);
	    	sAvlClasses.ensureCapacity(listOffset + count);	    	
	    	sPtsBorders.ensureCapacity(listOffset + count);
	    	sPtsBordersHeader.ensureCapacity(listOffset + count);
	    	sDims.ensureCapacity(listOffset + count);
	    	sCumDims.ensureCapacity(listOffset + count);
	    	sNumClasses.ensureCapacity(listOffset + count);
		}
		int arrIndexTrains, trainInPage = 0, runDayCount;
        String fetchClasses;
		// One pass per cursor row. Every per-train list gets one entry, and every date row gets
		// one entry per train, at index listOffset + trainInPage.
		cursor.moveToFirst();
		try {
			while (!cursor.isAfterLast()) {
				sTrainIDs.add(cursor.getInt(cursor.getColumnIndex( "TrainID" )));
				sTrainNumbers.add(cursor.getString(cursor.getColumnIndex( "TrainNumber" )));
				sTrainNames.add(cursor.getString(cursor.getColumnIndex( "TrainName" )));
				sTrainTypes.add((byte)cursor.getShort(cursor.getColumnIndex( "TrainType" )));
				fetchClasses = cursor.getString(cursor.getColumnIndex( "FetchClasses" ));
				sFetchClasses.add(fetchClasses);
				
				sAvlClasses.add(cursor.getString(cursor.getColumnIndex( "AvlClasses" )));
				// Number of classes equals the number of digits in AvlClasses; it sets the length
				// of every per-class list for this train.
				sNumClasses.add((byte)(cursor.getString(cursor.getColumnIndex( "AvlClasses" )).length()));
				sFares.add(cursor.getString(cursor.getColumnIndex( "Fares" )));
				
				sUpdatedOnNums.add(cursor.getInt(cursor.getColumnIndex( "UpdatedOnNum" )));
				sFromStationIDs.add(cursor.getInt(cursor.getColumnIndex( "TrainFromStationID" )));
				sFromStationCodes.add(cursor.getString(cursor.getColumnIndex( "TrainFromStationCode" )));
				sFromStationNames.add(cursor.getString(cursor.getColumnIndex( "TrainFromStationName" )));
				sThruStationIDs.add(cursor.getInt(cursor.getColumnIndex( "TrainThruStationID" )));
				sThruStationCodes.add(cursor.getString(cursor.getColumnIndex( "TrainThruStationCode" )));
				sThruStationNames.add(cursor.getString(cursor.getColumnIndex( "TrainThruStationName" )));
				sToStationIDs.add(cursor.getInt(cursor.getColumnIndex( "TrainToStationID" )));
				sToStationCodes.add(cursor.getString(cursor.getColumnIndex( "TrainToStationCode" )));
				sToStationNames.add(cursor.getString(cursor.getColumnIndex( "TrainToStationName" )));
				sDepTimes1.add(cursor.getShort(cursor.getColumnIndex( "FromDepTime" )));
				sDepPfNums.add(cursor.getString(cursor.getColumnIndex( "FromPFNum" )));
				sDepDaysOfWeek.add(cursor.getShort(cursor.getColumnIndex( "FromDaysOfWeek" )));
				sArrTimes1.add(cursor.getShort(cursor.getColumnIndex( "ThruArrTime" )));
				sDepTimes2.add(cursor.getShort(cursor.getColumnIndex( "ThruDepTime" )));
				sArrTimes2.add(cursor.getShort(cursor.getColumnIndex( "ToArrTime" )));
				sArrPfNums.add(cursor.getString(cursor.getColumnIndex( "ToPFNum" )));
				sArrDaysOfWeek.add(cursor.getShort(cursor.getColumnIndex( "ToDaysOfWeek" )));
				sJourneyLegs.add((byte)cursor.getShort(cursor.getColumnIndex( "JourneyLegs" )));
				sKms.add(cursor.getShort(cursor.getColumnIndex( "Km" )));
				sTravelTimes.add(cursor.getShort(cursor.getColumnIndex( "TravelTime" )));
				sNumHalts.add(cursor.getShort(cursor.getColumnIndex( "NumHalts" )));
				// New columns start idle, collapsed and with no fetched availability, so a first
				// tap fetches instead of expanding.
				sWait.add(false);
				sFetchingInfo.add((byte)0);
		        sAvl.add(false);
		        sExpanded.add(false);
		        // Empty until computeBorders fills them with the border endpoints.
		        sPtsBorders.add(new ArrayList<Float>(4));//x1, y1 topleft; x2, y2 btmright
		        sPtsBordersHeader.add(new ArrayList<Float>(4));//x1, y1 topleft; x2, y2 btmright
		    	// Placeholder so that set() in computeBorders has an index to replace.
		    	sDims.add(0f);//provisional dim, recomputed by computeBorders
		    	sCumDims.add(0f);
		        
		        // Global column index; per-date inner lists are appended in the same train order,
		        // so this index also selects the train in sPaths1.get(row).
		        arrIndexTrains = listOffset + trainInPage;
		        // Width is measured now from the collapsed class labels; the list-wide cumulative
		        // widths come after the loop with computeBorders(-1).
		        computeBorders(arrIndexTrains);//provisional dimension with which drawing of rows AND columns is possible
	        	JSONArray pathCodes1, pathCodes2;
				// Days between the first date of the stored path and today, in the 864-per-day
				// units. For example, a path stored 2 days ago gives dayDelta -2, so row 0 reads
				// stored element 2.
				int dayDelta = (cursor.getInt(cursor.getColumnIndex( "PathFirstDateNum" )) - sFirstDateNum) / 864;
				
				// Counted separately for each leg, so the every-sixth-day fetch pattern starts at
				// each leg's own first running day.
				runDayCount = 0;//number of running days so far
				short daysOfWeek1 = cursor.getShort(cursor.getColumnIndex( "FromDaysOfWeek" ));
				short daysOfWeek2 = cursor.getShort(cursor.getColumnIndex( "ThruDaysOfWeek" ));
				int runDateFrom = cursor.getInt(cursor.getColumnIndex( "RunDateFromNum" ));
				int runDateTo = cursor.getInt(cursor.getColumnIndex( "RunDateToNum" ));
				int dayOfWeek, dateVal;
				long timeVal;
	        	pathCodes1 = new JSONArray(cursor.getString(cursor.getColumnIndex( "Path1" )));
				pathCodes2 = new JSONArray(cursor.getString(cursor.getColumnIndex( "Path2" )));
				// Leg 1: one entry per date row for run flags, fetch flags, codes and numbers.
				for (i=0; i<sCount;++i) {
					// dateVal is in 100000 ms units for the range checks; timeVal is the same
					// instant in ms for formatting and weekday lookup.
					dateVal = sFirstDateNum + 864*i;
					timeVal = 100000L * (sFirstDateNum 
			        	 + 864*i);
					MyDateView.sView.mDateDesc[i] = MyISTTime.convertFormat(timeVal, "EEE-MMM dd");
					//set up runDates, fetchDates, paths and avldets rows with the first train of the page
					if (trainInPage == 0) {
						if (listOffset == 0) {
							sRunDates1.add(new ArrayList<Boolean>(count));
							sFetchDates1.add(new ArrayList<Boolean>(count));
							sPaths1.add(new ArrayList<ArrayList<Byte>>(count));
							sAvlDets1.add(new ArrayList<ArrayList<Short>>(count));
						} else {
							sRunDates1.get(i).ensureCapacity(listOffset + count);
							sFetchDates1.get(i).ensureCapacity(listOffset + count);
							sPaths1.get(i).ensureCapacity(listOffset + count);
							sAvlDets1.get(i).ensureCapacity(listOffset + count);
						}
					}
					// A zero bound means no limit on that side; dates outside the train's run
					// period neither run nor get fetched.
					if (runDateFrom != 0 && dateVal < runDateFrom ) {
						sRunDates1.get(i).add(false);
						sFetchDates1.get(i).add(false);
					} else if (runDateTo!=0 && dateVal > runDateTo) {
						sRunDates1.get(i).add(false);
						sFetchDates1.get(i).add(false);
					} else {
						dayOfWeek = MyISTTime.getDayOfWeek(timeVal);
						// The weekday bit from MyISTTime.getDayOfWeek must appear in the train's
						// leg-1 mask.
						if ((dayOfWeek & daysOfWeek1) != 0) { 
							sRunDates1.get(i).add(true);
							runDayCount++;
							//fetch every 6th running day
							if (runDayCount % 6 != 1) sFetchDates1.get(i).add(false);
							else sFetchDates1.get(i).add(true);
						}
						else {
							sRunDates1.get(i).add(false);
							sFetchDates1.get(i).add(false);
						}
					}
					String paths1;
					// Dates beyond the stored path (or a path that is empty) fall back to null,
					// which is filled with code 0 and -2 below.
					if(pathCodes1.length() > 0 && i-dayDelta < pathCodes1.length()) paths1 = pathCodes1.getString(i-dayDelta);
					else paths1 = null;
					// Appended in train order, so it lands at index arrIndexTrains for this row.
					sPaths1.get(i).add(new ArrayList<Byte>());
					sAvlDets1.get(i).add(new ArrayList<Short>());
					// No stored data: every class gets code 0 (shown as the plain class name) and
					// number -2.
					if (paths1 == null) {
						for ( j = 0; j < sNumClasses.get(arrIndexTrains); ++j) {//adding code for each class
							sPaths1.get(i).get(arrIndexTrains).add((byte)0);
							sAvlDets1.get(i).get(arrIndexTrains).add((short)-2);
						}
					} else {
						// Each element is one code digit followed by the number. For example,
						// "3112!0-2" gives code 3 with 112 for the first class, and code 0 with -2
						// for the second.
						String[] pathEls = sPtnExc.split(paths1);
						for ( j = 0; j < sNumClasses.get(arrIndexTrains); ++j) {//adding code for each class
							byte code = Byte.parseByte(pathEls[j].substring(0,1));
							short avlDet = Short.parseShort(pathEls[j].substring(1)); 
							sPaths1.get(i).get(arrIndexTrains).add(code);
							sAvlDets1.get(i).get(arrIndexTrains).add(avlDet);
						}
					}
				}
				// Leg 2 repeats the leg-1 steps using the through-station weekday mask and Path2,
				// with the running-day count restarted.
				runDayCount = 0;
				for (i=0; i<sCount;++i) {
					dateVal = sFirstDateNum + 864*i;
					timeVal = 100000L * (sFirstDateNum
			    			+ 864*i);
					if (trainInPage == 0) {
						if (listOffset == 0) {
							sRunDates2.add(new ArrayList<Boolean>(count));
							sFetchDates2.add(new ArrayList<Boolean>(count));
							sPaths2.add(new ArrayList<ArrayList<Byte>>(count));
							sAvlDets2.add(new ArrayList<ArrayList<Short>>(count));
						} else {
							sRunDates2.get(i).ensureCapacity(listOffset + count);
							sFetchDates2.get(i).ensureCapacity(listOffset + count);
							sPaths2.get(i).ensureCapacity(listOffset + count);
							sAvlDets2.get(i).ensureCapacity(listOffset + count);
						}
					}
					if (runDateFrom != 0 && dateVal < runDateFrom ) {
						sRunDates2.get(i).add(false); 
						sFetchDates2.get(i).add(false);
					} else if (runDateTo!=0 && dateVal > runDateTo) {
						sRunDates2.get(i).add(false); 
						sFetchDates2.get(i).add(false);
					} else {
						dayOfWeek = MyISTTime.getDayOfWeek(timeVal);
						if ((dayOfWeek & daysOfWeek2) != 0) { 
							sRunDates2.get(i).add(true);
							runDayCount++;
							if (runDayCount % 6 != 1) sFetchDates2.get(i).add(false);
							else sFetchDates2.get(i).add(true);
						}
						else {
							sRunDates2.get(i).add(false);
							sFetchDates2.get(i).add(false);
						}
					}
					String paths2;
					if(pathCodes2.length() > 0 && i-dayDelta < pathCodes2.length()) paths2 = pathCodes2.getString(i-dayDelta);
					else paths2 = null;
					sPaths2.get(i).add(new ArrayList<Byte>());
					sAvlDets2.get(i).add(new ArrayList<Short>());
					if (paths2 == null) {
						for ( j = 0; j < sNumClasses.get(arrIndexTrains); ++j) {//adding code for each class
							sPaths2.get(i).get(arrIndexTrains).add((byte)0);
							sAvlDets2.get(i).get(arrIndexTrains).add((short)-2);
						}
					} else {
						String[] pathEls = sPtnExc.split(paths2);
						for ( j = 0; j < sNumClasses.get(arrIndexTrains); ++j) {//adding code for each class
							byte code = Byte.parseByte(pathEls[j].substring(0,1));
							short avlDet = Short.parseShort(pathEls[j].substring(1)); 
							sPaths2.get(i).get(arrIndexTrains).add(code);
							sAvlDets2.get(i).get(arrIndexTrains).add(avlDet);
						}
					}
				}
				// trainInPage counts rows of this page, so the row lists are created or grown only
				// while handling the first train.
				cursor.moveToNext();
		        trainInPage++;
			}
		}
		catch(Exception e) {MyOtherUtils.myLogE(e);}
		System.gc();
		// Drawing is enabled again before the final width pass, since the pictures recorded next
		// need it.
		sDrawReady = true;
        // Recomputes the total width and cumulative edges; the list width and scroll limits depend
        // on them.
        computeBorders(-1);//actual dimension of rows AND columns is available for calculation of scroll
        drawPics();
        myInvalidateAll();
	}
	/**
	 * Message 0 only redraws the three views; message 1 also resizes layouts and recomputes scroll
	 * limits first. Both can be called from any thread.
	 */
	public static void myInvalidatePartial() {sInvalidateHandler.sendEmptyMessage(0);}
	public static void myInvalidateAll() {sInvalidateHandler.sendEmptyMessage(1);}
	/** Expand the column related to the given train */
	public static synchronized MatrixCursor expandCol(int listSerialNumber, int indexSelected) {
		// Stale request from an earlier list, a missed column, or an index past the loaded
		// columns: nothing changes.
		if (listSerialNumber != sListSerialNumber) return null;
		if (indexSelected == -1) return null;
		if (indexSelected >= sDims.size()) return null;
		float prevDim = sDims.get(indexSelected);
		boolean exp = sExpanded.get(indexSelected);
		if (!exp) sExpanded.set(indexSelected, true);
		else sExpanded.set(indexSelected, false);
		// Resizes just this column, then recomputes all cumulative edges, which preparePics and
		// the frames below use.
		computeBorders(indexSelected);
		computeBorders(-1);//actual dimension of rows AND columns is available for calculation of scroll
		myInvalidateAll();
		// Old width over new width. For example, expanding from 60 to 120 gives 0.5, so the frames
		// stretch the new column by 0.5, 0.6, 0.7, 0.8, 0.9 and 1.0.
		float endRatio = prevDim/sDims.get(indexSelected);
		float distFactor;
		float incr = (1 - endRatio); 
		// Columns are recorded once in three groups; each frame only replays them with a different
		// stretch, avoiding a redraw of every cell.
		ArrayList<Picture> pics  = preparePics(indexSelected);
		
		for (int i = 0;i<6;++i) {
			// Stops mid-animation when a new list has been loaded meanwhile.
			if (listSerialNumber!=sListSerialNumber) return null;
			distFactor = endRatio + (incr) * i/5f;
			drawPicsHeader(pics, indexSelected, distFactor);
			drawPics(pics, indexSelected, distFactor);
        	myInvalidatePartial();
        	// Short pause so the UI thread can show each frame.
        	MyOtherUtils.mySleep(10);
		}
		return null;
	}
	/** Merges the fetched classwise reservation positions into the stored paths */
	public static void updateAvCal(int listSerialNumber, int indexSelected, int journeyLeg, String result) {
		if (listSerialNumber != sListSerialNumber) return;
		// Empty replies are ignored and do not reduce the pending count.
		if (result.equals("")) return;
		try {
			JSONObject rsp = new JSONObject(result);
			// An error response ends the wait overlay for the column and shows its message once;
			// it still counts as one of the column's responses.
			if (rsp.getInt("error") == 1) {
				// One fewer pending request, and the overlay is removed at once.
				sFetchingInfo.set(indexSelected, (byte)(sFetchingInfo.get(indexSelected) - 1));
				sWait.set(indexSelected, false);
		        drawPics();
		        myInvalidatePartial();
		        Bundle bundle = new Bundle();
		        bundle.putString("message", rsp.getString("message"));
		        Message msg = new Message();
		        msg.setData(bundle);
		        sToastHandler.sendMessage(msg);
			} else {
				String classAvl;
				ArrayList<ArrayList<ArrayList<Byte>>> paths = null;
				ArrayList<ArrayList<ArrayList<Short>>> avlDets = null;
				// Only legs 1 and 2 select a target; sPaths1/sAvlDets1 or sPaths2/sAvlDets2 are
				// updated in place.
				if (journeyLeg == 1) {
					paths = sPaths1;
					avlDets = sAvlDets1;
				} else if (journeyLeg == 2) {
					paths = sPaths2;
					avlDets = sAvlDets2;
				}
				// Each sub-row updates one date row; entry k of its classAvl applies to class k of
				// the column.
				JSONArray subRows = rsp.getJSONArray("subRows");
				int seq, k, code;
				String[] pathEls;
				short avlDet;
				for (int i = 0; i < subRows.length(); ++i) {
					JSONObject subRow = subRows.getJSONObject(i);
					seq = subRow.getInt("seq");
					classAvl = subRow.getString("classAvl");
					if (classAvl.length() > 0) {
						pathEls = sPtnExc.split(classAvl);
						for (k = 0; k < pathEls.length; ++k) {
							code = Byte.parseByte(pathEls[k].substring(0,1));
							avlDet = Short.parseShort(pathEls[k].substring(1));
							// Code 0 keeps the existing value, and rows at or beyond sCount are
							// ignored.
							if (code != 0 && seq < sCount) {
								paths.get(seq).get(indexSelected).set(k, (byte)code);
								avlDets.get(seq).get(indexSelected).set(k, avlDet);
							}
						}
					}
					
				}
				// Marks the column as fetched, so later taps expand it instead of fetching again.
				sAvl.set(indexSelected, true);
				// Updated time is set in seconds, matching the cursor values.
				sUpdatedOnNums.set(indexSelected, (int)((new Date()).getTime() / 1000));
				sWait.set(indexSelected, false);
		        drawPics();
		        myInvalidatePartial();
		        // Checked again after redrawing, so a list loaded meanwhile is not touched.
		        if (listSerialNumber != sListSerialNumber) return;
		        sFetchingInfo.set(indexSelected, (byte)(sFetchingInfo.get(indexSelected) - 1));
		        if (sQuotaID == 0) {
		        	// The pending count falls toward 0 as replies arrive, so with 12 requests the
		        	// paths are saved when 10, 5 and 0 remain.
		        	if (sFetchingInfo.get(indexSelected) % 5 == 0) {//store the paths once every 5 responses
				        String paths1 = null, paths2 = null;
				        if (journeyLeg == 1) {
				        	paths1 = stringifyPaths(1, indexSelected);
						} else if (journeyLeg == 2) {
							paths2 = stringifyPaths(2, indexSelected);
						}
				        // Saves the leg's paths through the content provider via a query call,
				        // passing the three station IDs from the activity, the train ID and the
				        // JSON for the updated leg only; the other leg's value is null.
				        Uri uri = Uri.parse("content://org.renvolix.railcal.datasrc/avcalupdate");
				        sView.getContext().getContentResolver().query(uri, null, null, new String[] {String.valueOf(AvCalActivity.sAvCalActivity.mFromStationID), String.valueOf(AvCalActivity.sAvCalActivity.mThruStationID), String.valueOf(AvCalActivity.sAvCalActivity.mToStationID), String.valueOf(sTrainIDs.get(indexSelected)), paths1, paths2}, null);
		        	}
		        }
			}
		} catch (Exception e) {MyOtherUtils.myLogE(e);}
	}
	/**
	 * Computes the circle geometry and, when a column is selected, records its detail circle:
	 * train name along the top, number, endpoints, times, platforms, weekdays, distance and halts
	 * in the middle, and the long type along the other side.
	 */
	public static void drawPicCircle() {
		if (!sDrawReady) return;
	    // Radius is the smallest of 4/9 of the screen width, 4/9 of the screen height, and 175
	    // units.
	    sCircleRadius = Math.min(MyOtherUtils.sScreenWidth * 4 / 9, MyOtherUtils.sSinglePx * 175);
	    sCircleRadius = Math.min(MyOtherUtils.sScreenHeight * 4 / 9, sCircleRadius);
	    sCenterX = MyOtherUtils.sScreenWidth / 2;
	    // Centre is one radius down, so the circle touches the top edge of the view.
	    sCenterY = sCircleRadius;
	    // First text line sits two thirds of a radius above the centre, plus 10 units.
	    sTopY = sCenterY - sCircleRadius * 2 / 3 - MyOtherUtils.sSinglePx * 10;
	    sCircleClipPath = new Path();
	    sCirclePath = new Path();
	    sRevCirclePath = new Path();
	    // Clip circle is 2 units larger than the drawn one; see onDraw.
	    sCircleClipPath.addCircle(sCenterX, sCenterY, sCircleRadius + MyOtherUtils.sSinglePx * 2, Path.Direction.CW);
		sCirclePath.addCircle(sCenterX, sCenterY, sCircleRadius, Path.Direction.CW);
		sRevCirclePath.addCircle(sCenterX, sCenterY, sCircleRadius, Path.Direction.CCW);
		// Geometry is always updated; the picture is recorded only for a selected column,
		// otherwise sPicCircle keeps its last value.
		if (sCircleIndexSelected != -1) {
			Picture pic = new Picture();
			Canvas canvas = pic.beginRecording((int)sListWidth, (int)(sNumRows * sHt));
			// Text colours follow the selected train's type colour; these paints are shared with
			// nothing else.
			sPaintCircle.setColor(sColors[sTrainTypes.get(sCircleIndexSelected)]);
			sPaintSubCircle.setColor(sColors[sTrainTypes.get(sCircleIndexSelected)]);
			// Background fill first, then the border, so text drawn later sits on top.
			canvas.drawPath(sCirclePath, sPaintBkGnd);
			canvas.drawPath(sCirclePath, sPaintBorderDivider);
			String line = sFromStationCodes.get(sCircleIndexSelected) + "/" +sFromStationNames.get(sCircleIndexSelected);
			// Station lines are cut to 30 characters to fit inside the circle.
			if (line.length() > 30) line = line.substring(0, 30);
			String descTo = sToStationCodes.get(sCircleIndexSelected) + "/" +sToStationNames.get(sCircleIndexSelected);
			if (descTo.length() > 30) descTo = descTo.substring(0, 30);
            String pfDep = sDepPfNums.get(sCircleIndexSelected) + "";
			// Platform "0" is shown as "-", and dots in platform numbers are shown as commas.
			pfDep = pfDep.equals("0") ? "-" : pfDep;
				String pfArr = sArrPfNums.get(sCircleIndexSelected) + "";
			pfArr = pfArr.equals("0") ? "-" : pfArr;
			// Name follows the clockwise circle, starting a quarter of the circumference along the
			// path.
			canvas.drawTextOnPath(sTrainNames.get(sCircleIndexSelected), sCirclePath, sCircleRadius * 3.14f/2, MyOtherUtils.sSinglePx * 16, sPaintCircle);
			canvas.drawText(sTrainNumbers.get(sCircleIndexSelected), sCenterX, sTopY, sPaintCircle);
			canvas.drawText(line, sCenterX, sTopY + sYY * 2, sPaintCircle);
			canvas.drawText("Dep: " + MyOtherUtils.fmtArrDepTime(sDepTimes1.get(sCircleIndexSelected)) + "  PF#:" + pfDep.replaceAll("\\.", ","), sCenterX, sTopY + sYY * 3, sPaintSubCircle);
			canvas.drawText(MyISTTime.getDaysOfWeek(sDepDaysOfWeek.get(sCircleIndexSelected)), sCenterX, sTopY + sYY * 4, sPaintSubCircle);			
			if (sJourneyLegs.get(sCircleIndexSelected) == 3) {
				canvas.drawText(descTo, sCenterX, sTopY + sYY * 6, sPaintCircle);
				// Day offset from the 1440 divisions: departure 1320 and arrival 1980 give 1 - 0 =
				// "+1 days".
				canvas.drawText("Arr: " + MyOtherUtils.fmtArrDepTime(sArrTimes2.get(sCircleIndexSelected)) + " +" + (sArrTimes2.get(sCircleIndexSelected) / 1440 - sDepTimes1.get(sCircleIndexSelected) / 1440) + " days  PF#:" + pfArr.replaceAll("\\.", ","), sCenterX, sTopY + sYY * 7, sPaintSubCircle);
				canvas.drawText(MyISTTime.getDaysOfWeek(sArrDaysOfWeek.get(sCircleIndexSelected)), sCenterX, sTopY + sYY * 8, sPaintSubCircle);			
				// Travel time is split into hours and remainder by 60, so 135 gives "2h 15m".
				line = "Distance:" + String.valueOf(sKms.get(sCircleIndexSelected)) +"km  Time:" +sTravelTimes.get(sCircleIndexSelected)/60+"h "+sTravelTimes.get(sCircleIndexSelected)%60+"m";
				canvas.drawText(line, sCenterX, sTopY + sYY * 10, sPaintSubCircle);			
				line = String.valueOf(sNumHalts.get(sCircleIndexSelected)) +" halts";
				canvas.drawText(line, sCenterX, sTopY + sYY * 11, sPaintSubCircle);			
			} else {
				canvas.drawText(descTo, sCenterX, sTopY + sYY * 6, sPaintCircle);
				canvas.drawText("Arr: " + MyOtherUtils.fmtArrDepTime(sArrTimes2.get(sCircleIndexSelected)) + " +" + (sArrTimes2.get(sCircleIndexSelected) / 1440 - sDepTimes1.get(sCircleIndexSelected) / 1440)  + " days  PF#:" + pfArr.replaceAll("\\.", ","), sCenterX, sTopY + sYY * 7, sPaintSubCircle);
				canvas.drawText(MyISTTime.getDaysOfWeek(sArrDaysOfWeek.get(sCircleIndexSelected)), sCenterX, sTopY + sYY * 8, sPaintSubCircle);			
				line = "Distance:" + String.valueOf(sKms.get(sCircleIndexSelected)) +"km  Time:" +sTravelTimes.get(sCircleIndexSelected)/60+"h "+sTravelTimes.get(sCircleIndexSelected)%60+"m";
				canvas.drawText(line, sCenterX, sTopY + sYY * 10, sPaintSubCircle);			
				line = String.valueOf(sNumHalts.get(sCircleIndexSelected)) +" halts";
				canvas.drawText(line, sCenterX, sTopY + sYY * 11, sPaintSubCircle);			
			}
			// Long type name follows the counter-clockwise path with a negative vertical offset.
			canvas.drawTextOnPath(sLongTypes[sTrainTypes.get(sCircleIndexSelected)], sRevCirclePath, sCircleRadius * 3.14f/2, MyOtherUtils.sSinglePx * (-14), sPaintCircle);
			pic.endRecording();
			sPicCircle = pic;
		}
		System.gc();
	}
	/** Draw column header no indexShort */
	public static void drawPicHeader(int indexShort, Canvas canvas) {
		if (!sDrawReady) return;
		int dayDiff1, dayDiff2;
		String timeStr, str, typeStr, stations;
		str = sTrainNames.get(indexShort);
		// Only lowercase vowels are removed, so "Rajdhani Express" becomes "Rjdhn Exprss".
		str = sPtnVowels.matcher(str).replaceAll("");
		// A nonzero arrival at the through station means a two-leg column, so three times with two
		// day offsets are shown; otherwise departure and final arrival only.
		if (sArrTimes1.get(indexShort) != 0) {
			dayDiff1 = sArrTimes1.get(indexShort) / 1440 - sDepTimes1.get(indexShort) / 1440;
			dayDiff2 = sArrTimes2.get(indexShort) / 1440 - sDepTimes2.get(indexShort) / 1440;
			timeStr = MyOtherUtils.fmtArrDepTime(sDepTimes1.get(indexShort))+"/"+MyOtherUtils.fmtArrDepTime(sArrTimes1.get(indexShort))+" +"+ dayDiff1 +"/"+MyOtherUtils.fmtArrDepTime(sArrTimes2.get(indexShort))+" +"+dayDiff2;
		} else {
			dayDiff1 = sArrTimes2.get(indexShort) / 1440 - sDepTimes1.get(indexShort) / 1440;
			timeStr = MyOtherUtils.fmtArrDepTime(sDepTimes1.get(indexShort))+"/"+MyOtherUtils.fmtArrDepTime(sArrTimes2.get(indexShort))+" +"+ dayDiff1;
		}
		if (sExpanded.get(indexShort)) {
			// "a/b +n" becomes "Dep:a / Arr:b +n": "^" matches the start, and each "/" gains the
			// "Arr:" label.
			timeStr = timeStr.replaceAll("^", "Dep:").replaceAll("/", " / Arr:");
			if (str.length() > 30) str = str.substring(0, 30);
			typeStr = sLongTypes[sTrainTypes.get(indexShort)];
            // Expanded headers show code and trimmed name for each station; the through station is
            // added only when its code is not empty.
            if (sThruStationCodes.get(indexShort).equals("")) stations = sFromStationCodes.get(indexShort) + "/" + sPtnStnSuffix.matcher(sFromStationNames.get(indexShort)).replaceAll("")
            + " - " + sToStationCodes.get(indexShort) + "/" + sPtnStnSuffix.matcher(sToStationNames.get(indexShort)).replaceAll("");
            else stations = sFromStationCodes.get(indexShort) + "/" + sPtnStnSuffix.matcher(sFromStationNames.get(indexShort)).replaceAll("")
			+ " - " + sThruStationCodes.get(indexShort) + "/" + sPtnStnSuffix.matcher(sThruStationNames.get(indexShort)).replaceAll("") + " - " + sToStationCodes.get(indexShort) + "/" + sPtnStnSuffix.matcher(sToStationNames.get(indexShort)).replaceAll("");
		} else {
			// Collapsed headers have little room: the name is cut to 10 characters and codes only
			// are shown.
			if (str.length() > 10) str = str.substring(0, 10);
			typeStr = sShortTypes[sTrainTypes.get(indexShort)];
            if (sThruStationCodes.get(indexShort).equals("")) stations = sFromStationCodes.get(indexShort) + " - " + sToStationCodes.get(indexShort);
            else stations = sFromStationCodes.get(indexShort) + " - " + sThruStationCodes.get(indexShort) + " - " + sToStationCodes.get(indexShort);
		}
		// The column with the open circle is highlighted with white text on a type-coloured band;
		// the shared header paints are reset to the type colour for every other column.
		if (sCircleIndexSelected == indexShort) {
			sPaintHeader.setColor(0xffffffff);
			sPaintSubHeader.setColor(0xffffffff);
			sPaintHeaderBk.setColor(sColors[sTrainTypes.get(indexShort)]);
			canvas.drawRect(0, 0, sDims.get(sCircleIndexSelected), sUpdatedOnHt, sPaintHeaderBk);
		} else {
			sPaintHeader.setColor(sColors[sTrainTypes.get(indexShort)]);
			sPaintSubHeader.setColor(sColors[sTrainTypes.get(indexShort)]);
		}
		// Text is centred on half the column width, matching the CENTER alignment of the header
		// paints.
		canvas.drawText(sTrainNumbers.get(indexShort) + " " + typeStr, sDims.get(indexShort)/2, sY, sPaintHeader);
		canvas.drawText(str, sDims.get(indexShort)/2, sHt + sY1, sPaintSubHeader);
		canvas.drawText(stations, sDims.get(indexShort)/2, sHt + sY2, sPaintSubHeader);
		canvas.drawText(timeStr, sDims.get(indexShort)/2, sHt + sY3, sPaintSubHeader);
		str = String.valueOf(sKms.get(indexShort))+"km  "+sTravelTimes.get(indexShort)/60+"h "+sTravelTimes.get(indexShort)%60+"m";
		canvas.drawText(str, sDims.get(indexShort)/2, sHt + sY4, sPaintSubHeader);
		// Right border over the header height, from computeBorders.
		canvas.drawLines(MyOtherUtils.myToArray(sPtsBordersHeader.get(indexShort)), sPaintCol);
		// Updated time is stored in seconds and formatted from ms, hence the * 1000.
		if (sExpanded.get(indexShort)) canvas.drawText(sFares.get(indexShort), sDims.get(indexShort)/2, sHt + sY5, sPaintFares);
		else canvas.drawText(MyISTTime.fmtVShort((long)sUpdatedOnNums.get(indexShort)*1000), sDims.get(indexShort)/2, sHt + sY5, sPaintTimeStamp);
	}
	/**
	 * Asks the activity for the next page only when the last page was full. For example, with
	 * sMaxPageNum 1 it needs exactly 20 columns; a short last page means no more trains.
	 */
	public void loadNextPage() {
		if (sDims.size() == (sMaxPageNum + 1) * 10) {
			(AvCalActivity.sAvCalActivity).loadNext();
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// No list loaded yet: touches are not consumed.
		if (sDims == null) return false;
		// Scale detection runs first, then the gesture detector, on every event.
		mDetector2.onTouchEvent(event);//for pinch to zoom
		mDetector.onTouchEvent(event);
		return true;
	}
	/**
	 * Finds the column under the touch by walking the scaled column widths from the left and
	 * adding the horizontal scroll. It also sets the row under the touch; the column becomes -1
	 * when the touch is right of every column.
	 */
	public static void getIndexSelected(MotionEvent event) {
		if (sDims == null) return;
		float leftX = 0;
		float rightX;
		int i;
		for (i = 0; i < sDims.size(); ++i) {
			// Each column's on-screen right edge is the previous edge plus its width times the
			// zoom.
			rightX = sDims.get(i);
			rightX = rightX * sScaleFactor;
			rightX = rightX + leftX;
			if ((event.getX() + sTotScrollX) > leftX && (event.getX() + sTotScrollX) < rightX) {
				sView.mIndexSelected = i;
				// Row is found from the unscaled y. For example, y 100, scroll 50, zoom 1.5 and
				// sHt 35 give 150 / 1.5 / 35 = 2.
				sView.mRowSelected = (int)((event.getY() + sTotScrollY)/sScaleFactor/sHt);
				// Capped at 121, the last of the 122 date rows.
				if (sView.mRowSelected > 121) sView.mRowSelected = 121;
				break;
			}
			leftX = rightX;
		}
		// The loop ran past every column without a hit.
		if (i == sDims.size()) {
			sView.mIndexSelected = -1;
		}
	}
	/** Convert paths arraylist to string - needed for storing */
	static String stringifyPaths(int leg, int indexSelected) {
        ArrayList<ArrayList<ArrayList<Byte>>> paths = null;
        ArrayList<ArrayList<ArrayList<Short>>> avlDets = null;
		if (leg == 1) {
        	paths = sPaths1;
        	avlDets = sAvlDets1;
        	JSONArray arr = new JSONArray();
        	int j;
        	for (int i = 0; i < paths.size(); ++i) {
        		StringBuilder str = new StringBuilder();
        		for (j = 0; j < paths.get(i).get(indexSelected).size(); ++j) {
        			// Code 3 with number 45 becomes "345!", and code 0 with -2 becomes "0-2!"; the
        			// first character is always the one-digit code.
        			str.append("" + paths.get(i).get(indexSelected).get(j) + avlDets.get(i).get(indexSelected).get(j) + "!");
        		}
        		arr.put(str.toString());
        	}
        	return arr.toString();
		}
		else if (leg == 2) {
			paths = sPaths2;
			avlDets = sAvlDets2;
        	JSONArray arr = new JSONArray();
        	int j;
        	for (int i = 0; i < paths.size(); ++i) {
        		StringBuilder str = new StringBuilder();
        		for (j = 0; j < paths.get(i).get(indexSelected).size(); ++j) {
        			str.append("" + paths.get(i).get(indexSelected).get(j) + avlDets.get(i).get(indexSelected).get(j) + "!");
        		}
        		arr.put(str.toString());
        	}
        	return arr.toString();
		}
		return null;
	}
	/** Adds the marker points of class col on the given date to the list matching its state */
	static void addPoints(ArrayList<Float> ptsNoRunEven, ArrayList<Float> ptsNoRun, ArrayList<Float> ptsWL, ArrayList<Float> ptsRAC, ArrayList<Float> ptsAvl, ArrayList<Float> ptsNavl, int row, int rowIndexSelected, int indexShort, int col) {
		// Rows are drawn relative to the selected start row, with the marker at mid-row height.
		float y = (row - rowIndexSelected) * sHt + sHt / 2;
		// Neither leg runs on this date: one no-run marker covers the cell and nothing else is
		// added.
		if (!sRunDates1.get(row).get(indexShort) && !sRunDates2.get(row).get(indexShort)) {
			//train runs on neither leg on this date
			if (sJourneyLegs.get(indexShort) == 3) {
				if (sExpanded.get(indexShort)) {
					// Expanded two-leg cell: two points 8 characters apart, spanning the
					// 17-character class field.
					float x = sTextWd * 5 + col * 17 * sTextWd;
					ptsNoRunEven.add(x);
					ptsNoRunEven.add(y);
					ptsNoRunEven.add(x + sTextWd * 8);
					ptsNoRunEven.add(y);
				} else {
					ptsNoRunEven.add(sTextWd * 3 + col * 5 * sTextWd);
					ptsNoRunEven.add(y);
				}
			} else {
				// Single-leg or one-leg-only column: one point per cell at a 9-character
				// (expanded) or 3-character (collapsed) step.
				ptsNoRunEven.add(sExpanded.get(indexShort) ? sTextWd * 5 + col * 9 * sTextWd : sTextWd * 2 + col * 3 * sTextWd);
				ptsNoRunEven.add(y);
			}
			return;
		}
		ArrayList<Float> pts1, pts2 = null;
		// Leg 1 not running gets the grey no-run marker; code 0 or an unknown code gets no marker.
		if (!sRunDates1.get(row).get(indexShort)) pts1 = ptsNoRun;
		else {
			switch (sPaths1.get(row).get(indexShort).get(col)) {
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
				pts1 = ptsWL;
				break;
			case 2:
				pts1 = ptsRAC;
				break;
			case 3:
				pts1 = ptsAvl;
				break;
			case 4:
				pts1 = ptsNavl;
				break;
			default:
				pts1 = null;
				break;
			}
		}
		// Leg 2 is considered only for two-leg columns; it defaults to no-run when leg 2 does not
		// run that day.
		if (sJourneyLegs.get(indexShort) == 3) {
			pts2 = ptsNoRun;
			if (sRunDates2.get(row).get(indexShort)) {
				switch (sPaths2.get(row).get(indexShort).get(col)) {
				case 1:
				case 5:
				case 6:
				case 7:
				case 8:
					pts2 = ptsWL;
					break;
				case 2:
					pts2 = ptsRAC;
					break;
				case 3:
					pts2 = ptsAvl;
					break;
				case 4:
					pts2 = ptsNavl;
					break;
				default:
					pts2 = null;
					break;
				}
			}
		}
		if (sJourneyLegs.get(indexShort) == 3) {
			if (sExpanded.get(indexShort)) {
				// Class col starts 2 + 17 * col characters in; leg 1 points fill characters 0 to 6
				// of it and leg 2 points start 8 characters later.
				float x = sTextWd * 2 + col * 17 * sTextWd;
				if (pts1 != null) {
					for (int k = 0; k < 8; k += 2) {
						pts1.add(x + sTextWd * k);
						pts1.add(y);
					}
				}
				float x2 = x + sTextWd * 8;
				if (pts2 != null) {
					for (int k = 0; k < 8; k += 2) {
						pts2.add(x2 + sTextWd * k);
						pts2.add(y);
					}
				}
			} else {
				// Collapsed two-leg cell: each class takes 5 characters, with leg 2's point 2
				// characters right of leg 1's.
				float x = sTextWd * 2 + col * 5 * sTextWd;
				if (pts1 != null) {
					pts1.add(x);
					pts1.add(y);
				}
				float x2 = x + sTextWd * 2;
				if (pts2 != null) {
					pts2.add(x2);
					pts2.add(y);
				}
			}
		} else if (sExpanded.get(indexShort)) {
			// Expanded single leg: 9 characters per class, matching the 8-character field plus a
			// space from getFullAvlDet.
			float x = sTextWd * 2 + col * 9 * sTextWd;
			if (pts1 != null) {
				for (int k = 0; k < 8; k += 2) {
					pts1.add(x + sTextWd * k);
					pts1.add(y);
				}
			}
		} else {
			// Collapsed single leg: 3 characters per class, matching "SL " in getFullAvl.
			float x = sTextWd * 2 + col * 3 * sTextWd;
			if (pts1 != null) {
				pts1.add(x);
				pts1.add(y);
			}
		}
	}
	/**
	 * Turns gestures into column actions: tap fetches or expands, long press expands or collapses,
	 * scroll moves the grid and loads more pages, and a tap on the circle opens the train.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		int mListSerialNumber = -1;
		@Override
		public boolean onDown(MotionEvent event) {
			// Remembers which list the touch began on, and hit-tests the column and row under it.
			mListSerialNumber = sListSerialNumber;
			getIndexSelected(event);
			return true;
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			// A new list was loaded between touch-down and tap confirmation, so the saved column
			// index may belong to the old list.
			if (mListSerialNumber != sListSerialNumber) return true;
			//a tap inside the circle opens the train, outside hides the circle
			if (sCircleIndexSelected != -1) {
				float targetX = motionEvent.getX() + MyDateView.sDateWidth * sScaleFactor;//the circle is drawn shifted left by the date column
				float targetY = motionEvent.getY();
				// Inside the circle when the squared distance from the centre is below the squared
				// radius.
				if (Math.pow(targetX - sCenterX, 2) + Math.pow(targetY - sCenterY, 2) < Math.pow(sCircleRadius,2)) {
				   Intent intent = new Intent(getContext(), TrainActivity.class);
				   Bundle bundle = new Bundle();
					bundle.putInt("trainID", sTrainIDs.get(sCircleIndexSelected));
					bundle.putInt("fromStationID", sFromStationIDs.get(sCircleIndexSelected));
                	bundle.putInt("toStationID", sToStationIDs.get(sCircleIndexSelected));
					intent.putExtras(bundle);
					getContext().startActivity(intent);
					// Clears the column so the tap does not also fetch or expand it.
					sView.mIndexSelected = -1;
				} else {
					sCircleIndexSelected = -1;
				}
			}
			// Reached on a plain tap, and also right after a tap outside the circle closed it, so
			// that tap acts on the column underneath.
			if (sCircleIndexSelected == -1) {
				if (mIndexSelected == -1) return true;
				// Columns already fetched toggle their detail view; others start a fetch and show
				// the wait overlay at once.
				if (sAvl.get(mIndexSelected)) new ExpandColTask(sListSerialNumber, mIndexSelected).execute();
				else {
					// Allows one error toast for this fetch.
					MyListView.sToastShown = false;
					fetchInfo(sListSerialNumber, mIndexSelected);
					sWait.set(mIndexSelected, true);
					drawPics();
					MyListView.myInvalidateAll();
				}
			}
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Any scroll closes the circle and re-records the pictures so the header highlight is
			// removed.
			if (sCircleIndexSelected != -1) {
				sCircleIndexSelected = -1;
				drawPics();
			}
			// GestureDetector reports the distance as the previous position minus the current one,
			// so dragging left increases the scroll; both offsets are then clamped to 0..max.
			sTotScrollX = sTotScrollX + distanceX;
			sTotScrollY = sTotScrollY + distanceY;
			sTotScrollX = Math.min(sMaxScrollX, Math.max(0, sTotScrollX));
			sTotScrollY = Math.min(sMaxScrollY, Math.max(0, sTotScrollY));
			// Within 200 units of the right scroll limit, the next page is requested if the
			// current one was full.
			if ((sTotScrollX > sMaxScrollX - 200 * MyOtherUtils.sSinglePx)  ) loadNextPage();
			myInvalidateAll();
			return true;
		}
		/** Expands/collapses the pressed column */
		@Override
		public void onLongPress(MotionEvent event) {
			// A long press closes the circle before toggling the pressed column.
			sCircleIndexSelected = -1;
			if (mIndexSelected != -1) {
				new ExpandColTask(sListSerialNumber, mIndexSelected).execute();
			}
		}
		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        return true;//flings are consumed without scrolling
	    }
	}
	/**
	 * Multiplies the zoom by each step's factor and clamps it, so 2.0 times 0.8 gives 1.6, and any
	 * result above 4 becomes 4.
	 */
	class MyGestureListener2 extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	sScaleFactor *= detector.getScaleFactor();
        	sScaleFactor = Math.min(Math.max(sScaleFactor, 1f), 4f);
        	myInvalidateAll();
        	return true;
        }
    }
	/** Builds the availability requests for a train column; onPostExecute starts the services */
    class FetchInfoTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Filled only in doInBackground and read only in onPostExecute, which AsyncTask runs after
    	 * it.
    	 */
    	ArrayList<Bundle> mArgList = new ArrayList<Bundle>();
    	int mListSerialNumber = -1, mIndex = -1;
    	FetchInfoTask(int listSerialNumber, int index) {
    		mListSerialNumber = listSerialNumber;
    		mIndex = index;
    	}
    	@Override
    	protected Void doInBackground(Void... arg0) {
	    	try {
	    		// The list was replaced before the task ran, so nothing is built.
	    		if (mListSerialNumber != sListSerialNumber) return null;
    			int i, j;
    			CharSequence avlClasses = sAvlClasses.get(mIndex);
    			StringBuilder classesCodes = new StringBuilder();
				// Names of all classes joined with ":", so "25" gives "SL:3A:"; every request of
				// this column carries the same string.
				for (j = 0;j < avlClasses.length();++j) {
					classesCodes.append(sClassAvl[Character.getNumericValue(avlClasses.charAt(j))] + ":");
				}
				int firstRowIndex = 0, lastRowIndex = sCount;
				int rowIndexSelected = AvCalActivity.sAvCalActivity.mDateRowSelected;
				int startRow = 0;
				if (rowIndexSelected != -1) {
					// For example, row 17 gives startRow 14 and rows 14 to 41, limited to 121.
					startRow = Math.max(0, rowIndexSelected - rowIndexSelected % 7);//nearest previous 7th row
					lastRowIndex = Math.min(sCount, startRow + 28);
					firstRowIndex = startRow;
				}
				// On quota index 1 the end row is capped at 2, so only rows below 2 are requested.
				if (sQuotaID == 1) lastRowIndex = 2;
				for (int k = firstRowIndex; k < lastRowIndex; ++k) {
					if (mListSerialNumber != sListSerialNumber) return null;
					// Milliseconds for the date of row k; only its month and day go into the
					// request.
					long timeVal = 100000L * (sFirstDateNum + k * 864);
					String dateMM = MyISTTime.convertFormat(timeVal, "MM");
					String dateDD = MyISTTime.convertFormat(timeVal, "dd");
						for (i = 1; i <= 2; ++i) {
							// Legs whose bit is absent from sJourneyLegs are skipped, so a
							// leg-1-only train makes no leg-2 requests.
							if ((sJourneyLegs.get(mIndex) & i) == 0) continue;
					        ArrayList<ArrayList<ArrayList<Byte>>> paths = null;
					        ArrayList<ArrayList<Boolean>> fetchDates = null;
			    			String jrFromStationCode = null;
					        String jrToStationCode = null;
					        if (i==1) {
					        	paths = sPaths1;
					        	fetchDates = sFetchDates1;
					        	jrFromStationCode = sFromStationCodes.get(mIndex);
					        	// For a two-leg column, leg 1 ends at the through station;
					        	// otherwise it runs to the final station.
					        	jrToStationCode = sJourneyLegs.get(mIndex) == 3 ? sThruStationCodes.get(mIndex) : sToStationCodes.get(mIndex);
							}
							else if (i==2) {
					        	paths = sPaths2;
					        	fetchDates = sFetchDates2;
				    			jrFromStationCode = sThruStationCodes.get(mIndex);
					        	jrToStationCode = sToStationCodes.get(mIndex);				        	
					        }
							//clear stale codes
							ArrayList<Byte> codes = paths.get(k).get(mIndex);
							for (j = 0; j < codes.size(); ++j) codes.set(j, (byte) 0);
					        // Codes are cleared for every date in range, but only flagged dates
					        // get a request; the others stay at code 0 until a response sets them.
					        // The flags count running days from row 0, so a window reads them from
					        // its own first row (a week boundary, so weekdays line up).
					        if (!fetchDates.get(k - startRow).get(mIndex)) {
					        	continue;
					        }

							for (j = 0; j < sAvlClasses.get(mIndex).length(); ++j)
	            			{
	            			    String quota = MyListView.sQuota[MyListView.sQuotaID];
	            				// A digit 0 in the class list is skipped, so that class never gets
	            				// a request.
	            				int classIdx = Character.getNumericValue(sAvlClasses.get(mIndex).charAt(j));//class index 0 is not fetched
	            				if (classIdx == 0) continue;
	            				String avlClass = sClassAvl[classIdx];
	            	        	Bundle bundle = new Bundle();
	            	        	// Added before it is filled; the list holds a reference to the
	            	        	// same Bundle.
	            	        	mArgList.add(bundle);
	            	        	bundle.putString("func", "avcal");
	            	        	bundle.putString("trainNumber", sTrainNumbers.get(mIndex));
	            	        	bundle.putString("shortType", sShortTypes[sTrainTypes.get(mIndex)]);
	                        	bundle.putString("fromStationCode", jrFromStationCode);
	            	        	bundle.putString("toStationCode", jrToStationCode);
	            	        	bundle.putString("avlClass", avlClass);
	            	        	bundle.putString("quota", quota);
	            	        	bundle.putString("thisDate", dateDD);
	            	        	bundle.putString("thisMonth", dateMM);
	                        	// Uses the current serial number and sFirstDateNum at the time the
	                        	// Bundle is built.
	                        	bundle.putInt("listSerialNumber", sListSerialNumber);
	                        	bundle.putInt("firstDateVal", sFirstDateNum);
	                        	bundle.putInt("indexSelected", mIndex);
	            	        	bundle.putInt("journeyLeg", i);
	            	        	bundle.putString("classCodes", classesCodes.toString());
	            			}
						}
				}
	    	} catch(Exception e) {
	    		MyOtherUtils.myLogE(e);
	    	}
    		return null;
    	}
    	/** Starts one availability service per request, spread across the service pool */
    	@Override 
    	protected void onPostExecute(Void result) {
    		// Starts nothing if a new list replaced this one, or if the column no longer exists.
    		if (mListSerialNumber != sListSerialNumber) return;
    		if (mIndex >= sFetchingInfo.size()) return;
    		int serviceIdx = 0;
    		int numServices = 2;
    		for (Bundle bundle : mArgList) {
	    		if (mListSerialNumber != sListSerialNumber) return;
		    	// The network speed preference is read for each request: 0 spreads requests over 2
		    	// services, 1 over 5, and any other value over 10.
		    	int netCat = GetNet.getPrefInt(AvCalActivity.sAvCalActivity, "netSpeed", 2);
		    	if (netCat == 0) numServices = 2;
		    	else if (netCat == 1) numServices = 5;
		    	else numServices = 10;
				// Counted before the start, so the pending count includes every request handed to
				// a service.
				sFetchingInfo.set(mIndex, (byte)(sFetchingInfo.get(mIndex) + 1));
				// Round-robin over the pool. For example, 7 requests with 5 services go to
				// services 0, 1, 2, 3, 4, 0, 1.
				switch (serviceIdx % numServices) {
				case 0:
					{Intent intent = new Intent(getContext(), AvblService0.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 1:
					{Intent intent = new Intent(getContext(), AvblService1.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 2:
					{Intent intent = new Intent(getContext(), AvblService2.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 3:
					{Intent intent = new Intent(getContext(), AvblService3.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 4:
					{Intent intent = new Intent(getContext(), AvblService4.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 5:
					{Intent intent = new Intent(getContext(), AvblService5.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 6:
					{Intent intent = new Intent(getContext(), AvblService6.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 7:
					{Intent intent = new Intent(getContext(), AvblService7.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 8:
					{Intent intent = new Intent(getContext(), AvblService8.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				case 9:
					{Intent intent = new Intent(getContext(), AvblService9.class);
					intent.putExtra("args", bundle);
					getContext().startService(intent);
					break;}
				}
				++serviceIdx;
    		}
    	}
    }
	/** Expands/collapses a column in the background */
	class ExpandColTask extends AsyncTask<Void, Void, Void> {
		int mListSerialNumber = -1, mIndex;
		ExpandColTask(int listSerialNumber, int index) {
			mListSerialNumber = listSerialNumber;
			mIndex = index;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (mListSerialNumber != sListSerialNumber) return null;
		    	expandCol(mListSerialNumber, mIndex);
			} catch (Exception e) {MyOtherUtils.myLogE(e);}
			return null;
		}
	}
	/**
	 * Only requests garbage collection and a full relayout and redraw.
	 */
	public static void recycleBmps() {
        System.gc();
        myInvalidateAll();
	}
	/** Class names of the given column, padded */
	static String getFullAvl(int indexShort) {
		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		for (int i = 0; i < sNumClasses.get(indexShort); ++i) {
			if (sJourneyLegs.get(indexShort) == 3) sb.append(" " + sClassAvl[Byte.parseByte(sAvlClasses.get(indexShort).substring(i, i+1))] + "  ");
			else sb.append(sClassAvl[Byte.parseByte(sAvlClasses.get(indexShort).substring(i, i+1))] + " ");
		}
		// One class gets 7 extra spaces and two classes get 4, so " SL " becomes " SL        ".
		if (sNumClasses.get(indexShort) < 2) sb.append("       ");
		else if (sNumClasses.get(indexShort) < 3) sb.append("    ");
		return sb.toString();
	}
	/** Stringify full details of availability on the specified date for all classes of the column */
	static String getFullAvlDet(int row, int indexShort) {
		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		for (int i = 0; i < sNumClasses.get(indexShort); ++i) {
			sb.append(getAvlDet(row, indexShort, i));
			sb.append(" ");
		}
		if (sNumClasses.get(indexShort) < 2) sb.append("       ");
		else if (sNumClasses.get(indexShort) < 3) sb.append("    ");
		return sb.toString();
	}
	/** Stringify details of availability on the specified date for the specified class */
	static String getAvlDet(int row, int indexShort, int i) {
		StringBuilder sb = new StringBuilder();
        byte j = 1;
		// Legs 1 and 2 in order, each only when its bit is set in sJourneyLegs.
		while (j <= 2) {
			if ((sJourneyLegs.get(indexShort) & j) != 0) {
				byte code;
				short avlDet;
				if (j == 1) {
					code = sPaths1.get(row).get(indexShort).get(i);
					avlDet = sAvlDets1.get(row).get(indexShort).get(i);
				} else {
					code = sPaths2.get(row).get(indexShort).get(i);
					avlDet = sAvlDets2.get(row).get(indexShort).get(i);
				}
				switch(code) {
				// No data yet: three spaces, the two-letter class name, three spaces, which keeps
				// the 8-character width.
				case 0:
					sb.append("   " + sClassAvl[Byte.parseByte(sAvlClasses.get(indexShort).substring(i, i+1))] + "   ");
					break;
				case 1:
					// Number left-justified to 4 characters, so 12 gives "WL# 12  "; longer
					// numbers widen the field.
					sb.append("WL# "+String.format("%1$-4s", avlDet));
					break;
				case 2:
					sb.append("RAC "+String.format("%1$-4s", avlDet));
					break;
				case 3:
					sb.append("Avl "+String.format("%1$-4s", avlDet));
					break;
				case 4:
					// Negative numbers -3 to -6 carry special statuses as padded words; any other
					// number is shown as "N/A" with the number.
					switch(avlDet)
					{
						case -3: sb.append("regret  "); break;
						case -4: sb.append("no avbl "); break;
						case -5: sb.append("dprtd   "); break;
						case -6: sb.append("chrt    "); break;
						default: sb.append("N/A "+String.format("%1$-4s", avlDet)); break;
					}
					break;
				case 5:
					sb.append("GN# "+String.format("%1$-4s", avlDet));
					break;
				case 6:
					sb.append("RS# "+String.format("%1$-4s", avlDet));
					break;
				case 7:
					sb.append("PQ# "+String.format("%1$-4s", avlDet));
					break;
				case 8:
					sb.append("RL# "+String.format("%1$-4s", avlDet));
					break;
				}
			}
			++j;
		}
		return sb.toString();
	}
	/** Compute dims and borders of column indexShort; if indexShort=-1, computes the total width and cumulative dims of all columns */ 
	static void computeBorders(int indexShort) {
		if (indexShort == -1) {
			int i;
			sListWidth = 0;
	    	// Running total: widths 60, 80 and 50 give cumulative edges 60, 140 and 190, and a
	    	// list width of 190.
	    	for (i = 0; i < sDims.size(); ++i) {
	    		sListWidth += sDims.get(i);
	        	sCumDims.set(i, sListWidth);
	    	}
		} else {
	    	String str;
    		// Column width follows its text, so expanding or collapsing changes it.
    		if ( !sExpanded.get(indexShort)) str = getFullAvl(indexShort);
    		else str = getFullAvlDet(0, indexShort);
			float dim = sPaint.measureText(str);
	    	sDims.set(indexShort, dim);
	    	// Body border spans every drawn row at x = dim.
	    	ArrayList<Float> pts = new ArrayList<Float>(4);
	    	pts.add(dim);
	    	pts.add(0f);
	    	pts.add(dim);
	    	pts.add(sNumRows * sHt);
        	sPtsBorders.set(indexShort, pts);
	    	pts = new ArrayList<Float>(4);
	    	pts.add(dim);
	    	pts.add(0f);
	    	pts.add(dim);
	    	// Header border spans five rows, the height of the recorded header picture.
	    	pts.add(5 * sHt);
        	sPtsBordersHeader.set(indexShort, pts);
		}
	}
}
