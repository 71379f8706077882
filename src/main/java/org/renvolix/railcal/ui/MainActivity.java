/*
 * Hosts the app's four main tabs (Search, PNR, Forum, Trip) in a ViewPager and acts as the hub for
 * background work. onCreate builds the pager, schedules three repeating service alarms and routes
 * the launch intent. onNewIntent routes later intents the same way through analyzeUriIntent, which
 * turns matching web links into launches of AvCalActivity or TrainActivity and turns notification
 * extras into a tab switch. Between onResume and onPause a broadcast receiver is registered; its
 * messages are processed on an AsyncTask and passed to GetNet, MyImageView or MyAudView. It also
 * takes in picked images and starts microphone recordings, asking for the audio permission first
 * when needed.
 */
package org.renvolix.railcal.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvolix.railcal.R;
import org.renvolix.railcal.services.NetCheckService;
import org.renvolix.railcal.services.NotifQService;
import org.renvolix.railcal.services.UrlQService;
import org.renvolix.railcal.ui.mycontrols.MyAudView;
import org.renvolix.railcal.ui.mycontrols.MyBlogView;
import org.renvolix.railcal.ui.mycontrols.MyImageView;
import org.renvolix.railcal.ui.mycontrols.SlidingTabLayout;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;

public class MainActivity extends Activity implements ViewPager.OnPageChangeListener {
    /**
     * Assigned the newest instance in onCreate so other classes can reach the activity without a
     * reference.
     */
    public static MainActivity sMainActivity = null;
    /**
     * Blog view waiting on an image pick (request code 1) or an audio permission (request code 3);
     * addImgUrl sets it back to null.
     */
    public MyBlogView mCurBlogView = null;

    ViewPager mViewPager;
    SlidingTabLayout mSlidingTabLayout;
    /**
     * Image list handed to MyOtherUtils.addImgUrl for images picked with request code 2.
     */
    JSONArray mImgUrls = new JSONArray();
    /**
     * Built with the location API and connected in onCreate; connect() returns at once and
     * finishes asynchronously.
     */
    public GoogleApiClient mGoogleApiClient=null;

    String mRecFileName;
    /**
     * Non-null only while a recording started by initAudio is running, which keeps initAudio from
     * starting a second one.
     */
    MediaRecorder mRecorder;


    /**
     * Saved state is not used: the activity finishes and starts a fresh MainActivity, so the UI is
     * always rebuilt from scratch.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sMainActivity = this;
        Bundle args = getIntent().getExtras();
        // Tab shown at start; getInt returns 0 when the key is absent, so the Search tab is the
        // default.
        int initTab = 0;
        if (args != null) {
            initTab = args.getInt("initTab");
        }


        // The adapter's getItem returns each fragment class's static sFragment, so these calls
        // come before the adapter is attached.
        SearchFragment.newInstance();
        PNRFragment.newInstance();
        ForumFragment.newInstance();
        TripFragment.newInstance();

        initServices();
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
        mGoogleApiClient.connect();

        MyPagerAdapter myPagerAdapter = new MyPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(myPagerAdapter);
        // With four pages and a limit of 3, every tab stays alive whichever page is shown.
        mViewPager.setOffscreenPageLimit(3);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setOnPageChangeListener(this);

        // Runs before analyzeUriIntent, so a notification extra picked up there can still replace
        // this starting tab.
        mViewPager.setCurrentItem(initTab);

        setupToolbar();
        // Called after the pager exists because the notification branch calls
        // mViewPager.setCurrentItem.
        analyzeUriIntent(getIntent().getExtras(), getIntent().getData());

        showHelp();
    }

    public void initServices() {

        MyOtherUtils.setScreenMetrics(this);

        Intent netCheckIntent = new Intent(this, NetCheckService.class);
        Intent urlQIntent = new Intent(this, UrlQService.class);
        Intent notifQIntent = new Intent(this, NotifQService.class);

        // The three alarms use the same request code 0 but target different services. Because the
        // intents differ, each gets its own PendingIntent, and FLAG_UPDATE_CURRENT lets a later
        // call replace only its own alarm. RTC alarms do not wake the device.
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // A start time of 0 is already past, so the net check fires at once and then every 60 s.
        mgr.setRepeating(
                AlarmManager.RTC,
                0L,
                60000L,
                PendingIntent.getService(this, 0, netCheckIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // The URL queue service first runs one minute from now, then every 300000 ms (5 min).
        mgr.setRepeating(
                AlarmManager.RTC,
                (System.currentTimeMillis() + 60000L),
                300000L,
                PendingIntent.getService(this, 0, urlQIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // The notification queue service first runs one minute from now, then every 3600000 ms
        // (one hour).
        mgr.setRepeating(
                AlarmManager.RTC,
                (System.currentTimeMillis() + 60000L),
                3600000L,
                PendingIntent.getService(this, 0, notifQIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // Masks out the screen size bits; LARGE and XLARGE both pass the >= test, while SMALL and
        // NORMAL do not.
        MyOtherUtils.sLargeScreen = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    @Override
    public void onPageSelected(int position) {
        // Position 2 is the Forum tab in MyPagerAdapter. The GetNet.shown flag is reset first,
        // then the register prompt is shown whenever the stored "Auth" preference is still 0.
        if (position == 2) {
            GetNet.shown = false;
            if (GetNet.getPrefInt(this, "Auth", 0) == 0) {
                GetNet.showHelp(this, "Register for an IRI Login Account", "ForumRegisterIRI",
                        "If you do not have a Login ID:\n\n" +
                                "Please visit https://renvolix.com to Register and Create an IRI Account.\n\n",

                        "Register", "https://renvolix.com");
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Matches a path segment that contains a hyphen, together with its trailing slash, so that
     * readable slugs are stripped. For example, "avblcal/abc-def/10/20" becomes "avblcal/10/20". A
     * last segment has no trailing slash and is kept.
     */
    static final Pattern sPtnCanonical = Pattern.compile("[^/]+\\-[^/]+/");
    static final Pattern sPtnTrainMapUri = Pattern.compile("https://indiarailinfo.com/train/map/([^#?]*)(#.*|\\?.*)?");
    static final Pattern sPtnTrainAvCalUri = Pattern.compile("https://indiarailinfo.com/train/seats/([^#?]*)(#.*|\\?.*)?");
    static final Pattern sPtnAvCalUri
            = Pattern.compile("https://indiarailinfo.com/avblcal/([^#?]*)(#.*|\\?.*)?");

    @Override
    public void onResume() {
        super.onResume();

        // The app id is read from preferences once per process. If none is stored, a random UUID
        // is generated and saved, so the same id is reused on later runs.
        if (GetNet.APP_ID.isEmpty()) {
            GetNet.APP_ID = GetNet.getPref(this, "APP_ID", "");
            if (GetNet.APP_ID.isEmpty()) {
                GetNet.APP_ID = UUID.randomUUID().toString();
                GetNet.setPref(this, "APP_ID", GetNet.APP_ID);
            }
        }

        // Replaces GetNet.sHandler on every resume, so status messages always refresh this
        // instance's toolbar.
        startStatusHandler();

        if (mReceiver == null) {
            mReceiver = new MyBroadcastReceiver();
        }
        // Only broadcasts with action "abcd" from senders holding the iriperm permission are
        // delivered. This registration is paired with the unregisterReceiver call in onPause.
        registerReceiver(mReceiver, new IntentFilter("abcd"), org.renvolix.railcal.Manifest.permission.iriperm, null);

        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, NetCheckService.class);
        // Uses the same intent and request code as the alarm in initServices, so AlarmManager
        // replaces that alarm with this inexact one rather than adding another.
        mgr.setInexactRepeating(AlarmManager.RTC,
                0L,
                60000L,
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        );
        // Starts one check right away instead of waiting for the first alarm.
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume; the receiver object is rebuilt there on the
        // next resume.
        unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls see this newer one.
        setIntent(intent);
        analyzeUriIntent(intent.getExtras(), intent.getData());
    }

    void startStatusHandler() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The handler is bound to the main looper, so a message sent from any thread updates the
        // toolbar on the UI thread. After each update, the invalid-status notice is shown again
        // for as long as GetNet.APP_VALID is false.
        GetNet.sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                GetNet.setToolbarStatus(MainActivity.this, toolbar);
                if (!GetNet.APP_VALID) {
                    GetNet.showInvalidStatus(MainActivity.this);
                }
            }
        };
    }

    /**
     * A data URI takes priority, and extras are only checked when there is none. The URI patterns
     * are tried in a fixed order (seat calendar, train seats, train map), and only the first match
     * is acted on.
     */
    void analyzeUriIntent(Bundle extras, Uri data) {
        if (data != null) {
            String uriString = sPtnCanonical.matcher(data.toString()).replaceAll("");
            MyOtherUtils.myLog("URISTRING: " + uriString);

            // find() looks for a match anywhere in the string. Group 1 is the path after the
            // prefix, up to any '#' or '?'.
            Matcher avCalMatcher = sPtnAvCalUri.matcher(uriString);
            Matcher avCalTrainMatcher = sPtnTrainAvCalUri.matcher(uriString);
            Matcher mapTrainMatcher = sPtnTrainMapUri.matcher(uriString);

            if (avCalMatcher.find()) {
                String param = avCalMatcher.group(1);
                String arr[] = param.split("/");
                int fromStationID = 0;
                int thruStationID = 0;
                int toStationID = 0;

                // "10/20/30" gives from 10, thru 20, to 30. "10/30" gives from 10, to 30, and thru
                // stays 0. Any other segment count leaves all three at 0, but AvCalActivity is
                // still started.
                if (arr.length == 3) {
                    fromStationID = MyOtherUtils.myTrimInt(arr[0]);
                    thruStationID = MyOtherUtils.myTrimInt(arr[1]);
                    toStationID = MyOtherUtils.myTrimInt(arr[2]);

                } else if (arr.length == 2) {
                    fromStationID = MyOtherUtils.myTrimInt(arr[0]);
                    toStationID = MyOtherUtils.myTrimInt(arr[1]);
                }

                Intent intent = new Intent(this, AvCalActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("fromStationID", fromStationID);
                bundle.putInt("thruStationID", thruStationID);
                bundle.putInt("toStationID", toStationID);
                intent.putExtras(bundle);
                startActivity(intent);

            } else if (avCalTrainMatcher.find()) {
                String param = avCalTrainMatcher.group(1);
                String arr[] = param.split("/");
                int trainID = 0;
                int fromStationID = 0;
                int toStationID = 0;

                // split drops trailing empty strings, so a parameter made only of slashes yields
                // no elements and nothing is launched. Three segments are read as train, from and
                // to; any other count uses only the first segment as the train id.
                if (arr.length > 0) {
                    if (arr.length == 3) {
                        trainID = MyOtherUtils.myTrimInt(arr[0]);
                        fromStationID = MyOtherUtils.myTrimInt(arr[1]);
                        toStationID = MyOtherUtils.myTrimInt(arr[2]);

                    } else {
                        trainID = MyOtherUtils.myTrimInt(arr[0]);
                    }

                    Intent intent = new Intent(this, TrainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("trainID", trainID);
                    bundle.putInt("fromStationID", fromStationID);
                    bundle.putInt("toStationID", toStationID);
                    // initTab 4 opens TrainActivity on its seats tab; the map link below passes 3
                    // instead.
                    bundle.putInt("initTab", 4);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else if (mapTrainMatcher.find()) {
                String param = mapTrainMatcher.group(1);
                String arr[] = param.split("/");
                int trainID = 0;
                int fromStationID = 0;
                int toStationID = 0;

                if (arr.length > 0) {
                    if (arr.length == 3) {
                        trainID = MyOtherUtils.myTrimInt(arr[0]);
                        fromStationID = MyOtherUtils.myTrimInt(arr[1]);
                        toStationID = MyOtherUtils.myTrimInt(arr[2]);

                    } else {
                        trainID = MyOtherUtils.myTrimInt(arr[0]);
                    }

                    Intent intent = new Intent(this, TrainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("trainID", trainID);
                    bundle.putInt("fromStationID", fromStationID);
                    bundle.putInt("toStationID", toStationID);
                    bundle.putInt("initTab", 3);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        } else if (extras != null) {
            // A missing "notif" key reads as 0 and matches no branch. For values 1 to 3, the
            // related notifications are cancelled and the pager jumps to the tab with the same
            // index: 1 PNR, 2 Forum, 3 Trip.
            int tabToDisplay = extras.getInt("notif");
            if (tabToDisplay == 1) {
                NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifMgr.cancel(1);
                notifMgr.cancel(2);
                mViewPager.setCurrentItem(1);

            } else if (tabToDisplay == 2) {
                NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifMgr.cancel(3);
                mViewPager.setCurrentItem(2);
            } else if (tabToDisplay == 3) {
                NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notifMgr.cancel(4);
                mViewPager.setCurrentItem(3);
            }
        }
    }

    public void setupToolbar() {
        GetNet.setupToolbar(this,R.menu.main,getIntent(),mViewPager,true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 sends the picked image to the waiting blog view, and request code 2 sends
        // it to this activity's own image list. Results with no data, such as a cancelled pick,
        // are ignored.
        if (requestCode == 1) {
            if (data != null) {
                Uri selectedImage = Uri.parse(data.getDataString());
                mCurBlogView.addImgUrl(selectedImage.toString());
            }
        } else if (requestCode == 2) {
            if (data != null) {
                Uri selectedImage = Uri.parse(data.getDataString());
                addImgUrl(selectedImage.toString());
            }
        }
    }

    public void addImgUrl(String uri) {
        try {
            // A view is appended to the newImages container only when MyOtherUtils returns one.
            // mCurBlogView is cleared in every case that does not throw, and any exception is only
            // logged.
            View v = MyOtherUtils.addImgUrl(uri, mImgUrls, this);
            if (v != null) {
                ((ViewGroup) findViewById(R.id.newImages)).addView(v);
            }
            mCurBlogView = null;
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }

    public void initAudio(Context ctx) {
        // From API 23 on, a missing RECORD_AUDIO permission is requested with code 2, and the
        // method returns. onRequestPermissionsResult then calls it again once the permission is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ctx,Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 2);
                return;
            }
        }

        if (mRecorder == null) {
            try {
                // The MediaRecorder calls run in the order its state machine needs: source,
                // format, encoder, output file, prepare, start.
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // The output file is named after the current epoch milliseconds inside the app's
                // private files directory, for example files/1700000000000.mp4.
                mRecFileName = getFilesDir().getAbsolutePath() + "/" + (new Date().getTime()) + ".mp4";
                mRecorder.setOutputFile(mRecFileName);
                mRecorder.prepare();
                mRecorder.start();
            } catch (Exception e) {
                MyOtherUtils.myLogE(e);
                // Releasing the recorder and clearing the field lets the next call try again from
                // the start.
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2:
            {
                // An empty grantResults array comes from an interrupted request and is treated as
                // a refusal. Code 2 retries the activity's own recording, and code 3 hands the
                // retry to the blog view that asked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initAudio(this);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mCurBlogView.initAudio(this);
                }
                break;
            }
        }
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * The titles' order must match the positions in getItem: index 2 is Forum, which
         * onPageSelected relies on.
         */
        String tabs[] = {"Search", "PNR", "Forum", "Trip"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return SearchFragment.sFragment;
            } else if (position == 1) {
                return PNRFragment.sFragment;
            } else if (position == 2) {
                return ForumFragment.sFragment;
            } else if (position == 3) {
                return TripFragment.sFragment;
            } else {
                // Positions outside 0 to 3 fall back to the Search fragment.
                return SearchFragment.sFragment;
            }
        }
    }

    /**
     * Makes a fixed sequence of GetNet calls. Each help call passes a title, a key string and body
     * text; the rating prompts each pass their own key.
     */
    void showHelp() {

        GetNet.showHelp(this, "Intermittent Service", "OnlyInsideIndia",
                "The Govt. Servers may go down from time to time.\n\n" +
                        "When this happens, RailCal will NOT be able to fetch and display information.\n\n" +
                        "RailCal is NOT able to do anything about this situation."
        );

        GetNet.showHelp(this, "Introducing the *New* Trip Diary", "PNRTripDiary",
                "Just enter your PNR and Start logging your Trip:\n\n" +
                        "No signup or registration required.\n\n" +
                        "Visit the PNR tab, enter your PNR, and Start your Trip.\n\n" +
                        "After that, ALL important details of the Trip will be available OFFLINE.\n\n" +
                        "You will know the exact Train Position at ALL times, IRRESPECTIVE of network availability.\n\n" +
                        "Delay Status, Intermediate Stations, Next Halt, ETA at Destination, ...\n\n" +
                        "Post to the IRI Forum and share your Pictures, Station Sounds, Travelogues...\n\n"
        );

        GetNet.showHelp(this, "IRI Forum", "MainIRIForum",
                "RailCal is now integrated with the https://renvolix.com Forum\n\n" +
                        "Ask questions, provide answers, message your RF friends on the Go.\n\n" +
                        "Just visit the Forum tab.\n\n"
        );

        GetNet.showPromptRatingDialog(this, "Rating1");

        GetNet.showHelp(this, "'Offline' Picture uploading", "MainOfflinePicUploading",
                "Now you can upload Pictures virtually 'Offline'\n\n" +
                        "When you take a picture and upload it to the IRI Forum:\n\n" +
                        "You do not have to wait and wait and wait, for it to finish uploading.\n\n" +
                        "Just post it and forget it!!!\n\n" +
                        "The picture will automatically upload in the background, whenever there is network connectivity.\n\n"
        );

        GetNet.showPromptRatingDialog(this, "Rating2");

        GetNet.showHelp(this, "Upload Sound Clips", "MainSoundClipUploading",
                "Now you can record and upload Train and Station sounds\n\n" +
                        "Just press the Microphone icon at the top, to immediately start recording.\n\n" +
                        "Press the 'Stop Recording' button whenever you are done.\n\n" +
                        "Post it to the Forum!!!\n\n" +
                        "The sound clip will automatically upload in the background, whenever there is network connectivity.\n\n"
        );

        GetNet.showPromptRatingDialog(this, "Rating3");
    }

    /**
     * Created on demand in onResume and set to null in onPause.
     */
    MyBroadcastReceiver mReceiver;

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, so the work is handed to an AsyncTask, and
            // broadcasts without extras are dropped.
            Bundle data = intent.getExtras();
            if (data != null) {
                (new ReceiveTask(data)).execute();
            }
        }

        class ReceiveTask extends AsyncTask<Void, Void, Void> {
            Bundle mArgs = null;

            ReceiveTask(Bundle args) {
                mArgs = args;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // The "func" value selects the handler. A missing value makes equals throw,
                    // and the catch below logs it like any other failure.
                    String func = mArgs.getString("func");
                    String result = mArgs.getString("result");

                    if (func.equals("netcheck")) {
                        // A netcheck broadcast updates the status only when it carries a "result".
                        if (result != null) {
                            int net = mArgs.getInt("net");
                            int valid = mArgs.getInt("valid");
                            String status = mArgs.getString("message");

                            GetNet.updateStatus(MainActivity.this, net, valid, status);
                        }

                    } else if (func.equals("img")) {
                        // Image data arrives as a byte array tagged with a sequence number; "more"
                        // is passed through unchanged to MyImageView.setBmp.
                        int seq = mArgs.getInt("seq");
                        byte[] bmpArray = mArgs.getByteArray("bmpArray");
                        boolean more = mArgs.getBoolean("more");
                        MyImageView.setBmp(seq, bmpArray, more);
                    } else if (func.equals("aud")) {
                        int seq = mArgs.getInt("seq");
                        String fileName = mArgs.getString("fileName");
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
     * Does nothing; page changes reach this activity through onPageSelected.
     */
    public void onTabChanged(String tabId) {
    }
}
