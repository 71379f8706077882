/*
 * Shows one forum tab as a swipeable set of blog pages and lets the user write a new post with
 * attached images or recorded audio. onCreate reads the tab from the launch extras and starts
 * loader 1. When that forum cursor arrives, the pager, tab strip, toolbar, post buttons and
 * tab-switch spinner are built; the spinner fills from loader 0 through
 * ForumTabListChangeListener. Loaders with ids from 2 up each load one blog for the page at index
 * id minus 2. A broadcast receiver, registered only between onResume and onPause, passes network
 * status, image bytes and audio file names to static setters.
 */
package org.renvolix.railcal.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.NetCheckService;
import org.renvolix.railcal.services.UrlQService;
import org.renvolix.railcal.ui.mycontrols.MyAudView;
import org.renvolix.railcal.ui.mycontrols.MyBlogView;
import org.renvolix.railcal.ui.mycontrols.MyImageView;
import org.renvolix.railcal.ui.mycontrols.SlidingTabLayout;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own page-change listener and as the callbacks for loader 1 and loaders 2 and up;
 * loader 0 goes to a separate listener object.
 */
public class ForumActivity extends Activity implements ViewPager.OnPageChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Forum rows from loader 1; MyPagerAdapter reads its count and rows lazily, so it has to be
     * assigned before that adapter is created.
     */
    Cursor mCursor;
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any restore from saved state finishes this screen and opens MainActivity, so a recreated
        // forum screen is replaced rather than rebuilt from the bundle.
        super.onRestoreInstanceState(savedInstanceState);
        this.finish();
        startActivity(new Intent(this, MainActivity.class));
    }
    /**
     * Set in onCreate, so it points at the most recently created instance; onPageSelected reads
     * the fragment list through it.
     */
    public  static  ForumActivity sForumActivity = null;
    public Spinner mForumTabList;
    /**
     * Page fragments are registered here from outside this class; onPageSelected checks the index
     * against the current size, and the 100 is only an initial capacity.
     */
    public ArrayList<ForumMainFragment> mFragments = new ArrayList<>(100);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);
        // The progress bar stays visible until the first per-blog loader finishes and calls
        // hideWait.
        showWait();

        mForumTabList = (Spinner) findViewById(R.id.forumtablist_spinner);
        ViewGroup.LayoutParams layoutParams = mForumTabList.getLayoutParams();
        // Spinner width is the screen width minus 270 units scaled by sSinglePx; for example 1080
        // - 270 * 2 = 540 pixels.
        layoutParams.width = (int) (MyOtherUtils.sScreenWidth - 270 * MyOtherUtils.sSinglePx);
        mForumTabList.setLayoutParams(layoutParams);

        sForumActivity = this;
        Bundle extras = getIntent().getExtras();
        // The extras bundle must be present; a relaunch from the spinner sends only forumTabID, so
        // getInt returns its default 0 for initTab.
        mForumTabID = extras.getInt("forumTabID");
        mInitTab = extras.getInt("initTab");
        getLoaderManager().restartLoader(1, null, this);

        // Opening the forum resets the NumNewPosts preference to zero.
        GetNet.setPrefInt(this, "NumNewPosts", 0);
    }
    void showHelp() {
    }

    SlidingTabLayout mSlidingTabLayout;

    public void onTabChanged(String s) {

    }
    public int mForumTabID;
    @Override
    public void onPageScrollStateChanged(int arg0) { }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) { }
    int mInitTab = 0;
    @Override
    public void onPageSelected(int i) {
        // A page whose fragment has not been registered yet is ignored.
        if (sForumActivity.mFragments.size() <= i) return;
        ForumMainFragment fragment = sForumActivity.mFragments.get(i);
        int trainBlogID = fragment.mTrainBlogID;
        // Marks the selected page's blog as read by passing its TrainBlogID as the only selection
        // argument, with empty values.
        getContentResolver().update(Uri.parse("content://org.renvolix.railcal.datasrc/blogread"), new ContentValues(), "",
            new String[]{String.valueOf(trainBlogID)});
        // Raises the offscreen limit so the pages up to the selected one stay alive, capped at 10:
        // selecting page 4 with limit 1 sets 5, and page 15 sets 10. The limit is never lowered
        // here.
        int offScreenPageLimit = mViewPager.getOffscreenPageLimit();
        if (offScreenPageLimit < i + 1) {
            mViewPager.setOffscreenPageLimit(Math.min(10, i + 1));
        }
    }

    /**
     * Binds the spinner's Text view to the Content column; the listener also acts as loader 0's
     * callbacks and fills the adapter when that load finishes.
     */
    public void reloadForumTabList()                                         {
        String[] parNames    = { "Content" };
        int   [] controlIDs = { R.id.Text };
        MyCursorAdapter adapter = new MyCursorAdapter(R.layout.actionbar_spinner_item,
            parNames, controlIDs);
        mForumTabList.setAdapter(adapter);
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
        ForumTabListChangeListener listener = new ForumTabListChangeListener(adapter);
        mForumTabList.setOnItemSelectedListener(listener);
        // Loader 0 is routed to the listener, because this activity's onCreateLoader returns null
        // for id 0.
        getLoaderManager().restartLoader(0, null, listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        startStatusHandler();
        // onPause clears the receiver, so a fresh one is made on each resume.
        if (mReceiver == null) {
            mReceiver = new MyBroadcastReceiver();
        }
        // Only broadcasts that match this action and are sent by holders of the app's own
        // permission reach the receiver.
        registerReceiver(mReceiver, new IntentFilter("abcd"), org.renvolix.railcal.Manifest.permission.iriperm, null);
        // The service is started on every resume; its results arrive back through the receiver
        // with func set to netcheck.
        startService(new Intent(this, NetCheckService.class));
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; clearing the field makes the next resume build
        // a new receiver.
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the microphone if a recording was still running when the screen is destroyed.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
    void startStatusHandler() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Replaces the shared static handler each resume; every message, whatever its content,
        // refreshes the toolbar status and shows the invalid-state notice while APP_VALID is
        // false.
        GetNet.sHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                GetNet.setToolbarStatus(ForumActivity.this, toolbar);
                if (!GetNet.APP_VALID) {
                    GetNet.showInvalidStatus(ForumActivity.this);
                }
            }
        };
    }

    MyBroadcastReceiver mReceiver;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 1 queries forum rows with mForumTabID as the argument; ids 2 and up load one blog;
        // other ids get no loader.
        if (id == 1) {
            return new CursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/forum"), null, "1",
                new String[]{String.valueOf(mForumTabID)}, null);
        } else if (id >= 2) {
            // For blog loaders the args bundle must carry TrainBlogID; a null bundle throws here.
            int trainBlogID = args.getInt("TrainBlogID");
            return new BlogCursorLoader(this, Uri.parse("content://org.renvolix.railcal.datasrc/blog"),
                    new String[]{String.valueOf(trainBlogID)}, null);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        try {
            if (loader.getId() == 1) {
                if (c != null) {
                    // A null cursor leaves the pager unbuilt and the wait indicator showing.
                    mCursor = c;
                } else {
                    return;
                }
                // Built after mCursor is set, because the adapter's count and items come from it.
                FragmentPagerAdapter pagerAdapter = new MyPagerAdapter(getFragmentManager());
                mViewPager = (ViewPager) findViewById(R.id.pager);
                mViewPager.setAdapter(pagerAdapter);
                // Starts with one offscreen page; onPageSelected raises it as the user moves
                // right.
                mViewPager.setOffscreenPageLimit(1);
                mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
                mSlidingTabLayout.setViewPager(mViewPager);
                mSlidingTabLayout.setOnPageChangeListener(this);
                mViewPager.setCurrentItem(mInitTab);
                // The direct call makes sure the first page's blog is also marked read when the
                // screen opens on tab 0.
                if (mInitTab == 0) onPageSelected(mInitTab);
                // Toolbar and post buttons are wired before the spinner is reloaded.
                setupToolbar();
                reloadForumTabList();
                showHelp();
            } else if (loader.getId() >= 2) {
                // The loader id minus 2 is the fragment index, so loader 5 serves fragment 3; init
                // runs here on the main thread after backInit already ran on the loader thread.
                ForumMainFragment fragment = ForumMainFragment.getFragment(loader.getId() - 2);
                fragment.init();
                hideWait();
            }
        } catch (Exception e) {
            // Any failure while building the screen is logged and dropped, leaving whatever was
            // set up so far.
            MyOtherUtils.myLogE(e);
        }
    }
    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }
    public void setupToolbar() {
        // After the shared toolbar setup, the post buttons are wired for the current tab.
        GetNet.setupToolbar(this, R.menu.main, getIntent(), mViewPager, false);
        initPostBtns(mForumTabID);
    }
    /**
     * Returns an empty string when the column is missing or reading fails.
     */
    private String getVal(Cursor c, String ColumnName) {
        String val = "";
        try {
            int colInd = c.getColumnIndex(ColumnName);
            if (colInd != -1) {
                val = c.getString(colInd);
            }
        } catch (Exception e) {
        }
        return val;
    }
    /**
     * Any failure, such as a null or non-numeric value, yields 0: "12" gives 12, "abc" gives 0.
     */
    private int getValInt(Cursor c, String ColumnName) {
        try {
            return Integer.parseInt(c.getString(c.getColumnIndex(ColumnName)));
        } catch (Exception e) {
            return 0;
        }
    }
    private void showWait() {
        // The null check lets layouts without a progress bar work.
        final View progView = findViewById(R.id.progressBar);
        if (progView != null) {
            progView.setVisibility(View.VISIBLE);
        }
    }
    private void hideWait() {
        final View progView = findViewById(R.id.progressBar);
        if (progView != null) {
            progView.setVisibility(View.GONE);
        }
    }
    /**
     * Fills the tab spinner from loader 0; picking another tab finishes this screen and opens a
     * new one for that tab.
     */
    class ForumTabListChangeListener implements AdapterView.OnItemSelectedListener, LoaderManager.LoaderCallbacks<Cursor> {
        MyCursorAdapter mAdapter;
        ForumTabListChangeListener(MyCursorAdapter adapter) {
            mAdapter = adapter;
        }
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i
            , long l) {
            Cursor c = (Cursor) mAdapter.getItem(i);
            int forumTabID = c.getInt(c.getColumnIndex("_id"));
            // The equality check keeps setSelection in onLoadFinished from relaunching the current
            // tab.
            if (forumTabID != mForumTabID) {
                ForumActivity.this.finish();
                Intent intent = new Intent(ForumActivity.this, ForumActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("forumTabID", forumTabID);
                // Only forumTabID is passed, so the new screen starts on page 0.
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // Queries forum tabs with selection "5" and three "0" arguments, passed to the
            // provider unchanged.
            return new CursorLoader(ForumActivity.this, Uri.parse("content://org.renvolix.railcal.datasrc/forumtabs"), null,
                "5", new String[] {"0", "0", "0"}, null);
        }
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (cursor == null) return;
            // Copies each row into a two-column cursor, using _id as an index into
            // ForumFragment.groupTypes: _id 3 gives the row ("3", groupTypes[3]). Every _id must
            // be a valid index, and a non-numeric one becomes 0.
            cursor.moveToFirst();
            MatrixCursor matCursor = new MatrixCursor(new String[] {"_id", "Content"});
            while (!cursor.isAfterLast()) {
                int forumTabID = getValInt(cursor, "_id");
                matCursor.addRow(new String[] {String.valueOf(forumTabID), ForumFragment.groupTypes[forumTabID]});
                cursor.moveToNext();
            }
            // Uses mySwapCursor because the overridden swapCursor does not replace the cursor.
            mAdapter.mySwapCursor(matCursor);
            // Selects the row whose id equals the current tab; if several match the last wins, and
            // if none match the selection is left alone.
            for (int i = 0; i < matCursor.getCount(); i++) {
                matCursor.moveToPosition(i);
                if (getValInt(matCursor, "_id") == mForumTabID)
                    mForumTabList.setSelection(i);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.mySwapCursor(null);
        }
    }
    /**
     * Spinner adapter whose cursor changes only through mySwapCursor.
     */
    private class MyCursorAdapter extends SimpleCursorAdapter {
        public MyCursorAdapter(int layout, String[] PARS, int[] IDS) {
            super(ForumActivity.this, layout,null,PARS,IDS,0);
        }
        public Cursor mySwapCursor(Cursor c) {
            return super.swapCursor(c);
        }
        @Override
        public Cursor swapCursor(Cursor c) {
            return null;
        }

        @Override
        public void setViewText(TextView textView, String s) {
            // Empty text leaves whatever the view already shows.
            if (s.length() == 0) return;
            try {
                textView.setText(s);
            } catch (Exception e) {
                MyOtherUtils.myLogE(e);
            }
        }
    }
    ViewPager mViewPager;
    /**
     * Blog loader with a fixed selection of "1"; it prepares the fragment at index id minus 2 on
     * the loader thread before the cursor is delivered to onLoadFinished.
     */
    static class BlogCursorLoader extends CursorLoader{
        BlogCursorLoader(Context context,Uri uri,String[] args,String sortOrder) {
            super(context, uri, null, "1", args, sortOrder);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = super.loadInBackground();
            try {
                ForumMainFragment fragment = ForumMainFragment.getFragment(getId() - 2);
                // Failures in the fragment's background setup are logged, and the cursor is still
                // returned.
                fragment.backInit(cursor);
            } catch (Exception e) {
                MyOtherUtils.myLogE(e);
            }
            System.gc();
            return cursor;
        }
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {super(fm);}
        @Override
        public int getCount() {
            // One page per forum row; mCursor must be non-null whenever the pager asks.
            return mCursor.getCount();
        }
        @Override
        public Fragment getItem(int position) {
            // Resets to the first row and moves forward by position, so position 2 reads row index
            // 2; a missing TrainBlogID gives 0.
            mCursor.moveToFirst();
            mCursor.move(position);
            return ForumMainFragment.newInstance(position, getValInt(mCursor, "TrainBlogID"));
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are one-based: position 0 shows "#1".
            return "#" + (position + 1);
        }
    }
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle args = intent.getExtras();
            if (args != null) {
                // Work is moved off the main thread; broadcasts with no extras are ignored.
                new ReceiveTask(args).execute();
            }
        }

        class ReceiveTask extends AsyncTask<Void, Void, Void> {
            Bundle mArgs = null;
            ReceiveTask(Bundle args) {
                mArgs = args;
            }
            protected Void doInBackground(Void... params) {
                try {
                    // Dispatches on func; a missing func makes equals throw, and the catch logs
                    // it.
                    String func = mArgs.getString("func");
                    if (func.equals("netcheck")) {
                        String result = mArgs.getString("result");
                        // Network status is updated only when a result string is present.
                        if (result != null) {
                            int net = mArgs.getInt("net");
                            int valid = mArgs.getInt("valid");
                            String msg = mArgs.getString("message");
                            GetNet.updateStatus(ForumActivity.this, net, valid, msg);
                        }
                    } else if (func.equals("img")) {
                        int seq = mArgs.getInt("seq");
                        byte[] bs = mArgs.getByteArray("bmpArray");
                        boolean more = mArgs.getBoolean("more");
                        // Passes the sequence number, image bytes and more flag straight to
                        // MyImageView.
                        MyImageView.setBmp(seq, bs, more);
                    } else if (func.equals("aud")) {
                        int seq = mArgs.getInt("seq");
                        String fileName = mArgs.getString("fileName");
                        // Passes the sequence number and file name straight to MyAudView.
                        MyAudView.setAud(seq, fileName);
                    }
                } catch (Exception e) {
                    MyOtherUtils.myLogE(e);
                }
                return null;
            }
        }
    }
    /**
     * Blog view waiting for an image pick (request 1) or a microphone grant (request 3).
     */
    public MyBlogView mCurBlogView;
    MediaRecorder mRecorder;
    String mRecFileName;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 sends the picked URI to mCurBlogView and clears it; request 2 attaches it to
        // the new post. A null result changes nothing.
        if (requestCode == 1) {
            if (data != null) {
                Uri dataUri = Uri.parse(data.getDataString());
                mCurBlogView.addImgUrl(dataUri.toString());
                mCurBlogView = null;
            }
        } else if (requestCode == 2) {
            if (data != null) {
                Uri dataUri = Uri.parse(data.getDataString());
                addImgUrl(dataUri.toString());
            }
        }
    }
    /**
     * Attachments for the post being written; replaced with a new array after each post.
     */
    JSONArray mImgUrls = new JSONArray();
    private void initPostBtns(final int forumTabID) {
        final ImageButton btnNewBlog = (ImageButton) findViewById(R.id.btnNewBlog);
        final ImageButton btnNewBlogImage = (ImageButton) findViewById(R.id.btnNewBlogImage);
        final ImageButton btnNewBlogAudio = (ImageButton) findViewById(R.id.btnNewBlogAudio);
        final Button btnRecBlogAudio      = (Button     ) findViewById(R.id.btnRecBlogAudio);
        final Button btnNewPost = (Button) findViewById(R.id.btnNewPost);
        final View newBlogLayout = findViewById(R.id.newBlogLayout);
        final EditText newBlog = (EditText) findViewById(R.id.newBlog);
        final TextView newBlogTitle = (TextView) findViewById(R.id.newBlogTitle);
        btnNewBlog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tabs 3 and 4 take their title from groupTypes; every other tab shows a generic
                // public title.
                if (mForumTabID == 3 || mForumTabID == 4) {
                    newBlogTitle.setText("New " + ForumFragment.groupTypes[mForumTabID] + " Post");
                } else {
                    newBlogTitle.setText("New Public Post");
                }
                // Each tap toggles the composer, focusing the text field when it opens.
                if (newBlogLayout.getVisibility() == View.GONE) {
                    newBlogLayout.setVisibility(View.VISIBLE);
                    newBlog.requestFocus();
                } else {
                    newBlogLayout.setVisibility(View.GONE);
                }
            }
        });
        // Opens the composer and starts recording at once; the record button is shown so the user
        // can stop it.
        btnNewBlogAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newBlogTitle.setText("New Public Post");
                newBlogLayout.setVisibility(View.VISIBLE);
                newBlog.requestFocus();
                initAudio(getApplicationContext());
                btnRecBlogAudio.setVisibility(View.VISIBLE);
            }
        });
        btnRecBlogAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRecBlogAudio.setVisibility(View.GONE);
                // With no recorder, for example while permission is still pending, the tap only
                // hides the button.
                if (mRecorder == null) {
                    return;
                }
                try {
                    // If stop throws, the file is not attached, but the recorder is still released
                    // below.
                    mRecorder.stop();
                    addImgUrl(mRecFileName);
                } catch (RuntimeException e) {
                    MyOtherUtils.myLogE(e);
                }
                mRecorder.release();
                mRecorder = null;
                newBlog.requestFocus();
            }
        });

        btnNewBlogImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mForumTabID == 3 || mForumTabID == 4) {
                    newBlogTitle.setText("New " + ForumFragment.groupTypes[mForumTabID] + " Post");
                } else {
                    newBlogTitle.setText("New Public Post");
                }
                newBlogLayout.setVisibility(View.VISIBLE);
                newBlog.requestFocus();
                Intent intent = new Intent();
                intent.setType("image/*");
                // Asks the document picker for images; the result returns to onActivityResult with
                // request code 2.
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, 2);
            }
        });

        btnNewPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Empty text is rejected with a centred toast, and the composer stays open.
                    if (newBlog.getText().toString().isEmpty()) {
                        Toast toast = Toast.makeText(ForumActivity.this, "Please type something.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                    newBlogLayout.setVisibility(View.GONE);
                    JSONObject param = new JSONObject();
                    param.put("TrainBlogID", 0);
                    param.put("ReplyNum", 0);
                    param.put("TrainBlog", newBlog.getText());
                    // RawFileDir holds milliseconds and UpdatedOnNum whole seconds of the same
                    // clock: 12,345,678 ms gives 12,345.
                    param.put("RawFileDir", new Date().getTime());
                    param.put("ImgUrls", mImgUrls);
                    param.put("UpdatedOnNum", (int) (new Date().getTime() / 1000));
                    // Tab 3 posts to group 1, tab 4 to group 3, and every other tab to group 0.
                    int tabID = forumTabID;
                    if (tabID == 3) {
                        tabID = 1;
                    } else if (tabID == 4) {
                        tabID = 3;
                    } else {
                        tabID = 0;
                    }
                    param.put("GroupID", tabID);
                    // The whole JSON payload goes to the provider as the only selection argument.
                    getContentResolver().update(Uri.parse("content://org.renvolix.railcal.datasrc/blogpost"), new ContentValues(), "", new String[]{param.toString()});
                    newBlog.setText("");
                    // Clears the attachments and their thumbnails for the next post.
                    mImgUrls = new JSONArray();
                    ViewGroup newImages = (ViewGroup) findViewById(R.id.newImages);
                    newImages.removeAllViews();
                    Toast toast = Toast.makeText(ForumActivity.this, "Your blog will be posted soon. Thanks. (You do NOT need to post it again)", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    Intent intent = new Intent(ForumActivity.this, UrlQService.class);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // Repeats every 5 * 60 * 1000 = 300,000 ms from now; the same request code and
                    // FLAG_UPDATE_CURRENT give an equal PendingIntent, so each post replaces the
                    // alarm rather than adding another.
                    alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 5 * 60 * 1000, PendingIntent.getService(ForumActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                } catch (Exception e) {
                    MyOtherUtils.myLogE(e);
                }
            }
        });
    }
    public void addImgUrl(String imgUrl) {
        try {
            // The helper receives the shared attachment array; only a non-null returned view is
            // added to the thumbnails.
            View view = MyOtherUtils.addImgUrl(imgUrl, mImgUrls, this);
            if (view != null) {
                ViewGroup v = (ViewGroup) findViewById(R.id.newImages);
                v.addView(view);
            }
            mCurBlogView = null;
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }

    public void initAudio(Context context) {
        // On Android M and later without microphone permission, asks for it with code 2 and
        // returns; a grant calls this method again.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            return;
        }
        // Only one recording at a time; a call while recording does nothing.
        if (mRecorder == null) {
            try {
                mRecorder = new MediaRecorder();
                // MediaRecorder needs this order: source, format, encoder, output file, prepare,
                // then start.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // Output path is the app files directory plus the current time in milliseconds and
                // .mp4.
                mRecFileName = getFilesDir().getAbsolutePath() + "/" + new Date().getTime() + ".mp4";
                mRecorder.setOutputFile(mRecFileName);
                mRecorder.prepare();
                mRecorder.start();
            } catch (Exception e) {
                // On failure the recorder is released and cleared, so the next call starts fresh.
                MyOtherUtils.myLogE(e);
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 restarts this screen's recording and code 3 hands off to the waiting blog view; a
        // denial or empty result does nothing.
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initAudio(this);
                }
                return;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCurBlogView.initAudio(this);
                }
                return;
            }
        }
    }
}
