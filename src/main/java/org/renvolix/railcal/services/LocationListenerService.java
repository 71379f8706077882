/*
 * Receives fused location fixes and places each one on a stored list of trip points (the
 * "TripLatLng" key value), finding the two adjacent points the device lies between. From that pair
 * it works out the distances, the next halt, the destination and a late or on-time status. Control
 * runs process → process1 → process2, and each step adds fields to one JSONObject. process2 saves
 * that object under the "jsonLoc" pref, writes delays back into the trip list and, when asked,
 * calls broadcast to post a notification and send a "func"="loc" broadcast. initLocationServices
 * registers periodic updates that are delivered to this service as a PendingIntent, and
 * stopLocationServices removes them with an equal PendingIntent; both, and getLastLocation, use
 * the Google API client held by MainActivity.sMainActivity.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationListenerService extends IntentService {
    public LocationListenerService() {
        super("LocationListenerService");
    }

    public LocationListenerService(String name) {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try
        {
            // Intents that carry no location result are ignored.
            if(!LocationResult.hasResult(intent)) return;
            LocationResult result = LocationResult.extractResult(intent);
            Location loc = result.getLastLocation();

            MyOtherUtils.myLog("LOCATION: "+loc.toString());
            // Only fixes younger than two minutes (120000 ms) by the wall clock are processed, so
            // an old cached fix does not move the position; fixes handled here always ask for a
            // notification (broadCastMenu true).
            if(new Date().getTime() - loc.getTime() < 2*60*1000) process(this,loc,true);
        } catch(Exception e) {MyOtherUtils.myLogE(e);}
    }

    /**
     * Posts the position notification from the fields process2 stored (title, contentShort, km1,
     * km2, halt), then sends the "abcd" broadcast guarded by iriperm so receivers holding that
     * permission refresh; a missing field throws a JSONException before anything is posted.
     */
    static void broadcast(Context c,JSONObject jloc) throws Exception {
        String title = jloc.getString("title");
        String contentShort = jloc.getString("contentShort");
        int km1 = jloc.getInt("km1");
        int km2 = jloc.getInt("km2");

        Intent intent = new Intent(c,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notif",3);
        // Request code 2 with FLAG_UPDATE_CURRENT makes each call reuse and update the same
        // pending intent instead of creating new ones.
        PendingIntent pIntent = PendingIntent.getActivity(c, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(c)
                .setColor(0x744C28)
                .setContentTitle(title)
                .setContentText(contentShort)
                .setSmallIcon(R.drawable.ic_stat_logo_notif)
                .setContentIntent(pIntent);

        // Distances are in metres, and sound is added only when the device is within 1000 m of
        // either point and the halt flag is 1; with km1=1500 and km2=400, process1 has already
        // taken halt from the second point because km1 >= 1000.
        if(km1 >= 1000 && km2 >= 1000) {
            //not near a station: silent notification
        } else {
            if(jloc.getInt("halt") == 1)
            {
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(soundUri);
            }
        }

        // The fixed id 4 makes each update replace the previous position notification.
        notificationManager.notify(4,builder.build());

        //also send broadcast for menu updates
        Intent intent1=new Intent("abcd");
        intent1.putExtra("func","loc");
        c.sendBroadcast(intent1, Manifest.permission.iriperm);
    }
    /**
     * On API 23 and above both fine and coarse location must be granted; otherwise the method
     * returns silently without registering anything.
     */
    public static void initLocationServices(Context c)
    {
        if ( Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission( c, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        if ( Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission( c, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }

        try
        {
            // This intent and request code 0 must match the ones in stopLocationServices so that
            // removeLocationUpdates finds the same PendingIntent.
            final Intent intent = new Intent(c, LocationListenerService.class);

            LocationRequest locreq = new LocationRequest();
            locreq.setInterval(1*60*1000);  //1minute
            locreq.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(MainActivity.sMainActivity.mGoogleApiClient,
                    locreq,PendingIntent.getService(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Processes the last known fix at once without a notification, so the stored position
            // is refreshed before the first periodic update arrives.
            getLastLocation(c);//start off
        } catch(Exception e) { MyOtherUtils.myLogE(e);}
    }

    /**
     * Takes the trip point nearest to loc by straight-line distance, then pairs it with the
     * neighbour on the side the device is on, so index2 = index1 + 1 and km1/km2 are metres to
     * each. If the distances to the neighbours exceed the track gap between them by more than 3000
     * m, the fix counts as off route and nothing is stored. Needs a toStationID in the
     * "pnrJSONContent" pref and at least two points in TripLatLng.
     */
    public static void process(Context c,Location loc,boolean broadCastMenu) throws Exception {
        if(loc == null) return;

        JSONObject jpnr = new JSONObject(GetNet.getPref(c,"pnrJSONContent",""));
        int dest = jpnr.getInt("toStationID");

        JSONObject jloc = new JSONObject();//will store matching points here
        JSONArray trip = new JSONArray(GetNet.getKeyValue(c,"TripLatLng"));
        jloc.put("lat",loc.getLatitude());
        jloc.put("lng",loc.getLongitude());

        //find distance to all points
        int closestIdx = 0;
        // Sentinel larger than any real distance; process2 compares km values against the same
        // 99999999 to skip entries that did not match.
        int mdist = 99999999;
        int closeDestIdx = 0;

        // Each point's Km is compared directly with metre distances below, so it is treated as a
        // cumulative track distance in metres.
        for(int i=0;i<trip.length();i++)
        {
            JSONObject pt = trip.getJSONObject(i);
            float[] results = new float[1];
            Location.distanceBetween(pt.getDouble("Lat"), pt.getDouble("Lng"), loc.getLatitude(), loc.getLongitude(), results);
            int dist = (int)results[0];
            if(dist < mdist) { closestIdx = i; mdist=dist; }
            // If several points share the destination StnID the last one wins; if none match,
            // destI stays 0.
            if(pt.getInt("StnID") == dest) closeDestIdx = i;
        }
        //closestIdx is derived from distances, so will have some +/- error, but closeDestIdx is calculated by matching stnids, so no error there

        jloc.put("destI",closeDestIdx);

        // At the first point only the following neighbour exists, so the pair is (0,1); with
        // mdist=800, dist2=4500 and a gap of 5000, the test 8000 < 5300 is false and the fix
        // matches.
        if(closestIdx == 0)
        {
            JSONObject pt1 = trip.getJSONObject(closestIdx);
            JSONObject pt2 = trip.getJSONObject(closestIdx + 1);
            float[] results = new float[1];
            Location.distanceBetween(pt2.getDouble("Lat"), pt2.getDouble("Lng"), loc.getLatitude(), loc.getLongitude(), results);
            int dist2 = (int)results[0];
            int gapKm = pt2.getInt("Km") - pt1.getInt("Km");
            if(gapKm + 3000 < mdist + dist2) {
                MyOtherUtils.myLog("NO MATCH: act: "+ mdist + ":" + dist2 + ":btwn:" + gapKm);
                return;
            }

            jloc.put("index1",closestIdx);
            jloc.put("km1",mdist);
            jloc.put("index2",closestIdx + 1);
            jloc.put("km2",dist2);
        }
        else if(closestIdx == trip.length() - 1)
        {
            // At the last point only the previous neighbour exists, so the pair is (last-1, last).
            JSONObject pt1 = trip.getJSONObject(closestIdx - 1);
            JSONObject pt2 = trip.getJSONObject(closestIdx);
            float[] results = new float[1];
            Location.distanceBetween(pt1.getDouble("Lat"), pt1.getDouble("Lng"), loc.getLatitude(), loc.getLongitude(), results);
            int dist1 = (int)results[0];
            int gapKm = pt2.getInt("Km") - pt1.getInt("Km");
            if(gapKm + 3000 < mdist + dist1) {
                MyOtherUtils.myLog("NO MATCH: act: "+ mdist + ":" + dist1 + ":btwn:" + gapKm);
                return;
            }

            jloc.put("index1",closestIdx - 1);
            jloc.put("km1",dist1);
            jloc.put("index2",closestIdx);
            jloc.put("km2",mdist);
        }
        else
        {
            // In the middle both neighbours are measured, and the off-route test adds the two gaps
            // together.
            JSONObject pt1 = trip.getJSONObject(closestIdx - 1);
            JSONObject pt2 = trip.getJSONObject(closestIdx);
            JSONObject pt3 = trip.getJSONObject(closestIdx + 1);
            float[] results = new float[1];
            Location.distanceBetween(pt1.getDouble("Lat"), pt1.getDouble("Lng"), loc.getLatitude(), loc.getLongitude(), results);
            int dist1 = (int)results[0];
            results = new float[1];
            Location.distanceBetween(pt3.getDouble("Lat"), pt3.getDouble("Lng"), loc.getLatitude(), loc.getLongitude(), results);
            int dist3 = (int)results[0];
            int gapKm1 = pt2.getInt("Km") - pt1.getInt("Km");
            int gapKm2 = pt3.getInt("Km") - pt2.getInt("Km");
            // Example: gaps 4000 and 6000 with dist1=3500 and dist3=7500 give 13000 < 11000, which
            // is false, so the fix matches.
            if(gapKm1 + gapKm2 + 3000 < dist1 + dist3) {
                MyOtherUtils.myLog("NO MATCH: act: "+ dist1 + ":" + dist3 + ":btwn:" + gapKm1 + ":" + gapKm2);
                return;
            }

            // If the device is more than 1 km farther from the next point than that segment is
            // long, it is taken to lie behind the closest point; with gapKm2=6000 and dist3=7500,
            // 6000 < 6500 holds, so the pair becomes (closestIdx-1, closestIdx).
            if(gapKm2 < dist3 - 1000)
            {//far out of gap, go with dist1
                jloc.put("index1",closestIdx - 1);
                jloc.put("km1",dist1);
                jloc.put("index2",closestIdx);
                jloc.put("km2",mdist);
            }
            else
            {
                jloc.put("index1",closestIdx);
                jloc.put("km1",mdist);
                jloc.put("index2",closestIdx + 1);
                jloc.put("km2",dist3);
            }
        }

        //add rx time as well to jloc
        jloc.put("updatedOnNum",(int)(loc.getTime()/1000));//epoch secs

        // updatedOnNum, set just above from the fix time in epoch seconds, is what process2 uses
        // as the current time when it computes delay.
        process1(c,jloc,broadCastMenu);
    }
    /**
     * Looks up both matched points in a freshly read trip list and copies their station name, ID,
     * scheduled minutes and halt flag into jloc, then adds the next halt and the destination.
     * Needs index1, index2, km1, km2 and destI already present in jloc.
     */
    public static void process1(Context c,JSONObject jloc,boolean broadCastMenu) throws Exception {
        JSONArray trip = new JSONArray(GetNet.getKeyValue(c,"TripLatLng"));

        JSONObject match1 = trip.getJSONObject(jloc.getInt("index1"));
        JSONObject match2 = trip.getJSONObject(jloc.getInt("index2"));
        jloc.put("stn1",match1.getString("Stn"));
        jloc.put("stnID1",match1.getInt("StnID"));
        jloc.put("arrMins1",match1.getInt("ArrMins"));
        jloc.put("depMins1",match1.getInt("DepMins"));
        jloc.put("halt",match1.getInt("Halt"));
        jloc.put("stn2",match2.getString("Stn"));
        jloc.put("stnID2",match2.getInt("StnID"));
        jloc.put("arrMins2",match2.getInt("ArrMins"));
        jloc.put("depMins2",match2.getInt("DepMins"));
        // Once the device is 1 km or more past the first point, the halt flag of the point ahead
        // decides the notification sound instead.
        if(jloc.getInt("km1") >= 1000) jloc.put("halt",match2.getInt("Halt"));

        //also calc kmAbs, kmNext, stnNext, stnIDNext
        int destI=jloc.getInt("destI");//if close to dest, kmAbs,kmNext,kmDest will be same
        // Scans forward from the point after index1 for the first point with Halt == 1; if none is
        // found, nextI stays 0.
        int nextI = 0; for(int j=jloc.getInt("index1")+1;j<trip.length();j++) if(trip.getJSONObject(j).getInt("Halt") == 1) {nextI=j;break;}
        // The next stop is clamped so it never lies beyond the destination.
        if(nextI > destI) nextI=destI;//next cannot be > dest

        JSONObject pt1 = trip.getJSONObject(nextI);
        // Distance ahead is the metres still left to index2 plus the track gap from index2 to the
        // next halt; km2=2000, a halt at Km 50000 and index2 at Km 30000 give 22000.
        int km = jloc.getInt("km2") + pt1.getInt("Km") - match2.getInt("Km");
        // Position along the track: index2's Km minus the metres still left to reach it.
        jloc.put("kmAbs",match2.getInt("Km") - jloc.getInt("km2"));
        jloc.put("nextI",nextI);
        jloc.put("kmNext",km);
        jloc.put("stnNext",pt1.getString("Stn"));
        jloc.put("stnIDNext",pt1.getInt("StnID"));
        jloc.put("arrMinsNext",pt1.getInt("ArrMins"));
        jloc.put("depMinsNext",pt1.getInt("DepMins"));

        JSONObject pt2 = trip.getJSONObject(destI);
        // Same formula as kmNext, measured to the destination point.
        km = jloc.getInt("km2") + pt2.getInt("Km") - match2.getInt("Km");
        jloc.put("kmDest",km);
        jloc.put("stnDest",pt2.getString("Stn"));
        jloc.put("stnIDDest",pt2.getInt("StnID"));
        jloc.put("arrMinsDest",pt2.getInt("ArrMins"));
        jloc.put("depMinsDest",pt2.getInt("DepMins"));

        process2(c,jloc,broadCastMenu);
    }
    /**
     * Builds the status title, the display text and the delay in minutes, saves the object under
     * "jsonLoc", stamps delays into TripLatLng and, if asked, broadcasts. One branch applies:
     * within 1 km of stn1, within 1 km of stn2, the unmatched sentinel, or between two stations.
     */
    static void process2(Context c,JSONObject jdat,boolean broadCastMenu) throws Exception
    {
        String stn1=jdat.getString("stn1");
        int km1=jdat.getInt("km1");
        int arrMins1=jdat.getInt("arrMins1");
        int depMins1=jdat.getInt("depMins1");
        String stn2=jdat.getString("stn2");
        int km2=jdat.getInt("km2");
        int arrMins2=jdat.getInt("arrMins2");
        int depMins2=jdat.getInt("depMins2");

        // The fix's epoch seconds are turned into minutes by MyISTTime.getCurMins and compared
        // with the schedule's minute values, which this code wraps by 24*60.
        int curMins = MyISTTime.getCurMins(jdat.getInt("updatedOnNum"));
        int delay=0;

        StringBuilder line1 = new StringBuilder();
        StringBuilder line2Short = new StringBuilder();
        StringBuilder title = new StringBuilder();

        if(km1 < 1000) {
            line1.append("@ " + stn1);
            line2Short.append("@ " + stn1);
            // At a station the departure time is the reference. A schedule more than two hours
            // ahead is read as the previous day's run: curMins=10 and depMins1=1430 become
            // curMins=1450 and a delay of 20.
            if(curMins > depMins1) {delay = curMins - depMins1; title.append("Late: " + MyOtherUtils.fmtDelay(delay));}
            else if((depMins1-curMins) > 120) {//more than 2 hours early
                curMins += 24*60; delay = curMins - depMins1;//new day
                title.append("Late: " + MyOtherUtils.fmtDelay(delay));
            }
            else title.append("On Time");//early->on time
        }
        else if(km2 < 1000) {
            line1.append("@ " + stn2);
            line2Short.append("@ " + stn2);
            // A zero departure time marks the terminating point, where the arrival time is used
            // instead.
            if(depMins2 > 0) {
                if(curMins > depMins2) {delay = curMins - depMins2; title.append("Late: " + MyOtherUtils.fmtDelay(delay));}
                else if((depMins2-curMins) > 120) {//more than 2 hours early
                    curMins += 24*60; delay = curMins - depMins2;//new day
                    title.append("Late: " + MyOtherUtils.fmtDelay(delay));
                }
                else title.append("On Time");//early->on time
            } else { //terminating
                if(curMins > arrMins2) {delay = curMins - arrMins2; title.append("Late: " + MyOtherUtils.fmtDelay(delay));}
                else if((arrMins2-curMins) > 120) {//more than 2 hours early
                    curMins += 24*60; delay = curMins - arrMins2;//new day
                    title.append("Late: " + MyOtherUtils.fmtDelay(delay));
                }
                else title.append("On Time");//early->on time
            }
        }
        else if(km1 == 99999999 || km2 == 99999999) {
            //skip these - these are not matches
        }
        else { //in-between on journey - take mid times for delay calcs
            //interpolate based on km diff
            int midMins = depMins1 + ((arrMins2 - depMins1)*km1/(km1 + km2));

            line1.append(stn1);
            line1.append(" ");
            // Metres are cut down to whole kilometres for display, so 2999 shows as 2 km.
            int wholeKm1 = (int)(km1/1000f);
            line1.append(wholeKm1 + " km");
            line1.append("<-->");
            int wholeKm2 = (int)(km2/1000f);
            line1.append(wholeKm2 + " km");
            line1.append(" ");
            line1.append(stn2);

            // The short text passes each station name through MyOtherUtils.truncate with 0 and 15.
            line2Short.append(MyOtherUtils.truncate(stn1,0,15));
            line2Short.append(" ");
            line2Short.append(wholeKm1 + " km");
            line2Short.append("<-->");
            line2Short.append(wholeKm2 + " km");
            line2Short.append(" ");
            line2Short.append(MyOtherUtils.truncate(stn2,0,15));

            // Delay here is measured against midMins, the schedule time interpolated by distance
            // share: depMins1=600, arrMins2=660, km1=3000 and km2=9000 give 600 + 60*3000/12000 =
            // 615.
            if(curMins > midMins) {delay = curMins - midMins; title.append("Late: " + MyOtherUtils.fmtDelay(delay));}
            else if((midMins-curMins) > 120) {//more than 2 hours early
                curMins += 24*60; delay = curMins - midMins;//new day
                title.append("Late: " + MyOtherUtils.fmtDelay(delay));
            }
            else title.append("On Time");//early->on time
        }

        //push jdat into stable pref
        jdat.put("title",title.toString());
        jdat.put("content",line1.toString());
        jdat.put("contentShort",line2Short.toString());
        jdat.put("delay",delay);
        // The whole enriched object is saved; in the sentinel branch title and text stay empty and
        // delay stays 0.
        GetNet.setPref(c,"jsonLoc",jdat.toString());

        JSONArray trip = new JSONArray(GetNet.getKeyValue(c,"TripLatLng"));
        int idx1 = jdat.getInt("index1");
        int idx2 = jdat.getInt("index2");
        JSONObject pt1 = trip.getJSONObject(idx1);
        JSONObject pt2 = trip.getJSONObject(idx2);
        // The departure delay is written to the first point only while within 5 km of it, the
        // arrival delay always goes to the second point, and the whole list is saved back.
        if(km1 < 5000) {
            pt1.put("DepDelay",delay);
            trip.put(idx1,pt1);
        }
        pt2.put("ArrDelay",delay);
        trip.put(idx2,pt2);
        GetNet.setKeyValue(c,"TripLatLng",trip.toString());

        // onHandleIntent passes true here and getLastLocation passes false.
        if(broadCastMenu)
        {
            broadcast(c,jdat);
        }
    }

    /**
     * Uses the same permission gate as initLocationServices, then processes the fused provider's
     * last known location without posting a notification.
     */
    public static void getLastLocation(Context c) throws Exception {
        if ( Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission( c, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        if ( Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission( c, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            return;
        }
        Location loc = LocationServices.FusedLocationApi.getLastLocation(MainActivity.sMainActivity.mGoogleApiClient);
        MyOtherUtils.myLog("LOCATION:2: " + loc.toString());
        process(c,loc,false);
    }

    /**
     * Builds an intent equal to the registered one so the same PendingIntent is matched and its
     * updates removed; any failure is only logged.
     */
    public static void stopLocationServices(Context c) {
        try {
            final Intent intent = new Intent(c, LocationListenerService.class);
            LocationServices.FusedLocationApi.removeLocationUpdates(MainActivity.sMainActivity.mGoogleApiClient,
                    PendingIntent.getService(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }catch(Exception e) {MyOtherUtils.myLogE(e);}
    }
}
