/*
 * Fills a train description page from the first row of a cursor. onCreateView inflates the layout
 * and shows the progress bar. init then hides it and reads columns through getVal and getValInt,
 * which turn missing or bad values into "" or 0. It writes the labels, and parses loco reversals,
 * ratings and the station list out of delimited strings. Views are looked up through
 * myFindViewById, which caches them per id. Choosing a different station in either spinner
 * finishes the current activity and starts TrainActivity for the newly selected range.
 */
package org.renvolix.railcal.ui;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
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

public class TrainMainFragment extends Fragment {

    /**
     * Holds the instance last made by newInstance or last passed through onCreateView.
     */
    public static TrainMainFragment sFragment;
    View mProgressBar;
    
    public String mTrainNumber;
    /**
     * Read from "trainID" in init and put into the TrainActivity intent when the station selection
     * changes.
     */
    private int mTrainID;
    
    /**
     * Takes the text before the first slash of a semicolon-ended entry: "ABC/XYZ; DEF/GHI;" gives
     * "ABC".
     */
    static final Pattern sPtnLocoRevShort = Pattern.compile("(.+?)/.+?;", Pattern.CASE_INSENSITIVE);
    /**
     * Matches each semicolon-ended segment; text after the last semicolon is not matched.
     */
    static final Pattern sPtnLocoRevLong = Pattern.compile("(.+?);", Pattern.CASE_INSENSITIVE);

    /**
     * Cache for myFindViewById, keyed by view id; lookups that return null are cached too.
     */
    HashMap<Integer, View> viewHashMap = new HashMap<Integer, View>();

    private View mRootView; 

    public static TrainMainFragment newInstance() {
    	
    	sFragment = new TrainMainFragment();

		
        return sFragment;
        
    } 

    public TrainMainFragment() {
    	
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		sFragment = this;
        mRootView = inflater.inflate(R.layout.fragment_train_main, container, false);
        // Must be found here, because showWait and hideWait use mProgressBar without a null check.
        mProgressBar = myFindViewById(R.id.progressBar);
        showWait();
        
        return mRootView;
    }      
      
        
    /**
     * Needs onCreateView to have run. A null cursor hides the progress bar, shows a toast and
     * leaves every label as the layout set it.
     */
    public void init(Cursor trainDesc) {
    	hideWait();
    	if (trainDesc == null) {
    		Toast toast = Toast.makeText(getActivity(), "Could not fetch info.", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    		
    		return;
    	}

		// Only the first row is read; on an empty cursor each read throws inside getVal or
		// getValInt and comes back as "" or 0.
		trainDesc.moveToFirst();

    	
    	mTrainID = getValInt(trainDesc, "trainID");

    	mTrainNumber = MyOtherUtils.getVal(trainDesc, "trainNumber");

        String val;
    	
        //LOCO REVERSALS: the first reversal goes to the rake view,
        // every reversal is also listed on its own line
    	
    	//For locoReverseFirst match: '(.+?)/.+?;', i.e. 'ABC' from 'ABC/XYZ; '
    	Matcher mtchLocoRevShort = sPtnLocoRevShort.matcher(getVal(trainDesc, "locoReversals"));
    	//For locoReverse matches: '(.+?);', i.e. each reversal 'ABC/XYZ; '
    	Matcher mtchLocoRevLong = sPtnLocoRevLong.matcher(getVal(trainDesc, "locoReversals"));
        
        // Both stay empty when the reversal string has no match.
        String locoReverseFst = "";
        String locoReverseRest= "";
        
        // Only the first reversal's leading station goes to the rake view.
        if (mtchLocoRevShort.find()) {
        	locoReverseFst = mtchLocoRevShort.group(1);
        }
        
        // For "ABC/XYZ; DEF/GHI;" this builds "ABC/XYZ\n DEF/GHI\n"; the space after each
        // semicolon stays at the start of the next line.
        while (mtchLocoRevLong.find()) {
            locoReverseRest += mtchLocoRevLong.group(1) + "\n";
        }
    	
    	//---SET VALS--------------------------------------------------------------------------------------
    	
    	setText(R.id.type, getVal(trainDesc, "type"));
    	
    	setText(R.id.distance, "Distance: " + getVal(trainDesc, "distance"));

    	setText(R.id.travelTime, "Travel Time: " + getVal(trainDesc, "travelTime"));
    	
    	setText(R.id.numHalts, getVal(trainDesc, "numHalts") + " halts");

    	setText(R.id.numStations, getVal(trainDesc, "numStations") + " stations");
    	
		setText(R.id.avgSpeed, "Avg Speed: " + getVal(trainDesc, "avgSpeed") + " km/h");
    	
		// An empty date blanks the label instead of showing a bare "Inaugural Run: " prefix.
		val = getVal(trainDesc, "inaugDate");
		if (!val.equals("")) {
			setText(R.id.inaugDate,  "Inaugural Run: " + val);	
		}
		else {
			setText(R.id.inaugDate,  "");
		}

		setText(R.id.depTime, "Departs: " + getVal(trainDesc, "depTime"));
		setText(R.id.avgDepDelay, "Avg: " + getVal(trainDesc, "avgDepDelay"));
		// After MyOtherUtils.myTrim, dots become commas, so "1.2" is shown as "PF#: 1,2".
		setText(R.id.fromPFNum, "PF#: " + MyOtherUtils.myTrim(getVal(trainDesc, "fromPFNum")).replaceAll("\\.", ","));
		setText(R.id.depDaysOfWeek, getVal(trainDesc, "depDaysOfWeek"));
		setText(R.id.arrTime, "Arrives: " + getVal(trainDesc, "arrTime"));
		setText(R.id.toPFNum, "PF#: " + MyOtherUtils.myTrim(getVal(trainDesc, "toPFNum")).replaceAll("\\.", ","));
		setText(R.id.avgArrDelay, "Avg: " + getVal(trainDesc, "avgArrDelay"));
		setText(R.id.arrDaysOfWeek, getVal(trainDesc, "arrDaysOfWeek"));
		// The "!#!" marker in the news text becomes a line break.
		setText(R.id.news, getVal(trainDesc, "news").replaceAll("!#!", "\n"));
		
		((MyRakeView) myFindViewById(R.id.rake)).init(getVal(trainDesc, "loco"), locoReverseFst, getVal(trainDesc, "rake"));
		

		
		// Keeps only the text before the first "!#!", so "A!#!B" shows "A".
		setText(R.id.rsa, getVal(trainDesc, "rsa").replaceAll("!#!.*", ""));
		
		setText(R.id.loco, getVal(trainDesc, "loco"));
		
		setText(R.id.locoReversals,  locoReverseRest);

		// Each of these three reads as 0 when the column is missing or not numeric.
		int isTrainCancelled = getValInt(trainDesc, "cancelled");

		int runFr = getValInt(trainDesc, "runDateFromNum");
		
		int runTo = getValInt(trainDesc, "runDateToNum");
		
		// This code only ever makes the alert card visible. Cancellation takes priority over run
		// dates, and a start and end date together are shown as a range.
		if (isTrainCancelled != 0 || runFr != 0 || runTo != 0) {
			((CardView) myFindViewById(R.id.alertMessageCardView)).setVisibility(View.VISIBLE);
			
			if (isTrainCancelled != 0) {
				setText(R.id.alertMessage, "Train CANCELLED");
			}
			else if (runFr != 0 && runTo != 0) {
				setText(R.id.alertMessage, "Limited Run: " + MyISTTime.fmtDateShort(runFr) + " to " + MyISTTime.fmtDateShort(runTo));
			}
			else if (runFr != 0) {
				setText(R.id.alertMessage, "Limited Run: Will start Running from: " + MyISTTime.fmtDateShort(runFr));
			}
			else if (runTo != 0) {
				setText(R.id.alertMessage, "Limited Run: Will Run till: " +MyISTTime.fmtDateShort(runTo));
			}
		}
		
		// Delay text containing "early" or "on time" turns bold green, text containing "late"
		// turns bold red, and any other text keeps its style.
		if (getVal(trainDesc, "avgDepDelay").matches(".*early.*|.*on time.*")) {
			TextView mVal = (TextView) myFindViewById(R.id.avgDepDelay);
			mVal.setTypeface(null, Typeface.BOLD);
			mVal.setTextColor(getResources().getColor(R.color.green));
		}
		else if (getVal(trainDesc, "avgDepDelay").matches(".*late.*|.*on time.*")) {
			TextView mVal = (TextView) myFindViewById(R.id.avgDepDelay);
			mVal.setTypeface(null, Typeface.BOLD);
			mVal.setTextColor(getResources().getColor(R.color.red));
		}
		
		if (getVal(trainDesc, "avgArrDelay").matches(".*early.*|.*on time.*")) {
			TextView mVal = (TextView) myFindViewById(R.id.avgArrDelay);
			mVal.setTypeface(null, Typeface.BOLD);
			mVal.setTextColor(getResources().getColor(R.color.green));
		}
		else if (getVal(trainDesc, "avgArrDelay").matches(".*late.*|.*on time.*")) {
			TextView mVal = (TextView) myFindViewById(R.id.avgArrDelay);
			mVal.setTypeface(null, Typeface.BOLD);
			mVal.setTextColor(getResources().getColor(R.color.red));
		}
		
		//PANTRY-CATERING
		int pantry = getValInt(trainDesc, "pantry");
		
		// Code 1 shows both available labels, 2 shows no pantry car with catering available, and 3
		// shows both unavailable labels; 0 and any other value hide all four.
		switch (pantry) {
		case 0:
			hideView(R.id.noPantryCar);
			hideView(R.id.noCatering);
			hideView(R.id.pantryCarAvbl);
			hideView(R.id.cateringAvbl);
			break;
		case 1:
			hideView(R.id.noPantryCar);
			hideView(R.id.noCatering);
			showView(R.id.pantryCarAvbl);
			showView(R.id.cateringAvbl);
			break;
		case 2:
			showView(R.id.noPantryCar);
			hideView(R.id.noCatering);
			hideView(R.id.pantryCarAvbl);
			showView(R.id.cateringAvbl);
			break;
		case 3:
			showView(R.id.noPantryCar);
			showView(R.id.noCatering);
			hideView(R.id.pantryCarAvbl);
			hideView(R.id.cateringAvbl);
			break;
		default:
			hideView(R.id.noPantryCar);
			hideView(R.id.noCatering);
			hideView(R.id.pantryCarAvbl);
			hideView(R.id.cateringAvbl);
			break;
		}
		
		//RATINGS
		val = getVal(trainDesc, "ratings");
		
		// Entries have the form category:stars:users separated by ';', so "2:3:15" calls
		// setRating(2, 3, 15), which fills three stars in rating2 and shows "good (15)".
		if (!val.equals("")) {
			String reviewBuffers[] = val.split(";");
			
			for (int i = 0; i < reviewBuffers.length; i++) {
				String parts[] = reviewBuffers[i].split(":");
				setRating(
						MyOtherUtils.myTrimInt(parts[0]), 
						MyOtherUtils.myTrimInt(parts[1]), 
						MyOtherUtils.myTrimInt(parts[2])
						);
			}
		}
		
		//BUILD TO-FROM STATION LIST
		int fromSeq = getValInt(trainDesc, "fromSeq");
		
		int toSeq = getValInt(trainDesc, "toSeq");

		
		// Each entry has the form id:name. The _id is the text before the first colon and the text
		// is what follows the last, so "12:Delhi" gives "12" and "Delhi".
		String stationsList[] = getVal(trainDesc, "stationList").split(";");
		
		List<Map<String, String>> fastAdapterData = new ArrayList<Map<String, String>>();
		
        for (int i = 0; i < stationsList.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("_id", stationsList[i].replaceAll(":.*", ""));
            map.put("text", stationsList[i].replaceAll(".*:", ""));
            fastAdapterData.add(map);
        }

        
		//BUILD FROM STATION LIST
		MySpinnerAdapter mySpinnerFromAdapter = new MySpinnerAdapter(fromSeq-1, fastAdapterData);
		Spinner fromSpinner = (Spinner) myFindViewById(R.id.fromStation);
		fromSpinner.setAdapter(mySpinnerFromAdapter);
		fromSpinner.setOnItemSelectedListener(mySpinnerFromAdapter);
		fromSpinner.setSelection(fromSeq-1);
        
		//BUILD TO STATION LIST
		MySpinnerAdapter mySpinnerToAdapter = new MySpinnerAdapter(toSeq-1, fastAdapterData);
		Spinner toSpinner= (Spinner) myFindViewById(R.id.toStation);
		toSpinner.setAdapter(mySpinnerToAdapter);
		toSpinner.setOnItemSelectedListener(mySpinnerToAdapter);
		toSpinner.setSelection(toSeq-1);
		
		
	}
 
    
    //hide and show views
    private void showWait() {
    	mProgressBar.setVisibility(View.VISIBLE);
    }
    
    private void hideWait() {
    	mProgressBar.setVisibility(View.GONE);
    }

    private void hideView(int viewID) {
    	myFindViewById(viewID).setVisibility(View.GONE);
    }
    
    private void showView(int viewID) {
    	myFindViewById(viewID).setVisibility(View.VISIBLE);
    }

    //handling Ratings
    private void setRating(int pRating, int pRatingNum, int pRatingUsers) {
		// Both IDs stay 0 for a category outside 1–6, so nothing on screen changes.
		int ratingBarID = 0;
		int  ratingTextID = 0;
		
		switch (pRating) {
		case 1: ratingBarID = R.id.rating1; ratingTextID = R.id.ratingCount1; break;
		case 2: ratingBarID = R.id.rating2; ratingTextID = R.id.ratingCount2; break;
		case 3: ratingBarID = R.id.rating3;	ratingTextID = R.id.ratingCount3; break;
		case 4: ratingBarID = R.id.rating4;	ratingTextID = R.id.ratingCount4; break;
		case 5: ratingBarID = R.id.rating5;	ratingTextID = R.id.ratingCount5; break;
		case 6: ratingBarID = R.id.rating6;	ratingTextID = R.id.ratingCount6; break;
		}
		
		
		
		if (ratingBarID != 0) {
			
			RatingBar ratingBar = (RatingBar) myFindViewById(ratingBarID);
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();

			// A star count of 0 leaves the bar untouched. Otherwise numStars equals the rating, so
			// every shown star is filled. The progress drawable's layer 2 is tinted for counts 1
			// to 4; other counts get no tint.
			if (pRatingNum != 0) {	
				ratingBar.setNumStars(pRatingNum);
				ratingBar.setRating(pRatingNum);
	
				if (pRatingNum == 1) {
					stars.getDrawable(2).setColorFilter(Color.parseColor("#EB0000"), PorterDuff.Mode.SRC_ATOP);
				}
				else if (pRatingNum == 2) {
					stars.getDrawable(2).setColorFilter(Color.parseColor("#FF6A00"), PorterDuff.Mode.SRC_ATOP);
				}
				else if (pRatingNum == 3) {
					stars.getDrawable(2).setColorFilter(Color.parseColor("#07BA1B"), PorterDuff.Mode.SRC_ATOP);
				}
				else if (pRatingNum == 4) {
					stars.getDrawable(2).setColorFilter(Color.parseColor("#007F0E"), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
		
		// Only counts 1 to 4 get a word label with the user count in brackets; other counts leave
		// the text unchanged.
		if (ratingTextID != 0) {

			TextView ratingText = (TextView) myFindViewById(ratingTextID);
			
			if (pRatingNum == 1) ratingText.setText("poor (" + pRatingUsers + ")");
			else if (pRatingNum == 2) ratingText.setText("average (" + pRatingUsers + ")");
			else if (pRatingNum == 3) ratingText.setText("good (" + pRatingUsers + ")");
			else if (pRatingNum == 4) ratingText.setText("excellent (" + pRatingUsers + ")");
			
		}
		
    }
	

    private class MySpinnerAdapter extends SimpleAdapter implements AdapterView.OnItemSelectedListener {

		/**
		 * Index the spinner was first set to; a selection at this index does not reopen the page.
		 */
		int mInitPos = 0;
		
		public MySpinnerAdapter(int pInitPos, List<Map<String, String>> pData) {
			super(getActivity(), pData, R.layout.train_spinner_item,
				new String[]{"_id", "text"}, new int[]{R.id.itemID, R.id.itemText});
			
			
			setDropDownViewResource(R.layout.train_spinner_item_dropdown);
			
			mInitPos = pInitPos;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner can pass a null view, and the bold styling below needs a row view.
			if (view == null) return;
			
            ((TextView) view.findViewById(R.id.itemText)).setTypeface(null, Typeface.BOLD);
            
            // a changed station reopens the train page for the new range
            if (position != mInitPos) {
	    		Spinner fromSpinner = (Spinner) myFindViewById(R.id.fromStation);
	    		Spinner toSpinner = (Spinner) myFindViewById(R.id.toStation);
	    		
	    		// Both station IDs are read from the spinners' current "_id" values with
	    		// Integer.parseInt. The current activity is finished before the new TrainActivity
	    		// is started with the train ID.
	    		Intent myIntent = new Intent(getActivity(), TrainActivity.class);
	    		Bundle b = new Bundle();
	    		b.putInt("trainID", mTrainID);
	    		b.putInt("fromStationID", Integer.parseInt(((Map) fromSpinner.getSelectedItem()).get("_id").toString()));
	    		b.putInt("toStationID", Integer.parseInt(((Map) toSpinner.getSelectedItem()).get("_id").toString()));
	    		myIntent.putExtras(b);
	    		getActivity().finish();
	    		startActivity(myIntent);
            }
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			return;
		}
    	
    }
    
    
    //GUI helper methods -----------------------------------------------------------------------
    
	private void setText(int viewID, String text) {
		// Ids with no matching view are skipped silently.
		TextView tv = (TextView) myFindViewById(viewID);
		
		if (tv != null)
			tv.setText(text);
	}
	
	//looks views up once and caches them by id
	private View myFindViewById(int viewID) {
		// The first lookup searches mRootView and stores the result, null included; later calls
		// for the same id return the stored view.
		View v;
		
		if (viewHashMap.containsKey(viewID))
			v = viewHashMap.get(viewID);
		else {
			v = mRootView.findViewById(viewID);
			viewHashMap.put(viewID, v);
		}
		
		return v;
		
	}


	// Gui helper methods 2 --------------------------------------------------------------------------
	
	class PopulateTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Keeps the Bundle passed in; the background step returns null and the post-execute step
		 * does nothing.
		 */
		Bundle mArgs = null;

		PopulateTask(Bundle args) {
			mArgs = args;
		}

		@Override
		protected Void doInBackground(Void... unused) {
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
		}

	}

	// Cursor data access methods --------------------------------------
	
	private String getVal(Cursor cursor, String fieldName) {
		// A missing column, a NULL value or any cursor exception yields "".
		try {
			// A missing column gives index -1, and that, a NULL value or any exception thrown
			// while reading all give "".
			int colIndex = cursor.getColumnIndex(fieldName);

			if (colIndex != -1 && !cursor.isNull(colIndex)) {
				return cursor.getString(colIndex);
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}

	}
	
	/**
	 * Any exception gives 0, for example a missing column, a NULL value or non-numeric text such
	 * as "12 ", since Integer.parseInt does not trim.
	 */
	private int getValInt(Cursor cursor, String fieldName) {
		try {
			return Integer.parseInt(cursor.getString(cursor.getColumnIndex(fieldName)));
		} catch (Exception e) {
			return 0;
		}
	}

}
