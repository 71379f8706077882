/*
 * Shows seat availability for one train leg and reloads it when the quota, a date row or the
 * station pair changes. Every reload calls preInit and then restarts loader 4, with
 * TrainActivity.sTrainActivity as the callbacks. preInit clears the static picture and selection
 * state in MyTrainListView, MyTrainHeaderView and MyTrainDateView, shows the progress bar and
 * hides the corner view. init takes the loaded cursor, gives it to MyTrainListView and builds the
 * station spinners from that class's static sFromSeq, sToSeq and sSpinnerItems. onCreateView must
 * run before preInit, because preInit uses mRootView and sCornerView.
 */
package org.renvolix.railcal.ui;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.mycontrols.MyTrainCornerView;
import org.renvolix.railcal.ui.mycontrols.MyTrainDateView;
import org.renvolix.railcal.ui.mycontrols.MyTrainHeaderView;
import org.renvolix.railcal.ui.mycontrols.MyTrainListView;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class TrainAvCalFragment extends Fragment {
    /**
     * Holds the instance last made by newInstance or last passed through onCreateView; the static
     * hideWait and preInit's quota copy both read it.
     */
    public static TrainAvCalFragment sFragment;
    
    View mProgressBar;
    
    private View mRootView;
    
    public static Spinner sQuotaSpinner;

	/**
	 * Set by preInit to -1 for quota and button reloads, or to the row passed to dateFilter.
	 */
	public int mDateRowSelected;
	/**
	 * Both station IDs start from newInstance and are then overwritten from the spinners' "_id"
	 * values on every selection.
	 */
	public int mFromStationID;
	public int mToStationID;
	/**
	 * Position in R.array.quota_array; the quota listener compares against it so that reselecting
	 * the same quota is ignored.
	 */
	public int mQuotaID;
	static boolean sLoadingPage;

	public static MyTrainCornerView sCornerView;
	
	
    /**
     * Stores the station IDs directly on the new instance and records it in sFragment before any
     * view exists.
     */
    public static TrainAvCalFragment newInstance(int pFromStationID, int pToStationID) {
    	sFragment = new TrainAvCalFragment();

		sFragment.mFromStationID = pFromStationID;
		sFragment.mToStationID = pToStationID;
	
		return sFragment;
		
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sFragment = this;
        mRootView = inflater.inflate(R.layout.fragment_trainavcal, container, false);
        
		// With mQuotaID at 0 and the spinner set to 0, the first selection callback the spinner
		// delivers for position 0 finds no change and starts no reload.
		mQuotaID = 0;
		
		sCornerView = (MyTrainCornerView) mRootView.findViewById(R.id.corner);
		
		//Set up Quota spinner
		sQuotaSpinner = (Spinner) mRootView.findViewById(R.id.quota_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
		        R.array.quota_array, R.layout.spinner_item);
		adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		sQuotaSpinner.setAdapter(adapter);
		sQuotaSpinner.setSelection(mQuotaID);
		sQuotaSpinner.setOnItemSelectedListener(new QuotaChangeListener());

		// Puts the screen into its waiting state before any data arrives; this must come after
		// sCornerView is found, since preInit uses it.
		preInit(-1);
		

        
        return mRootView;

    }      
    
    
    class QuotaChangeListener implements  AdapterView.OnItemSelectedListener {
    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    		// Reselecting the current quota does nothing; only a different position clears state
    		// and restarts loader 4.
    		if (TrainAvCalFragment.this.mQuotaID != position) {
	    		TrainAvCalFragment.this.mQuotaID = position;

	    		TrainAvCalFragment.this.preInit(-1);
	    		// Loader id 4 with TrainActivity.sTrainActivity as callbacks is the same id used
	    		// by dateFilter and the button, so a restart replaces any pending load.
	    		getLoaderManager().restartLoader(4, null, TrainActivity.sTrainActivity);
    		}
    	}
    	
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
    
    
    
    /**
     * Caches the progress bar lookup in mProgressBar so later calls skip findViewById.
     */
    private void showWait() {
    	sCornerView.setVisibility(View.INVISIBLE);
    	if (mProgressBar == null) mProgressBar = mRootView.findViewById(R.id.progressBar);
    	if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Static so code without a reference can call it; it works on sFragment, so that instance's
     * mRootView must already be inflated.
     */
    public static void hideWait() {
    	if (sFragment.mProgressBar == null) sFragment.mProgressBar = sFragment.mRootView.findViewById(R.id.progressBar);
    	if (sFragment.mProgressBar != null) sFragment.mProgressBar.setVisibility(View.GONE);

    }
    
    public void dateFilter(int pDateRowSelected) {
		preInit(pDateRowSelected);
		getLoaderManager().restartLoader(4, null, TrainActivity.sTrainActivity);
    }
    
    /**
     * Resets the shared drawing state before a reload: frees the list bitmaps, marks drawing not
     * ready, clears the selected circle and all three cached pictures, and copies the quota into
     * MyTrainListView.sQuotaID.
     */
    public void preInit(int pDateRowSelected) {
		MyTrainListView.recycleBmps();

        MyTrainListView.sDrawReady = false;

    	showWait();
    	
    	MyTrainListView.sCircleIndexSelected = -1;
    	MyTrainListView.sPic = null;
    	MyTrainHeaderView.sPic = null;
    	MyTrainDateView.sPic = null;
		
		sLoadingPage = false;
		
		mDateRowSelected = pDateRowSelected;

    	// Reads the quota through sFragment, not this, so it takes the value of the last
    	// registered instance.
    	MyTrainListView.sQuotaID = sFragment.mQuotaID;
    	
    	sCornerView.setVisibility(View.INVISIBLE);

    }
    
	/**
	 * On a null cursor this shows a toast and returns with the corner view still hidden and the
	 * station spinners left as they were.
	 */
	public void init(Cursor cursor) {
    	sLoadingPage = false;
    	hideWait();
    	
    	if (cursor == null) {
    		Toast toast = Toast.makeText(getActivity(), "Could not fetch info.", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		toast.show();
    		
    		return;
    	}
    	
    	MyTrainListView.initCursor(cursor);
    	
    	sCornerView.setVisibility(View.VISIBLE);
		

    	
    	//Set up spinners' initial selections
		MySpinnerAdapter mySpinnerFromAdapter = new MySpinnerAdapter(
				MyTrainListView.sFromSeq - 1, MyTrainListView.sSpinnerItems);
		Spinner fromSpinner = (Spinner) mRootView.findViewById(R.id.fromStation);
		fromSpinner.setAdapter(mySpinnerFromAdapter);
		fromSpinner.setOnItemSelectedListener(mySpinnerFromAdapter);
		// From and To start at the loaded leg's stations, e.g. FromSeq 3 selects index 2.
		fromSpinner.setSelection(MyTrainListView.sFromSeq - 1);
		ViewGroup.LayoutParams spinnerParams = fromSpinner.getLayoutParams();
		// On a 1080-pixel-wide screen, 0.40 gives a width of 432 pixels; the height is 40 times
		// sSinglePx.
		spinnerParams.width = (int) (MyOtherUtils.sScreenWidth * (0.40D)); //40% of total width
		spinnerParams.height = (int) (MyOtherUtils.sSinglePx * Float
				.valueOf(40)); //40 units of sSinglePx
		fromSpinner.setLayoutParams(spinnerParams);

		MySpinnerAdapter mySpinnerToAdapter = new MySpinnerAdapter(
				MyTrainListView.sToSeq - 1, MyTrainListView.sSpinnerItems);
		Spinner toSpinner = (Spinner) mRootView.findViewById(R.id.toStation);
		toSpinner.setAdapter(mySpinnerToAdapter);
		toSpinner.setOnItemSelectedListener(mySpinnerToAdapter);
		toSpinner.setSelection(MyTrainListView.sToSeq - 1);
		spinnerParams = toSpinner.getLayoutParams();
		spinnerParams.width = (int) (MyOtherUtils.sScreenWidth * (0.40D)); //40% of total width
		spinnerParams.height = (int) (MyOtherUtils.sSinglePx * Float
				.valueOf(40)); //40 units of sSinglePx
		toSpinner.setLayoutParams(spinnerParams);		
		
		((Button) mRootView.findViewById(R.id.btnAddToCal)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reloads only when the two selected stations differ; picking the same
						// station for both does nothing.
						if (mFromStationID != mToStationID) {
				    		TrainAvCalFragment.this.preInit(-1);
				    		getLoaderManager().restartLoader(4, null, TrainActivity.sTrainActivity);
						}
					}
				});

    	
               
    }
    
    /**
     * Binds each map's "_id" and "text" to itemID and itemText. pSelectedIndex is not stored. Each
     * adapter is also its spinner's listener, so a selection on either spinner re-reads both
     * spinners and updates both station IDs. Only the button reloads.
     */
    private class MySpinnerAdapter extends SimpleAdapter implements AdapterView.OnItemSelectedListener {

		public MySpinnerAdapter(int pSelectedIndex, List<Map<String, String>> pData) {
			super(getActivity(), pData, R.layout.station_spinner_item_small,
				new String[]{"_id", "text"}, new int[]{R.id.itemID, R.id.itemText});
			
			
			setDropDownViewResource(R.layout.station_spinner_item_dropdown);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView) view.findViewById(R.id.itemText)).setTypeface(null, Typeface.BOLD);
            
    		Spinner fromSpinner = (Spinner) mRootView.findViewById(R.id.fromStation);
    		Spinner toSpinner = (Spinner) mRootView.findViewById(R.id.toStation);
    		
    		// The "_id" string is turned into an int by MyOtherUtils.myTrimInt.
    		mFromStationID = MyOtherUtils.myTrimInt(((Map) fromSpinner.getSelectedItem()).get("_id").toString());
    		mToStationID = MyOtherUtils.myTrimInt(((Map) toSpinner.getSelectedItem()).get("_id").toString());
    
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			return;
		}
    	
    }

}
