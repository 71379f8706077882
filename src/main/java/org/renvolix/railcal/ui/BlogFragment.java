/*
 * Shows the saved PNR history as a list loaded through a CursorLoader, with an entry field and
 * button that open PNRActivity for a typed number. Each row's "Content" column holds JSON, which
 * bindView turns into a header, the raw status text and three bars of waitlist, RAC and confirmed
 * prediction counts. A touch on a row first stores that row's PNR in the static sSelPNRNumber and
 * then feeds the event to one shared GestureDetector. Its listener opens PNRActivity on a single
 * tap, or asks before deleting on a long press and then restarts the loader to refresh the list.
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

import org.renvolix.railcal.R;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class BlogFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private View mRootView;
	/**
	 * Written by both newInstance and onCreateView, so it refers to the instance most recently
	 * created or given a view.
	 */
	public static BlogFragment sFragment;
	/**
	 * Shared by every row: each row's touch listener writes it just before the gesture callbacks
	 * read it.
	 */
	private static long sSelPNRNumber;

	public static BlogFragment newInstance() {
		sFragment = new BlogFragment();
		return sFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sFragment = this;
		mRootView = inflater.inflate(R.layout.view_blog, container, false);

		// The spinner stays visible until onLoadFinished receives an open cursor.
		showWait();
		init();

		// Loaded after init(), which works because the listeners read it only when text changes or
		// a touch arrives. Bounds must be set because setCompoundDrawables draws a drawable at its
		// current bounds.
		closeIcon = getResources().getDrawable(R.mipmap.ic_action_close);
		closeIcon.setBounds(0, 0, closeIcon.getIntrinsicWidth(),
				closeIcon.getIntrinsicHeight());

		return mRootView;
	}

	MyListAdapter mAdapter;
	Drawable closeIcon;

	public void init() {
		final TextView pnrView = ((TextView) mRootView.findViewById(R.id.pnrnumber));
		pnrView.requestFocus();
		pnrView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The third slot is the right-hand drawable, so the clear icon appears there only
				// while the field holds text.
				pnrView.setCompoundDrawables(
						null,
						null,
						pnrView.getText().toString().equals("") ? null
								: closeIcon, null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		pnrView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// With no clear icon showing, the touch goes through to the field untouched.
				if (pnrView.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// A release counts as a tap on the icon when it falls within one icon width of the
				// inner right edge. For example, width 600, right padding 20 and icon width 48
				// give x > 532. Returning false still lets the field handle the event.
				if (event.getX() > pnrView.getWidth()
						- pnrView.getPaddingRight() - closeIcon.getIntrinsicWidth()) {
					pnrView.setText("");
					pnrView.setCompoundDrawables(null, null, null, null);
				}
				return false;
			}
		});

		final Button checkPNRButton = ((Button) mRootView.findViewById(R.id.btnPNR));
		checkPNRButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Non-digits are stripped before parsing, so "1234-567 890" becomes "1234567890".
				// A zero result opens nothing.
				long pnrNumber = MyOtherUtils.myTrimLong(pnrView
						.getText().toString().replaceAll("\\D", ""));
				if (pnrNumber == 0) {
					return;
				}
				Intent intent = new Intent(getActivity(), PNRActivity.class);
				Bundle bParams = new Bundle();
				bParams.putLong("pnrNumber", pnrNumber);
				bParams.putInt("refresh", 0);
				intent.putExtras(bParams);
				startActivity(intent);
			}
		});

		// The from and to arrays are empty, so the adapter maps no columns itself and bindView
		// fills every field. The cursor is null until the first load finishes.
		mAdapter = new MyListAdapter(getActivity(),
				R.layout.fragment_pnr_row, null, new String[] {}, new int[] {},
				0);
		setListAdapter(mAdapter);
		// restartLoader drops any earlier loader with id 0, so each call to init runs a fresh
		// query.
		getLoaderManager().restartLoader(0, getArguments(), this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor item = (Cursor) mAdapter.getItem(position);
		// The "_id" column of a history row holds the PNR number.
		long pnrNumber = item.getLong(item.getColumnIndex("_id"));

		Intent intent = new Intent(getActivity(), PNRActivity.class);
		Bundle bParams = new Bundle();
		bParams.putLong("pnrNumber", pnrNumber);
		bParams.putInt("refresh", 0);
		intent.putExtras(bParams);
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the history URI of the app's provider with no projection and no sort order. The
		// args Bundle is not used.
		return new CursorLoader(getActivity(),
				Uri.parse("content://org.renvolix.railcal.datasrc/pnrhist"), null, "1",
				new String[] { String.valueOf(1) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null or closed cursor is ignored, and the spinner stays up.
		if (data == null)
			return;
		if (data.isClosed())
			return;
		hideWait();
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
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

	/**
	 * A missing view is skipped quietly rather than failing.
	 */
	private void setText(View view, int field, String text) {
		TextView tv = (TextView) view.findViewById(field);
		if (tv != null) {
			tv.setText(text);
		}
	}

	private class MyListAdapter extends SimpleCursorAdapter {
		public MyListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);

			mDetector = new GestureDetector(context, new MyGestureListener());
			mDetector.setIsLongpressEnabled(true);
		}

		private GestureDetector mDetector;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			// Both branches set a colour, so a recycled row never keeps the shade of the row it
			// last showed.
			if (position % 2 == 0) {
				v.setBackgroundColor(Color.parseColor("#FFD7B8"));
			} else {
				v.setBackgroundColor(Color.parseColor("#FFE8D8"));
			}
			return v;
		}

		@Override
		public void bindView(final View view, final Context context,
				final Cursor cursor) {
			// Any failure, such as bad JSON or a missing key, is logged and ends the bind early.
			// The row's remaining fields keep whatever the recycled view last showed.
			try {
				String content = cursor.getString(cursor
						.getColumnIndex("Content"));
				JSONObject jsonPNR = new JSONObject(content);
				final long pnrNumber = jsonPNR.getLong("pnrNumber");

				String s = MyISTTime
						.fmtDateShort(jsonPNR.getInt("journeyDateNum")) + ": "
						+ jsonPNR.getString("trainNumber") + "/"
						+ jsonPNR.getString("trainName");
				TextView header = (TextView) view.findViewById(R.id.header);
				header.setText(s);

				JSONObject jsonStatus = jsonPNR.getJSONObject("status");
				TextView status = (TextView) view.findViewById(R.id.status);
				// The status object is shown as its JSON text.
				status.setText(jsonStatus.toString());
				if (jsonPNR.has("statusChanged")) {
					// INVISIBLE rather than GONE keeps the alert's space, so the layout does not
					// shift between rows.
					view.findViewById(R.id.alertStat).setVisibility(
							View.VISIBLE);
				} else {
					view.findViewById(R.id.alertStat)
							.setVisibility(View.INVISIBLE);
				}

				int numWL = jsonPNR.getInt("numWL");
				int numRAC = jsonPNR.getInt("numRAC");
				int numConf = jsonPNR.getInt("numConf");
				// The total serves as the max of all three bars, so each bar shows its share. For
				// example, 2 WL, 1 RAC and 5 Conf give a total of 8, and the bars sit at 2/8, 1/8
				// and 5/8.
				int numPredictions = numWL + numRAC + numConf;
				setText(view, R.id.numPredictions, numPredictions
						+ " Predictions");

				ProgressBar pb = (ProgressBar) view
						.findViewById(R.id.progressBarWL);
				pb.setMax(numPredictions);
				pb.setProgress(numWL);
				setText(view, R.id.textWL, "Waitlist Predictions: " + numWL);

				pb = (ProgressBar) view.findViewById(R.id.progressBarRAC);
				pb.setMax(numPredictions);
				pb.setProgress(numRAC);
				setText(view, R.id.textRAC, "RAC Predictions: " + numRAC);

				pb = (ProgressBar) view.findViewById(R.id.progressBarConf);
				pb.setMax(numPredictions);
				pb.setProgress(numConf);
				setText(view, R.id.textConf, "Conf Predictions: " + numConf);

				if (jsonPNR.has("predChanged")) {
					view.findViewById(R.id.alertPred).setVisibility(
							View.VISIBLE);
				} else {
					view.findViewById(R.id.alertPred)
							.setVisibility(View.INVISIBLE);
				}

				// A new listener is set on each bind and replaces the one from the row this view
				// showed before. It captures this row's number and consumes every touch.
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// This must come before the detector call, because the gesture callbacks
						// read the static field rather than the row.
						sSelPNRNumber = pnrNumber;
						mDetector.onTouchEvent(event);
						return true;
					}
				});
			} catch (Exception e) {
				MyOtherUtils.myLogE(e);
			}
		}
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Intent intent = new Intent(getActivity(), PNRActivity.class);
			Bundle bParams = new Bundle();
			bParams.putLong("pnrNumber", sSelPNRNumber);
			bParams.putInt("refresh", 0);
			intent.putExtras(bParams);
			startActivity(intent);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Are you sure you wish to DELETE this PNR?")
					.setTitle("Please Confirm");
			final AlertDialog dlg = builder.create();
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dlg.dismiss();
							// querying the clear URI removes the selected PNR from history
							getActivity().getContentResolver().query(
									Uri.parse("content://org.renvolix.railcal.datasrc/pnrhistclr"),
									null,
									null,
									new String[] { String
											.valueOf(sSelPNRNumber) }, null);
							// After the delete query, reloading with id 0 runs the history query
							// again and swaps in the new cursor.
							getLoaderManager().restartLoader(0, null,
									BlogFragment.this);
						}
					});
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// "No" only closes the dialog, so nothing is deleted.
							dlg.dismiss();
						}
					});
			dlg.show();
		}
	}

}
