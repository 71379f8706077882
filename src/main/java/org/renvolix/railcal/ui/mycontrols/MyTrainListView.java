/*
 * Draws a scrollable, pinch-zoomable availability grid for one train, with one column per cursor
 * row (a station pair) and one row per date over 122 days starting at MyISTTime.getTodaysDate().
 * initCursor parses the cursor into static lists: per-column lists indexed by column, and per-date
 * lists indexed as [date][column][class]. computeBorders sets column widths from measured text,
 * and drawPics records header and body Pictures that onDraw replays translated and scaled. A tap
 * on a column that has no availability yet runs FetchInfoTask, which builds one request bundle per
 * date and class and hands them round-robin to the AvblService classes; updateTrainAvCal merges a
 * JSON response back and redraws. State is static and shared with the header, date and corner
 * views, and sListSerialNumber lets background work drop results that belong to an older list.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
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
import org.renvolix.railcal.ui.TrainActivity;
import org.renvolix.railcal.ui.TrainAvCalFragment;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyTrainListView extends View {

	public MyTrainListView(Context context) {
		super(context);
		init();
	}

	public MyTrainListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < attrs.getAttributeCount(); i++)
			;
		init();
	}

	/**
	 * Built from the first cursor row's StationList: each ";"-separated entry gives "_id" from the
	 * text before its first colon and "text" from the text after its last colon, so "12:Foo"
	 * becomes _id "12" and text "Foo".
	 */
	public static List<Map<String, String>> sSpinnerItems;

	// dynamic constants
	public static Paint sPaint, sPaintBkGnd, sPaintHint, sPaintDk, sPaintCol, sPaintRow, sPaintBorderDivider,
			sPaintNoRun, sPaintWL, sPaintRAC, sPaintAvl, sPaintNavl, sPaintWait, sPaintNoRunEven, sPaintHeaderBk, sPaintHeader,
			sPaintSubHeader, sPaintCircle, sPaintSubCircle, sPaintTimeStamp, sPaintFares;

	// dynamic variables
	public static final Pattern sPtnHyphen = Pattern
			.compile("(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*?)-(.*)");
	/**
	 * Splits a stored or fetched path string into per-class elements, each a one-digit status code
	 * followed by a number. The 19-group hyphen pattern above matches its groups lazily, so only
	 * its last group, the fares, can itself hold hyphens.
	 */
	public static final Pattern sPtnExc = Pattern.compile("!");
	/*
	 * 1. FromStationCode 2. ToStationCode 3. FromStationID 4.
	 * ToStationID 5. FromStationName 6. ToStationName 7. DepartureTime 8.
	 * KmAndTravelTime 9. DepartureTimeVal 10. DepartureTimePf 11.
	 * DepartureDaysOfWeekVal 12. ArrivalTimeVal 13. ArrivalTimePf 14.
	 * ArrivalDaysOfWeekVal 15. DayGap 16. Kms 17. TravelTimeVal 18. NumHalts
	 * 19. FareStructure
	 */
	static boolean sToastShown = false;
	/**
	 * Zoom applied to both axes in onDraw; onScale keeps it between 1 and 4.
	 */
	public static float sScaleFactor = 1f;
	/**
	 * False while initCursor rebuilds the lists; drawPic, drawPicHeader and drawPicCircle return
	 * at once while it is false.
	 */
	public static boolean sDrawReady = false;
	/**
	 * Index into MyListView.sQuota. A nonzero value makes initCursor ignore the stored path and
	 * stops updateTrainAvCal from saving results; value 1 also limits a fetch to date rows below
	 * 2.
	 */
	public static int sQuotaID = 0;
	/**
	 * Rows drawn in the body. With a date row selected, initCursor sets a window of at most 21
	 * rows: for a selection of 110, sLastRow is min(122, 131) = 122 and sNumRows is 12.
	 */
	public static int sNumRows = 0;
	public static int sLastRow = 0;
	/**
	 * sTotScrollX/Y are scroll offsets in scaled screen pixels, and onScroll clamps them into
	 * 0..sMaxScrollX/Y, which the invalidate handler recomputes.
	 */
	static float sBmpScrollX = 0, sBmpScrollY = 0, sTotScrollX = 0, sTotScrollY = 0, sMaxScrollY = 0, sMaxScrollX = 0;
	/**
	 * Layout metrics in unscaled pixels: sTextWd is one monospace space, the unit for every column
	 * position, sHt is the row height, sY the text baseline inside a row, and sY1..sY3 and sYY are
	 * line offsets in the header and the circle.
	 */
	static float sTextHt = 0, sTextWd = 0, sY = 0, sY1 = 0, sY2 = 0, sY3 = 0, sYY = 0, sHt = 0, sCenterX = 0,
			sCenterY = 0, sTopY = 0, sCircleRadius = 0;
	/**
	 * Number of date rows; initCursor fixes it at 122, one per day.
	 */
	static int sCount = 0;
	/**
	 * Column whose detail circle is drawn, or -1 when no circle is shown.
	 */
	public static int sCircleIndexSelected = -1;
	/**
	 * sRunDateFromNum and sRunDateToNum bound the running period in the same units as
	 * sFirstDateNum; 0 means no bound on that side.
	 */
	static int sRunDateFromNum = 0;
	static int sRunDateToNum = 0;
	/**
	 * sDims holds each column's unscaled width and sCumDims their running total, so sCumDims.get(i
	 * - 1) is the left edge of column i.
	 */
	static ArrayList<Float> sCumDims = null;
	static ArrayList<Float> sDims = null;
	static float sListWidth = 0, sHeaderHt = 0, sUpdatedOnHt = 0;
	/**
	 * Today's date as milliseconds divided by 100000, so one day is 864 units and date row i is
	 * sFirstDateNum + i * 864.
	 */
	static Integer sFirstDateNum = null;
	/**
	 * sRawAvlComps is a string of class digits, one per class; each digit indexes
	 * MyListView.sClassAvl, and its length gives sNumClasses.
	 */
	static String sTrainNumber = "", sTrainName = "", sFetchClasses = null, sRawAvlComps;
	public static String sStationList;
	static Byte sNumClasses;
	/**
	 * Index into MyListView.sColors, sLongTypes and sShortTypes.
	 */
	static byte sTrainType = 0;
	public static int sFromSeq = 0, sToSeq = 0;
	/**
	 * Incremented by each initCursor call. Tasks, gesture listeners and updateTrainAvCal compare
	 * the value they captured with it and stop when it differs, so work begun for an earlier list
	 * does not touch the new one.
	 */
	static int sListSerialNumber = 0;
	/**
	 * The per-column lists below are parallel and indexed by cursor row, which is also the column
	 * index.
	 */
	static ArrayList<Integer> sUpdatedOnNums = null, sFromStationIDs = null, sToStationIDs = null;
	static ArrayList<String> sFromStationCodes = null, sToStationCodes = null, sFromStationNames = null,
			sToStationNames = null, sArrDeps = null, sDepPfNums = null, sArrPfNums = null, sKmTravelTimes = null,
			sFares = null;
	static ArrayList<Short> sDepTimes = null, sDepDaysOfWeek = null, sArrTimes = null, sArrDaysOfWeek = null,
			sKms = null, sTravelTimes = null, sNumHalts = null;
	/**
	 * sFetchingInfo counts the requests dispatched for a column, rising by one per request sent
	 * and falling by one per merged response.
	 */
	static ArrayList<Byte> sDayGaps = null, sFetchingInfo = null;
	/**
	 * sWait makes drawPic shade a column while its fetch runs; sAvl becomes true once a response
	 * has been merged, after which a tap toggles expansion instead of fetching again.
	 */
	static ArrayList<Boolean> sWait = null, sAvl = null;
	/**
	 * An expanded column shows 9 characters of detail per class instead of 3 and is measured and
	 * drawn wider.
	 */
	public static ArrayList<Boolean> sExpanded = null;
	/**
	 * Each column's border is a single vertical line at its right edge: sNumRows * sHt tall in the
	 * body and 5 * sHt tall in the header.
	 */
	static ArrayList<ArrayList<Float>> sPtsBorders = null, sPtsBordersHeader = null;
	/**
	 * Indexed [date][column]. sRunDates marks the days the train runs; sFetchDates marks the 1st,
	 * 7th, 13th and so on of those running days, the only dates a fetch requests.
	 */
	static ArrayList<ArrayList<Boolean>> sRunDates = null, sFetchDates = null;
	/**
	 * sPaths holds a status code and sAvlDets the number shown with it, both indexed
	 * [date][column][class]; a cell with no data holds code 0 and the value -2.
	 */
	static ArrayList<ArrayList<ArrayList<Byte>>> sPaths = null;
	static ArrayList<ArrayList<ArrayList<Short>>> sAvlDets = null;

	/**
	 * sPic is the recorded body of the grid; sPicCircle is the recorded detail circle, and onDraw
	 * replays both.
	 */
	public static Picture sPic = null, sPicCircle = null;
	/**
	 * The clip path is 2 units wider than the drawn circle so its border stroke is not cut off;
	 * the reversed path runs counterclockwise so drawTextOnPath runs its text the other way round
	 * the circle.
	 */
	static Path sCircleClipPath = null, sCirclePath = null, sRevCirclePath = null;

	private GestureDetector mDetector;
	private ScaleGestureDetector mDetector2;
	/**
	 * Column and row under the last touch-down, set by getIndexSelected; -1 in mIndexSelected
	 * means the touch fell outside every column.
	 */
	int mIndexSelected = -1, mRowSelected = -1;

	/**
	 * Both handlers are created in init with the no-argument Handler constructor, so they run on
	 * the looper of the thread that built the view; background code such as expandCol goes through
	 * them to show toasts and invalidate views.
	 */
	private static Handler sToastHandler = null;
	private static Handler sInvalidateHandler = null;

	/**
	 * The most recently initialized instance; the static methods and both handlers act through it.
	 */
	static MyTrainListView sView = null;

	private void init() {
		// Screen metrics are loaded first because every size set below is scaled by
		// MyOtherUtils.sSinglePx.
		MyOtherUtils.setScreenMetrics(getContext());
		sPaint = new Paint();
		sPaintBkGnd = new Paint();
		sPaintHint = new Paint();
		sPaintDk = new Paint();
		sPaintCol = new Paint();
		sPaintRow = new Paint();
		sPaintBorderDivider = new Paint();
		sPaintNoRun = new Paint();
		sPaintWL = new Paint();
		sPaintRAC = new Paint();
		sPaintAvl = new Paint();
		sPaintNavl = new Paint();
		sPaintWait = new Paint();
		sPaintNoRunEven = new Paint();
		sPaintHeaderBk = new Paint();
		sPaintHeader = new Paint();
		sPaintSubHeader = new Paint();
		sPaintCircle = new Paint();
		sPaintSubCircle = new Paint();
		sPaintTimeStamp = new Paint();
		sPaintFares = new Paint();

		sPaint.setColor(0xff222222);
		sPaint.setAntiAlias(true);
		sPaint.setTypeface(Typeface.MONOSPACE);

		sPaintBkGnd.setColor(0xffffd7b8);
		sPaintBkGnd.setAlpha(0x00fffff0);

		sPaintHint.setColor(0x22222222);
		sPaintHint.setTextAlign(Paint.Align.CENTER);
		sPaintHint.setAntiAlias(true);
		sPaintHint.setTypeface(Typeface.MONOSPACE);

		sPaintDk.setColor(0xffffd7b8);

		sPaintCol.setColor(0xff7f0000);
		sPaintCol.setStyle(Paint.Style.STROKE);

		sPaintRow.setColor(0x227f0000);
		sPaintRow.setStyle(Paint.Style.STROKE);

		sPaintBorderDivider.setColor(0xff7f0000);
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

		// Shows only the first message after sToastShown was last cleared; a tap that starts a
		// fetch clears it, so each fetch brings at most one error toast.
		sToastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle msgData = msg.getData();
				if (!sToastShown) {
					sToastShown = true;
					Toast myToast = Toast.makeText(sView.getContext(),
							msgData.getString("message"), Toast.LENGTH_LONG);
					myToast.setGravity(Gravity.CENTER, 0, 0);
					myToast.show();
				}
			}
		};

		// Message 1 resizes this view and the header, date, corner and spinner views to the
		// current zoom and recomputes the scroll limits before invalidating; message 0 only
		// invalidates.
		sInvalidateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ViewGroup.LayoutParams myParams = null;
				if (msg.what == 1) {
					// Two extra pixel units leave room for the outer border. With sListWidth 300,
					// sSinglePx 2 and zoom 2, the width is max(608, screen width).
					int listWidth = (int) (sListWidth + MyOtherUtils.sSinglePx * 2);
					myParams = getLayoutParams();
					myParams.width = (int) Math.max(sScaleFactor * listWidth, MyOtherUtils.sScreenWidth);
					setLayoutParams(myParams);

					myParams = MyTrainHeaderView.sView.getLayoutParams();
					myParams.width = (int) Math.max(sScaleFactor * listWidth, MyOtherUtils.sScreenWidth);
					myParams.height = (int) (sHeaderHt * sScaleFactor);
					MyTrainHeaderView.sView.setLayoutParams(myParams);

					myParams = MyTrainDateView.sView.getLayoutParams();
					myParams.width = (int) (MyTrainDateView.sDateWidth * sScaleFactor);
					MyTrainDateView.sView.setLayoutParams(myParams);

					myParams = MyTrainCornerView.sView.getLayoutParams();
					myParams.width = (int) (MyTrainDateView.sDateWidth * sScaleFactor);
					myParams.height = (int) (sHeaderHt * sScaleFactor);
					MyTrainCornerView.sView.setLayoutParams(myParams);

					View spinnerView = MyTrainCornerView.sView.findViewById(R.id.quota_spinner);
					myParams = spinnerView.getLayoutParams();
					myParams.width = (int) (MyTrainCornerView.sView.getLayoutParams().width
							- 2 * MyOtherUtils.sSinglePx * sScaleFactor);
					myParams.height = MyTrainCornerView.sView.getLayoutParams().height;
					spinnerView.setLayoutParams(myParams);

					// The scroll limits are the scaled content size minus the screen size less a
					// fixed scaled margin, floored at 0 so they are never negative.
					sMaxScrollX = Math.max(0,
							listWidth * sScaleFactor
									- (MyOtherUtils.sScreenWidth - 90 * MyOtherUtils.sSinglePx * sScaleFactor));
					sMaxScrollY = Math.max(0,
							(sHt * sNumRows) * sScaleFactor - (MyOtherUtils.sScreenHeight - 182 * MyOtherUtils.sSinglePx
									* sScaleFactor));
				}
				sView.invalidate();
				MyTrainHeaderView.sView.invalidate();
				MyTrainDateView.sView.invalidate();
			}
		};

		// Static drawing code and the handlers reach the view through this field, so each new
		// instance replaces the one they act on.
		sView = this;
		sCircleIndexSelected = -1;
		mIndexSelected = 0;
		// Header height and the line under the top text are fixed in pixel units; drawLines draws
		// at both heights.
		sHeaderHt = 50 * MyOtherUtils.sSinglePx;
		sUpdatedOnHt = 36 * MyOtherUtils.sSinglePx;
		sPaintCol.setStrokeWidth(Math.max(1, 0.5f * MyOtherUtils.sSinglePx));
		sPaintRow.setStrokeWidth(Math.max(1, 0.5f * MyOtherUtils.sSinglePx));
		sPaintBorderDivider.setStrokeWidth(2f * MyOtherUtils.sSinglePx);

		sPaint.setTextSize(10 * MyOtherUtils.sSinglePx);
		sPaintHint.setTextSize(10 * MyOtherUtils.sSinglePx);
		// drawPoints draws each point as a square with a side equal to the stroke width, so these
		// widths set the size of the colored availability blocks.
		sPaintNoRun.setStrokeWidth(14 * MyOtherUtils.sSinglePx);
		sPaintWL.setStrokeWidth(14 * MyOtherUtils.sSinglePx);
		sPaintRAC.setStrokeWidth(14 * MyOtherUtils.sSinglePx);
		sPaintAvl.setStrokeWidth(14 * MyOtherUtils.sSinglePx);
		sPaintNavl.setStrokeWidth(14 * MyOtherUtils.sSinglePx);
		sPaintNoRunEven.setStrokeWidth(14 * MyOtherUtils.sSinglePx);

		sPaintHeader.setTextSize(10 * MyOtherUtils.sSinglePx);
		sPaintSubHeader.setTextSize(8 * MyOtherUtils.sSinglePx);
		if (MyOtherUtils.sLargeScreen) {
			sPaintCircle.setTextSize(16 * MyOtherUtils.sSinglePx);
		} else {
			sPaintCircle.setTextSize(14 * MyOtherUtils.sSinglePx);
		}
		sPaintSubCircle.setTextSize(14 * MyOtherUtils.sSinglePx);
		sPaintTimeStamp.setTextSize(10 * MyOtherUtils.sSinglePx);
		sPaintFares.setTextSize(10 * MyOtherUtils.sSinglePx);

		// measure text
		Rect bounds = new Rect();
		sPaint.getTextBounds("W", 0, 1, bounds);
		// All column text uses the monospace sPaint, so every x position is a multiple of one
		// space width.
		sTextWd = sPaint.measureText(" ");
		sTextHt = bounds.height() + 1;
		sHt = 17 * MyOtherUtils.sSinglePx + 1f;
		// Centers text in a row: with sSinglePx 2 and text height 15, sHt is 35 and the baseline
		// sY is 35 - 10 = 25.
		sY = sHt - (sHt - sTextHt) / 2f;
		sY1 = 5 * MyOtherUtils.sSinglePx;
		sY2 = 15 * MyOtherUtils.sSinglePx;
		sY3 = 29 * MyOtherUtils.sSinglePx;
		sYY = MyOtherUtils.sSinglePx * 20;

		// Create a new Gesture Detector instance
		mDetector = new GestureDetector(getContext(), new MyGestureListener());
		mDetector2 = new ScaleGestureDetector(getContext(), new MyGestureListener2());
	}

	/**
	 * Moves a hardware-accelerated view with no layer onto a software layer, so the recorded
	 * Pictures and the clipPath used in onDraw are drawn on a software canvas.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (isHardwareAccelerated() && this.getLayerType() == View.LAYER_TYPE_NONE) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (sPic != null) {
			// The scroll is applied before the scale because the scroll offsets are already in
			// scaled pixels.
			if (sTotScrollX != 0 || sTotScrollY != 0) {
				canvas.translate(-sTotScrollX, -sTotScrollY);
			}

			canvas.scale(sScaleFactor, sScaleFactor);
			sPic.draw(canvas);
			if (sCircleIndexSelected != -1 && sPicCircle != null) {
				// Undoes the zoom and the scroll, leaving a net shift of -sDateWidth *
				// sScaleFactor, so the circle stays fixed on screen while the grid scrolls under
				// it.
				canvas.scale(1f / sScaleFactor, 1f / sScaleFactor);
				canvas.translate(sTotScrollX - MyTrainDateView.sDateWidth * sScaleFactor, sTotScrollY);
				canvas.clipPath(sCircleClipPath);
				sPicCircle.draw(canvas);
			}
		}
	}

	/**
	 * Records the grid lines: a thin line under the top header text, a thick divider at the bottom
	 * of the header, one thin line at the top of every body row, and a thick line under the last
	 * row.
	 */
	static void drawLines(Canvas canvasHeader, Canvas canvasBody) {

		canvasHeader.drawLine(0, sUpdatedOnHt, sListWidth, sUpdatedOnHt, sPaintCol);

		canvasHeader.drawLine(0, sHeaderHt, sListWidth, sHeaderHt, sPaintBorderDivider);

		// drawLines takes four floats per line (x0, y0, x1, y1), so row i becomes a line from (0,
		// i*sHt) to (sListWidth, i*sHt).
		float[] pts = new float[sNumRows * 4];
		for (int i = 0; i < sNumRows; i++) {
			pts[i * 4] = 0;
			pts[i * 4 + 1] = i * sHt;
			pts[i * 4 + 2] = sListWidth;
			pts[i * 4 + 3] = i * sHt;
		}

		canvasBody.drawLines(pts, sPaintRow);

		canvasBody.drawLine(0, sNumRows * sHt, sListWidth, sNumRows * sHt, sPaintBorderDivider);

	}

	/**
	 * Records one frame of the width animation from the six Pictures made by preparePics: columns
	 * left of the selected one are drawn as they are, the selected column is stretched
	 * horizontally by scaleFactor, and columns to its right are shifted by the stretched width. It
	 * shares the class lock with the other synchronized methods, so frames and full redraws do not
	 * record at once.
	 */
	static public synchronized void drawPics(ArrayList<Picture> listPics, int indexSelected, float scaleFactor) {
		Picture picHeader = new Picture();
		Canvas canvasHeader = picHeader.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
		Picture picBody = new Picture();
		Canvas canvasBody = picBody.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
		drawLines(canvasHeader, canvasBody);

		listPics.get(0).draw(canvasHeader);
		listPics.get(3).draw(canvasBody);
		// Column 0 has nothing to its left, so only later columns move to their left edge.
		if (indexSelected > 0) {
			canvasHeader.translate(sCumDims.get(indexSelected - 1), 0);
			canvasBody.translate(sCumDims.get(indexSelected - 1), 0);
		}
		canvasHeader.scale(scaleFactor, 1);
		canvasBody.scale(scaleFactor, 1);
		listPics.get(1).draw(canvasHeader);
		listPics.get(4).draw(canvasBody);
		// This translation happens in the stretched space, so it moves by sDims * scaleFactor; the
		// next scale call undoes the stretch before the right-hand columns are drawn.
		canvasHeader.translate(sDims.get(indexSelected), 0);
		canvasBody.translate(sDims.get(indexSelected), 0);
		canvasHeader.scale(1f / scaleFactor, 1);
		canvasBody.scale(1f / scaleFactor, 1);
		listPics.get(2).draw(canvasHeader);
		listPics.get(5).draw(canvasBody);

		picHeader.endRecording();
		picBody.endRecording();
		// The new Pictures take effect on the next invalidate, when onDraw and the header view
		// replay them.
		MyTrainHeaderView.sPic = picHeader;
		sPic = picBody;

	}

	/**
	 * Records header and body Pictures for three groups of columns, those left of, at, and right
	 * of indexSelected, each group starting at x 0 and laid out side by side by translating after
	 * every column. The list order, header before, at and after, then body before, at and after,
	 * is the order drawPics reads by index.
	 */
	static public ArrayList<Picture> preparePics(int indexSelected) {
		Picture picBefore = new Picture();
		Canvas canvas0 = picBefore.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
		canvas0.save();
		Picture picShifter = new Picture();
		Canvas canvas1 = picShifter.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
		canvas1.save();
		Picture picAfter = new Picture();
		Canvas canvas2 = picAfter.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
		canvas2.save();
		Picture picBeforeH = new Picture();
		Canvas canvasH0 = picBeforeH.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
		canvasH0.save();
		Picture picShifterH = new Picture();
		Canvas canvasH1 = picShifterH.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
		canvasH1.save();
		Picture picAfterH = new Picture();
		Canvas canvasH2 = picAfterH.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
		canvasH2.save();

		for (int i = 0; i < sDims.size(); i++) {
			if (i < indexSelected) {
				drawPicHeader(i, canvasH0);
				drawPic(i, canvas0);
				canvasH0.translate(sDims.get(i), 0);
				canvas0.translate(sDims.get(i), 0);
			} else if (i == indexSelected) {
				drawPicHeader(i, canvasH1);
				drawPic(i, canvas1);
				canvasH1.translate(sDims.get(i), 0);
				canvas1.translate(sDims.get(i), 0);
			} else if (i > indexSelected) {
				drawPicHeader(i, canvasH2);
				drawPic(i, canvas2);
				canvasH2.translate(sDims.get(i), 0);
				canvas2.translate(sDims.get(i), 0);
			}
		}
		canvas0.restore();
		canvas1.restore();
		canvas2.restore();
		canvasH0.restore();
		canvasH1.restore();
		canvasH2.restore();
		picBefore.endRecording();
		picShifter.endRecording();
		picAfter.endRecording();
		picBeforeH.endRecording();
		picShifterH.endRecording();
		picAfterH.endRecording();
		ArrayList<Picture> listPics = new ArrayList<Picture>(6);
		listPics.add(picBeforeH);
		listPics.add(picShifterH);
		listPics.add(picAfterH);
		listPics.add(picBefore);
		listPics.add(picShifter);
		listPics.add(picAfter);
		return listPics;
	}

	/**
	 * Records every column's header and body into new Pictures in one pass; it is the redraw used
	 * after any data or selection change that needs no animation.
	 */
	static public synchronized void drawPics() {
		Picture picHeader = new Picture();
		Canvas canvasHeader = picHeader.beginRecording((int) sListWidth, (int) (5 * sHt));
		Picture picBody = new Picture();
		Canvas canvasBody = picBody.beginRecording((int) sListWidth, (int) (sNumRows * sHt));

		drawLines(canvasHeader, canvasBody);

		for (int i = 0; i < sDims.size(); i++) {
			drawPicHeader(i, canvasHeader);
			canvasHeader.translate(sDims.get(i), 0);

			drawPic(i, canvasBody);
			canvasBody.translate(sDims.get(i), 0);
		}

		picHeader.endRecording();
		picBody.endRecording();
		MyTrainHeaderView.sPic = picHeader;
		sPic = picBody;
		System.gc();
	}

	/**
	 * Adds the coordinates for one class j of one date row i in one column to the point list for
	 * its status. On a non-running day it adds a single shading point; otherwise codes 1 and 5 to
	 * 8 go to the waiting-list color, 2 to RAC, 3 to available and 4 to not available, while code
	 * 0 and codes outside the switch add nothing.
	 */
	static void addPoints(ArrayList<Float> ptsNoRunEven, ArrayList<Float> ptsNoRun, ArrayList<Float> ptsWL,
			ArrayList<Float> ptsRAC, ArrayList<Float> ptsAvl, ArrayList<Float> ptsNavl, int i, int indexOffset,
			int indexSelected, int j) {
		ArrayList<Float> localPts = null;
		if (!sRunDates.get(i).get(indexSelected)) {
			float x;
			// In compact mode class 1 with a space width of 6 gives x = (2 + 3) * 6 = 30; expanded
			// mode steps 9 spaces per class.
			if (sExpanded.get(indexSelected))
				x = 5 * sTextWd + j * 9 * sTextWd;
			else
				x = 2 * sTextWd + j * 3 * sTextWd;
			ptsNoRunEven.add(x);
			// Rows are placed relative to indexOffset, so the first row of a selected date window
			// is drawn at the top.
			ptsNoRunEven.add((i - indexOffset) * sHt + sHt / 2f);
		} else {
			if (!sRunDates.get(i).get(indexSelected))
				localPts = ptsNoRun;
			else {
				switch (sPaths.get(i).get(indexSelected).get(j)) {
				case 1:
				case 5:
				case 6:
				case 7:
				case 8:
					localPts = ptsWL;
					break;
				case 2:
					localPts = ptsRAC;
					break;
				case 3:
					localPts = ptsAvl;
					break;
				case 4:
					localPts = ptsNavl;
					break;
				case 0:
					localPts = null;
					break;
				}
			}
			// An expanded cell gets four points two spaces apart, forming one band behind its
			// 9-character text; a compact cell gets one point.
			if (sExpanded.get(indexSelected)) {
				float x = 2 * sTextWd + j * 9 * sTextWd;
				if (localPts != null) {
					localPts.add(x);
					localPts.add((i - indexOffset) * sHt + sHt / 2f);
					localPts.add(x + 2 * sTextWd);
					localPts.add((i - indexOffset) * sHt + sHt / 2f);
					localPts.add(x + 4 * sTextWd);
					localPts.add((i - indexOffset) * sHt + sHt / 2f);
					localPts.add(x + 6 * sTextWd);
					localPts.add((i - indexOffset) * sHt + sHt / 2f);
				}
			} else {
				float x = 2 * sTextWd + j * 3 * sTextWd;
				if (localPts != null) {
					localPts.add(x);
					localPts.add((i - indexOffset) * sHt + sHt / 2f);
				}
			}
		}
	}

	/**
	 * Draws one column's body: the colored blocks first, then the text of each row over them, then
	 * the translucent no-run shading over the text, then the right border, and last a gray overlay
	 * over the whole column while its fetch runs.
	 */
	static public void drawPic(int indexSelected, Canvas canvas) {

		if (!sDrawReady)
			return;
		ArrayList<Float> ptsNoRun = new ArrayList<Float>();
		ArrayList<Float> ptsWL = new ArrayList<Float>();
		ArrayList<Float> ptsRAC = new ArrayList<Float>();
		ArrayList<Float> ptsAvl = new ArrayList<Float>();
		ArrayList<Float> ptsNavl = new ArrayList<Float>();
		ArrayList<Float> ptsNoRunEven = new ArrayList<Float>();
		// With a date row selected, drawing starts at that row and stops at sLastRow, matching the
		// window set by initCursor.
		int indexOffset = TrainAvCalFragment.sFragment.mDateRowSelected != -1 ? TrainAvCalFragment.sFragment.mDateRowSelected
				: 0;

		// a row that fails is skipped, the remaining rows are still drawn
		for (int i = indexOffset; i < sLastRow; i++)
			try {
				for (int j = 0; j < sPaths.get(i).get(indexSelected).size(); j++)
					addPoints(ptsNoRunEven, ptsNoRun, ptsWL, ptsRAC, ptsAvl, ptsNavl, i, indexOffset, indexSelected, j);
			} catch (Exception e) {
				continue;
			}

		// In compact mode every row shows the same class labels, so that text is built once for
		// the column.
		String fullAvl = getFullAvl(indexSelected);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsNoRun), sPaintNoRun);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsWL), sPaintWL);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsRAC), sPaintRAC);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsAvl), sPaintAvl);
		canvas.drawPoints(MyOtherUtils.myToArray(ptsNavl), sPaintNavl);
		for (int i = indexOffset; i < sLastRow; i++) {
			if (sExpanded.get(indexSelected))
				canvas.drawText(getFullAvlDet(i, indexSelected), 0, sY + sHt * (i - indexOffset), sPaint);
			else
				canvas.drawText(fullAvl, 0, sY + sHt * (i - indexOffset), sPaint);
		}
		canvas.drawPoints(MyOtherUtils.myToArray(ptsNoRunEven), sPaintNoRunEven);
		canvas.drawLines(MyOtherUtils.myToArray(sPtsBorders.get(indexSelected)), sPaintCol);
		if (sWait.get(indexSelected))
			canvas.drawRect(0, 0, sDims.get(indexSelected), sNumRows * sHt, sPaintWait);

	}

	/**
	 * Rebuilds all grid state from a cursor with one row per column. It clears the ready flag,
	 * resets scrolling, creates new lists, parses each row's header fields and stored path into
	 * 122 date rows, then sets the widths, records the Pictures and requests a full resize. A null
	 * cursor leaves the current state unchanged.
	 */
	static public void initCursor(Cursor c) {

		if (c == null)
			return;

		int nCursor = c.getCount();
		// The date axis is always 122 rows whatever the cursor holds; mDateDesc is sized to match
		// and filled in the date loop below.
		sCount = 122;
		MyTrainDateView.sView.mDateDesc = new String[sCount];
		sDrawReady = false;
		sFirstDateNum = (int) (MyISTTime.getTodaysDate().getTime() / 100000L);
		sNumRows = sCount;
		sLastRow = sCount;
		if (TrainAvCalFragment.sFragment.mDateRowSelected != -1) {
			sLastRow = Math.min(sCount, TrainAvCalFragment.sFragment.mDateRowSelected + 21);
			sNumRows = sLastRow - TrainAvCalFragment.sFragment.mDateRowSelected;
		}

		// Bumping the serial number makes any fetch, expansion or update still running for the
		// previous list stop or be ignored.
		sListSerialNumber++;

		sTotScrollX = 0;
		sTotScrollY = 0;
		MyTrainDateView.sPic = null;
		// Per-column lists are sized by the cursor count, while the per-date outer lists below are
		// sized by sCount.
		sFromStationCodes = new ArrayList<String>(nCursor);
		sToStationCodes = new ArrayList<String>(nCursor);
		sFromStationIDs = new ArrayList<Integer>(nCursor);
		sToStationIDs = new ArrayList<Integer>(nCursor);
		sArrDeps = new ArrayList<String>(nCursor);
		sKmTravelTimes = new ArrayList<String>(nCursor);
		sFares = new ArrayList<String>(nCursor);
		sFromStationNames = new ArrayList<String>(nCursor);
		sToStationNames = new ArrayList<String>(nCursor);
		sDepTimes = new ArrayList<Short>(nCursor);
		sDepPfNums = new ArrayList<String>(nCursor);
		sDepDaysOfWeek = new ArrayList<Short>(nCursor);
		sArrTimes = new ArrayList<Short>(nCursor);
		sArrPfNums = new ArrayList<String>(nCursor);
		sArrDaysOfWeek = new ArrayList<Short>(nCursor);
		sDayGaps = new ArrayList<Byte>(nCursor);
		sKms = new ArrayList<Short>(nCursor);
		sTravelTimes = new ArrayList<Short>(nCursor);
		sNumHalts = new ArrayList<Short>(nCursor);
		sWait = new ArrayList<Boolean>(nCursor);
		sFetchingInfo = new ArrayList<Byte>(nCursor);
		sAvl = new ArrayList<Boolean>(nCursor);
		sExpanded = new ArrayList<Boolean>(nCursor);
		sUpdatedOnNums = new ArrayList<Integer>(nCursor);
		sPtsBorders = new ArrayList<ArrayList<Float>>(nCursor);
		sPtsBordersHeader = new ArrayList<ArrayList<Float>>(nCursor);
		sDims = new ArrayList<Float>(nCursor);
		sCumDims = new ArrayList<Float>(nCursor);
		sRunDates = new ArrayList<ArrayList<Boolean>>(sCount);
		sFetchDates = new ArrayList<ArrayList<Boolean>>(sCount);
		sPaths = new ArrayList<ArrayList<ArrayList<Byte>>>(sCount);
		sAvlDets = new ArrayList<ArrayList<ArrayList<Short>>>(sCount);
		c.moveToFirst();
		int j = 0;
		while (!c.isAfterLast()) {
			try {
				// train-wide values are read from the first row only
				if (j == 0) {
					sTrainNumber = c.getString(c.getColumnIndex("TrainNumber"));
					sTrainName = c.getString(c.getColumnIndex("TrainName"));
					sTrainType = (byte) c.getInt(c.getColumnIndex("TrainType"));
					sFromSeq = c.getInt(c.getColumnIndex("FromSeq"));
					sToSeq = c.getInt(c.getColumnIndex("ToSeq"));
					sFetchClasses = c.getString(c.getColumnIndex("FetchClasses"));
					sRawAvlComps = c.getString(c.getColumnIndex("AvlClasses"));
					// One class per digit, so "123" gives three classes.
					sNumClasses = (byte) sRawAvlComps.length();
					sStationList = c.getString(c.getColumnIndex("StationList"));
					sRunDateFromNum = c.getInt(c.getColumnIndex("RunDateFromNum"));
					sRunDateToNum = c.getInt(c.getColumnIndex("RunDateToNum"));

					String[] sl = sStationList.split(";");
					sSpinnerItems = new ArrayList<Map<String, String>>();
					for (int i = 0; i < sl.length; i++) {
						Map<String, String> m = new HashMap<String, String>();
						m.put("_id", sl[i].replaceAll(":.*", ""));
						m.put("text", sl[i].replaceAll(".*:", ""));
						sSpinnerItems.add(m);
					}

				}
				// With a nonzero quota the stored path is replaced by an empty array, so every
				// cell starts with no data.
				JSONArray pathJson = new JSONArray(c.getString(c.getColumnIndex("Path")));
				if (sQuotaID != 0)
					pathJson = new JSONArray();
				// Any exception while handling a row, including a header that does not match or a
				// field that does not parse, is logged and the loop goes on to the next cursor
				// row.
				Matcher m = sPtnHyphen.matcher(c.getString(c.getColumnIndex("ColHeader")));
				m.find();
				sFromStationCodes.add(m.group(1));
				sToStationCodes.add(m.group(2));
				sFromStationIDs.add(Integer.parseInt(m.group(3)));
				sToStationIDs.add(Integer.parseInt(m.group(4)));
				sFromStationNames.add(m.group(5));
				sToStationNames.add(m.group(6));
				sArrDeps.add(m.group(7));
				sKmTravelTimes.add(m.group(8));
				sDepTimes.add(Short.parseShort(m.group(9)));
				sDepPfNums.add(m.group(10));
				sDepDaysOfWeek.add(Short.parseShort(m.group(11)));
				sArrTimes.add(Short.parseShort(m.group(12)));
				sArrPfNums.add(m.group(13));
				sArrDaysOfWeek.add(Short.parseShort(m.group(14)));
				sDayGaps.add(Byte.parseByte(m.group(15)));
				sKms.add(Short.parseShort(m.group(16)));
				sTravelTimes.add(Short.parseShort(m.group(17)));
				sNumHalts.add(Short.parseShort(m.group(18)));
				sFares.add(m.group(19));
				sWait.add(false);
				sFetchingInfo.add((byte) 0);
				sAvl.add(false);
				sExpanded.add(false);
				sUpdatedOnNums.add(c.getInt(c.getColumnIndex("UpdatedOnNum")));
				// Placeholder entries keep the lists the same length; computeBorders(j) then puts
				// in the measured width and border lines for this column.
				sPtsBorders.add(new ArrayList<Float>(4));
				sPtsBordersHeader.add(new ArrayList<Float>(4));
				sDims.add(0f);
				sCumDims.add(0f);
				computeBorders(j);
				int pathFirstDateNum = c.getInt(c.getColumnIndex("PathFirstDateNum"));
				// This is how many days after today the stored path begins. If the path was stored
				// two days ago, pathFirstDateNum is 1728 units smaller, offsetDays is -2, and
				// today's row 0 reads path entry 2, skipping the stale days.
				int offsetDays = (pathFirstDateNum - sFirstDateNum) / 864;
				int daysOfWeek = c.getInt(c.getColumnIndex("DepartureDaysOfWeek"));
				int runDayCount = 0;
				for (int i = 0; i < sCount; i++) {
					int dateVal = sFirstDateNum + i * 864;
					long date = (sFirstDateNum + i * 864) * 100000L;

					// Every column writes the same date text; the value depends only on i.
					MyTrainDateView.sView.mDateDesc[i] = MyISTTime.convertFormat(date, "EEE-MMM dd");

					// The per-date lists are created while the first column is handled; every
					// later column appends one entry to each, giving [date][column] indexing.
					if (j == 0) {
						sRunDates.add(new ArrayList<Boolean>(nCursor));
						sFetchDates.add(new ArrayList<Boolean>(nCursor));
						sPaths.add(new ArrayList<ArrayList<Byte>>(nCursor));
						sAvlDets.add(new ArrayList<ArrayList<Short>>(nCursor));
					}

					if (sRunDateFromNum != 0 && dateVal < sRunDateFromNum) {
						sRunDates.get(i).add(false);
						sFetchDates.get(i).add(false);
					} else if (sRunDateToNum != 0 && dateVal > sRunDateToNum) {
						sRunDates.get(i).add(false);
						sFetchDates.get(i).add(false);
					} else if ((MyISTTime.getDayOfWeek(date) & daysOfWeek) != 0) {
						sRunDates.get(i).add(true);
						runDayCount++;
						// runDayCount restarts for each column, so for a daily train date rows 0,
						// 6, 12 and so on are marked for fetching.
						if (runDayCount % 6 == 1)
							sFetchDates.get(i).add(true);
						else
							sFetchDates.get(i).add(false);
					} else {
						sRunDates.get(i).add(false);
						sFetchDates.get(i).add(false);
					}
					String path = null;
					// When the stored array is empty or too short for this date, path stays null
					// and the cell gets the defaults below.
					if (pathJson.length() > 0 && (i - offsetDays) < pathJson.length()) {
						path = pathJson.getString(i - offsetDays);
					}
					sPaths.get(i).add(new ArrayList<Byte>());
					sAvlDets.get(i).add(new ArrayList<Short>());
					if (path == null) {
						for (int k = 0; k < sNumClasses; k++) {
							sPaths.get(i).get(j).add((byte) 0);
							sAvlDets.get(i).get(j).add((short) -2);
						}
					} else {
						// Each element is a status digit followed by a number, so "112" gives code
						// 1 with value 12 and "4-3" gives code 4 with value -3.
						String[] pathEls = sPtnExc.split(path);
						for (int k = 0; k < sNumClasses; k++) {
							byte code = Byte.parseByte(pathEls[k].substring(0, 1));
							short avlDet = Short.parseShort(pathEls[k].substring(1));
							sPaths.get(i).get(j).add(code);
							sAvlDets.get(i).get(j).add(avlDet);
						}
					}
				}
			} catch (Exception e) {
				MyOtherUtils.myLogE(e);
			}
			c.moveToNext();
			j++;
		}
		System.gc();
		// Once every row is loaded, drawing is allowed, the cumulative widths are computed, the
		// Pictures are recorded and a full resize is posted, in that order, because drawPics
		// relies on the widths.
		sDrawReady = true;
		computeBorders(-1);
		drawPics();
		myInvalidateAll();
	}

	/**
	 * Posts message 0, so the three views are invalidated on the handler's thread without any
	 * layout change.
	 */
	public static void myInvalidatePartial() {
		sInvalidateHandler.sendEmptyMessage(0);
	}

	public static void myInvalidateAll() {
		// Posts message 1, which also resizes the views; the null check lets callers use it before
		// any view has been initialized.
		if (sInvalidateHandler != null)
			sInvalidateHandler.sendEmptyMessage(1);
	}

	/**
	 * Toggles the column between compact and expanded and animates its width from the old value to
	 * the new one over six recorded frames 10 ms apart, stopping if the list is replaced. Returns
	 * null in every case; the static lock keeps other synchronized recordings out while it runs.
	 */
	static synchronized public MatrixCursor expandCol(int listSerialNumber, int indexSelected) {
		if (listSerialNumber != sListSerialNumber)
			return null;
		if (indexSelected == -1)
			return null;
		if (indexSelected >= sDims.size())
			return null;
		float oldDim = sDims.get(indexSelected);
		if (!sExpanded.get(indexSelected))
			sExpanded.set(indexSelected, true);
		else {
			sExpanded.set(indexSelected, false);
		}

		// Recomputes the column's own width first and then the totals, because the totals add up
		// the new width.
		computeBorders(indexSelected);
		computeBorders(-1);

		// The resize is posted before the frames so the views are already wide enough for the
		// final width.
		myInvalidateAll();

		// For an old width of 60 and a new one of 180, endRatio is 0.333 and the frames use 0.333,
		// 0.467, 0.6, 0.733, 0.867 and 1.0, drawing widths of 60, 84, 108, 132, 156 and 180.
		float endRatio = oldDim / sDims.get(indexSelected);
		float incr = 1f - endRatio;

		ArrayList<Picture> listPics = preparePics(indexSelected);
		for (int i = 0; i < 6; i++) {
			if (listSerialNumber != sListSerialNumber)
				return null;
			drawPics(listPics, indexSelected, endRatio + i * incr / 5f);
			myInvalidatePartial();
			MyOtherUtils.mySleep(10);
		}
		return null;
	}

	/**
	 * Merges one JSON availability response into a column. An "error" of 1 clears the wait
	 * shading, redraws and toasts the server message; otherwise each "subRows" entry gives a date
	 * row "seq" and a "!"-separated list of class elements. Responses for an older list or with an
	 * empty body are ignored, and any exception is logged.
	 */
	static public void updateTrainAvCal(int listSerialNumber, int indexSelected, String fetchResults) {
		if (listSerialNumber != sListSerialNumber)
			return;
		if (fetchResults.equals(""))
			return;
		try {
			JSONObject jsonRsp = new JSONObject(fetchResults);
			if (jsonRsp.getInt("error") == 1) {
				sWait.set(indexSelected, false);
				drawPics();
				sView.myInvalidatePartial();
				Bundle msgData = new Bundle();
				msgData.putString("message", jsonRsp.getString("message"));
				Message msg = new Message();
				msg.setData(msgData);
				sToastHandler.sendMessage(msg);

			} else {
				JSONArray jsonSubRows = jsonRsp.getJSONArray("subRows");
				for (int i = 0; i < jsonSubRows.length(); i++) {
					JSONObject jsonRow = jsonSubRows.getJSONObject(i);
					int seq = jsonRow.getInt("seq");
					String classAvl = jsonRow.getString("classAvl");
					if (classAvl.length() > 0) {
						String[] pathEls = sPtnExc.split(classAvl);
						for (int j = 0; j < pathEls.length; j++) {
							byte code = Byte.parseByte(pathEls[j].substring(0, 1));
							short avlDet = Short.parseShort(pathEls[j].substring(1));
							// Elements with code 0 leave the stored cell as it was, and rows at or
							// past sCount are skipped.
							if (code != 0)
								if (seq < sCount) {
									sPaths.get(seq).get(indexSelected).set(j, code);
									sAvlDets.get(seq).get(indexSelected).set(j, avlDet);
								}
						}
					}
				}
				sAvl.set(indexSelected, true);
				// Stored in seconds; drawPicHeader multiplies by 1000 before formatting.
				sUpdatedOnNums.set(indexSelected, (int) (new Date().getTime() / 1000));
				sWait.set(indexSelected, false);
				drawPics();
				sView.myInvalidatePartial();
				if (listSerialNumber != sListSerialNumber)
					return;
				// One response has arrived, so the count of outstanding requests for the column
				// drops by one.
				sFetchingInfo.set(indexSelected, (byte) (sFetchingInfo.get(indexSelected) - 1));
				// For the default quota the whole column, every date row, is sent to the content
				// provider as the selection arguments of a query call, together with the train,
				// both station IDs and sFirstDateNum.
				if (sQuotaID == 0) {
					String paths = stringifyPaths(indexSelected);
					Uri thisUri = Uri.parse("content://org.renvolix.railcal.datasrc/trainavcalupdate");
					sView.getContext().getContentResolver().query(thisUri, null, null, new String[] {
							String.valueOf(TrainActivity.sTrainActivity.mTrainID),
							String.valueOf(sFromStationIDs.get(indexSelected)),
							String.valueOf(sToStationIDs.get(indexSelected)), paths, String.valueOf(sFirstDateNum) },
							null);
				}
			}
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
		}
	}

	/**
	 * Computes the circle geometry each call and, when a column is selected for it, records the
	 * circle with the train name around the edge, the train number, both stations with times,
	 * platforms and running days, the distance, the travel time and the number of halts, and the
	 * train type around the edge in the other direction.
	 */
	static public void drawPicCircle() {
		if (!sDrawReady)
			return;
		// The radius is the smallest of 4/9 of the screen width, 175 pixel units and 4/9 of the
		// screen height; for 720 by 1280 with sSinglePx 2 that is 320, giving a text top sTopY of
		// about 320 - 213 - 20 = 87.
		sCircleRadius = Math.min(MyOtherUtils.sScreenWidth * 4 / 9, 175 * MyOtherUtils.sSinglePx);
		sCircleRadius = Math.min(MyOtherUtils.sScreenHeight * 4 / 9, sCircleRadius);
		sCenterX = MyOtherUtils.sScreenWidth / 2;
		sCenterY = sCircleRadius;
		sTopY = sCenterY - sCircleRadius * 2 / 3 - MyOtherUtils.sSinglePx * 10;
		sCircleClipPath = new Path();
		sCirclePath = new Path();
		sRevCirclePath = new Path();
		sCircleClipPath.addCircle(sCenterX, sCenterY, sCircleRadius + 2 * MyOtherUtils.sSinglePx, Path.Direction.CW);
		sCirclePath.addCircle(sCenterX, sCenterY, sCircleRadius, Path.Direction.CW);
		sRevCirclePath.addCircle(sCenterX, sCenterY, sCircleRadius, Path.Direction.CCW);
		if (sCircleIndexSelected != -1) {

			Picture picCircle = new Picture();
			Canvas canvasCircle = picCircle.beginRecording((int) sListWidth, (int) (sNumRows * sHt));
			sPaintCircle.setColor(MyListView.sColors[sTrainType]);
			sPaintSubCircle.setColor(MyListView.sColors[sTrainType]);
			canvasCircle.drawPath(sCirclePath, sPaintBkGnd);

			canvasCircle.drawPath(sCirclePath, sPaintBorderDivider);

			String descFrom = sFromStationCodes.get(sCircleIndexSelected) + "/"
					+ sFromStationNames.get(sCircleIndexSelected);
			// Station descriptions are cut to 30 characters, and a platform of "0" is shown as
			// "-".
			if (descFrom.length() > 30)
				descFrom = descFrom.substring(0, 30);

			String descTo = sToStationCodes.get(sCircleIndexSelected) + "/"
					+ sToStationNames.get(sCircleIndexSelected);
			if (descTo.length() > 30)
				descTo = descTo.substring(0, 30);

			String pfDep = sDepPfNums.get(sCircleIndexSelected);
			if (pfDep.equals("0"))
				pfDep = "-";
			String pfArr = sArrPfNums.get(sCircleIndexSelected);
			if (pfArr.equals("0"))
				pfArr = "-";

			// The text starts a quarter of the circumference along the circle path, and the
			// vertical offset places it against the circle border.
			canvasCircle.drawTextOnPath(sTrainName, sCirclePath, sCircleRadius * 3.14f / 2,
					16 * MyOtherUtils.sSinglePx, sPaintCircle);
			canvasCircle.drawText(sTrainNumber, sCenterX, sTopY, sPaintCircle);
			canvasCircle.drawText(descFrom, sCenterX, sTopY + sYY * 2, sPaintCircle);
			canvasCircle.drawText(
					"Dep: " + MyOtherUtils.fmtArrDepTime(sDepTimes.get(sCircleIndexSelected)) + "  PF#:"
							+ pfDep.replaceAll("\\.", ","), sCenterX, sTopY + sYY * 3, sPaintSubCircle);
			canvasCircle.drawText(MyISTTime.getDaysOfWeek(sDepDaysOfWeek.get(sCircleIndexSelected)), sCenterX, sTopY
					+ sYY * 4, sPaintSubCircle);
			canvasCircle.drawText(descTo, sCenterX, sTopY + sYY * 6, sPaintCircle);

			canvasCircle.drawText(
					"Arr: " + MyOtherUtils.fmtArrDepTime(sArrTimes.get(sCircleIndexSelected)) + " +"
							+ String.valueOf(sDayGaps.get(sCircleIndexSelected)) + "days  PF#:"
							+ pfArr.replaceAll("\\.", ","), sCenterX, sTopY + sYY * 7, sPaintSubCircle);
			canvasCircle.drawText(MyISTTime.getDaysOfWeek(sArrDaysOfWeek.get(sCircleIndexSelected)), sCenterX, sTopY
					+ sYY * 8, sPaintSubCircle);
			canvasCircle.drawText(
					"Distance:" + String.valueOf((sKms.get(sCircleIndexSelected))) + "km  Time:"
							+ sTravelTimes.get(sCircleIndexSelected) / 60 + "h "
							+ sTravelTimes.get(sCircleIndexSelected) % 60 + "m", sCenterX, sTopY + sYY * 10,
					sPaintSubCircle);
			canvasCircle.drawText(String.valueOf(sNumHalts.get(sCircleIndexSelected)) + " halts", sCenterX, sTopY + sYY
					* 11, sPaintSubCircle);

			canvasCircle.drawTextOnPath(MyListView.sLongTypes[sTrainType], sRevCirclePath, sCircleRadius * 3.14f / 2,
					-14f * MyOtherUtils.sSinglePx, sPaintCircle);
			picCircle.endRecording();
			sPicCircle = picCircle;

		}
		System.gc();
	}

	/**
	 * Records one column's header cell: the station pair, the time line, the distance and time
	 * line, the right border, and then the fares when expanded or the last-updated time when
	 * compact. Text is centered because the header paints use center alignment and x is half the
	 * column width.
	 */
	static public void drawPicHeader(int indexSelected, Canvas canvas) {
		if (!sDrawReady)
			return;
		String descStations = sFromStationCodes.get(indexSelected) + " - " + sToStationCodes.get(indexSelected);
		String timeStr = sArrDeps.get(indexSelected);
		if (sExpanded.get(indexSelected))
			timeStr = timeStr.replaceAll("^", "Dep:").replaceAll("/", "/Arr:");
		// The column with the circle gets white text on a band in the train's color; the paint
		// colors are set again on every call, so other columns go back to colored text.
		if (sCircleIndexSelected == indexSelected) {
			sPaintHeader.setColor(0xffffffff);
			sPaintSubHeader.setColor(0xffffffff);
			sPaintHeaderBk.setColor(MyListView.sColors[sTrainType]);
			canvas.drawRect(0, 0, sDims.get(sCircleIndexSelected), sUpdatedOnHt, sPaintHeaderBk);
		} else {
			sPaintHeader.setColor(MyListView.sColors[sTrainType]);
			sPaintSubHeader.setColor(MyListView.sColors[sTrainType]);
		}
		canvas.drawText(descStations, sDims.get(indexSelected) / 2, sY, sPaintHeader);
		canvas.drawText(timeStr, sDims.get(indexSelected) / 2, sHt + sY1, sPaintSubHeader);
		canvas.drawText(sKmTravelTimes.get(indexSelected), sDims.get(indexSelected) / 2, sHt + sY2, sPaintSubHeader);
		canvas.drawLines(MyOtherUtils.myToArray(sPtsBordersHeader.get(indexSelected)), sPaintCol);

		if (sExpanded.get(indexSelected))
			canvas.drawText(sFares.get(indexSelected), sDims.get(indexSelected) / 2, sHt + sY3, sPaintFares);
		else
			canvas.drawText(MyISTTime.fmtVShort((long) sUpdatedOnNums.get(indexSelected) * 1000L),
					sDims.get(indexSelected) / 2, sHt + sY3, sPaintTimeStamp);
	}

	/**
	 * Pinch zoom: multiplies the zoom by the gesture's factor, clamps it to 1..4 (3.5 times 1.3
	 * gives 4), and posts a full resize.
	 */
	class MyGestureListener2 extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			sScaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			sScaleFactor = Math.max(1.0f, sScaleFactor);
			sScaleFactor = Math.min(4.0f, sScaleFactor);

			myInvalidateAll();
			return true;
		}
	}

	/**
	 * Touches are ignored until a cursor has been loaded; after that both detectors see every
	 * event, and returning true keeps the gesture's later events coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (sDims == null)
			return false;
		mDetector2.onTouchEvent(event);
		mDetector.onTouchEvent(event);

		return true;

	}

	/**
	 * Hit-tests a touch against the scaled column edges, counting the scroll. With widths 60 and
	 * 80 at zoom 2, column 1 spans 120 to 280, so x 150 with no scroll selects it. The ends are
	 * exclusive, so a touch exactly on an edge gives -1. The row is (y + scroll) / zoom / sHt,
	 * capped at 121, the last of the 122 rows.
	 */
	public static void getIndexSelected(MotionEvent ev) {
		if (sDims == null)
			return;
		float past = 0;
		for (int i = 0; i < sDims.size(); i++) {
			float next = past + sDims.get(i) * sScaleFactor;
			if (ev.getX() + sTotScrollX > past && ev.getX() + sTotScrollX < next) {
				sView.mIndexSelected = i;
				sView.mRowSelected = (int) ((ev.getY() + sTotScrollY) / sScaleFactor / sHt);
				if (sView.mRowSelected > 121)
					sView.mRowSelected = 121;
				return;
			}
			past = next;
		}
		sView.mIndexSelected = -1;
		return;
	}

	/**
	 * Records the serial number on touch-down so that a tap confirmed after the list was reloaded
	 * does nothing.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		int mListSerialNumber = -1;

		@Override
		public boolean onDown(MotionEvent ev) {
			mListSerialNumber = sListSerialNumber;
			getIndexSelected(ev);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// Any scroll closes the detail circle and redraws the header without its highlight.
			if (sCircleIndexSelected != -1) {
				sCircleIndexSelected = -1;
				drawPics();
			}

			// distanceX and distanceY are the previous position minus the current one, so dragging
			// left moves the view toward later columns.
			sTotScrollX += distanceX;
			sTotScrollY += distanceY;

			// The horizontal offset always ends up within 0..sMaxScrollX, and the vertical one
			// within 0..sMaxScrollY.
			if (sTotScrollX < 0) {
				sTotScrollX = 0;
			} else if (sMaxScrollX < 0)
				sTotScrollX = 0;
			else if (sTotScrollX > sMaxScrollX - MyOtherUtils.sSinglePx * 200
					&& sTotScrollX > sMaxScrollX) {
				sTotScrollX = sMaxScrollX;
			}
			if (sTotScrollY < 0) {
				sTotScrollY = 0;
			} else if (sTotScrollY > sMaxScrollY)
				sTotScrollY = sMaxScrollY;

			invalidate();
			MyTrainDateView.sView.invalidate();
			MyTrainHeaderView.sView.invalidate();
			return true;

		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev) {

			if (mListSerialNumber != sListSerialNumber)
				return true;

			// When the circle is shown, a tap inside it opens TrainActivity for that column's
			// station pair; a tap outside closes it and then goes on to the column under the tap.
			if (sCircleIndexSelected != -1) {

				// onDraw draws the circle shifted left by the scaled date-column width
				float targetX = ev.getX() + MyTrainDateView.sDateWidth * sScaleFactor;
				float targetY = ev.getY();
				if (Math.pow(targetX - sCenterX, 2) + Math.pow(targetY - sCenterY, 2) < Math.pow(sCircleRadius, 2)) {
					Intent myIntent = new Intent(getContext(), TrainActivity.class);
					Bundle myTrainBundle = new Bundle();
					myTrainBundle.putInt("trainID", TrainActivity.sTrainActivity.mTrainID);
					myTrainBundle.putInt("fromStationID", sFromStationIDs.get(sCircleIndexSelected));
					myTrainBundle.putInt("toStationID", sToStationIDs.get(sCircleIndexSelected));
					myIntent.putExtras(myTrainBundle);
					getContext().startActivity(myIntent);

					sView.mIndexSelected = -1;
				} else {
					sCircleIndexSelected = -1;
				}
			}

			// A column without merged results starts a fetch and shows the wait shading; one that
			// already has results toggles its expansion in the background.
			if (sCircleIndexSelected == -1 && mIndexSelected != -1) {
				if (!sAvl.get(mIndexSelected)) {
					sToastShown = false;
					FetchInfoTask myFetchInfoTask = new FetchInfoTask(sListSerialNumber, mIndexSelected);
					myFetchInfoTask.execute();
					sWait.set(mIndexSelected, true);
					drawPics();
					myInvalidateAll();
				} else {
					(new ExpandColTask(sListSerialNumber, mIndexSelected)).execute();
				}
			}

			return true;

		}

		@Override
		public void onLongPress(MotionEvent ev) {

			// A long press closes the circle and toggles the column's expansion whether or not it
			// has been fetched.
			sCircleIndexSelected = -1;
			if (mIndexSelected != -1)
				(new ExpandColTask(sListSerialNumber, mIndexSelected)).execute();

		}
	}

	/**
	 * Runs expandCol off the main thread, which is why expandCol reaches the views only through
	 * the handlers; exceptions are logged.
	 */
	class ExpandColTask extends AsyncTask<Void, Void, Void> {

		int mIndex;
		int mListSerialNumber = -1;

		ExpandColTask(int listSerialNumber, int index) {
			mListSerialNumber = listSerialNumber;
			mIndex = index;
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				if (mListSerialNumber != sListSerialNumber)
					return null;
				expandCol(mListSerialNumber, mIndex);
			} catch (Exception e) {
				MyOtherUtils.myLogE(e);
			}
			return null;
		}

	}

	/**
	 * Builds the request bundles in the background and dispatches them on the main thread in
	 * onPostExecute. mArgList is filled only by doInBackground and read only after it has
	 * finished.
	 */
	class FetchInfoTask extends AsyncTask<Void, Void, Void> {

		int mListSerialNumber = -1, mIndex = -1;
		ArrayList<Bundle> mArgList = new ArrayList<Bundle>();

		FetchInfoTask(int listSerialNumber, int index) {
			mListSerialNumber = listSerialNumber;
			mIndex = index;
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				if (mListSerialNumber != sListSerialNumber)
					return null;

				// Joins the label of every class with a trailing ":", so labels "SL" and "3A" give
				// "SL:3A:".
				CharSequence avlClasses = sRawAvlComps;
				StringBuilder classesCodes = new StringBuilder();
				for (int j = 0; j < avlClasses.length(); j++) {
					classesCodes.append(MyListView.sClassAvl[Character.getNumericValue(avlClasses.charAt(j))]);
					classesCodes.append(":");
				}
				// With a date row selected the window starts at the Monday-style multiple of 7 at
				// or below it and spans 28 rows: a selection of 45 gives rows 42 to 69.
				int count = sCount;
				int indexOffset = 0;
				if (TrainAvCalFragment.sFragment.mDateRowSelected != -1) {
					indexOffset = Math.max(0,
							TrainAvCalFragment.sFragment.mDateRowSelected - TrainAvCalFragment.sFragment.mDateRowSelected % 7);
					count = Math.min(sCount, indexOffset + 28);
				}

				if (sQuotaID == 1)
					count = 2;

				for (int i = indexOffset; i < count; i++) {
					if (mListSerialNumber != sListSerialNumber)
						return null;
					long date = (sFirstDateNum + i * 864) * 100000L;
					String dateMM = MyISTTime.convertFormat(date, "MM");
					String dateDD = MyISTTime.convertFormat(date, "dd");

					// Every row in the window is reset to code 0 for this column before
					// requesting, including rows that are not flagged for fetching.
					ArrayList<Byte> pathI = sPaths.get(i).get(mIndex);
					for (int j = 0; j < pathI.size(); j++)
						pathI.set(j, (byte) 0);

					// Flags count running days from row 0; a window reads them from its first row.
					if (!sFetchDates.get(i - indexOffset).get(mIndex))
						continue;
					for (int j = 0; j < sRawAvlComps.length(); j++) {
						char classDigit = sRawAvlComps.charAt(j);
						// Class digit 0 gets no request.
						if (Character.getNumericValue(classDigit) == 0)
							continue;

						String avlClass = MyListView.sClassAvl[Character.getNumericValue(classDigit)];

						// One bundle is made per flagged date and class; it carries the list
						// serial number and the column index, the same values updateTrainAvCal
						// checks.
						Bundle myAvblBundle0 = new Bundle();
						mArgList.add(myAvblBundle0);

						myAvblBundle0.putString("func", "trainavcal");
						myAvblBundle0.putString("shortType", MyListView.sShortTypes[sTrainType]);
						myAvblBundle0.putString("trainNumber", sTrainNumber);
						myAvblBundle0.putString("fromStationCode", sFromStationCodes.get(mIndex));
						myAvblBundle0.putString("toStationCode", sToStationCodes.get(mIndex));
						myAvblBundle0.putString("avlClass", avlClass);
						myAvblBundle0.putString("quota", MyListView.sQuota[sQuotaID]);
						myAvblBundle0.putString("thisDate", dateDD);
						myAvblBundle0.putString("thisMonth", dateMM);
						myAvblBundle0.putInt("listSerialNumber", sListSerialNumber);
						myAvblBundle0.putInt("firstDateVal", sFirstDateNum);
						myAvblBundle0.putInt("indexSelected", mIndex);
						myAvblBundle0.putString("classCodes", classesCodes.toString());
					}
				}
			} catch (Exception e) {
				MyOtherUtils.myLogE(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// If the list was reloaded or no longer has this column, nothing is dispatched.
			if (mListSerialNumber != sListSerialNumber)
				return;

			if (mIndex >= sFetchingInfo.size())
				return;

			int j = 0;

			for (Bundle myAvblBundle0 : mArgList) {

				if (mListSerialNumber != sListSerialNumber)
					return;
				// The network-speed preference sets how many service classes share the requests: 2
				// for 0, 5 for 1 and 10 for any other value, with 2 as the default.
				int netSpeed = GetNet.getPrefInt(TrainAvCalFragment.sFragment.getActivity(), "netSpeed", 2);
				int maxThreads = 2;
				if (netSpeed == 0)
					maxThreads = 2;
				else if (netSpeed == 1)
					maxThreads = 5;
				else
					maxThreads = 10;

				// The outstanding count rises before each dispatch and is lowered by
				// updateTrainAvCal as results arrive.
				sFetchingInfo.set(mIndex, (byte) (sFetchingInfo.get(mIndex) + 1));

				// Bundles are spread round-robin: with 7 bundles and 5 services they go to
				// services 0, 1, 2, 3, 4, 0 and 1.
				switch ((j % maxThreads)) {
				case 0:
					Intent myIntent0 = new Intent(getContext(), AvblService0.class);
					myIntent0.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent0);
					break;
				case 1:
					Intent myIntent1 = new Intent(getContext(), AvblService1.class);
					myIntent1.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent1);
					break;
				case 2:
					Intent myIntent2 = new Intent(getContext(), AvblService2.class);
					myIntent2.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent2);
					break;
				case 3:
					Intent myIntent3 = new Intent(getContext(), AvblService3.class);
					myIntent3.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent3);
					break;
				case 4:
					Intent myIntent4 = new Intent(getContext(), AvblService4.class);
					myIntent4.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent4);
					break;
				case 5:
					Intent myIntent5 = new Intent(getContext(), AvblService5.class);
					myIntent5.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent5);
					break;
				case 6:
					Intent myIntent6 = new Intent(getContext(), AvblService6.class);
					myIntent6.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent6);
					break;
				case 7:
					Intent myIntent7 = new Intent(getContext(), AvblService7.class);
					myIntent7.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent7);
					break;
				case 8:
					Intent myIntent8 = new Intent(getContext(), AvblService8.class);
					myIntent8.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent8);
					break;
				case 9:
					Intent myIntent9 = new Intent(getContext(), AvblService9.class);
					myIntent9.putExtra("args", myAvblBundle0);
					getContext().startService(myIntent9);
					break;
				}
				j++;
			}
		}
	}

	/**
	 * Writes one column as a JSON array with one string per date row, each class as code then
	 * value then "!": codes 1 and 3 with values 12 and 5 give "112!35!". String.split drops the
	 * trailing empty piece, so initCursor reads it back to the same classes.
	 */
	static String stringifyPaths(int indexSelected) {
		JSONArray avlJson = new JSONArray();
		for (int i = 0; i < sPaths.size(); i++) {
			StringBuilder s = new StringBuilder();
			for (int j = 0; j < sPaths.get(i).get(indexSelected).size(); j++) {
				Byte code = sPaths.get(i).get(indexSelected).get(j);
				Short avlDet = sAvlDets.get(i).get(indexSelected).get(j);
				s.append(code);
				s.append("");
				s.append(avlDet);
				s.append("!");
			}
			avlJson.put(s.toString());
		}
		return avlJson.toString();
	}

	/**
	 * Builds an expanded row: a leading space, then each class's detail and a space. One class
	 * gets 7 more spaces and two classes get 4, so columns with few classes are wider.
	 */
	static String getFullAvlDet(int row, int indexSelected) {
		StringBuilder sb = new StringBuilder();

		sb.append(" ");
		for (int i = 0; i < sNumClasses; i++) {
			sb.append(getAvlDet(row, indexSelected, i));
			sb.append(" ");
		}

		if (sNumClasses < 2)
			sb.append("       ");
		else if (sNumClasses < 3)
			sb.append("    ");

		return sb.toString();
	}

	/**
	 * Formats one class of one cell: code 0 shows the class label padded with three spaces on each
	 * side, codes 1 to 3 and 5 to 8 show a prefix and the value left-justified in four characters
	 * ("WL# 12  "), code 4 maps -3 to -6 to words, and code 9 or any other code gives an empty
	 * string.
	 */
	static String getAvlDet(int row, int indexSelected, int j) {

		StringBuilder sb = new StringBuilder();
		byte code = sPaths.get(row).get(indexSelected).get(j);
		short avlDet = sAvlDets.get(row).get(indexSelected).get(j);

		switch (code) {
		case 0:
			sb.append("   ");
			sb.append(MyListView.sClassAvl[Byte.parseByte(sRawAvlComps.substring(j, j + 1))]);
			sb.append("   ");
			break;
		case 1:
			sb.append("WL# ");
			sb.append(String.format("%1$-4s", avlDet));
			break;
		case 2:
			sb.append("RAC ");
			sb.append(String.format("%1$-4s", avlDet));
			break;
		case 3:
			sb.append("Avl ");
			sb.append(String.format("%1$-4s", avlDet));
			break;
		case 4:
			switch (avlDet) {
			case -5:
				sb.append("dprtd   ");
				break;
			case -4:
				sb.append("no avbl ");
				break;
			case -3:
				sb.append("regret  ");
				break;
			case -6:
				sb.append("chrt    ");
				break;
			default:
				sb.append("N/A ");
				sb.append(String.format("%1$-4s", avlDet));
				break;
			}
			break;
		case 5:
			sb.append("GN# ");
			sb.append(String.format("%1$-4s", avlDet));
			break;
		case 6:
			sb.append("RS# ");
			sb.append(String.format("%1$-4s", avlDet));
			break;
		case 7:
			sb.append("PQ# ");
			sb.append(String.format("%1$-4s", avlDet));
			break;
		case 8:
			sb.append("RL# ");
			sb.append(String.format("%1$-4s", avlDet));
			break;
		case 9:
			break;
		}
		return sb.toString();
	}

	/**
	 * Forces a collection and posts a full resize and redraw; exceptions are logged.
	 */
	static public void recycleBmps() {

		try {
			System.gc();
			myInvalidateAll();
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
		}
	}

	/**
	 * Builds the compact row text: a leading space and each class label followed by a space,
	 * padded as in getFullAvlDet. It is the same for every row.
	 */
	static String getFullAvl(int indexSelected) {

		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		for (int i = 0; i < sNumClasses; i++) {
			sb.append(MyListView.sClassAvl[Byte.parseByte(sRawAvlComps.substring(i, i + 1))]);
			sb.append(" ");
		}
		if (sNumClasses < 2)
			sb.append("       ");
		else if (sNumClasses < 3)
			sb.append("    ");

		return sb.toString();
	}

	/**
	 * With -1, sums every width into sListWidth and the running totals: widths 60, 80 and 70 give
	 * sCumDims 60, 140, 210 and sListWidth 210. With a column index, it measures that column's
	 * text, using row 0 when expanded, to set its width and rebuild its body and header border
	 * lines, which therefore use the sNumRows current at the call.
	 */
	static void computeBorders(int indexSelected) {
		if (indexSelected == -1) {
			sListWidth = 0;
			for (int i = 0; i < sDims.size(); i++) {
				sListWidth += sDims.get(i);
				sCumDims.set(i, sListWidth);
			}
		} else {
			String str = sExpanded.get(indexSelected) ? getFullAvlDet(0, indexSelected) : getFullAvl(indexSelected);
			float dim = sPaint.measureText(str);
			sDims.set(indexSelected, dim);
			ArrayList<Float> pts = new ArrayList<Float>(4);
			pts.add(dim);
			pts.add(0f);
			pts.add(dim);
			pts.add(sNumRows * sHt);
			sPtsBorders.set(indexSelected, pts);
			ArrayList<Float> pts2 = new ArrayList<Float>(4);
			pts2.add(dim);
			pts2.add(0f);
			pts2.add(dim);
			pts2.add(5 * sHt);
			sPtsBordersHeader.set(indexSelected, pts2);
		}
	}

}
