/*
 * Shows the prediction summary for one PNR: a total, three progress bars for waitlist, RAC and
 * confirmed counts, and one PredDetailRow per qualifying prediction. init parses the cursor's
 * "content" column into PNRActivity.sPNRActivity.mJSONContent, and populate then reads it from
 * there, so populate depends on init having stored it. A refresh button, hidden when trainBlogID
 * is 0, reloads through loader 4 with the activity as callbacks.
 */
package org.renvolix.railcal.ui;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.mycontrols.PredDetailRow;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PNRPredFragment extends Fragment {
	
	private View mRootView;
	public static PNRPredFragment sFragment;
	public PNRPredFragment(){
		
	}

	public static PNRPredFragment newInstance(){
		sFragment = new PNRPredFragment();
		return sFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		sFragment = this;
		
		mRootView = inflater.inflate(R.layout.fragment_pnr_pred, container, false);
		
		mProgressBar = mRootView.findViewById(R.id.progressBar);
		
		// The spinner stays up until init is called.
		showWait();
		
		return mRootView;
		
	}

	private void populate() throws Exception{

		// Every value here comes from the activity's mJSONContent set by init, not from the
		// cursor.
		setText(R.id.trainBlogID, "Entry# "+PNRActivity.sPNRActivity.mJSONContent.getInt("trainBlogID"));

		int numWL = PNRActivity.sPNRActivity.mJSONContent.getInt("numWL");
		int numRAC = PNRActivity.sPNRActivity.mJSONContent.getInt("numRAC");
		int numConf = PNRActivity.sPNRActivity.mJSONContent.getInt("numConf");
		// All three bars use the total as their maximum, e.g. counts 2, 0 and 8 give 10, with bars
		// at 2/10, 0/10 and 8/10.
		int sum = numWL + numRAC + numConf;
		setText(R.id.numPredictions, sum+" Predictions");

		 ProgressBar progressBarWL = ((ProgressBar)mRootView.findViewById(R.id.progressBarWL));
		 progressBarWL.setMax(sum);
		 progressBarWL.setProgress(numWL);
		 setText(R.id.textWL, "Waitlist Predictions: "+numWL);
		 ProgressBar progressBarRAC = ((ProgressBar)mRootView.findViewById(R.id.progressBarRAC));
		 progressBarRAC.setMax(sum);
		 progressBarRAC.setProgress(numRAC);
		 setText(R.id.textRAC, "RAC Predictions: "+numRAC);
		 ProgressBar progressBarConf = ((ProgressBar)mRootView.findViewById(R.id.progressBarConf));
		 progressBarConf.setMax(sum);
		 progressBarConf.setProgress(numConf);
		 setText(R.id.textConf, "Conf Predictions: "+numConf);

		 JSONArray itsPreds = PNRActivity.sPNRActivity.mJSONContent.getJSONArray("preds");
			
			LinearLayout detailsCapsule;
			detailsCapsule = (LinearLayout) mRootView.findViewById(R.id.detailsCapsule);
			detailsCapsule.removeAllViews();
			for(int i=0;i<itsPreds.length();i++){

				JSONObject pred = itsPreds.getJSONObject(i);              
				int status = pred.getInt("status");
				// Only statuses 1, 2 and 3 get a row; e.g. statuses 0, 2, 4 and 3 add rows for the
				// second and fourth entries only.
				if(status > 0 && status < 4){
					detailsCapsule.addView(new PredDetailRow(getActivity(), pred));
				}
			}

	}


	private void setText(int pos, String txt){
		TextView wt = (TextView) mRootView.findViewById(pos);
		if(wt != null){
			wt.setText(txt);
		}
	}

	public void init(Cursor cursor){

		if(cursor == null){
			hideWait();
			Toast toast = Toast.makeText(this.getActivity(), "Could not fetch info.", Toast.LENGTH_LONG); 
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();					
			return;
		}
		
		try {
			cursor.moveToFirst();
			// Stored on the activity so that populate can read the same parsed object.
			PNRActivity.sPNRActivity.mJSONContent = new JSONObject(MyOtherUtils.getVal(cursor, "content"));
			JSONObject itsJSONContent = PNRActivity.sPNRActivity.mJSONContent;

			final Button btnRefPred = (Button) mRootView.findViewById(R.id.btnRefPred);
			// A trainBlogID of 0 hides the refresh button; any other value shows it and attaches a
			// new listener each time init runs.
			if(itsJSONContent.getInt("trainBlogID")==0){
				btnRefPred.setVisibility(View.GONE);
			}else{
				btnRefPred.setVisibility(View.VISIBLE);
				btnRefPred.setClickable(true);
				btnRefPred.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Disabled until the next init makes it clickable again.
						btnRefPred.setClickable(false);
						
						showWait();

						Bundle bundle = new Bundle();
						bundle.putInt("refresh", 1);
						getLoaderManager().restartLoader(4, bundle, PNRActivity.sPNRActivity);			
					}
				});
			}


			hideWait();

			cursor.moveToFirst();
			populate();
			
		}catch (Exception e) {
			MyOtherUtils.myLogE(e);
		}
		
	}
	
	private void showWait(){
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideWait(){
		mProgressBar.setVisibility(View.GONE);
	}

	View mProgressBar;
}
