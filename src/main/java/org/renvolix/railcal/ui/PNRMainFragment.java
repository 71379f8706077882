/*
 * Shows one PNR's details (number and type, journey date, train, stations, departure time, class,
 * current status and earlier statuses), all parsed from a JSON string in the "content" column of
 * the cursor passed to init. onCreateView only inflates the layout, shows the spinner and wires
 * two buttons that start unclickable. The refresh button reloads through a loader whose callbacks
 * are PNRActivity.sPNRActivity, and the trip button opens TripActivity with that activity's
 * mPNRNumber. init makes the refresh button clickable and hides the spinner; if the JSON has an
 * "error" key, its message is shown as a toast instead of the details.
 */
package org.renvolix.railcal.ui;

import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.mycontrols.MyListView;
import org.renvolix.railcal.ui.mycontrols.MyPNRStatusView;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PNRMainFragment extends Fragment {
	
	private View mRootView;
	public static PNRMainFragment sFragment;
	public PNRMainFragment(){
		
	}

	public static PNRMainFragment newInstance(){
		sFragment = new PNRMainFragment();
		return sFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		sFragment = this;
		
		mRootView = inflater.inflate(R.layout.fragment_pnr_main, container, false);
		
		mProgressBar = mRootView.findViewById(R.id.progressBar);
		

		showWait();
		
		final Button btnPNR = (Button) mRootView.findViewById(R.id.btnPNR);
		// Stays unclickable until init has run.
		btnPNR.setClickable(false);
		btnPNR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled again until the next init, so a second press is ignored while the load
				// runs; refresh 1 goes in the loader bundle.
				btnPNR.setClickable(false);
				showWait();
				Bundle bundle = new Bundle();
				bundle.putInt("refresh", 1);
				// The callbacks are the hosting PNRActivity's, not this fragment's, so the loaded
				// cursor is delivered to that activity.
				getLoaderManager().restartLoader(1, bundle, PNRActivity.sPNRActivity);			
			}
		});

		final Button btnTrip = (Button) mRootView.findViewById(R.id.btnTrip);
		btnTrip.setClickable(false);
		btnTrip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long pnrLong = PNRActivity.sPNRActivity.mPNRNumber;
				// 0 means no PNR is known, so the trip screen is not opened.
				if(pnrLong==0)
					return;
				Intent intent = new Intent(getActivity(), TripActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("pnrNumber", pnrLong);
				bundle.putInt("refresh", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		return mRootView;
		
	}

	
	public void init(Cursor cursor){

		((Button)mRootView.findViewById(R.id.btnPNR)).setClickable(true);;
		((Button)mRootView.findViewById(R.id.btnPNR)).setClickable(true);;
		
		// A null cursor is treated as a failed fetch: the spinner is cleared and a toast is shown.
		if(cursor == null){
			hideWait();
			Toast toast = Toast.makeText(this.getActivity(), "Could not fetch info.", Toast.LENGTH_LONG); 
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();					
			return;
		}

		hideWait();
		

		cursor.moveToFirst();
		
		try {

			
			// If the column is missing, getVal's fallback is not valid JSON, so parsing throws
			// into the catch below.
			JSONObject itsJSONContent = new JSONObject(getVal(cursor, "content"));
			
			if(itsJSONContent.has("error")){
				Toast toast = Toast.makeText(this.getActivity(), itsJSONContent.getString("message"), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();					
				return;
			}

			// pnrType is an index into PNRActivity.sPNRTypes; an out-of-range value throws and
			// skips every field after it.
			String tp = PNRActivity.sPNRTypes[itsJSONContent.getInt("pnrType")];
			// Splits the number after its third character, e.g. "1234567890" becomes
			// "123-4567890".
			setText(R.id.pnr, itsJSONContent.getString("pnrNumber").substring(0, 3)+"-"+itsJSONContent.getString("pnrNumber").substring(3)+" ("+tp+")");
			String jd = MyISTTime.fmtDateLong(itsJSONContent.getInt("journeyDateNum"));
			
			setText(R.id.journeyDate, "Journey Date: " + jd); 

			// trainType indexes MyListView.sColors for the background; -1 as an ARGB int is opaque
			// white text.
			setText(R.id.train, itsJSONContent.getString("trainNumber")+"/"+itsJSONContent.getString("trainName"), -1, MyListView.sColors[itsJSONContent.getInt("trainType")]);			
			setText(R.id.fromToStation, itsJSONContent.getString("fromStationCode")+"/"+itsJSONContent.getString("fromStationName") + " -> " + itsJSONContent.getString("toStationCode")+"/"+itsJSONContent.getString("toStationName")); 

			int departTime = itsJSONContent.getInt("journeyTime");
			setText(R.id.journeyTime, "Departure @ " + MyOtherUtils.fmtArrDepTime(departTime)); 
			
			setText(R.id.travelClass, "Travel Class: " + itsJSONContent.getString("trainClass")); 

			if(itsJSONContent.has("statusChanged")){
				mRootView.findViewById(R.id.alertStat).setVisibility(View.VISIBLE);
			}else{
				mRootView.findViewById(R.id.alertStat).setVisibility(View.INVISIBLE);
			}

			JSONObject status = itsJSONContent.getJSONObject("status");
            setText(R.id.status, status.toString());
			
			LinearLayout statusHistoryCapsule = (LinearLayout) getActivity().findViewById(R.id.statusHistoryCapsule);
			statusHistoryCapsule.removeAllViews();
			JSONArray statusHistory = itsJSONContent.getJSONArray("statusHistory");
			// Starts at the second-to-last entry and walks back to index 0, so the last array
			// entry is not added and the others appear in reverse order.
			for(int i=statusHistory.length()-2;i>=0;i--){
				JSONObject staus = statusHistory.getJSONObject(i);
				LinearLayout statusLayout = new LinearLayout(getActivity());
				statusLayout.setOrientation(LinearLayout.VERTICAL);
				
				// setBackground needs API 16; on older devices the entry gets no border.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					statusLayout.setBackground(getResources().getDrawable(R.drawable.listitem_border));
				MyPNRStatusView statusView = new MyPNRStatusView(getActivity());
				statusView.setText(staus.toString());
				statusLayout.addView(statusView);
				statusHistoryCapsule.addView(statusLayout);
			}
		}catch (Exception e) {
			MyOtherUtils.myLogE(e);
		}
		
	}
	
	View mProgressBar;
	/**
	 * Needs onCreateView to have run first, since mProgressBar is set there.
	 */
	private void showWait(){
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideWait(){
		mProgressBar.setVisibility(View.GONE);
	}

	private void setText(int pos, String txt){
		TextView wt = (TextView) mRootView.findViewById(pos);
		if(wt != null){
			wt.setText(txt);
		}
	}
	
	private void setText(int pos, String txt, int forecolor, int backcolor){
		TextView wt = (TextView) mRootView.findViewById(pos);
		if(wt != null){
			wt.setTextColor(forecolor);
			wt.setBackgroundColor(backcolor);

			// On API 16 and up, the plain color is replaced by the rounded_corner drawable tinted
			// with the same color in ADD mode; if that fails, the plain color set above remains.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				try{
				Drawable gd = getResources().getDrawable(R.drawable.rounded_corner);
				gd.setColorFilter(backcolor, PorterDuff.Mode.ADD);
				wt.setBackground(gd);
				}catch(Exception ex){
				}
			}

			wt.setText(txt);
		}
	}

	/**
	 * Returns an empty string when the column is absent or reading it throws; otherwise it returns
	 * whatever getString gives.
	 */
	private String getVal(Cursor cursor, String col){
		try{
			int i = cursor.getColumnIndex(col);
			if(i == -1)
				return "";
			return cursor.getString(i);
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Reads the column as text and parses it; a missing column, a null value or non-numeric text
	 * gives 0.
	 */
	private int getValInt(Cursor cursor, String col){
		try{
			int i = cursor.getColumnIndex(col);
			String s = cursor.getString(i);
			return Integer.parseInt(s);
		}catch(Exception e){
			return 0;
		}
	}


}
