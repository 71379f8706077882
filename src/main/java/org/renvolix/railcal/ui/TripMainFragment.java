/*
 * Shows a trip's live status and its blog posts, and lets the user end the trip. initLoc reads
 * location JSON from TripActivity.getJSONLoc() and writes it into the status texts, with a colour
 * chosen by the delay. initBlog rebuilds the post list from the cursor of the static
 * TripActivity.sTripActivity, folding older posts into summary views. The progress bar shown when
 * the view is created stays up until init() runs, which also reveals the End Trip button. The
 * static sFragment lets other code reach the instance whose view is current.
 */
package org.renvolix.railcal.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.LocationListenerService;
import org.renvolix.railcal.ui.mycontrols.MyBlogView;
import org.renvolix.railcal.ui.mycontrols.MySummaryBlogView;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class TripMainFragment extends Fragment {

  private View mRootView;
  /**
   * Set both here and in onCreateView, so it ends up on the instance whose view was inflated last.
   */
  public static TripMainFragment sFragment;
  public static TripMainFragment newInstance() {
    sFragment = new TripMainFragment();
    return sFragment;
  }

    /**
     * Any message delivered to this handler re-runs initLoc on the thread that created it, which
     * for onCreateView is the UI thread.
     */
    Handler mInitHandler;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        sFragment = this;
        mRootView = inflater.inflate(R.layout.fragment_trip_main, container, false);

        mProgressBar = mRootView.findViewById(R.id.progressBar);
        // The progress bar stays visible until init() hides it.
        showWait();

        mInitHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                initLoc();
            }
        };

        return mRootView;
    }

    /**
     * Refreshes the status texts from TripActivity.getJSONLoc(). Returns quietly before the view
     * exists or when there is no location JSON. A missing or mistyped key throws and is only
     * logged, and any texts already set keep their new values.
     */
    public void  initLoc() {
        if (mRootView == null) return;
        try {
            JSONObject json = TripActivity.getJSONLoc();
            if (json == null) {
                return;
            }

            // The delay is added to both arrival values below. For example, arrMinsNext 600 with
            // delay 25 is formatted as 625.
            int delay = json.getInt("delay");

            StringBuilder next = new StringBuilder();
            next.append("Next Halt: ");
            next.append(json.getString("stnNext"));
            next.append(". ");
            // Integer division turns the distance into whole kilometres and truncates, so 12500
            // gives 12.
            next.append(json.getInt("kmNext") / 1000);
            next.append(" km. ");
            next.append("ETA: ");
            next.append(MyOtherUtils.fmtArrDepTime(json.getInt("arrMinsNext") + delay));

            StringBuilder dest = new StringBuilder();
            dest.append("Dest: ");
            dest.append(json.getString("stnDest"));
            dest.append(". ");
            dest.append(json.getInt("kmDest") / 1000);
            dest.append(" km. ");
            dest.append("ETA: ");
            dest.append(MyOtherUtils.fmtArrDepTime(json.getInt("arrMinsDest") + delay));

            // A delay of at most 30 with a non-zero stnID1 picks the first text colour. A larger
            // delay, or a stnID1 of 0, picks the second. The background #00000000 has zero alpha,
            // so it is fully transparent.
            if (delay <= 30 && json.getInt("stnID1") != 0) {
                // trip_header is looked up in the activity, not in this fragment's view.
                setText((TextView)getActivity().findViewById(R.id.trip_header), json.getString("title"), Color.parseColor("#007F0E"), Color.parseColor("#00000000"));
                setText(R.id.tripStatusHeader, json.getString("title"), Color.parseColor("#007F0E"), Color.parseColor("#00000000"));
                setText(R.id.tripStatus, json.getString("content"), Color.parseColor("#007F0E"), Color.parseColor("#00000000"));
                setText(R.id.tripNext, next.toString(), Color.parseColor("#007F0E"), Color.parseColor("#00000000"));
                setText(R.id.tripDest, dest.toString(), Color.parseColor("#007F0E"), Color.parseColor("#00000000"));
            }
            else {
                setText((TextView)getActivity().findViewById(R.id.trip_header), json.getString("title"), Color.parseColor("#D3294F"), Color.parseColor("#00000000"));
                setText(R.id.tripStatusHeader, json.getString("title"), Color.parseColor("#D3294F"), Color.parseColor("#00000000"));
                setText(R.id.tripStatus, json.getString("content"), Color.parseColor("#D3294F"), Color.parseColor("#00000000"));
                setText(R.id.tripNext, next.toString(), Color.parseColor("#D3294F"), Color.parseColor("#00000000"));
                setText(R.id.tripDest, dest.toString(), Color.parseColor("#D3294F"), Color.parseColor("#00000000"));
            }
            // The timestamp is set as text only and keeps its current colours.
            setText(R.id.timeStamp, "Updated: " + MyISTTime.fmt(json.getInt("updatedOnNum")));

        }
        catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Hides the progress bar and shows the End Trip button with its confirmation dialog. mRootView
     * must already exist. Calling it again replaces the click listener.
     */
    public void init() {
        hideWait();

        try {

            Button btnTripEnd = (Button) mRootView.findViewById(R.id.btnTripEnd);
            btnTripEnd.setVisibility(View.VISIBLE);
            btnTripEnd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {

                        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
                        dlgBuilder.setMessage(
                                "Are you sure you wish to End this Trip?")
                                .setTitle("End Trip");

                        final AlertDialog dlg;
                        dlg = dlgBuilder.create();

                        // Confirming stops location services and clears the stored pnrJSONContent.
                        // It then closes this activity and restarts MainActivity with
                        // MainActivity's own launch intent.
                        dlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dlg.dismiss();

                                LocationListenerService.stopLocationServices(getActivity());
                                GetNet.setPref(getActivity(), "pnrJSONContent", "");

                                getActivity().finish();
                                // Restart the main activity
                                Intent intent = MainActivity.sMainActivity.getIntent();
                                // The intent is read before MainActivity finishes, so the same
                                // launch intent starts the fresh instance.
                                MainActivity.sMainActivity.finish();
                                startActivity(intent);
                            }
                        });

                        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dlg.dismiss();
                            }
                        });

                        dlg.show();

                    } catch (Exception e) {
                        MyOtherUtils.myLogE(e);
                    }

                }
            });

        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }



    /**
     * Rebuilds the blog list from TripActivity's cursor. It does nothing if the cursor is null or
     * closed, or if the JSON has no TrainBlogID. Posts in the last minPosts positions get their
     * own view. Earlier posts are folded into summary views, grouped by the month or date taken
     * from each post's UpdatedOnNum.
     */
    public void initBlog() {
        if (TripActivity.sTripActivity.mCursor == null) return;
        if (TripActivity.sTripActivity.mCursor.isClosed()) return;
        if (!TripActivity.sTripActivity.mJSONContent.has("TrainBlogID")) return;
        try {

            // Example: with 8 rows, offset is 3. Positions 0 to 2 are candidates for summaries,
            // and positions 3 to 7 get their own view unless a row counts as old.
            int minPosts = 5;

            int numTotalPosts = TripActivity.sTripActivity.mCursor.getCount();
            int offset = Math.max(0, numTotalPosts - minPosts);

            // Today's month is compared with each post's month to choose between month and date
            // grouping.
            int todaysMonth = MyISTTime.getMonthComponent(MyISTTime.getTodaysDateNum() * 100);
            // These hold the month or date of the open summary. 0 means none, and at most one of
            // them is non-zero at a time.
            int currentItemMonth = 0;
            int currentItemDate = 0;

            int currentPosition = 0;
            int numOldPosts = 0;
            GetNet.getPrefInt(getActivity(), "PrevUpdatedOnNum", 0);
            // The summary still being filled. It reaches the layout, with numOldPosts set, only
            // when a new group starts, when a post gets its own view, or when the loop ends.
            MySummaryBlogView cvSumm = null;
            boolean canRepeat = true;

            LinearLayout mainLayout = (LinearLayout) mRootView.findViewById(R.id.layout_blog);
            // Clearing first makes repeated calls rebuild the list instead of appending to it.
            mainLayout.removeAllViews();

            TripActivity.sTripActivity.mCursor.moveToFirst();
            while (!TripActivity.sTripActivity.mCursor.isAfterLast()) {

                // A missing or unparsable ReplyNum reads as 0.
                int repliesNum = getValInt(TripActivity.sTripActivity.mCursor, "ReplyNum");

                // If Content is not JSON or lacks UpdatedOnNum, this throws. That ends the rebuild
                // with only the views added so far.
                int updatedOnNum = new JSONObject(getVal(TripActivity.sTripActivity.mCursor, "Content")).getInt("UpdatedOnNum");
                int updatedOnMonthNum = MyISTTime.getMonthComponent(updatedOnNum);
                int updatedOnDateNum = MyISTTime.getDateComponent(updatedOnNum);

                // A row with ReplyNum 0 always gets its own view, whatever its position. The open
                // summary is not closed, so it keeps counting posts across such rows.
                if (repliesNum == 0) {
                    mainLayout.addView(new MyBlogView(getActivity(), TripActivity.sTripActivity.mCursor, getLoaderManager(), canRepeat));
                    TripActivity.sTripActivity.mCursor.moveToNext();
                    currentPosition++;
                    continue;
                }

                // An old post is counted into whichever summary is open. A new summary, with the
                // last flag set to 1, starts only when none is open.
                if (MyISTTime.isOld(updatedOnNum)) {
                    if (cvSumm == null) {
                        cvSumm = new MySummaryBlogView(getActivity(), TripActivity.sTripActivity.mCursor, currentPosition, 0, 0, 1, getLoaderManager(), canRepeat);
                    }
                    numOldPosts++;
                }
                else if (currentPosition >= offset) {
                    if (cvSumm != null) {
                        cvSumm.setNumPosts(numOldPosts);
                        mainLayout.addView(cvSumm);
                        numOldPosts = 0;
                    }
                    mainLayout.addView(new MyBlogView(getActivity(), TripActivity.sTripActivity.mCursor, getLoaderManager(), canRepeat));
                    cvSumm = null;
                    currentItemMonth = 0;
                    currentItemDate = 0;
                }
                else if (updatedOnMonthNum != todaysMonth) {
                    if (updatedOnMonthNum != currentItemMonth) {
                        if (cvSumm != null) {
                            cvSumm.setNumPosts(numOldPosts);
                            mainLayout.addView(cvSumm);
                            numOldPosts = 0;
                        }
                        currentItemMonth = updatedOnMonthNum;
                        currentItemDate = 0;
                        cvSumm = new MySummaryBlogView(getActivity(), TripActivity.sTripActivity.mCursor, currentPosition, 0, updatedOnMonthNum, 0, getLoaderManager(), canRepeat);
                    }
                    numOldPosts++;
                }
                else {
                    // Earlier rows within today's month are grouped by date in the same way.
                    if (updatedOnDateNum != currentItemDate) {
                        if (cvSumm != null) {
                            cvSumm.setNumPosts(numOldPosts);
                            mainLayout.addView(cvSumm);
                            numOldPosts = 0;
                        }
                        currentItemDate = updatedOnDateNum;
                        currentItemMonth = 0;
                        cvSumm = new MySummaryBlogView(getActivity(), TripActivity.sTripActivity.mCursor, currentPosition, updatedOnDateNum, 0, 0, getLoaderManager(), canRepeat);
                    }
                    numOldPosts++;
                }

                // Get the next item
                TripActivity.sTripActivity.mCursor.moveToNext();
                currentPosition++;
            }

            // Flushes the last open summary, which otherwise would never be added.
            if (cvSumm != null) {
                cvSumm.setNumPosts(numOldPosts);
                mainLayout.addView(cvSumm);
                numOldPosts = 0;
            }
        }
        catch (Exception ex) {
            MyOtherUtils.myLogE(ex);
        }
    }

    View mProgressBar;
    private void showWait() {
        mProgressBar.setVisibility(View.VISIBLE);
    }
    private void hideWait() {
        mProgressBar.setVisibility(View.GONE);
    }
    /**
     * Sets only the text and keeps the current colours. A missing view is ignored.
     */
    private void setText(int resId, String text) {
        TextView tv = (TextView) mRootView.findViewById(resId);
        if (tv != null) tv.setText(text);
    }
    private void setText(int resId, String text, int tColor, int bColor) {
        TextView tv = (TextView) mRootView.findViewById(resId);
        setText(tv, text, tColor, bColor);
    }

    /**
     * Colours the text and the background. From Jelly Bean on, the background is replaced by the
     * rounded_corner drawable tinted with bColor through PorterDuff ADD. If that fails, the flat
     * bColor set above remains.
     */
    private void setText(TextView tv, String text, int tColor, int bColor) {
        if (tv != null) {
            tv.setTextColor(tColor);
            tv.setBackgroundColor(bColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    Drawable bg = getResources().getDrawable(R.drawable.rounded_corner);
                    bg.setColorFilter(bColor, PorterDuff.Mode.ADD);
                    tv.setBackground(bg);
                } catch (Exception ex) {
                    ;
                }
            }
            tv.setText(text);
        }
    }



    /**
     * Returns the column's string. Returns an empty string when the column is missing or the read
     * fails.
     */
    private String getVal(Cursor c, String colName) {
        try {
            int colNum = c.getColumnIndex(colName);
            if (colNum != -1)
                return c.getString(colNum);
            else
                return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns 0 when the column is missing, the value is null or non-numeric, or reading fails.
     */
    private int getValInt(Cursor c, String colname) {
        int val = 0;
        try {
            String valString = c.getString(c.getColumnIndex(colname));
            val = Integer.parseInt(valString);
        } catch (Exception ex) {
            val = 0;
        }
        return val;
    }

}
