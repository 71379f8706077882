package org.renvolix.railcal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric, doing what Android does and no more: it launches the app's activities, runs each
 * IntentService the app starts on that service's own worker thread, fires the alarms the app sets when they fall
 * due, and idles the main looper until the app is quiet. The stand-in server answers the app's network calls.
 */
public class Host {
    static final Map<Class<?>, ExecutorService> sWorkers = new HashMap<>();
    static final Map<Class<?>, IntentService> sServices = new HashMap<>();
    static final Map<PendingIntent, long[]> sNextDue = new HashMap<>(); // a fired alarm's next trigger time and next due time
    static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<>();
    static final Set<Activity> sStopped = new HashSet<>();
    static final AtomicInteger sBusy = new AtomicInteger();
    static long sUptimeBase;

    /** Android's XML parser reports element names without namespace processing; the JVM's only with it. */
    public static class SaxFactory extends SAXParserFactory {
        final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, org.xml.sax.SAXException {
            mFactory.setNamespaceAware(true);
            return mFactory.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
            mFactory.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
            return mFactory.getFeature(name);
        }
    }

    /** (Re)starts the stand-in server and forgets the services, alarms and activities of an earlier run. */
    public static void boot() throws Exception {
        System.setProperty("javax.xml.parsers.SAXParserFactory", SaxFactory.class.getName());
        // A spinner tells its listener of a selection as Android does: after layout, and only when it changed.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Android's media player opens a sound file that is there; Robolectric's knows no media by itself.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                return new File(Uri.parse((String) f.get(ds)).getPath()).length() > 0 ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
            } catch (Exception e) {
                return null;
            }
        });
        StandInServer.stop(); // each run starts from the stand-in's own data
        StandInServer.start();
        for (ExecutorService e : sWorkers.values()) e.shutdownNow();
        sWorkers.clear();
        sServices.clear();
        sNextDue.clear();
        sActivities.clear();
        sStopped.clear();
        sBusy.set(0);
        sUptimeBase = android.os.SystemClock.uptimeMillis();
    }

    /**
     * The device's wall clock, which alarms are set by: the app's System.currentTimeMillis() (the JVM's own, since
     * Robolectric replaces it only inside Android's classes) plus however far the test has moved Robolectric's clock
     * (ShadowSystemClock.advanceBy) since boot.
     */
    public static long now() {
        return System.currentTimeMillis() + android.os.SystemClock.uptimeMillis() - sUptimeBase;
    }

    /** A device's recorder leaves the sound it took in its output file when stopped (here: 8000 bytes of silence). */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[8000]);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts an activity as Android would for this intent, then lets the app settle. */
    public static Activity start(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return top();
    }

    public static Activity top() {
        return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1).get();
    }

    /** Runs the app until nothing is left to do: no started service or activity, no due alarm, no task. */
    public static void settle() throws Exception {
        settle(60000);
    }

    public static void settle(long maxMillis) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.nanoTime() + maxMillis * 1000000L;
        int quiet = 0;
        while (quiet < 10 && System.nanoTime() < end) {
            boolean acted = false;
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i; (i = app.getNextStartedService()) != null; acted = true) runService(i);
            for (Intent i; (i = app.getNextStartedActivity()) != null; ) acted |= launch(i);
            for (int k = sActivities.size() - 1; k >= 0; --k) {
                ActivityController<? extends Activity> c = sActivities.get(k);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    sActivities.remove(k);
                    if (!c.get().isDestroyed()) (sStopped.remove(c.get()) ? c : c.pause().stop()).destroy();
                    if (k == sActivities.size() && k > 0) {
                        sStopped.remove(sActivities.get(k - 1).get());
                        sActivities.get(k - 1).start().resume();
                    }
                    acted = true;
                }
            }
            long now = now();
            Set<PendingIntent> set = new HashSet<>();
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) set.add(a.operation);
            sNextDue.keySet().retainAll(set); // a cancelled alarm is forgotten: set again, it falls due at its new time
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                long[] due = sNextDue.get(a.operation);
                if (due != null && due[0] != a.triggerAtTime) due = null; // set again by the app: due at its trigger time
                if (a.operation != null && a.type == AlarmManager.RTC && (due == null ? a.triggerAtTime : due[1]) <= now) {
                    sNextDue.put(a.operation, new long[]{a.triggerAtTime + a.interval, a.interval > 0 ? now + a.interval : Long.MAX_VALUE});
                    alarms.fireAlarm(a);
                    acted = true;
                }
            }
            boolean idle = !acted && sBusy.get() == 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(idle ? 20 : 5);
        }
    }

    /** The texts of the visible TextViews under v, each followed by '|'. */
    public static String texts(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    /** Appends the texts of the visible TextViews under v, each followed by '|'. */
    public static void texts(android.view.View v, StringBuilder out) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            out.append(((android.widget.TextView) v).getText()).append('|');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Launches an activity of the app; other intents (a browser, the store) go nowhere here. */
    static boolean launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            intent = new Intent(intent).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (ri == null) return false;
            intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        int mode;
        try {
            mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity top = top();
        if (top != null && !top.isFinishing() && top.getClass() == cls && mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
            sActivities.get(sActivities.size() - 1).newIntent(intent);
            return true;
        }
        if (top != null) {
            sActivities.get(sActivities.size() - 1).pause().stop();
            sStopped.add(top);
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
        // As on a device, the window is attached and laid out (its pager's fragments made) right after onResume, before
        // the results of work started in onStart (loaders) come in: Robolectric would deliver those first.
        Activity a = c.get();
        java.lang.reflect.Field decor = Activity.class.getDeclaredField("mDecor");
        decor.setAccessible(true);
        decor.set(a, a.getWindow().getDecorView());
        Method visible = Activity.class.getDeclaredMethod("makeVisible");
        visible.setAccessible(true);
        visible.invoke(a);
        Object root = a.getWindow().getDecorView().getParent();
        Method traverse = root.getClass().getDeclaredMethod("doTraversal");
        traverse.setAccessible(true);
        traverse.invoke(root);
        sActivities.add(c.visible().topActivityResumed(true));
        return true;
    }

    static void runService(final Intent intent) throws Exception {
        final Class<?> cls = Class.forName(intent.getComponent().getClassName());
        IntentService service = sServices.get(cls);
        if (service == null) {
            service = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
            sServices.put(cls, service);
            sWorkers.put(cls, Executors.newSingleThreadExecutor());
        }
        final IntentService s = service;
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        sBusy.incrementAndGet();
        sWorkers.get(cls).execute(new Runnable() {
            public void run() {
                try {
                    handle.invoke(s, intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sBusy.decrementAndGet();
                }
            }
        });
    }
}
