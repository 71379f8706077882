/*
 * Builds the search screen: four autocomplete fields (from, to and through stations, and a train)
 * whose suggestions come from content-provider queries run by loaders, a button that opens a train
 * view or a route view, and two spinners of past searches and trains. Typing in a field turns the
 * text into a filter and restarts that field's loader. Picking a suggestion stores its code/name
 * text and row id in the fragment's shared fields, which the button reads. The history spinners
 * use loaders 1 and 2, and each train history load also runs the database check that hides the
 * progress views and makes the form visible. init must run after the root view is inflated, since
 * every view lookup goes through mRootView.
 */
package org.renvolix.railcal.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.Spinner;

import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.PostIRIService;
import org.renvolix.railcal.ui.mycontrols.SGTextView;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlEncDec;

public class SearchFragment extends Fragment {

    /**
     * Shared across all instances and never reset, so each autocomplete listener built by any
     * fragment gets an id no other listener has.
     */
    private static int mLoaderInstance = 100000;
    /**
     * The lazy .+? stops at the first '>', so "<A><B>" gives two matches, "A" and "B", rather than
     * one match "A><B".
     */
    private static final Pattern sPtn = Pattern.compile("<(.+?)>");
    static final Pattern sPtnCol = Pattern.compile(":");
    /**
     * Matches any single character other than a space, letter or digit. No Unicode flag is set, so
     * \p{Alnum} covers ASCII only and accented letters also become spaces.
     */
    static final Pattern sPtnNonAlNum = Pattern.compile("[^ \\p{Alnum}]");

    /**
     * Loaded in onCreateView after init. Only touch and text callbacks read it, and those run
     * after the view is returned, so it is set by then.
     */
    Drawable closeIcon;
    private View mRootView;
    private String mFromStationDesc, mToStationDesc, mThruStationDesc;
    /**
     * Zero means nothing is chosen. Each station description is set with its id in onItemClick and
     * cleared with it on the close icon, so a nonzero station id always has a description.
     */
    private int mFromStationID, mToStationID, mThruStationID, mTrainID;
    /**
     * Set by newInstance and again by onCreateView, so it points at the most recently created or
     * recreated fragment.
     */
    public static SearchFragment sFragment = null;

    public static SearchFragment newInstance() {
        sFragment = new SearchFragment();
        return sFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        sFragment = this;
        mRootView = inflater.inflate(R.layout.fragment_search, container, false);
        init();

        closeIcon = getResources().getDrawable(R.mipmap.ic_action_close);
        closeIcon.setBounds(0, 0, closeIcon.getIntrinsicWidth(), closeIcon.getIntrinsicHeight());

        return mRootView;
    }
    /**
     * Becomes true once a train history load returns a non-null cursor and is never set back to
     * false.
     */
    Boolean mDbInitialized = false;
	/**
	 * If the database check fails, it sends feedback and shows a dialog whose OK ends the process.
	 * In every case it then hides the progress views and makes the fields, button and spinners
	 * visible.
	 */
	void hideProgressCircle() {
        boolean trouble = false;

        if (!mDbInitialized)    //issue with content Provider etc.
            trouble = true;
        else {
            // Only reached once a loader has produced a cursor. testDb then queries the provider
            // directly on the main thread, since onLoadFinished runs there.
            trouble = !testDb();        //test the ContentProvider queries
        }
        if (trouble) {
            sendFeedback();
            mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Some Problem seems to have occurred. Pl. completely UNINSTALL and REINSTALL")
                    .setTitle("Installation PROBLEM");
            AlertDialog dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Ends the whole process rather than just finishing the activity.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
            );
            dialog.show();
        }
        mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
		mRootView.findViewById(R.id.progressText).setVisibility(View.INVISIBLE);
		mRootView.findViewById(R.id.fromstation).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.tostation).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.thrustation).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.train).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.btnAvCal).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.srhhist_spinner).setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.trnhist_spinner).setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * One instance per field acts as the touch, text, suggestion-click and loader callback. mType
	 * picks which provider table is queried, and mCurFilter holds the last normalized text, which
	 * the loader sends.
	 */
	private class AutoCompleteTextViewListener implements View.OnTouchListener, TextWatcher, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
		int mType = 0;		//1=trains,2=stations
		int mLoaderID = mLoaderInstance++;
		String mCurFilter;
		MyCursorAdapter mAdapter = null;
		AutoCompleteTextView mSearchView = null;
		
		public AutoCompleteTextViewListener(AutoCompleteTextView sv, int stype, MyCursorAdapter adapter) {
			mSearchView = sv;
			mType = stype;
			mAdapter = adapter;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
			// icon.
			final int DRAWABLE_RIGHT = 2;
			
			// With no close icon showing there is nothing to tap, so the event goes on to normal
			// handling.
			if (mSearchView.getCompoundDrawables()[DRAWABLE_RIGHT] == null) 
				return false;
			
			if (event.getAction() != MotionEvent.ACTION_UP) 
				return false;
			
			// The hit zone is the icon's width measured in from the right padding. With width 600,
			// right padding 16 and a 48 px icon, a release at x > 536 clears the field.
			if (event.getX() > mSearchView.getWidth() - mSearchView.getPaddingRight() - closeIcon.getIntrinsicWidth()) {
				// Clearing the text also fires the text watcher, which finds an empty filter. This
				// field's id and description are reset so the button stops using the old pick.
				mSearchView.setText("");
                mSearchView.setCompoundDrawables(null, null, null, null);
                if (mSearchView.getId() == R.id.fromstation) {
					mFromStationDesc = "";
					mFromStationID = 0;
				} else if (mSearchView.getId() == R.id.thrustation) {
					mThruStationDesc = "";
					mThruStationID = 0;
				} else if (mSearchView.getId() == R.id.tostation) {
					mToStationDesc = "";
					mToStationID = 0;
				} else if (mSearchView.getId() == R.id.train) {
					mTrainID = 0;
				}
			}
			// Returning false lets the view still handle the touch, so focus and cursor placement
			// work as usual.
			return false;
		}
		@Override
		public void onTextChanged(CharSequence text, int start, int before,
				int count) {
            // The icon shows only while the field has text and is removed as soon as it is empty.
            mSearchView.setCompoundDrawables(null, null, mSearchView.getText().toString().equals("")
                    ? null : closeIcon, null);
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Every character that is neither a letter, a digit nor a space becomes a space. Runs
			// of whitespace then collapse and the ends are trimmed, so "New  Delhi-(NDLS)" becomes
			// "New Delhi NDLS". Input made only of symbols, like "--", leaves one space, which
			// trims to empty, so the filter ends up null.
			String newFilter = sPtnNonAlNum.matcher(s.toString().trim()).replaceAll(" ");
			newFilter = newFilter.replaceAll("\\s+", " ");
			newFilter = !TextUtils.isEmpty(newFilter.trim()) ? newFilter.trim() : null;
			
			// An unchanged filter, including one that stays empty, skips the reload.
			if (mCurFilter == null && newFilter == null) return;
			if (mCurFilter != null && mCurFilter.equals(newFilter)) return;
			mCurFilter = newFilter;
			// Each field's listener takes one loader id from a static counter starting at 100000,
			// so a new filter replaces that field's loader. Those ids never reach 1 and 2, which
			// the history spinners use.
			getLoaderManager().restartLoader(mLoaderID, null, this);
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// For a cursor adapter the item is its cursor moved to that row, so the column read
			// gives the clicked suggestion.
			Cursor cursor = (Cursor) mAdapter.getItem(position);
			String item = cursor.getString(cursor.getColumnIndex("SGText"));
			// The limit -1 keeps trailing empty tokens. The row text needs at least one ':'
			// because toks[1] is read. With the "<x>" pattern, "<AB>:Some <Name>" gives code "AB"
			// and name "Some Name".
			String[] toks = sPtnCol.split(item, -1);
			// Train and station rows are parsed the same way. Only stations keep a description,
			// and the view's id decides which station fields are updated.
			if (mType == 1) {		//trains
				String code = sPtn.matcher(toks[0]).replaceAll("$1");
				String name = sPtn.matcher(toks[1]).replaceAll("$1");
				// The filter is set to the code before setText fires the text watcher, which then
				// compares its own normalized text against it.
				mCurFilter = code;
				mSearchView.setText(code + "/" + name);
				// id is the row id the cursor adapter takes from the row's _id column, narrowed to
				// int.
				mTrainID = (int)id;
			} 
			else if (mType == 2) {
				String code = sPtn.matcher(toks[0]).replaceAll("$1");
				String name = sPtn.matcher(toks[1]).replaceAll("$1");
				mCurFilter = code;
				mSearchView.setText(code + "/" + name);
                if (mSearchView.getId() == R.id.fromstation) {
					mFromStationDesc = code + "/" + name;
					mFromStationID = (int)id;
				} else if (mSearchView.getId() == R.id.thrustation) {
					mThruStationDesc = code + "/" + name;
					mThruStationID = (int)id;
				} else if (mSearchView.getId() == R.id.tostation) {
					mToStationDesc = code + "/" + name;
					mToStationID = (int)id;
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence text, int start, int count,
				int after) {}
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The selection "1" and the filter, given twice, go unchanged to the provider behind
			// each URI. An mType other than 1 or 2 gets no loader.
			if (mType == 1)
				return new CursorLoader(getActivity(), Uri.parse("content://org.renvolix.railcal.datasrc/sgtrains"),
						null, "1", new String[] {mCurFilter, mCurFilter }, null);
			else if (mType == 2)
				return new CursorLoader(getActivity(), Uri.parse("content://org.renvolix.railcal.datasrc/sgstations")
						, null, "1", new String[] {mCurFilter, mCurFilter }, null);
			return null;
		}
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// The filter is set before the swap, so anything SGTextView reads from it during the
			// rebind that the swap causes is already current.
			SGTextView.setPtn(mCurFilter);
			mAdapter.mySwapCursor(cursor);
		}
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.mySwapCursor(null);
		}
	}
	
	/**
	 * swapCursor is overridden to return null and do nothing, so calls from outside or from the
	 * base class cannot replace the cursor. Only mySwapCursor, called by the loader callbacks,
	 * changes what the adapter shows.
	 */
	private class MyCursorAdapter extends SimpleCursorAdapter {
		public MyCursorAdapter(int layout, String[] from, int[] to) {
			super(SearchFragment.this.getActivity(), layout, null, from, to, 0);
		}
		@Override 
		public Cursor swapCursor(Cursor cursor) {
			return null;
		}
		public Cursor mySwapCursor(Cursor cursor) {
			return super.swapCursor(cursor);
		}
	}

	/**
	 * Gives each of the four fields its own adapter and listener, then sets up the button and the
	 * history spinners. Station fields use type 2 and the train field uses type 1.
	 */
	public void init() {

		AutoCompleteTextView atv1 = (AutoCompleteTextView) mRootView.findViewById(R.id.fromstation);

		MyCursorAdapter ad1 = new MyCursorAdapter(R.layout.suggest, new String[] { "SGText" },new int[] { R.id.SGText });
		atv1.setAdapter(ad1);
		AutoCompleteTextViewListener lstnr1 = new AutoCompleteTextViewListener(atv1, 2, ad1);
		atv1.addTextChangedListener(lstnr1);
		atv1.setOnItemClickListener(lstnr1);
		atv1.setOnTouchListener(lstnr1);
		// View.NO_ID anchors the drop-down to the field itself. A threshold of 1
		// shows suggestions from the first character.
		atv1.setDropDownAnchor(View.NO_ID);
		atv1.setThreshold(1);
        // Only the from field takes focus at start.
        atv1.requestFocus();

        AutoCompleteTextView atv2 = (AutoCompleteTextView) mRootView.findViewById(R.id.tostation);
		MyCursorAdapter ad2 = new MyCursorAdapter(R.layout.suggest, new String[] { "SGText" },new int[] { R.id.SGText });
		atv2.setAdapter(ad2);
		AutoCompleteTextViewListener lstnr2 = new AutoCompleteTextViewListener(atv2, 2, ad2);
		atv2.addTextChangedListener(lstnr2);
		atv2.setOnTouchListener(lstnr2);
		atv2.setOnItemClickListener(lstnr2);
		atv2.setDropDownAnchor(View.NO_ID);
		atv2.setThreshold(1);
		
		AutoCompleteTextView atv3 = (AutoCompleteTextView) mRootView.findViewById(R.id.thrustation);
		MyCursorAdapter ad3 = new MyCursorAdapter(R.layout.suggest, new String[] { "SGText" },new int[] { R.id.SGText });
		atv3.setAdapter(ad3);
		AutoCompleteTextViewListener lstnr3 = new AutoCompleteTextViewListener(atv3, 2, ad3);
		atv3.addTextChangedListener(lstnr3);
		atv3.setOnTouchListener(lstnr3);
		atv3.setOnItemClickListener(lstnr3);
		atv3.setDropDownAnchor(View.NO_ID);
		atv3.setThreshold(1);
		
		AutoCompleteTextView atv4 = (AutoCompleteTextView) mRootView.findViewById(R.id.train);
		MyCursorAdapter ad4 = new MyCursorAdapter(R.layout.suggest, new String[] { "SGText" },new int[] { R.id.SGText });
		atv4.setAdapter(ad4);
		AutoCompleteTextViewListener lstnr4 = new AutoCompleteTextViewListener(atv4, 1, ad4);
		atv4.addTextChangedListener(lstnr4);
		atv4.setOnTouchListener(lstnr4);
		atv4.setOnItemClickListener(lstnr4);
		atv4.setDropDownAnchor(View.NO_ID);
		atv4.setThreshold(1);

        Button callAvCal = (Button)mRootView.findViewById(R.id.btnAvCal);
		callAvCal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A chosen train takes priority, and the stations are sent with it even when they
                // are still 0. Without a train, both from and to stations are needed; otherwise
                // the tap does nothing.
                if (mTrainID != 0) {
                    Intent intent = new Intent(getActivity(),TrainActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("trainID", mTrainID);
                    b.putInt("fromStationID", mFromStationID );
                    b.putInt("toStationID", mToStationID );
                    intent.putExtras(b);
                    startActivity(intent);
                } else if (mFromStationID != 0 && mToStationID != 0) {
                    Intent intent = new Intent(getActivity(), AvCalActivity.class);
					Bundle b = new Bundle();
                    b.putInt("fromStationID", mFromStationID);
                    b.putInt("thruStationID", mThruStationID);
                    b.putInt("toStationID", mToStationID);
                    b.putInt("filterID",0);
					// With from "A/Alpha", through "C/Gamma" and to "B/Beta", the description is
					// "A/Alpha-C/Gamma-B/Beta". With no through station it is "A/Alpha-B/Beta".
					if (mThruStationID != 0) 
						b.putString("searchDescription", mFromStationDesc.trim() + "-" + mThruStationDesc.trim() + "-" + mToStationDesc.trim());
					else 
						b.putString("searchDescription", mFromStationDesc.trim() + "-" + mToStationDesc.trim());
                    intent.putExtras(b);
				    startActivity(intent);
                }
            }
        });
        
	    reloadHist();
	}
	
    /**
     * Drives the search history spinner and its loader, id 1. A row with -1 as both the from and
     * to ids acts as the clear entry, and a row with both ids positive reopens that search.
     */
    class SrhHistChangeListener implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
    	MyCursorAdapter mAdapter;
    	
    	SrhHistChangeListener(MyCursorAdapter adapter) {
    		mAdapter = adapter;
    	}
    	
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			
			Cursor cursor = (Cursor) mAdapter.getItem(pos);
			int fsid = cursor.getInt(cursor.getColumnIndex("FromStationID"));
			int tsid = cursor.getInt(cursor.getColumnIndex("ThruStationID"));
			int tosid = cursor.getInt(cursor.getColumnIndex("ToStationID"));
			String searchDesc = cursor.getString(cursor.getColumnIndex("SearchDescription"));
			
			// Confirming restarts loader 1 with clear set, which switches the query to the clear
			// URI and shows its result in the spinner.
			if (fsid == -1 && tosid == -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						"Are you sure you want to CLEAR the Search History?")
						.setTitle("Please Confirm");
                final AlertDialog dlg = builder.create();
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener()
                		{public void onClick(DialogInterface dialog, int which)
                			{ dlg.dismiss();
                            Bundle b = new Bundle();
                            b.putInt("clear", 1);
                            getLoaderManager().restartLoader(1, b, SrhHistChangeListener.this);
                			}
                		}
				);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                		{public void onClick(DialogInterface dialog, int which)
                			{dlg.dismiss();}	
                		}
                );
                dlg.show();
			} else {
				// A row with a zero or other non-positive from or to id does nothing. The stored
				// description is passed as is, and quotaID is always 0 here.
				if (fsid > 0 && tosid > 0) {
					Intent intent = new Intent(getActivity(), AvCalActivity.class);
                    Bundle b = new Bundle();
					b.putInt("fromStationID", fsid);
					b.putInt("thruStationID", tsid);
					b.putInt("toStationID", tosid);
					b.putInt("filterID",0);
					b.putInt("quotaID", 0);
					b.putString("searchDescription", searchDesc);
                    intent.putExtras(b);
					startActivity(intent);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// args is null on the first load from reloadHist, so the plain history query runs.
			// Only the confirm button sets clear to 1.
			int clear = 0;
            if (args != null)
            	clear = args.getInt("clear");
            if (clear == 1)
                return new CursorLoader(getActivity(), Uri.parse("content://org.renvolix.railcal.datasrc/srhhistclr"), null, "5", new String[] { "0" }, null);
            else
            	return new CursorLoader(getActivity(), Uri.parse("content://org.renvolix.railcal.datasrc/srhhist"), null, "5", new String[] { "0" }, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	    mAdapter.mySwapCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.mySwapCursor(null);
		}
    }
    
    
    /**
     * Follows the same pattern for the train history spinner on loader 2, with -1 in TrainID
     * marking the clear entry. Each load of this loader also runs the startup check.
     */
    class TrnHistChangeListener implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
    	MyCursorAdapter mAdapter;
    	
    	TrnHistChangeListener(MyCursorAdapter adapter) {
    		mAdapter = adapter;
    	}
    	
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			Cursor cursor = (Cursor) mAdapter.getItem(pos);
			int tid = cursor.getInt(cursor.getColumnIndex("TrainID"));
			int fsid = cursor.getInt(cursor.getColumnIndex("FromStationID"));
			int tsid = cursor.getInt(cursor.getColumnIndex("ToStationID"));
			
			if (tid == -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						"Are you sure you want to CLEAR the Train History?")
						.setTitle("Please Confirm");
				final AlertDialog dlg = builder.create();
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener()
                		{public void onClick(DialogInterface dialog, int which)
                			{ dlg.dismiss();
                            Bundle b = new Bundle();
                            b.putInt("clear", 1);
                            getLoaderManager().restartLoader(2, b, TrnHistChangeListener.this);
                			}
                		}
				);
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
                		{public void onClick(DialogInterface dialog, int which)
                			{dlg.dismiss();}	
                		}
                );
                dlg.show();
			} else {
				// Only a positive train id opens the train view.
				if (tid > 0) {
					Intent intent = new Intent(getActivity(),TrainActivity.class);
                    Bundle b = new Bundle();
					b.putInt("trainID", MyOtherUtils.myTrimInt(tid));
					b.putInt("fromStationID", MyOtherUtils.myTrimInt(fsid));
					b.putInt("toStationID", MyOtherUtils.myTrimInt(tsid));
                    intent.putExtras(b);
					startActivity(intent);
				}
			}
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			int clear = 0;
            if (args != null)
            	clear = args.getInt("clear");
            if (clear == 1)
                return new CursorLoader(getActivity(), Uri.parse("content://org.renvolix.railcal.datasrc/trnhistclr"), null, "5", new String[] { "0" }, null);
            else
            	return new CursorLoader(getActivity(), Uri.parse("content://org.renvolix.railcal.datasrc/trnhist"), null, "5", new String[] { "0" }, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	    mAdapter.mySwapCursor(cursor);
            // A null cursor leaves the flag unchanged. After one successful load, a later null
            // cursor therefore leads to testDb rather than straight to the trouble path.
            if (cursor != null)
    	       mDbInitialized = true;
            // Runs after every load of this loader, including the one after clearing history, so
            // the check and the reveal can run more than once.
            hideProgressCircle();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.mySwapCursor(null);
		}
    }


    /**
     * Queries the station table once and the train table twice, directly through the provider with
     * a sample argument. It returns true only when the station query and both train queries give a
     * cursor, and it closes each cursor it gets.
     */
    boolean testDb() {
        boolean passed = false;
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(Uri.parse("content://org.renvolix.railcal.datasrc/sgstations"), null, "1", new String[]{"ndls"}, null);
            if (cursor != null) {
                MyOtherUtils.addDebug("ContentProvider SGStations TEST PASSED.");
                cursor.close();
                passed = true;
            } else {
                MyOtherUtils.addDebug("ContentProvider SGStations TEST FAILED.");
                passed = false;
            }
        } catch (Exception e) {
            return true;   //just in case ContentProvider itself has PROBLEM
        }
        try {
            cursor = getActivity().getContentResolver().query(Uri.parse("content://org.renvolix.railcal.datasrc/sgtrains"), null, "1", new String[]{"ndls"}, null);
            if (cursor != null) {
                MyOtherUtils.addDebug("ContentProvider SGTrains TEST PASSED.");
                cursor.close();
            } else {
                MyOtherUtils.addDebug("ContentProvider SGTrains TEST FAILED.");
                passed = false;
            }
            cursor = getActivity().getContentResolver().query(Uri.parse("content://org.renvolix.railcal.datasrc/sgtrains"), null, "1", new String[]{"ndls"}, null);
            if (cursor != null) {
                MyOtherUtils.addDebug("ContentProvider SGTrains TEST PASSED.");
                cursor.close();
            } else {
                MyOtherUtils.addDebug("ContentProvider SGTrains TEST FAILED.");
                passed = false;
            }
        } catch (Exception e) {
            //keep the result of the earlier checks
        }
        return (passed);
    }

    /**
     * Starts PostIRIService with a bundle stored under "args": the target, the URL-encoded debug
     * log as the form parameter, and a function name. Any exception is swallowed, so sending the
     * report cannot itself crash the screen.
     */
    void sendFeedback() {
        try {
            Intent intent = new Intent(getActivity(), PostIRIService.class);
            Bundle b = new Bundle();
            b.putString("url", "http://feedback.example/feedback/SaveFeedback");
            b.putString("params", "Feedback=" + MyUrlEncDec.encode("FAILED:" + "224:" + MyOtherUtils.getDebug()));
            b.putString("func", "feedback");
            intent.putExtra("args", b);
            getActivity().startService(intent);
        } catch (Exception e) {
            //do nothing, all our efforts failed
        }
    }

    /**
     * Builds new adapters and listeners for both spinners and restarts loaders 1 and 2 with null
     * args. This replaces any earlier loader on those ids, so the plain history queries run.
     */
    void reloadHist() {
        Spinner spinner;
        MyCursorAdapter adapter;
        Bundle b;

		spinner = (Spinner) mRootView.findViewById(R.id.srhhist_spinner);
		// The search spinner shows SearchDescription and the train spinner shows TrainDescription,
		// each bound to R.id.Text.
		adapter = new MyCursorAdapter(R.layout.big_spinner_item, new String[] {"SearchDescription"}, new int[] {R.id.Text});
		adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
		spinner.setAdapter(adapter);
    	SrhHistChangeListener SdhListener = new SrhHistChangeListener(adapter); 
    	spinner.setOnItemSelectedListener(SdhListener);
        b = null;
        getLoaderManager().restartLoader(1, b, SdhListener);
		
    	spinner = (Spinner) mRootView.findViewById(R.id.trnhist_spinner);
    	adapter = new MyCursorAdapter(R.layout.big_spinner_item, new String[] {"TrainDescription"}, new int[] {R.id.Text});
    	adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
    	spinner.setAdapter(adapter);
    	TrnHistChangeListener ThdListener = new TrnHistChangeListener(adapter);
    	spinner.setOnItemSelectedListener(ThdListener);
        b = null;
        getLoaderManager().restartLoader(2, b, ThdListener);
    }
}
