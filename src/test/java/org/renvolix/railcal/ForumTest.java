/*
 * Drives the forum screens through Robolectric and checks what the UI shows, what the request
 * queue holds and what the database stores. Helpers sign in from the main screen's Forum tab, open
 * a tab's ForumActivity, switch its pages, tap rows and read or write through the app's content
 * provider. Tests share static app state: ForumFragment.sFragment, Base's database fields,
 * preferences and the shadow clock. Host.boot therefore runs before every test, and the token
 * property is cleared after each one. Most tests follow the order sign in, open a tab or page,
 * act, then Host.settle, then assert; post and store seed threads without signing in.
 */
package org.renvolix.railcal;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvolix.railcal.db.Base;
import org.renvolix.railcal.ui.ForumActivity;
import org.renvolix.railcal.ui.ForumFragment;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.ui.mycontrols.MyAudView;
import org.renvolix.railcal.ui.mycontrols.MyBlogView;
import org.renvolix.railcal.ui.mycontrols.MyImageView;
import org.renvolix.railcal.ui.mycontrols.MySummaryBlogView;
import org.renvolix.railcal.services.UrlQService;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.renvolix.railcal.Host.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum (J15-J19) against the stand-in server; each job test signs in as its own user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Recorder.class)
public class ForumTest {
    /**
     * Base URI of the app's content provider. query and update append a path to it, such as urlq,
     * blog, forum, blogupdate, blogread, blogpost or blograte.
     */
    static final Uri DATASRC = Uri.parse("content://org.renvolix.railcal.datasrc");

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    /**
     * Removes the system property that the second sign-in button reads, so a token set by one test
     * never carries into the next.
     */
    @After
    public void noFacebook() {
        System.clearProperty("facebook.token");
    }

    /**
     * Collects the views of type cls under v that are currently shown, depth-first in child order.
     * Hidden views are skipped, so the list matches what a user could see.
     */
    static <T extends View> List<T> find(View v, Class<T> cls) {
        List<T> out = new ArrayList<>();
        find(v, cls, out);
        return out;
    }

    /**
     * Recurses into every ViewGroup even when the group itself is not of type cls. A hidden
     * ancestor makes isShown false for all of its children, so they are still left out.
     */
    static <T extends View> void find(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v) && v.isShown()) out.add(cls.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, out);
    }

    /** The Forum tab of the main screen, opened as a user does. */
    static View forumTab() throws Exception {
        ((ViewPager) MainTest.launch().findViewById(R.id.pager)).setCurrentItem(2);
        // Settling after the page switch lets the Forum fragment build its view before it is read.
        Host.settle();
        // The view comes from the static sFragment field, not from the pager, so it belongs to
        // whichever ForumFragment was created last.
        return ForumFragment.sFragment.getView();
    }

    /**
     * Fills the tab's e-mail and password fields and clicks Login. The same tab view is returned
     * so that tests can read the tab list it then shows.
     */
    static View login(String email, String pwd) throws Exception {
        View tab = forumTab();
        ((EditText) tab.findViewById(R.id.email)).setText(email);
        ((EditText) tab.findViewById(R.id.pwd)).setText(pwd);
        tab.findViewById(R.id.btnLogin).performClick();
        Host.settle();
        return tab;
    }

    /** A finger's tap; the app hears of it once the double-tap time has passed. */
    static void tap(View v) throws Exception {
        // Both events are stamped with the shadow clock's current time, so the app sees a 50 ms
        // press at point (5, 5).
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The 500 ms advance is longer than the platform's default double-tap timeout of 300 ms,
        // so a delayed single-tap callback is due when settle runs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        Host.settle();
    }

    /**
     * Taps the visible list child at index row and casts the top activity to ForumActivity. The
     * cast throws if the tap opened anything else.
     */
    static ForumActivity openTab(View tab, int row) throws Exception {
        tap(((ListView) tab.findViewById(android.R.id.list)).getChildAt(row));
        return (ForumActivity) Host.top();
    }

    /**
     * Switches the pager to page i and takes the view of mFragments entry i. This relies on
     * mFragments using the same indices as the pager pages.
     */
    static View page(ForumActivity forum, int i) throws Exception {
        ((ViewPager) forum.findViewById(R.id.pager)).setCurrentItem(i);
        Host.settle();
        return forum.mFragments.get(i).getView();
    }

    /**
     * Returns null when the image view has no drawable. The cast assumes that any drawable which
     * is set is a BitmapDrawable.
     */
    static Bitmap bitmap(MyImageView v) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) v.findViewById(R.id.imageView)).getDrawable();
        return d == null ? null : d.getBitmap();
    }

    /**
     * Gives width x height of the shown bitmap, for example 80x48 for a thumbnail, or none when no
     * bitmap is shown.
     */
    static String size(MyImageView v) {
        Bitmap b = bitmap(v);
        return b == null ? "none" : b.getWidth() + "x" + b.getHeight();
    }

    /**
     * A clip counts as playable only when its play button is shown and the no-audio view is not.
     */
    static boolean playable(MyAudView v) {
        return v.findViewById(R.id.btnPlay).isShown() && !v.findViewById(R.id.noAudio).isShown();
    }

    /**
     * Passes selection "1" with a single argument whose meaning depends on the path, such as
     * thread 9008 for blog or the value 1 for urlq.
     */
    static Cursor query(String path, String arg) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(DATASRC, path), null, "1", new String[]{arg}, null);
    }

    /**
     * Sends no column values. The provider takes its input from the selection args: a JSON string
     * for blogupdate and blogpost, or IDs for blogread and blograte.
     */
    static void update(String path, String... args) {
        RuntimeEnvironment.getApplication().getContentResolver().update(Uri.withAppendedPath(DATASRC, path), new ContentValues(), "", args);
    }

    /** The queued requests, oldest first: "Type Url Params" each. */
    static List<String> queue() {
        List<String> out = new ArrayList<>();
        // A null cursor counts as an empty queue. Columns 0, 1 and 2 are joined with spaces as
        // Type, Url and Params.
        Cursor c = query("urlq", "1");
        while (c != null && c.moveToNext()) out.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        return out;
    }

    /** The database cursors opened while r runs that are still open after it. */
    static List<Cursor> leftOpen(Callable<?> r) throws Exception {
        // Collects every cursor that the reopened databases create while r runs.
        List<Cursor> made = new ArrayList<>();
        // The factory builds the same SQLiteCursor the default path would and records it before
        // returning it.
        SQLiteDatabase.CursorFactory f = (db, driver, table, q) -> { Cursor c = new SQLiteCursor(driver, table, q); made.add(c); return c; };
        // The app's static database handles are saved so they can be put back afterwards.
        SQLiteDatabase hist = Base.sHistDb, main = Base.sMainDb;
        // Reopening the same files with the recording factory makes every query the app makes
        // through Base during r go through the recorder.
        Base.sHistDb = SQLiteDatabase.openDatabase(hist.getPath(), f, 0);
        Base.sMainDb = SQLiteDatabase.openDatabase(main.getPath(), f, 0);
        try {
            r.call();
        } finally {
            Base.sHistDb.close();
            Base.sMainDb.close();
            Base.sHistDb = hist;
            Base.sMainDb = main;
        }
        // Cursors that the code under test closed are dropped, which leaves only those still open.
        made.removeIf(Cursor::isClosed);
        return made;
    }

    /** One post record as /blog sends it, by Arjun (7003) as Priya (7002) reads it. */
    static JSONObject post(int blog, int reply, int group, int read, long at, String text) throws Exception {
        // Content carries the post's text and author fields. ToReplyNum and ToUserID are 0, and
        // the attachment list is empty.
        JSONObject c = new JSONObject().put("TrainBlog", text).put("GridColor", "").put("ToReplyNum", 0).put("ToUserID", 0)
                .put("ToUser", "").put("ToUserColor", "").put("UserID", 7003).put("thisUserID", 7002).put("User", "Arjun Mehta")
                .put("UserColor", "").put("PvtRecipients", "").put("UpdatedOnNum", at).put("Attachments", new JSONArray());
        // The outer record keys the post by TrainBlogID and ReplyNum and carries Read and
        // GroupTypeID as passed. The value at is used for both UpdatedOnNumSort and the content's
        // UpdatedOnNum.
        return new JSONObject().put("TrainBlogID", blog).put("ReplyNum", reply).put("Read", read).put("GroupTypeID", group)
                .put("UpdatedOnNumSort", at).put("Content", c);
    }

    static void store(JSONObject... posts) {
        // Wraps the records as {"Blogs": [...]} and hands that string to the provider's blogupdate
        // path.
        update("blogupdate", "{\"Blogs\":" + new JSONArray(Arrays.asList(posts)) + "}");
    }

    /** ForumActivity on tab 0, opened after the app's start. */
    static ForumActivity forumActivity() throws Exception {
        // Launching the main screen first sets up the start-up state. The forumTabID extra of 0
        // then selects the tab on which the seeded threads are expected.
        MainTest.launch();
        return (ForumActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), ForumActivity.class).putExtra("forumTabID", 0));
    }

    /** The device's documents provider, for the pictures a user picks. */
    public static class Gallery extends ContentProvider {
        /**
         * The documents authority found in picked-image URIs. Registering Gallery under it lets
         * the content resolver accept those URIs.
         */
        static final String AUTHORITY = "com.android.providers.media.documents";

        /**
         * Builds a document URI ending in image%3A plus id. The shadow resolver then answers each
         * open of it with a new stream over data, so the same picture can be read several times.
         */
        static Uri add(String id, byte[] data) {
            Uri uri = Uri.parse("content://" + AUTHORITY + "/document/image%3A" + id);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
            return uri;
        }

        /**
         * The provider serves nothing itself: queries return null, writes change nothing, and
         * getType reports every URI as a PNG.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/png"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A 100x100 photo-like PNG (about 30 KB, so it takes two chunks). */
    static byte[] photo() throws Exception {
        // Random RGB pixels barely compress, so the PNG stays near 3 bytes per pixel: 10,000
        // pixels times 3 is about 30,000 bytes.
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        // The fixed seed makes the bytes, and so the chunk count, the same on every run.
        Random r = new Random(31);
        // i % 100 is the column and i / 100 the row, so each of the 10,000 pixels is set exactly
        // once.
        for (int i = 0; i < 10000; i++) img.setRGB(i % 100, i / 100, r.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** J15: e-mail sign-in shows the tab list, Logout clears it, the Facebook button signs in again. */
    @Test
    public void signInAndOut() throws Exception {
        // An e-mail sign-in replaces the form with a member number header, the Refresh Forum
        // button and the tab list.
        View tab = login("ravi@mail.example", "rail123");
        assertTrue(texts(tab), texts(tab).startsWith("Member# 7001|Refresh Forum|All - "));
        Activity main = Host.top();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        Host.settle();
        // Logout destroys the activity that held the menu and leaves a MainActivity on top, opened
        // on pager page 2, the Forum tab.
        assertTrue(main.isDestroyed() && Host.top() instanceof MainActivity);
        assertEquals(2, ((ViewPager) Host.top().findViewById(R.id.pager)).getCurrentItem());
        tab = ForumFragment.sFragment.getView();
        assertEquals("Login|Login with Facebook|", texts(tab));
        // Logout resets the Auth and iric preferences to their defaults, 0 and empty.
        assertEquals(0, GetNet.getPrefInt(main, "Auth", 0));
        assertEquals("", GetNet.getPref(main, "iric", ""));

        // The token set here signs in as member 7002 through the second sign-in button.
        System.setProperty("facebook.token", "fb-token-priya");
        tab.findViewById(R.id.btnFBLogin).performClick();
        Host.settle();
        assertTrue(texts(tab), texts(tab).startsWith("Member# 7002|Refresh Forum|All - "));
    }

    /** J16: the tab list counts each tab's posts; refresh asks for new public posts; a tap opens that tab. */
    @Test
    public void tabsWithCountsOpen() throws Exception {
        View tab = login("arjun@mail.example", "arjun&789");
        // Each row reads as the tab name, then the total post count, then the number of new posts
        // in brackets.
        String tabs = "All - 23 posts.   (13 new)|My Posts - 10 posts.   (0 new)|Public - 9 posts.   (5 new)|Private - 9 posts.   (5 new)|";
        assertEquals("Member# 7003|Refresh Forum|" + tabs, texts(tab));
        // Refresh leaves the counts unchanged here. It does store the current time in seconds as
        // PubPrevUpdatedOnNum.
        tab.findViewById(R.id.btnRefForum).performClick();
        Host.settle();
        assertEquals("Member# 7003|Refresh Forum|" + tabs, texts(tab));
        // The stored time must match the test's clock to within 5 seconds.
        assertEquals(System.currentTimeMillis() / 1000, GetNet.getPrefInt(tab.getContext(), "PubPrevUpdatedOnNum", 0), 5);

        // Row 3 opens the Private tab, whose ID is 2; its first page is thread 9008.
        ForumActivity forum = openTab(tab, 3);
        assertEquals(2, forum.mForumTabID);
        assertTrue(texts(forum.getWindow().getDecorView()).startsWith("Private|#1|9008|Private|"));
        // After going back, a plain performItemClick on row 2, without the touch events that tap
        // sends, opens the tab with ID 1.
        forum.onBackPressed();
        Host.settle();
        ListView list = (ListView) tab.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Host.settle();
        assertEquals(1, ((ForumActivity) Host.top()).mForumTabID);
    }

    /** J17: a tab's threads, one page each, with picture and sound clip; old posts fold into summaries; read marks. */
    @Test
    public void readTab() throws Exception {
        View tab = login("desk@mail.example", "desk000");
        ForumActivity forum = openTab(tab, 0);
        String shown = texts(forum.getWindow().getDecorView());
        // The All tab shows ten page tabs, #1 to #10, and its first page is thread 9001.
        assertTrue(shown, shown.startsWith("All|#1|#2|#3|#4|#5|#6|#7|#8|#9|#10|9001|Public|"));
        View page = forum.mFragments.get(0).getView();
        assertTrue(shown, shown.contains("|Mumbai Rajdhani came in on time today.\nThe new LHB rake is very smooth.|"));
        MyImageView img = find(page, MyImageView.class).get(0);
        // The attached picture starts as an 80x48 thumbnail. Clicking it doubles both sides to
        // 160x96.
        assertEquals("80x48", size(img));
        img.performClick();
        Host.settle();
        assertEquals("160x96", size(img));
        // The first clip has audio, and starting it shows the pause button.
        MyAudView aud = find(page, MyAudView.class).get(0);
        assertTrue(playable(aud));
        aud.findViewById(R.id.btnPlay).performClick();
        assertTrue(aud.findViewById(R.id.btnPause).isShown());

        // Column 2 of each blog row is its read flag. Thread 9008 starts with four posts whose
        // flag is 0.
        Cursor c = query("blog", "9008");
        int unread = 0;
        while (c.moveToNext()) unread += c.getInt(2) == 0 ? 1 : 0;
        assertEquals(4, unread);
        page = page(forum, 1);
        // Page 1 folds its older posts into one month summary of three posts and shows six posts
        // singly.
        List<MySummaryBlogView> month = find(page, MySummaryBlogView.class);
        assertEquals(1, month.size());
        TextView label = (TextView) month.get(0).findViewById(R.id.summaryText);
        // The month label has the form "3 posts -" followed by a three-letter month and a
        // four-digit year.
        assertTrue(label.getText().toString(), label.getText().toString().matches("3 posts - \\w{3} \\d{4}"));
        assertEquals(6, find(page, MyBlogView.class).size());
        // Clicking the month label puts one day summary into its capsule. The day label carries
        // the weekday, month, two-digit day and year.
        label.performClick();
        Host.settle();
        ViewGroup days = (ViewGroup) month.get(0).findViewById(R.id.summaryCapsule);
        assertEquals(1, days.getChildCount());
        label = (TextView) days.getChildAt(0).findViewById(R.id.summaryText);
        assertTrue(label.getText().toString(), label.getText().toString().matches("3 posts - \\w{3} \\w{3} \\d\\d, \\d{4}"));
        // Clicking the day label shows its three posts, which raises the single posts on the page
        // from six to nine.
        label.performClick();
        Host.settle();
        assertEquals(9, find(page, MyBlogView.class).size());
        assertTrue(texts(page).contains("|Thank you. The PNR was 8652201394.|"));
        // After the posts have been shown, every post of thread 9008 has read flag 1.
        c = query("blog", "9008");
        while (c.moveToNext()) assertEquals(1, c.getInt(2));
    }

    /** J18: a reply with a picked picture and a recording is queued, uploaded in chunks, and shown as posted. */
    @Test
    public void replyWithPictureAndSound() throws Exception {
        // The documents provider is registered, and the roughly 30 KB photo is stored under id 31,
        // before the UI asks for a picture.
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        Uri picked = Gallery.add("31", photo());
        // The microphone right is granted up front, so recording needs no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View tab = login("priya@mail.example", "express456");
        ForumActivity forum = openTab(tab, 3);
        MyBlogView post = find(forum.mFragments.get(0).getView(), MyBlogView.class).get(0);
        // The picture button starts an ACTION_OPEN_DOCUMENT picker for a result. Returning the
        // gallery URI as that result completes the pick.
        post.findViewById(R.id.btnReBlogImage).performClick();
        Intent pick = shadowOf(forum).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(forum).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The audio button reveals the record button, which is then clicked. The reply text
        // includes a non-ASCII rupee sign.
        post.findViewById(R.id.btnReBlogAudio).performClick();
        Host.settle();
        post.findViewById(R.id.btnRecBlogAudio).performClick();
        ((EditText) post.findViewById(R.id.reBlog)).setText("Booked: coach C4, seats 31 and 32 (\u20b9 1240).");
        Host.settle();
        // Before posting, the reply's attachment box holds the full 100x100 picture and a playable
        // clip.
        View box = post.findViewById(R.id.reImages);
        assertEquals("100x100", size(find(box, MyImageView.class).get(0)));
        assertTrue(playable(find(box, MyAudView.class).get(0)));
        // Posting shows the toast at once and queues exactly one request. The next settle uploads
        // it and empties the queue.
        post.findViewById(R.id.btnRePost).performClick();
        assertEquals("Your blog will be posted soon. Thanks. (You do NOT need to post it again)", ShadowToast.getTextOfLatestToast());
        assertEquals(1, queue().size());
        Host.settle();
        assertEquals(0, queue().size());

        forum.onBackPressed();
        Host.settle();
        // Reopening the Private tab reloads the thread. The new reply is its third post, Re# 2,
        // addressed @top to member 7001, and it carries both attachments.
        forum = openTab(tab, 3);
        View page = forum.mFragments.get(0).getView();
        MyBlogView reply = find(page, MyBlogView.class).get(2);
        assertTrue(texts(reply), texts(reply).startsWith("Re# 2|Private|"));
        assertTrue(texts(reply), texts(reply).contains("|@top @7001/Ravi Kumar|7002/Priya Sharma|Priya Sharma|Booked: coach C4, seats 31 and 32 (\u20b9 1240).|"));
        assertEquals("100x100", size(find(reply, MyImageView.class).get(0)));
        assertTrue(playable(find(reply, MyAudView.class).get(0)));
    }

    /** Without the microphone right a new post's sound asks for it; its record button then only hides, attaching nothing. */
    @Test
    public void newPostSoundWithoutMicRight() throws Exception {
        // Without the right granted, the new-post form's sound button requests RECORD_AUDIO.
        ForumActivity forum = openTab(login("priya@mail.example", "express456"), 3);
        forum.findViewById(R.id.btnNewBlogAudio).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(forum).getLastRequestedPermission().requestedPermissions[0]);
        // The record button still hides when clicked, but the new-post attachment area stays
        // empty.
        forum.findViewById(R.id.btnRecBlogAudio).performClick();
        assertFalse(forum.findViewById(R.id.btnRecBlogAudio).isShown());
        assertEquals(0, ((ViewGroup) forum.findViewById(R.id.newImages)).getChildCount());
    }

    /** J17: a picture the server cannot give reads as none, as a picture of no bytes does. */
    @Test
    public void missingPictureReadsAsNone() {
        // getIRBin returns null for a picture the server cannot supply.
        assertNull(new MyUrlGet("http://app.example/att/none.png").getIRBin());
    }

    /** J19: a rating picked on a post goes through the queue to /br; the post then shows the new count. */
    @Test
    public void ratePost() throws Exception {
        View tab = login("priya@mail.example", "express456");
        // Row 2 opens the Public tab. Its page 1 is thread 9005, which has one Great rating and no
        // Thanks.
        ForumActivity forum = openTab(tab, 2);
        View page = page(forum, 1);
        assertTrue(texts(page), texts(page).startsWith("9005|Public|"));
        assertTrue(texts(page).contains("|Great: 1|") && !texts(page).contains("Thanks"));
        Spinner rate = find(page, Spinner.class).get(0);
        // the start's first alarms run before the rating: NotifQService's fetch, racing the /br reply, would overwrite it
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        Host.settle();
        // Position 2 is Thanks. The spinner hides, a toast confirms, and one /br request with
        // Type=1 for post 9005 reply 0 is queued.
        rate.setSelection(2);
        Host.settle();
        assertEquals("Your rating will be updated soon. Thanks.", ShadowToast.getTextOfLatestToast());
        assertTrue(!rate.isShown());
        assertEquals(Arrays.asList("1 http://app.example/br j=1&v=224&BlogID=9005&ReplyNum=0&Type=1"), queue());
        // After 301 more seconds of shadow time and a settle, the queue must be empty.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(301));
        Host.settle();
        assertEquals(0, queue().size());

        forum.onBackPressed();
        Host.settle();
        // Reopening the tab and page 1 shows the new Thanks count.
        page = page(openTab(tab, 2), 1);
        assertTrue(texts(page), texts(page).contains("|Thanks: 1|"));
    }

    /** Old replies fold by month outside the current month and by day inside it; the last five stay single. */
    @Test
    public void oldPostsFoldByMonthAndDay() throws Exception {
        // Thread 9500 gets eleven posts: four with fixed past times and seven stamped with the
        // current time.
        long now = System.currentTimeMillis() / 1000;
        long[] at = {1583382600, 1583814600, 1584678600, 1588307400, now, now, now, now, now, now, now};
        JSONObject[] posts = new JSONObject[at.length];
        // Post i is reply i of the thread, with text p followed by i, unread, in group 1.
        for (int i = 0; i < at.length; i++) posts[i] = post(9500, i, 1, 0, at[i], "p" + i);
        store(posts);
        ForumActivity forum = forumActivity();
        ViewGroup rows = (ViewGroup) forum.mFragments.get(0).getView().findViewById(R.id.layout);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            // Takes the post text from a single post row, or the label from a summary row.
            shown.add(((TextView) r.findViewById(r instanceof MyBlogView ? R.id.trainBlog : R.id.summaryText)).getText().toString());
        }
        // p0, the thread's first post, stays single. The three past replies fold into a two-post
        // and a one-post month summary, and p4 and p5, both posted now, fold into one Today
        // summary. The last five, p6 to p10, stay single.
        assertEquals(Arrays.asList("p0", "2 posts - Mar 2020", "1 posts - May 2020", "2 posts - Today", "p6", "p7", "p8", "p9", "p10"), shown);

        // Opening the two-post month summary splits it into one day summary for each day.
        MySummaryBlogView march = (MySummaryBlogView) rows.getChildAt(1);
        march.findViewById(R.id.summaryText).performClick();
        Host.settle();
        assertEquals("1 posts - Tue Mar 10, 2020|1 posts - Fri Mar 20, 2020|", texts(march));
        // Opening the Today summary shows its two posts, p4 and then p5.
        MySummaryBlogView today = (MySummaryBlogView) rows.getChildAt(3);
        today.findViewById(R.id.summaryText).performClick();
        Host.settle();
        List<MyBlogView> single = find(today, MyBlogView.class);
        assertEquals(2, single.size());
        assertTrue(texts(single.get(0)).contains("|p4|") && texts(single.get(1)).contains("|p5|"));
    }

    /** Forum.update keeps Read and UpdatedOnNumSort of stored posts, refreshes group and content, stops at a bad record. */
    @Test
    public void forumUpdateKeepsReadAndOrder() throws Exception {
        // Two threads are stored, and then 9601 is marked read through blogread.
        store(post(9601, 0, 1, 0, 1700000100, "first"), post(9602, 0, 1, 0, 1700000200, "second"));
        update("blogread", "9601");
        // A record without Content is the bad record of the second batch.
        JSONObject bad = post(9604, 0, 1, 0, 1700000400, "bad");
        bad.remove("Content");
        // The second batch edits 9601 with group 103 and new text, adds 9603, then the bad record,
        // then 9605.
        store(post(9601, 0, 103, 0, 1700000300, "edited"), post(9603, 0, 1, 0, 1700000050, "third"), bad, post(9605, 0, 1, 0, 1700000500, "late"));
        Cursor c = query("blog", "9601");
        c.moveToFirst();
        // Columns 2, 3 and 4 are Read, group and content JSON. 9601 keeps Read = 1 but takes group
        // 103 and the new text.
        assertEquals(1, c.getInt(2));
        assertEquals(103, c.getInt(3));
        assertEquals("edited", new JSONObject(c.getString(4)).getString("TrainBlog"));
        // The forum path lists thread IDs in column 0. 9601 stays second because its stored sort
        // value of 1700000100 is kept rather than the edit's 1700000300, giving 9602 (200), 9601
        // (100), 9603 (50). 9605 is absent because storing stopped at the bad record.
        c = query("forum", "0");
        List<Integer> threads = new ArrayList<>();
        while (c.moveToNext()) threads.add(c.getInt(0));
        assertEquals(Arrays.asList(9602, 9601, 9603), threads);
    }

    /** Reading an empty queue or a thread's posts leaves no database cursor open. */
    @Test
    public void emptyQueueAndThreadReadCloseCursors() throws Exception {
        // Two posts under thread 9800 give the blog read rows to go through.
        store(post(9800, 0, 1, 0, 1700000000, "p0"), post(9800, 1, 1, 0, 1700000001, "p1"));
        // Each provider read runs inside leftOpen, which must find no database cursor still open.
        assertEquals(0, leftOpen(() -> query("urlq", "1")).size());
        assertEquals(0, leftOpen(() -> query("blog", "9800")).size());
    }

    /** Each rating the spinner offers is queued for /br with the server's Type for that label; "Rate…" sends none. */
    @Test
    public void ratingLabelsMapToTypes() throws Exception {
        JSONObject[] posts = new JSONObject[6];
        // Six read posts of thread 9700 put six rating spinners on the page, one per post.
        for (int i = 0; i < 6; i++) posts[i] = post(9700, i, 1, 1, 1700000000 + i, "r" + i);
        store(posts);
        ForumActivity forum = forumActivity();
        List<Spinner> spinners = find(forum.mFragments.get(0).getView(), Spinner.class);
        assertEquals(6, spinners.size());
        // The server Type for each label. Position 0 is the spinner's prompt, so positions 1 to 5
        // cover the five labels.
        JSONObject types = new JSONObject("{\"Thanks\":1,\"Great\":2,\"Useful\":3,\"Agree\":6,\"Happy Journey\":8}");
        for (int pos = 0; pos < 6; pos++) {
            Spinner s = spinners.get(pos);
            // Spinner pos is set to item pos, so each post is rated with a different label.
            s.setSelection(pos);
            Host.settle();
            String label = s.getAdapter().getItem(pos).toString();
            List<String> q = queue();
            // Choosing the prompt queues nothing and keeps the spinner shown.
            if (pos == 0) {
                assertTrue(q.isEmpty() && s.isShown());
                continue;
            }
            // For the other positions, the newest queue entry must end with this post's ID, its
            // reply number and the Type looked up by label.
            assertTrue(q.get(q.size() - 1), q.get(q.size() - 1).endsWith("&BlogID=9700&ReplyNum=" + pos + "&Type=" + types.getInt(label)));
        }
    }

    /** Pictures are cut into 25600-byte chunks; uploaded chunks leave the entry, which stays while the post fails; 48 h purge. */
    @Test
    public void queueChunksAndPurge() throws Exception {
        View tab = login("priya@mail.example", "express456");
        Activity act = Host.top();
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        JSONArray imgs = new JSONArray();
        // A 25600-byte picture fits in one chunk, [0]. One more byte needs two chunks, [0,1].
        MyOtherUtils.addImgUrl(Gallery.add("1", new byte[25600]).toString(), imgs, act);
        MyOtherUtils.addImgUrl(Gallery.add("2", new byte[25601]).toString(), imgs, act);
        assertEquals(1, imgs.getJSONObject(0).getInt("NumChunks"));
        assertEquals("[0]", imgs.getJSONObject(0).getJSONArray("Chunks").toString());
        assertEquals(2, imgs.getJSONObject(1).getInt("NumChunks"));
        assertEquals("[0,1]", imgs.getJSONObject(1).getJSONArray("Chunks").toString());
        assertEquals("image2", imgs.getJSONObject(1).getString("FileName"));

        long now = System.currentTimeMillis() / 1000;
        // A /br entry stamped 172801 seconds ago, one second past 48 hours, is written straight
        // into UrlQ.
        Base.sHistDb.execSQL("INSERT INTO UrlQ (Type, Url, Params, UpdatedOnNum) VALUES (1, 'http://app.example/br', 'j=1', ?)", new Object[]{now - 172801});
        update("blogpost", new JSONObject().put("TrainBlogID", 1).put("ReplyNum", 0).put("TrainBlog", "Gone thread").put("RawFileDir", now * 1000)
                .put("ImgUrls", imgs).put("UpdatedOnNum", now).put("GroupID", 0).toString());
        // Only one entry is left after the post is queued, so the 48-hour-old entry is already
        // gone.
        assertEquals(1, queue().size());
        act.startService(new Intent(act, UrlQService.class));
        Host.settle();
        // After the service runs, the post's entry remains, but both pictures' chunk lists are
        // empty.
        List<String> q = queue();
        assertEquals(1, q.size());
        // The entry's JSON starts at the first brace in its Params text.
        JSONArray left = new JSONObject(q.get(0).substring(q.get(0).indexOf('{'))).getJSONArray("ImgUrls");
        assertEquals("[][]", left.getJSONObject(0).getJSONArray("Chunks").toString() + left.getJSONObject(1).getJSONArray("Chunks"));

        // A Type 6 rating of post 9005 reply 0 is queued. After the service runs, both the
        // provider view and a raw COUNT over UrlQ find one entry.
        update("blograte", "9005", "0", "6");
        act.startService(new Intent(act, UrlQService.class));
        Host.settle();
        assertEquals(1, queue().size());
        Cursor c = Base.sHistDb.rawQuery("SELECT COUNT(*) FROM UrlQ", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
    }

    /** J18: the upload closes the picture's stream that it opens, as attaching and showing the picture do. */
    @Test
    public void uploadClosesPictureStream() throws Exception {
        login("priya@mail.example", "express456");
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        // Image id 5 is registered by hand so that opens and closes can be counted: n[0] counts
        // opens, n[1] counts closes.
        Uri uri = Uri.parse("content://" + Gallery.AUTHORITY + "/document/image%3A5");
        int[] n = {0, 0};
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            n[0]++;
            // close is overridden to count its calls; the stream holds only an in-memory array.
            return new ByteArrayInputStream(new byte[100]) {
                @Override
                public void close() {
                    n[1]++;
                }
            };
        });
        JSONArray imgs = new JSONArray();
        // Attaching the picture reads it through the resolver; the queue service's upload reads it
        // again.
        MyOtherUtils.addImgUrl(uri.toString(), imgs, Host.top());
        update("blogpost", new JSONObject().put("TrainBlogID", 0).put("ReplyNum", 0).put("TrainBlog", "Platform 3").put("RawFileDir", 1)
                .put("ImgUrls", imgs).put("UpdatedOnNum", System.currentTimeMillis() / 1000).put("GroupID", 0).toString());
        Host.top().startService(new Intent(Host.top(), UrlQService.class));
        Host.settle();
        // Three opens must be counted, each closed once. An open without a close would show fewer
        // closes than opens.
        assertEquals("3 opened, 3 closed", n[0] + " opened, " + n[1] + " closed");
    }

    /** A refused e-mail or Facebook sign-in changes no preference and leaves the login form. */
    @Test
    public void refusedLoginChangesNothing() throws Exception {
        // The wrong password leaves the form showing the typed values and both sign-in buttons.
        View tab = login("ravi@mail.example", "wrong");
        assertEquals("ravi@mail.example|wrong|Login|Login with Facebook|", texts(tab));
        // An unknown token leaves the form unchanged as well.
        System.setProperty("facebook.token", "fb-token-nobody");
        tab.findViewById(R.id.btnFBLogin).performClick();
        Host.settle();
        assertEquals("ravi@mail.example|wrong|Login|Login with Facebook|", texts(tab));
        // Neither refusal writes a sign-in preference: email, pwd and iric stay empty, and Auth
        // and userID stay 0.
        for (String k : new String[]{"email", "pwd", "iric"}) assertEquals(k, "", GetNet.getPref(tab.getContext(), k, ""));
        assertEquals(0, GetNet.getPrefInt(tab.getContext(), "Auth", 0));
        assertEquals(0, GetNet.getPrefInt(tab.getContext(), "userID", 0));
    }
}
