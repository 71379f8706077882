/*
 * Shows a screen where a 10-digit PNR can be typed and opened, above a list of saved PNRs read
 * through a CursorLoader from the app's content provider. onCreateView inflates the layout and
 * calls init, which wires the text field, the open button and the list adapter, then starts the
 * loader; onLoadFinished hides the spinner and hands the cursor to the adapter. Each row is filled
 * from a JSON string in its "Content" column. Row taps and long presses go through one shared
 * GestureDetector, with the touched row's PNR kept in the static sSelPNRNumber, and either open
 * PNRActivity or ask to delete the entry.
 */
package org.renvolix.railcal.ui;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class PNRFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

	private View mRootView;
	/**
	 * Points at the most recently created or inflated instance; both newInstance and onCreateView
	 * overwrite it.
	 */
	public static PNRFragment sFragment;
	public PNRFragment(){

	}

	public static PNRFragment newInstance(){
		sFragment = new PNRFragment();
		return sFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Set here too, so an instance the system recreates without newInstance still becomes
		// sFragment.
		sFragment = this;

		mRootView = inflater.inflate(R.layout.fragment_pnr, container, false);

		// The spinner stays up until onLoadFinished gets a usable cursor.
		showWait();

		init();

		// Assigned after init(), which is safe because the listeners read clearIcon only when text or
		// touch events arrive later. setCompoundDrawables uses the drawable's own bounds, so
		// without setBounds the icon would draw at zero size.
		clearIcon = getResources().getDrawable(R.mipmap.ic_action_close);
	    clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

		return mRootView;

	}

	Drawable clearIcon;

	/**
	 * Matches a string of exactly ten digits; it is only run after non-digits are stripped.
	 */
	static final Pattern sPtnPNRSTRING = Pattern.compile("^\\d{10}$", 2);
	public void init(){
		final TextView pnrView = (TextView) mRootView.findViewById(R.id.pnrnumber);

		pnrView.requestFocus();

		pnrView.addTextChangedListener(new TextWatcher() {
	        @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	           // Shows the clear icon at the right end only while the field has text; an empty
	           // field drops it, so the touch listener below ignores touches.
	           pnrView.setCompoundDrawables(null, null, (pnrView.getText().toString().equals("") ? null : clearIcon), null);
	        }

	        @Override
			public void afterTextChanged(Editable s) { }

	        @Override
			public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) { }
	    });

		pnrView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
			public boolean onTouch(View v, MotionEvent event) {
	            // Index 2 is the right-hand compound drawable; when it is absent there is nothing
	            // to hit.
	            if (pnrView.getCompoundDrawables()[2] == null) {
	                return false;
	            }
	            if (event.getAction() != MotionEvent.ACTION_UP) {
	                return false;
	            }
	            // The icon sits inside the right padding, so a release is on it when x is past
	            // width minus right padding minus icon width, e.g. 600 - 20 - 48 = 532, so any x >
	            // 532 clears the field.
	            if (event.getX() > pnrView.getWidth() - pnrView.getPaddingRight() - clearIcon.getIntrinsicWidth())
	            {
	                pnrView.setText("");
	                pnrView.setCompoundDrawables(null, null, null, null);
	            }
	            // Returning false in every case lets the field's own touch handling run as well.
	            return false;
	        }
	    });

		final Button btnPNR = (Button) mRootView.findViewById(R.id.btnPNR);
		btnPNR.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			 	String pnrNumber = pnrView.getText().toString();
			 	// Drops every non-digit, so input like "123-456 7890" becomes "1234567890" before
			 	// the ten-digit check.
			 	pnrNumber = pnrNumber.replaceAll("\\D", "");
			 	Matcher m = sPtnPNRSTRING.matcher(pnrNumber);
			 	if(!m.find()){
			 		return;
			 	}
			 	// A parsed value of 0 is treated as no number, and nothing opens.
			 	long pnrLong = MyOtherUtils.myTrimLong(pnrNumber);
			 	if(pnrLong==0){
			 		return;
			 	}
				Intent intent = new Intent(getActivity(), PNRActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("pnrNumber", pnrLong);
				// Same extras as a list tap or gesture tap: the PNR as a long and refresh set to
				// 0.
				bundle.putInt("refresh", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// The from/to arrays are empty, so SimpleCursorAdapter binds no columns itself; bindView
		// below fills every field of a row.
		mAdapter = new MyListAdapter(getActivity(),
		        R.layout.fragment_pnr_row,
		        null,
		        new String[] {},
		        new int[] { }, 0);

		setListAdapter(mAdapter);


		// restartLoader discards any earlier loader with this id, so each call to init runs a
		// fresh query; onCreateLoader reads neither the id nor the arguments.
		getLoaderManager().restartLoader(3, getArguments(), this);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// The adapter's item is its cursor moved to that position, so the row's "_id" column gives
		// the PNR.
		Cursor cur = (Cursor)mAdapter.getItem(position);
		long pnrNumber = cur.getLong(cur.getColumnIndex("_id"));

		Intent intent = new Intent(getActivity(), PNRActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("pnrNumber", pnrNumber);
		bundle.putInt("refresh", 0);
		intent.putExtras(bundle);
		startActivity(intent);

	}


	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Every load, whatever its id or bundle, runs this same query on the pnrhist URI with
		// selection "1", one argument "1", and no projection or sort order.
		Uri baseUri = Uri.parse("content://org.renvolix.railcal.datasrc/pnrhist");
  		String selectionFields[] = null;
  		String selection = "1";
  		int itsCurFrag = 1;
  		String selectionArgs[] = new String[1];
  		selectionArgs[0] = String.valueOf(itsCurFrag);
  		String sortOrder = null;
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
			  baseUri, selectionFields, selection, selectionArgs, sortOrder);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		// A null or already closed cursor is ignored, leaving the spinner up and the adapter on
		// its old cursor.
		if(data==null){
			return;
		}
		if(data.isClosed()){
			return;
		}
		hideWait();

		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	private MyListAdapter mAdapter;

	/**
	 * Binds each history row by hand from the JSON in its "Content" column, shades rows
	 * alternately and routes row touches into one GestureDetector shared by all rows.
	 */
	private class MyListAdapter extends SimpleCursorAdapter {

		private GestureDetector mDetector;

		public MyListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);

			// One detector and listener serve every row, so the listener cannot tell rows apart
			// itself and reads the PNR from sSelPNRNumber instead.
			mDetector = new GestureDetector(context, new MyGestureListener());
	        mDetector.setIsLongpressEnabled(true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			// Even positions get the first shade and odd ones the second; super.getView has
			// already called bindView by this point.
			if(position % 2 == 0){
				view.setBackgroundColor(Color.parseColor("#FFD7B8"));
			}else{
				view.setBackgroundColor(Color.parseColor("#FFE8D8"));
			}
			return view;
		}

		@Override
		public void bindView(final View v, Context context, final Cursor cursor){
			try{
				 // Bad JSON or a missing key throws into the catch at the end, so binding stops at
				 // that field and the rest of the row keeps whatever it showed before.
				 JSONObject itsJSONContent = new JSONObject(cursor.getString(cursor.getColumnIndex("Content")));
				 final long pnrNumber = itsJSONContent.getLong("pnrNumber");
				 String trainHeaderTxt = MyISTTime.fmtDateShort(itsJSONContent.getInt("journeyDateNum"))+": "+itsJSONContent.getString("trainNumber")+"/"+itsJSONContent.getString("trainName");
				 ((TextView)v.findViewById(R.id.header)).setText(trainHeaderTxt);
				 JSONObject status = itsJSONContent.getJSONObject("status");
				 ((TextView)v.findViewById(R.id.status)).setText(status.toString());

				if(itsJSONContent.has("statusChanged")){
					v.findViewById(R.id.alertStat).setVisibility(View.VISIBLE);
				}else{
					v.findViewById(R.id.alertStat).setVisibility(View.INVISIBLE);
				}

				 int numWL = itsJSONContent.getInt("numWL");
				 int numRAC = itsJSONContent.getInt("numRAC");
				 int numConf = itsJSONContent.getInt("numConf");
				 // The three counts share one total as every bar's maximum, e.g. 3 waitlist, 1 RAC
				 // and 6 confirmed give 10, with bars at 3/10, 1/10 and 6/10.
				 int sum = numWL + numRAC + numConf;
				 setText(v, R.id.numPredictions, sum+" Predictions");

				 ProgressBar progressBarWL = ((ProgressBar)v.findViewById(R.id.progressBarWL));
				 progressBarWL.setMax(sum);
				 progressBarWL.setProgress(numWL);
				 setText(v, R.id.textWL, "Waitlist Predictions: "+numWL);
				 ProgressBar progressBarRAC = ((ProgressBar)v.findViewById(R.id.progressBarRAC));
				 progressBarRAC.setMax(sum);
				 progressBarRAC.setProgress(numRAC);
				 setText(v, R.id.textRAC, "RAC Predictions: "+numRAC);
				 ProgressBar progressBarConf = ((ProgressBar)v.findViewById(R.id.progressBarConf));
				 progressBarConf.setMax(sum);
				 progressBarConf.setProgress(numConf);
				 setText(v, R.id.textConf, "Conf Predictions: "+numConf);

				if(itsJSONContent.has("predChanged")){
					v.findViewById(R.id.alertPred).setVisibility(View.VISIBLE);
				}else{
					v.findViewById(R.id.alertPred).setVisibility(View.INVISIBLE);
				}


				v.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Recorded on every touch event before the detector sees it, so when the
						// detector later reports a tap or long press, this row's PNR is the one
						// used.
						sSelPNRNumber = pnrNumber;

						mDetector.onTouchEvent(event);
						// Returning true claims the gesture for the row, so the detector keeps
						// receiving the events that follow the first press.
						return true;
					}
				});


			}catch(Exception e){
				MyOtherUtils.myLogE(e);
			}
		}

	}

	private void showWait(){
		View v = mRootView.findViewById(R.id.progressBar);
		if(v!=null)
			v.setVisibility(View.VISIBLE);
	}

	private void hideWait(){
		View v = mRootView.findViewById(R.id.progressBar);
		if(v!=null)
			v.setVisibility(View.GONE);
	}

	/**
	 * Skips silently when the row layout has no view with that id.
	 */
	private void setText(View v, int resid, String text){
		TextView wt = (TextView) v.findViewById(resid);
		if(wt != null){
			wt.setText(text);
		}
	}

	/**
	 * Static, so all instances share it; it holds the PNR of the row touched last.
	 */
	private static long sSelPNRNumber;
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			Intent intent = new Intent(getActivity(), PNRActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong("pnrNumber", sSelPNRNumber);
			bundle.putInt("refresh", 0);
			intent.putExtras(bundle);
			startActivity(intent);

	        return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Are you sure you wish to DELETE this PNR?")
			.setTitle("Please Confirm");

			final AlertDialog dlg = builder.create();
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface di, int i) {
	            	dlg.dismiss();

	        		// the provider deletes the PNR when queried on this URI
	        		getActivity().getContentResolver().query(Uri.parse("content://org.renvolix.railcal.datasrc/pnrhistclr"), null, null, new String[]{String.valueOf(sSelPNRNumber)}, null);

	                // Id 4 differs from the id 3 used in init, but onCreateLoader ignores the id,
	                // so this reruns the same history query and refreshes the list.
	                getLoaderManager().restartLoader(4, null, PNRFragment.this);
	            }
	        });
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface di, int i) {
	            	dlg.dismiss();
	            }
	        });
			dlg.show();
	    }
	}

}
