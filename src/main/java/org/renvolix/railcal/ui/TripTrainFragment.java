/*
 * Shows detailed train information for one From/To station pair. onCreateView inflates the layout
 * and shows a progress bar. Later, init receives a Cursor, hides the bar and fills the labels,
 * rake view, alert card, pantry indicators, ratings and two station spinners from named columns,
 * read through getVal and getValInt. init depends on mRootView, so it must run after onCreateView;
 * the static sFragment gives other code a way to reach the live instance. Picking a different
 * station in either spinner finishes the current activity and starts TrainActivity with the train
 * ID and both selected station IDs.
 */
package org.renvolix.railcal.ui;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.mycontrols.MyRakeView;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;

// Displays more advanced details about the train on the From/To station(s).
public class TripTrainFragment extends Fragment {
	/**
	 * Made visible in onCreateView and hidden at the start of init, whether or not the cursor
	 * arrived.
	 */
	View mProgressBar;
	private View mRootView;
	/**
	 * Set by init and read later by the spinner listener when it builds the Intent; it stays 0 if
	 * the column is missing or not numeric.
	 */
	private int mTrainID;

	/**
	 * Assigned in newInstance and again in onCreateView, so it points to the instance most
	 * recently created or shown.
	 */
	public static TripTrainFragment sFragment;

	/**
	 * Create and return a new instance.
	 */
	public static TripTrainFragment newInstance() {
		sFragment = new TripTrainFragment();
		return sFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reassigned here as well, so sFragment also covers an instance the system recreated
		// without going through newInstance.
		sFragment = this;
		mRootView = inflater.inflate(R.layout.fragment_train_main, container,
				false);
		mProgressBar = mRootView.findViewById(R.id.progressBar);
		showWait();
		return mRootView;
	}

	public void init(Cursor c) {
		// Show message and bail if Cursor was not received properly.
		hideWait();
		if (c == null) {
			Toast toast = Toast.makeText(getActivity(),
					"Could not fetch info.", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			return;
		}

		// Only the first row is used. On an empty cursor the reads in getVal and getValInt throw
		// and fall back to "" and 0.
		c.moveToFirst();

		// Get needed fields from Cursor.
		mTrainID = getValInt(c, "trainID");
		// For "WAP4/ERS;WDM3A/GOC;", the short pattern's first match yields "WAP4" (text before
		// the first slash). The long loop collects "WAP4/ERS\n" and "WDM3A/GOC\n", one entry per
		// line.
		Matcher mtchLocoRevShort = sPtnLocoRevShort.matcher(getVal(c,
				"locoReversals"));
		Matcher mtchLocoRevLong = sPtnLocoRevLong.matcher(getVal(c,
				"locoReversals"));
		String mLocoRevShort = "", mLocoRevLong = "";
		if (mtchLocoRevShort.find())
			mLocoRevShort = mtchLocoRevShort.group(1);
		while (mtchLocoRevLong.find())
			mLocoRevLong += mtchLocoRevLong.group(1) + "\n";

		// Basic info
		setText(R.id.type, getVal(c, "type"));
		setText(R.id.distance, "Distance: " + getVal(c, "distance"));
		setText(R.id.travelTime, "Travel Time: " + getVal(c, "travelTime"));
		setText(R.id.numHalts, getVal(c, "numHalts") + " halts");
		setText(R.id.numStations, getVal(c, "numStations") + " stations");
		setText(R.id.avgSpeed, "Avg Speed: " + getVal(c, "avgSpeed")
				+ " km/h");

		// Inaugural Run field; cleared if no inaug date.
		String mInaugDate = getVal(c, "inaugDate");
		// An empty date clears the label rather than leaving the "Inaugural Run: " prefix alone on
		// screen.
		if (!mInaugDate.equals(""))
			setText(R.id.inaugDate, "Inaugural Run: " + mInaugDate);
		else
			setText(R.id.inaugDate, "");

		// Dep/Arr fields.
		setText(R.id.depTime, "Departs: " + getVal(c, "depTime"));
		setText(R.id.avgDepDelay, "Avg: " + getVal(c, "avgDepDelay"));
		// Platform numbers are trimmed by MyOtherUtils.myTrim, and dots become commas, so "1.2"
		// displays as "PF#: 1,2".
		setText(R.id.fromPFNum, "PF#: "
				+ MyOtherUtils.myTrim(getVal(c, "fromPFNum")).replaceAll(
						"\\.", ","));
		setText(R.id.depDaysOfWeek, getVal(c, "depDaysOfWeek"));
		setText(R.id.arrTime, "Arrives: " + getVal(c, "arrTime"));
		setText(R.id.toPFNum, "PF#: "
				+ MyOtherUtils.myTrim(getVal(c, "toPFNum")).replaceAll("\\.",
						","));
		setText(R.id.avgArrDelay, "Avg: " + getVal(c, "avgArrDelay"));
		setText(R.id.arrDaysOfWeek, getVal(c, "arrDaysOfWeek"));

		// News.
		setText(R.id.news, getVal(c, "news").replaceAll("!#!", "\n"));

		// Header (RSA, locos, etc.)
		MyRakeView mRake = (MyRakeView) mRootView.findViewById(R.id.rake);
		// The rake view gets only the first loco before its slash, while the loco label below
		// shows the full loco text.
		mRake.init(getVal(c, "loco"), mLocoRevShort, getVal(c, "rake"));
		// Only text before the first "!#!" marker is kept, so "A!#!B" shows "A".
		setText(R.id.rsa, getVal(c, "rsa").replaceAll("!#!.*", ""));
		setText(R.id.loco, getVal(c, "loco"));
		setText(R.id.locoReversals, mLocoRevLong);

		// Cancelled train fields; show card view if train is cancelled or
		// has a limited run.
		int mCancelled = getValInt(c, "cancelled");
		int mRunDateFromNum = getValInt(c, "runDateFromNum");
		int mRunDateToNum = getValInt(c, "runDateToNum");
		// The card appears when any of the three values is non-zero. Cancellation takes priority
		// over the run dates. Otherwise the card keeps whatever visibility the layout gives it.
		if (mCancelled != 0 || mRunDateFromNum != 0 || mRunDateToNum != 0) {
			((CardView) mRootView.findViewById(R.id.alertMessageCardView))
					.setVisibility(View.VISIBLE);
			if (mCancelled != 0)
				setText(R.id.alertMessage, "Train CANCELLED");
			else if (mRunDateFromNum != 0 && mRunDateToNum != 0)
				setText(R.id.alertMessage,
						"Limited Run: "
								+ MyISTTime.fmtDateShort(mRunDateFromNum)
								+ " to "
								+ MyISTTime.fmtDateShort(mRunDateToNum));
			else if (mRunDateFromNum != 0)
				setText(R.id.alertMessage,
						"Limited Run: Will start Running from: "
								+ MyISTTime.fmtDateShort(mRunDateFromNum));
			else if (mRunDateToNum != 0)
				setText(R.id.alertMessage,
						"Limited Run: Will Run till: "
								+ MyISTTime.fmtDateShort(mRunDateToNum));
		}

		// Set colors for avg delay fields.
		if (getVal(c, "avgDepDelay").matches(".*early.*|.*on time.*")) {
			// Text containing "early" or "on time" turns bold green. Text that matches neither
			// branch keeps the layout's style.
			TextView tv = ((TextView) mRootView.findViewById(R.id.avgDepDelay));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(getResources().getColor(R.color.green));
		} else if (getVal(c, "avgDepDelay").matches(".*late.*|.*on time.*")) {
			// Reached only when the text mentions "late" but not "early" or "on time"; it is shown
			// bold red.
			TextView tv = ((TextView) mRootView.findViewById(R.id.avgDepDelay));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(getResources().getColor(R.color.red));
		}

		// Arrival delay follows the same colouring rules as departure delay.
		if (getVal(c, "avgArrDelay").matches(".*early.*|.*on time.*")) {
			TextView tv = ((TextView) mRootView.findViewById(R.id.avgArrDelay));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(getResources().getColor(R.color.green));
		} else if (getVal(c, "avgArrDelay").matches(".*late.*|.*on time.*")) {
			TextView tv = ((TextView) mRootView.findViewById(R.id.avgArrDelay));
			tv.setTypeface(null, Typeface.BOLD);
			tv.setTextColor(getResources().getColor(R.color.red));
		}

		// Set pantry car and catering fields.
		switch (getValInt(c, "pantry")) {
		// Both are available.
		case 1:
			// Code 1 shows both "available" markers. Codes 2 and 3 turn the missing facilities
			// into "not available" markers.
			hideView(R.id.noPantryCar);
			hideView(R.id.noCatering);
			showView(R.id.pantryCarAvbl);
			showView(R.id.cateringAvbl);
			break;
		// No Pantry Car, Catering available.
		case 2:
			showView(R.id.noPantryCar);
			hideView(R.id.noCatering);
			hideView(R.id.pantryCarAvbl);
			showView(R.id.cateringAvbl);
			break;
		// Neither are available.
		case 3:
			showView(R.id.noPantryCar);
			showView(R.id.noCatering);
			hideView(R.id.pantryCarAvbl);
			hideView(R.id.cateringAvbl);
			break;
		// All else.
		default:
			// Any other code, including the 0 returned for a missing or non-numeric column, hides
			// all four indicators.
			hideView(R.id.noPantryCar);
			hideView(R.id.noCatering);
			hideView(R.id.pantryCarAvbl);
			hideView(R.id.cateringAvbl);
			break;
		}

		// Ratings
		String mRatings = getVal(c, "ratings");
		// Entries are separated by ";" and have the form category:value:count. For example,
		// "2:3:41;5:1:7" calls setRating(2,3,41) and setRating(5,1,7). Each entry needs at least
		// three colon-separated parts.
		if (!mRatings.equals("")) {
			String[] mRatingList = mRatings.split(";");
			for (int i = 0; i < mRatingList.length; i++) {
				String[] mRatingEntry = mRatingList[i].split(":");
				setRating(MyOtherUtils.myTrimInt(mRatingEntry[0]),
						MyOtherUtils.myTrimInt(mRatingEntry[1]),
						MyOtherUtils.myTrimInt(mRatingEntry[2]));
			}
		}

		// From/To Stations (Spinners).
		int mFromSeq = getValInt(c, "fromSeq");
		int mToSeq = getValInt(c, "toSeq");
		// Each entry has the form id:name. "_id" keeps the text before the first colon and "text"
		// keeps the text after the last, so "1234:New Delhi" gives "1234" and "New Delhi".
		String[] mStationList = getVal(c, "stationList").split(";");
		List<Map<String, String>> mStations = new ArrayList<Map<String, String>>();
		for (int i = 0; i < mStationList.length; i++) {
			Map<String, String> mStation = new HashMap<String, String>();
			mStation.put("_id", mStationList[i].replaceAll(":.*", ""));
			mStation.put("text", mStationList[i].replaceAll(".*:", ""));
			mStations.add(mStation);
		}

		// Set From field.
		MySpinnerAdapter mFromAdapter = new MySpinnerAdapter(mFromSeq - 1,
				mStations);
		// Sequence numbers are 1-based, so subtracting one gives the spinner position. Both
		// spinners share one station list, and each adapter remembers its starting position.
		Spinner mFromSpinner = (Spinner) mRootView
				.findViewById(R.id.fromStation);
		mFromSpinner.setAdapter(mFromAdapter);
		mFromSpinner.setOnItemSelectedListener(mFromAdapter);
		// The selection is set after the listener is attached; the callback this triggers matches
		// mInitPos and is ignored.
		mFromSpinner.setSelection(mFromSeq - 1);

		// Set To field.
		MySpinnerAdapter mToAdapter = new MySpinnerAdapter(mToSeq - 1,
				mStations);
		Spinner mToSpinner = (Spinner) mRootView.findViewById(R.id.toStation);
		mToSpinner.setAdapter(mToAdapter);
		mToSpinner.setOnItemSelectedListener(mToAdapter);
		mToSpinner.setSelection(mToSeq - 1);
	}

	// Patterns for getting locos with reversals. All revs are stored
	// in the data col, so we need to extract those we want to display
	// on screen.
	static final Pattern sPtnLocoRevShort = Pattern.compile("(.+?)/.+?;",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Matches every ";"-terminated entry, so the full list of reversals is collected.
	 */
	static final Pattern sPtnLocoRevLong = Pattern.compile("(.+?);",
			Pattern.CASE_INSENSITIVE);

	private void showWait() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideWait() {
		mProgressBar.setVisibility(View.GONE);
	}

	private void hideView(int id) {
		mRootView.findViewById(id).setVisibility(View.GONE);
	}

	private void showView(int id) {
		mRootView.findViewById(id).setVisibility(View.VISIBLE);
	}

	/**
	 * Categories 1 to 6 map to a rating bar and count label pair; any other category leaves both
	 * IDs at 0 and changes nothing.
	 */
	private void setRating(int cat, int val, int count) {
		int mIDRatingView = 0, mIDCountView = 0;
		switch (cat) {
		case 1:
			mIDRatingView = R.id.rating1;
			mIDCountView = R.id.ratingCount1;
			break;
		case 2:
			mIDRatingView = R.id.rating2;
			mIDCountView = R.id.ratingCount2;
			break;
		case 3:
			mIDRatingView = R.id.rating3;
			mIDCountView = R.id.ratingCount3;
			break;
		case 4:
			mIDRatingView = R.id.rating4;
			mIDCountView = R.id.ratingCount4;
			break;
		case 5:
			mIDRatingView = R.id.rating5;
			mIDCountView = R.id.ratingCount5;
			break;
		case 6:
			mIDRatingView = R.id.rating6;
			mIDCountView = R.id.ratingCount6;
			break;
		}
		if (mIDRatingView != 0) {
			RatingBar mRatingView = (RatingBar) mRootView
					.findViewById(mIDRatingView);
			LayerDrawable mRatingBarStars = (LayerDrawable) mRatingView
					.getProgressDrawable();
			// A value of 0 leaves the bar as laid out. Otherwise the bar gets exactly val stars,
			// all filled.
			if (val != 0) {
				mRatingView.setNumStars(val);
				mRatingView.setRating(val);
				// Values 1 to 4 each tint layer index 2 of the progress drawable with their own
				// colour; higher values set stars but no tint.
				if (val == 1)
					mRatingBarStars.getDrawable(2).setColorFilter(
							Color.parseColor("#EB0000"), PorterDuff.Mode.SRC_ATOP);
				else if (val == 2)
					mRatingBarStars.getDrawable(2).setColorFilter(
							Color.parseColor("#FF6A00"), PorterDuff.Mode.SRC_ATOP);
				else if (val == 3)
					mRatingBarStars.getDrawable(2).setColorFilter(
							Color.parseColor("#07BA1B"), PorterDuff.Mode.SRC_ATOP);
				else if (val == 4)
					mRatingBarStars.getDrawable(2).setColorFilter(
							Color.parseColor("#007F0E"), PorterDuff.Mode.SRC_ATOP);
			}
		}
		// With val 3 and count 41 the label reads "good (41)". Values outside 1 to 4 leave the
		// label text unchanged.
		if (mIDCountView != 0) {
			TextView mTextView = (TextView) mRootView.findViewById(mIDCountView);
			if (val == 1)
				mTextView.setText("poor (" + count + ")");
			else if (val == 2)
				mTextView.setText("average (" + count + ")");
			else if (val == 3)
				mTextView.setText("good (" + count + ")");
			else if (val == 4)
				mTextView.setText("excellent (" + count + ")");
		}
	}

	/* Convenience methods. */

	private void setText(int id, String text) {
		// IDs missing from the layout are skipped silently rather than throwing.
		TextView tv = (TextView) mRootView.findViewById(id);
		if (tv != null)
			tv.setText(text);
	}

	/**
	 * A missing column gives -1 and returns "". Any exception, such as reading past the end of an
	 * empty cursor, also returns "".
	 */
	private String getVal(Cursor c, String col) {
		try {
			int mCol = c.getColumnIndex(col);
			if (mCol != -1)
				return c.getString(mCol);
			else
				return "";
		} catch (Exception e) {
			return "";
		}
	}

	private int getValInt(Cursor c, String col) {
		try {
			// Any exception, such as non-numeric text, yields 0, so callers treat 0 as "absent".
			return Integer.parseInt(c.getString(c.getColumnIndex(col)));
		} catch (Exception e) {
			return 0;
		}
	}

	// Adapter for the From/To spinners.
	private class MySpinnerAdapter extends SimpleAdapter implements
			AdapterView.OnItemSelectedListener {
		/**
		 * The position chosen at setup; a selection callback for this position does not trigger
		 * navigation.
		 */
		int mInitPos = 0;

		public MySpinnerAdapter(int initPos, List<Map<String, String>> data) {
			super(getActivity(), data, R.layout.train_spinner_item, new String[] {
					"_id", "text" }, new int[] { R.id.itemID, R.id.itemText });
			// Collapsed items and the dropdown use separate row layouts, but both bind "_id" and
			// "text" the same way.
			setDropDownViewResource(R.layout.train_spinner_item_dropdown);
			mInitPos = initPos;
		}

		/*
		 * onItemSelected is also called for the initial selection when the
		 * spinners are set up, so we preserve this initial item and ignore
		 * onItemSelected calls with this item.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// With no row view there is nothing to bold, so the callback is dropped.
			if (view == null)
				return;
			TextView mText = (TextView) view.findViewById(R.id.itemText);
			mText.setTypeface(null, Typeface.BOLD);

			// Both spinners are read here, so changing From keeps the current To and vice versa.
			// The activity is finished before the new TrainActivity starts, so the new screen
			// replaces the current one.
			if (position != mInitPos) {
				Spinner mSpinFrom = (Spinner) mRootView
						.findViewById(R.id.fromStation);
				Spinner mSpinTo = (Spinner) mRootView.findViewById(R.id.toStation);
				Intent mIntent = new Intent(getActivity(), TrainActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putInt("trainID", mTrainID);
				// "_id" must hold an integer; parseInt throws on anything else.
				mBundle.putInt("fromStationID",
						Integer.parseInt(((Map<String, String>) mSpinFrom
								.getSelectedItem()).get("_id").toString()));
				mBundle.putInt("toStationID",
						Integer.parseInt(((Map<String, String>) mSpinTo
								.getSelectedItem()).get("_id").toString()));
				mIntent.putExtras(mBundle);
				getActivity().finish();
				startActivity(mIntent);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
