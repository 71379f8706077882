/*
 * Shows one page of forum posts inside ForumActivity, registering itself in that activity's static
 * mFragments list at its position. onCreateView starts a loader with ForumActivity as its
 * callbacks. backInit receives a cursor of posts and plans the display as JSON descriptors: single
 * posts (Type 0), month groups (Type 1) and day groups (Type 2). init then builds MyBlogView and
 * MySummaryBlogView rows from those descriptors. backInit must run before init, because init reads
 * mJSONRows and mCursor, which backInit sets.
 */
package org.renvolix.railcal.ui;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.mycontrols.MyBlogView;
import org.renvolix.railcal.ui.mycontrols.MySummaryBlogView;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForumMainFragment extends Fragment {

    public final static int ratings[] = {0, 2, 1, 6, 3, 8};


    public Cursor mCursor;
    public int mTrainBlogID;
    View mProgressBar;
    int mPosition;
    /**
     * Display plan: each entry has a Type and a RowNum pointing into mCursor, and group entries
     * also carry NumPosts plus CurMonth or CurDate.
     */
    JSONArray mJSONRows;
    private View mRootView;


    public static ForumMainFragment newInstance(int position, int trainBlogID) {

        // Pads the list with nulls so that set(position) is valid, e.g. size 2 and position 4 adds
        // slots 2, 3 and 4.
        if (ForumActivity.sForumActivity.mFragments.size() <= position) {
            for (int i = ForumActivity.sForumActivity.mFragments.size(); i <= position; i++) {
                ForumActivity.sForumActivity.mFragments.add(i, null);
            }
        }
        ForumMainFragment fragment = new ForumMainFragment();
        fragment.mPosition = position;
        fragment.mTrainBlogID = trainBlogID;
        ForumActivity.sForumActivity.mFragments.set(position, fragment);
        return ForumActivity.sForumActivity.mFragments.get(position);
    }

    public static ForumMainFragment getFragment(int position) {
        return ForumActivity.sForumActivity.mFragments.get(position);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_forum_main, container,
                false);
        mProgressBar = mRootView.findViewById(R.id.progressBar);

        Bundle args = new Bundle();
        args.putInt("TrainBlogID", mTrainBlogID);
        // The loader id is position plus 2, which keeps pages apart; results go to ForumActivity,
        // not to this fragment.
        getLoaderManager().restartLoader(mPosition + 2, args, ForumActivity.sForumActivity);
        return mRootView;
    }

    public void backInit(Cursor data) {
        mCursor = data;
        // Resetting the array first means a null or closed cursor leaves init with nothing to
        // show.
        mJSONRows = new JSONArray();
        if (mCursor == null)
            return;
        if (mCursor.isClosed())
            return;
        try {
            int numRows = mCursor.getCount();

            // By default the last five rows are shown individually, e.g. 12 rows start at row 7
            // and 3 rows start at 0.
            int rowToBeginSummary = Math.max(0, numRows - 5);
            int rowCounter = numRows - 1;

            int postCount = 0;
            // For a specific tab, scans backward for up to five matching posts and moves the start
            // to the earliest of them. If none match, the default start stays.
            if (ForumActivity.sForumActivity.mForumTabID != 0) {
                mCursor.moveToLast();
                while (!mCursor.isBeforeFirst()) {
                    int groupTypeID = getValInt(mCursor, "GroupTypeID");
                    // Tab 7 counts any GroupTypeID of 100 or more as its own; other tabs compare
                    // GroupTypeID modulo 100, e.g. 103 becomes 3.
                    if (ForumActivity.sForumActivity.mForumTabID == 7)
                        groupTypeID = groupTypeID >= 100 ? 7 : 0;
                    else
                        groupTypeID = groupTypeID % 100;

                    if (groupTypeID == ForumActivity.sForumActivity.mForumTabID) {
                        postCount = postCount + 1;
                        rowToBeginSummary = rowCounter;
                    }
                    if (postCount >= 5)
                        break;
                    mCursor.moveToPrevious();
                    rowCounter--;
                }

            }

            // Current month, found with the same helper later used on each post's date number, for
            // comparison with readingMonth.
            int thisMonth = MyISTTime.getMonthComponent(MyISTTime.getTodaysDateNum() * 100);
            int inSummaryZone = 0;
            int inSummaryDate = 0;

            int numSummaryPosts = 0;
            JSONObject curSummaryRow = null;
            mCursor.moveToFirst();
            rowCounter = 0;
            while (!mCursor.isAfterLast()) {

                int groupTypeID = getValInt(mCursor, "GroupTypeID");
                if (ForumActivity.sForumActivity.mForumTabID == 7)
                    groupTypeID = groupTypeID >= 100 ? 7 : 0;
                else
                    groupTypeID = groupTypeID % 100;


                int replyNum = getValInt(mCursor, "ReplyNum");
                // A Content value that is not JSON, or lacks UpdatedOnNum, throws; the catch below
                // then keeps only the descriptors built so far.
                int dateNum = (new JSONObject(getVal(mCursor, "Content"))).getInt("UpdatedOnNum");
                int readingMonth = MyISTTime.getMonthComponent(dateNum);
                int readingDate = MyISTTime.getDateComponent(dateNum);

                // Posts with ReplyNum 0 are always listed singly and do not close an open group,
                // so that group's count can span posts on both sides.
                if (replyNum == 0) {
                    JSONObject row = new JSONObject();
                    row.put("Type", 0);
                    row.put("RowNum", rowCounter);
                    mJSONRows.put(row);
                    mCursor.moveToNext();
                    rowCounter++;
                    continue;
                }

                // Posts in the recent zone that belong to this tab, or to any tab when the tab is
                // 0, are listed singly, and any open group is closed first.
                if (rowCounter >= rowToBeginSummary && (ForumActivity.sForumActivity.mForumTabID == 0 || ForumActivity.sForumActivity.mForumTabID == groupTypeID)) {
                    if (curSummaryRow != null) {
                        curSummaryRow.put("NumPosts", numSummaryPosts);
                        mJSONRows.put(curSummaryRow);
                        numSummaryPosts = 0;
                    }
                    JSONObject row = new JSONObject();
                    row.put("Type", 0);
                    row.put("RowNum", rowCounter);
                    mJSONRows.put(row);
                    curSummaryRow = null;
                    inSummaryZone = 0;
                    inSummaryDate = 0;
                    mCursor.moveToNext();
                    rowCounter++;
                    continue;
                }
                // Older months are grouped per month and the current month is grouped per day. A
                // new group starts when the month or date changes, recording its first row.
                if (readingMonth != thisMonth) {
                    if (readingMonth != inSummaryZone) {
                        if (curSummaryRow != null) {
                            curSummaryRow.put("NumPosts", numSummaryPosts);
                            mJSONRows.put(curSummaryRow);
                            numSummaryPosts = 0;
                        }
                        curSummaryRow = new JSONObject();
                        curSummaryRow.put("Type", 1);
                        curSummaryRow.put("CurMonth", readingMonth);
                        curSummaryRow.put("RowNum", rowCounter);
                        inSummaryZone = readingMonth;
                        inSummaryDate = 0;
                    }
                    numSummaryPosts = numSummaryPosts + 1;
                } else {
                    if (readingDate != inSummaryDate) {
                        if (curSummaryRow != null) {
                            curSummaryRow.put("NumPosts", numSummaryPosts);
                            mJSONRows.put(curSummaryRow);
                            numSummaryPosts = 0;
                        }
                        curSummaryRow = new JSONObject();
                        curSummaryRow.put("Type", 2);
                        curSummaryRow.put("CurDate", readingDate);
                        curSummaryRow.put("RowNum", rowCounter);
                        inSummaryDate = readingDate;
                        inSummaryZone = 0;
                    }
                    numSummaryPosts = numSummaryPosts + 1;
                }
                mCursor.moveToNext();
                rowCounter++;

            }
            // Closes the group still open when the cursor runs out.
            if (curSummaryRow != null) {
                curSummaryRow.put("NumPosts", numSummaryPosts);
                mJSONRows.put(curSummaryRow);
            }
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }

    }


    public void init() {
        try {
            LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.layout);
            layout.removeAllViews();
            for (int i = 0; i < mJSONRows.length(); i++) {
                JSONObject obj = mJSONRows.getJSONObject(i);
                if (obj.getInt("Type") == 0) {
                    // The cursor is positioned before building each view; Type 2 rows skip this
                    // and pass RowNum to the view instead.
                    mCursor.moveToPosition(obj.getInt("RowNum"));
                    layout.addView(new MyBlogView(getActivity(), mCursor, getLoaderManager(), false));
                } else if (obj.getInt("Type") == 1) {
                    mCursor.moveToPosition(obj.getInt("RowNum"));
                    MySummaryBlogView row = new MySummaryBlogView(getActivity(), mCursor, obj.getInt("RowNum"), 0, obj.getInt("CurMonth"), 0, getLoaderManager(), false);
                    row.setNumPosts(obj.getInt("NumPosts"));
                    layout.addView(row);
                } else if (obj.getInt("Type") == 2) {
                    MySummaryBlogView row = new MySummaryBlogView(getActivity(), mCursor, obj.getInt("RowNum"), obj.getInt("CurDate"), 0, 0, getLoaderManager(), false);
                    row.setNumPosts(obj.getInt("NumPosts"));
                    layout.addView(row);
                }
            }
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Gives "" when the column is missing or reading it throws.
     */
    private String getVal(Cursor cur, String col) {
        try {
            int i = cur.getColumnIndex(col);
            if (i == -1)
                return "";
            else
                return cur.getString(i);
        } catch (Exception e) {
            return "";

        }
    }

    /**
     * Gives 0 when the column is missing, the value is null or it is not an integer.
     */
    private int getValInt(Cursor cur, String col) {
        try {
            return Integer.parseInt(cur.getString(cur.getColumnIndex(col)));
        } catch (Exception e) {
            return 0;
        }
    }


}
