/*
 * Collects a train plus a start and an end station through three autocomplete fields, then posts a
 * new trip diary. Each field has its own AutoCompleteTextViewListener. It turns typed text into a
 * filter, restarts a CursorLoader against the content provider and, when a suggestion is picked,
 * stores that row's id in mTrainID, mFromStationID or mToStationID. The right-hand close icon
 * clears both the text and the id. The create button checks login and the three ids, builds a JSON
 * object and runs PostTripTask, which sends it through ContentResolver.update and opens
 * TripActivity on a result of 1.
 */
package org.renvolix.railcal.ui;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;

import java.util.Date;
import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.mycontrols.SGTextView;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripFragment extends Fragment {
	
	/** Fragment for Creating a new Trip Diary
	 */

	static final Pattern sPtnNonAlNum = Pattern.compile("[^ \\p{Alnum}]");
	/**
	 * Splits a suggestion's SGText at ':' into a code part and a name part.
	 */
	static final Pattern sPtnCol = Pattern.compile(":");
	/**
	 * Static, so it grows across all three fields and every fragment instance; each field's
	 * listener takes one loader id from it, which every text change in that field restarts.
	 */
	private static int mLoaderInstance = 20000;
	/**
	 * Captures the text inside angle brackets, so replaceAll with "$1" turns "<ABC>" into "ABC".
	 */
	private static final Pattern sPtn = Pattern.compile("<(.+?)>");
	/**
	 * Clear button shown at the right of a field while it has text. All three listeners share it,
	 * and onTouch uses its width for the hit area.
	 */
	Drawable closeIcon;
	
	public static TripFragment sFragment = null;
	
	private View mRootView;

	/**
	 * Row ids of the chosen train and stations. A value of 0 means nothing is chosen and blocks
	 * trip creation.
	 */
	private int mTrainID;
	private int mFromStationID;
	private int mToStationID;

	public static TripFragment newInstance() {
		sFragment = new TripFragment();
		return sFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sFragment = this;
		mRootView = inflater.inflate(R.layout.fragment_trip, container, false);
		// init runs before closeIcon is loaded. This works because the listeners read closeIcon
		// only when text or touch events arrive later.
		init();
		closeIcon = getResources().getDrawable(R.mipmap.ic_action_close);
		closeIcon.setBounds(0, 0, closeIcon.getIntrinsicWidth(), closeIcon.getIntrinsicHeight());
		// A non-zero TripID preference hides the form and shows the progress message instead.
		if (GetNet.getPrefInt(getActivity(), "TripID", 0) != 0) {
			mRootView.findViewById(R.id.tripLayout).setVisibility(View.GONE);
			mRootView.findViewById(R.id.tripProgressMessage).setVisibility(View.VISIBLE);
		}
		return mRootView;
	}

	private void showWait() {
		View progressBar = mRootView.findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideWait() {
		View progressBar = mRootView.findViewById(R.id.progressBar);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	public void init() {
		
		AutoCompleteTextView searchET = (AutoCompleteTextView) mRootView.findViewById(R.id.fromstation);
	    MyCursorAdapter adapter = new MyCursorAdapter(R.layout.suggest,
	    		new String[] { "SGText" },
	    		new int[] { R.id.SGText } );
	    searchET.setAdapter(adapter);
	    // Type 2 queries stations and type 1 queries trains. One listener serves as the text
	    // watcher, touch listener and item-click listener of its field.
	    AutoCompleteTextViewListener atvl = new AutoCompleteTextViewListener(searchET, 2, adapter);
	    searchET.addTextChangedListener(atvl);
	    searchET.setOnItemClickListener(atvl);
	    searchET.setOnTouchListener(atvl);
	    // NO_ID makes the drop-down anchor to the field itself, and threshold 1 asks for
	    // suggestions after one character.
	    searchET.setDropDownAnchor(View.NO_ID);
	    searchET.setThreshold(1);
	    searchET.requestFocus();

	    searchET = (AutoCompleteTextView) mRootView.findViewById(R.id.tostation);
	    adapter = new MyCursorAdapter(R.layout.suggest,
	    		new String[] { "SGText" },
	    		new int[] { R.id.SGText } );
	    searchET.setAdapter(adapter);
	    atvl = new AutoCompleteTextViewListener(searchET, 2, adapter);
	    searchET.addTextChangedListener(atvl);
	    searchET.setOnTouchListener(atvl);
	    searchET.setOnItemClickListener(atvl);
	    searchET.setDropDownAnchor(View.NO_ID);
	    searchET.setThreshold(1);
	    
	    searchET = (AutoCompleteTextView) mRootView.findViewById(R.id.train);
	    adapter = new MyCursorAdapter(R.layout.suggest,
	    		new String[] { "SGText" },
	    		new int[] { R.id.SGText } );
	    searchET.setAdapter(adapter);
	    atvl = new AutoCompleteTextViewListener(searchET, 1, adapter);
	    searchET.addTextChangedListener(atvl);
	    searchET.setOnTouchListener(atvl);
	    searchET.setOnItemClickListener(atvl);
	    searchET.setDropDownAnchor(View.NO_ID);
	    searchET.setThreshold(1);
	    
		Button btnPostTrip = (Button) mRootView.findViewById(R.id.btnTripCreate);
		btnPostTrip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					// Without login, the user is sent to page 2 of the main ViewPager instead.
					if (GetNet.getPrefInt(getActivity(), "Auth", 0) == 0) {
						GetNet.makeToast(getActivity(), "You need to login before starting a Trip Diary.");
						MainActivity.sMainActivity.mViewPager.setCurrentItem(2);
						return;
					}
					AutoCompleteTextView trainET = (AutoCompleteTextView) mRootView.findViewById(R.id.train);
					AutoCompleteTextView fromStnET = (AutoCompleteTextView) mRootView.findViewById(R.id.fromstation);
					AutoCompleteTextView toStnET = (AutoCompleteTextView) mRootView.findViewById(R.id.tostation);
					// The ids are checked in the order train, start, destination; the first
					// missing one gets focus and stops the post.
					if (mTrainID == 0) {
						GetNet.makeToast(getActivity(), "Please select the Train you are travelling in.");
						trainET.requestFocus();
						return;
					}
					if (mFromStationID == 0) {
						GetNet.makeToast(getActivity(), "Please select your Journey Start Station.");
						fromStnET.requestFocus();
						return;
					}
					if (mToStationID == 0) {
						GetNet.makeToast(getActivity(), "Please select your Destination Station.");
						toStnET.requestFocus();
						return;
					}
			    	JSONObject trainBlog = new JSONObject();
					trainBlog.put("TrainBlogID", 0);
					trainBlog.put("ReplyNum", 0);
					trainBlog.put("TripDiary", "1");
					trainBlog.put("TrainIDBlog",mTrainID);
					trainBlog.put("FromStationIDBlog", mFromStationID);
					trainBlog.put("ToStationIDBlog",mToStationID);
					trainBlog.put("TrainBlog",  "Please enjoy my Trip with me.");
					// RawFileDir holds the current time in milliseconds, and UpdatedOnNum holds
					// the same moment in whole seconds.
					trainBlog.put("RawFileDir", new Date().getTime());
					trainBlog.put("ImgUrls", new JSONArray());
					trainBlog.put("UpdatedOnNum", (int) (new Date().getTime() / 1000));
					trainBlog.put("GroupID", 0);
					// The spinner shown here is hidden again in PostTripTask.onPostExecute.
					showWait();
					Bundle args = new Bundle();
					args.putString("params", trainBlog.toString());
					new PostTripTask(args).execute();
				} catch (Exception e) {
					// Failures while building the request, such as JSONException, are only logged;
					// the user sees no message.
					MyOtherUtils.myLogE(e);
				}
			}
		});
	}
	
	private class AutoCompleteTextViewListener implements View.OnTouchListener, TextWatcher,
			AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

		int mType = 0;
		int mLoaderID = mLoaderInstance++;
		String mCurFilter;
		MyCursorAdapter mAdapter = null;
		AutoCompleteTextView mSearchView = null;  
		
		public AutoCompleteTextViewListener(AutoCompleteTextView searchET, int type, MyCursorAdapter adapter) {
			mSearchView = searchET;
			mType = type;
			mAdapter = adapter;
		}
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
		    // Acts only when the close icon is showing and the finger lifts inside the rightmost
		    // icon width within the padding. It always returns false, so the field still handles
		    // the touch itself.
		    if (mSearchView.getCompoundDrawables()[2] == null)
		    	return false;
		    if (arg1.getAction() != MotionEvent.ACTION_UP)
		    	return false;
		    if (arg1.getX() > mSearchView.getWidth() - mSearchView.getPaddingRight() - closeIcon.getIntrinsicWidth()) {
		        // Clearing the text also fires afterTextChanged, which nulls the filter and
		        // restarts the loader if a filter was set.
		        mSearchView.setText("");
		        mSearchView.setCompoundDrawables(null, null, null, null);
		        if (mSearchView.getId() == R.id.fromstation) {
			    	mFromStationID = 0;
		        }
		        else if (mSearchView.getId() == R.id.tostation) {
			    	mToStationID = 0;
		        }
		        else if (mSearchView.getId() == R.id.train) {
		    		mTrainID = 0;
		        }
		    }
		    return false;
		}

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// The close icon is shown only while the field holds text.
	    	mSearchView.setCompoundDrawables(null, null, mSearchView.getText().toString().equals("") ? null : closeIcon, null);
	    }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable mEdit) {
	        // Turns symbols into spaces, collapses runs of whitespace and trims. For example, "
	        // St. John's " becomes "St John s", and text with no letters or digits becomes null.
	        String newFilter = sPtnNonAlNum.matcher(mEdit.toString().trim()).replaceAll(" ").replaceAll("\\s+", " ");
	        if (!TextUtils.isEmpty(newFilter.trim())) {
	        	newFilter = newFilter.trim();
	        }
	        else {
	        	newFilter = null;
	        }
	        // No restart happens when the filter is unchanged, including when both old and new are
	        // null.
	        if (mCurFilter == null && newFilter == null) {
	            return;
	        }
	        if (mCurFilter != null && mCurFilter.equals(newFilter)) {
	            return;
	        }
	        mCurFilter = newFilter;
	        // restartLoader with this field's own id replaces any earlier query for the same
	        // field.
	        getLoaderManager().restartLoader(mLoaderID, null, this);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Parts are taken as code then name with brackets stripped, so "<ABC>:<Central>" shows
			// as "ABC/Central". The id parameter is the picked row's _id, which is cast to int and
			// stored. Setting the text fires afterTextChanged again, and the normalised "ABC
			// Central" differs from the code, so the loader is restarted.
			Cursor cr = (Cursor) mAdapter.getItem(position);
			String OText = cr.getString(cr.getColumnIndex("SGText"));
			String [] parts = sPtnCol.split(OText, -1);
			String code = sPtn.matcher(parts[0]).replaceAll("$1");
			String name = "";
			if (mType == 1) {	// Train
				name = sPtn.matcher(parts[1]).replaceAll("$1");
				mCurFilter = code;
				mSearchView.setText(mCurFilter + "/" + name);
				mTrainID = (int)id;
			}
			else if (mType == 2) {	// Station
				name = sPtn.matcher(parts[1]).replaceAll("$1");
				mCurFilter = code;
				mSearchView.setText(mCurFilter + "/" + name);
				if (mSearchView.getId() == R.id.fromstation) {
					mFromStationID = (int)id;
				}
				else if (mSearchView.getId() == R.id.tostation) {
					mToStationID = (int)id;
				}
			}
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Selection "1" is passed with the filter twice as its arguments; a type other than 1
			// or 2 gets no loader.
			if (mType == 1) {	// Train
				return new CursorLoader(getActivity(),
		        		Uri.parse("content://org.renvolix.railcal.datasrc/sgtrains"),
                        null, "1",
                        new String[] {mCurFilter, mCurFilter},
                        null);
			}
			else if (mType == 2) {	// station
				return new CursorLoader(getActivity(),
	            		Uri.parse("content://org.renvolix.railcal.datasrc/sgstations"),
                        null, "1",
                        new String[] {mCurFilter, mCurFilter},
                        null);
			}
			else {
				return null;
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
			// SGTextView receives the current filter before the new suggestions are shown.
			SGTextView.setPtn(mCurFilter);
            mAdapter.mySwapCursor(arg1);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {
            mAdapter.mySwapCursor(null);
		}
	};

    private class MyCursorAdapter extends SimpleCursorAdapter {
    	
		public MyCursorAdapter(int layout, String[] from, int[] to) {
			super(getActivity(), layout, null, from, to, 0);
		}

		@Override
	    public Cursor swapCursor(Cursor c) {
			return null;
	    }

	    public Cursor mySwapCursor(Cursor cursor) {
	        return super.swapCursor(cursor);
	    }

	};

	class PostTripTask extends AsyncTask<Void, Void, Integer> {
		
		Bundle mArgs = null;
		
		PostTripTask(Bundle args) {
			mArgs  = args;
		}
		protected Integer doInBackground(Void... voids) {
			try {
				// The JSON travels as the single selection argument of an update on the trippost
				// URI. The returned row count is the result, and any exception gives 0.
				return getActivity().getContentResolver().update(Uri.parse("content://org.renvolix.railcal.datasrc/trippost"), new ContentValues(), "", new String[] {mArgs.getString("params")});
			}
			catch (Exception e) {
				MyOtherUtils.myLogE(e);
				return 0;
			}
		}
		
		protected void onPostExecute(final Integer ret) {
			hideWait();
			// Only a result of exactly 1 counts as success. TripActivity then receives the same
			// JSON under "trip".
			if (ret == 1) {
				Intent intent = new Intent(getActivity(), TripActivity.class);
				intent.putExtra("trip", mArgs.getString("params"));
		        startActivity(intent);
			}
			else {
				GetNet.makeToast(getActivity(), "Trip was not created.");
			}
	    } 
	}


}
