/*
 * Runs one background pass per intent. It first refreshes every queued PNR from the server and
 * hands each answer to the app's content provider, then fetches blog posts for a logged-in user.
 * Each part catches its own exceptions, so a failure in the PNR pass does not stop the blog pass.
 * PNR changes end in a "New PNR Predictions" notification (id 2) and unread posts in a "New Posts"
 * notification (id 3); each opens MainActivity with a different "notif" extra.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Date;

import org.renvolix.railcal.R;
import org.renvolix.railcal.ui.MainActivity;
import org.renvolix.railcal.ui.mycontrols.MyListView;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotifQService extends IntentService {
    public NotifQService() {
        super("NotifQService");
    }

    public NotifQService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try
        {
            pnrNotifs();
            blogNotifs();
        }catch(Exception e) {MyOtherUtils.myLogE(e);}
    }

    /**
     * Walks the pnrq cursor row by row. For each PNRNumber it fetches an update with getIRI and
     * passes the number and the raw answer as selection arguments to the pnrupdate query, where
     * the provider works out what changed. Replies flagged predChanged or blogChanged are
     * collected and handed to notify.
     */
    void pnrNotifs() {
        try
        {
            // get all Q'd PNRs, fetch pnr and call pnrupdate
            Cursor cur =
                getContentResolver().query(
                    Uri.parse("content://org.renvolix.railcal.datasrc/pnrq"), //database
                    null,                     //projection
                    "1",                                    //selection
                    new String[] { "1" },                   //selected values
                    null);

            if (cur != null) {
                ArrayList<String> otherUpdates = new ArrayList<String>();

                // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped
                // and notify gets an empty list.
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    long pnr = cur.getLong(cur.getColumnIndex("PNRNumber"));
                    String url = "http://api.example/pnr/update?j=1&p=" + pnr + "&b=2&v=" + GetNet.APP_VERSION;
                    MyUrlGet myUrl = new MyUrlGet(url); //server call to get update
                    String ans = myUrl.getIRI();

                    System.gc();

                    //call provider to check for changed and to update
                    //content provider has to update and send this back as string
                    Cursor cur1 =
                        getContentResolver().query(
                            Uri.parse("content://org.renvolix.railcal.datasrc/pnrupdate"), //database
                            null,                     //projection
                            null,                                    //selection
                            new String[] { String.valueOf(pnr),ans },                   //selected values
                            null);
                    // A null cursor skips this PNR. An exception for any PNR ends the whole loop,
                    // so later PNRs wait for the next run.
                    if(cur1 != null) {
                        cur1.moveToFirst();
                        //this answer does not contain full data, only the changed part,
                        //depending on method - prediction changed, blog changed, etc
                        String pnrDisp = cur1.getString(cur1.getColumnIndex("content"));
                        cur1.close();
                        JSONObject jpnr = new JSONObject(pnrDisp);

                        //prediction or any other message
                        if(jpnr.has("predChanged") || jpnr.has("blogChanged"))
                            otherUpdates.add(pnrDisp);
                    }
                    cur.moveToNext();
                }

                //notifications
                notify(otherUpdates);
                cur.close();
            }
        }catch(Exception e) {
            MyOtherUtils.myLogE(e);
        }
    }
    /**
     * Needs Auth set and at least one of iric or irib stored. Requests posts newer than
     * PrevUpdatedOnNum, sending iric in preference to irib, together with the saved JSESSIONID, as
     * the cookie.
     */
    void blogNotifs()
    {
        try {
            //need Auth==1 and either iric != "" or irib != ""
            if (GetNet.getPrefInt(this, "Auth", 0) == 0) return;
            //cache iric, irib for the login
            String iric = GetNet.getPref(this, "iric", "");
            String irib = GetNet.getPref(this, "irib", "");
            if(iric.isEmpty() && irib.isEmpty()) return;

            //ask for blog fetch, get server data
            int nUpdatedOn = GetNet.getPrefInt(this, "PrevUpdatedOnNum", 0);
            String url = "https://api.example/blog?j=1&p=" + nUpdatedOn + "&v=" + GetNet.APP_VERSION;
            MyUrlGet myUrl = new MyUrlGet(url);
            String jsessionid = GetNet.getPref(this, "jsessionid", "");
            if(!iric.isEmpty())
            {
                String ccook = "iric=" + iric + "; JSESSIONID=" + jsessionid;
                myUrl.setCookie(ccook);
            }
            else if(!irib.isEmpty())
            {
                String ccook = "irib=" + irib + "; JSESSIONID=" + jsessionid;
                myUrl.setCookie(ccook);
            }

            String answer = myUrl.getIRI();
            System.gc();

            // Cookies the server returns replace the stored ones before the empty-answer check, so
            // a refreshed session is kept even when no body arrives.
            String iric1 = myUrl.getCookie("iric");
            String irib1 = myUrl.getCookie("irib");
            if(!iric1.isEmpty()) GetNet.setPref(this, "iric", iric1);
            if(!irib1.isEmpty()) GetNet.setPref(this, "irib", irib1);
            String sessid = myUrl.getCookie("JSESSIONID");
            if(!sessid.isEmpty()) GetNet.setPref(this, "jsessionid", sessid);

            if (answer.isEmpty()) return;

            JSONObject joutput = new JSONObject(answer);
            int err = joutput.getInt("Error");
            // Error 2 only clears Auth, which makes later runs return at the first check until
            // Auth is 1 again; the stored cookies stay.
            if (err == 2) {
                //not logged in hence clear
                //must not clear iric,irib data here - user must manually logout
                GetNet.setPrefInt(this, "Auth", 0);
            } else if (err == 0) {
                //User authenticated and blogs are later than PrevUpdatedOnNum
                GetNet.setPrefInt(this, "Auth", 1);
                // The new watermark is the device clock in epoch seconds when the reply arrived,
                // not a value from the server.
                GetNet.setPrefInt(this, "PrevUpdatedOnNum", (int)(new Date().getTime()/1000));
                JSONArray blogs = joutput.getJSONArray("Blogs");

                //call provider to update the cache
                getContentResolver().update(
                        Uri.parse("content://org.renvolix.railcal.datasrc/blogupdate"), //database
                        new ContentValues(),                     //values
                        "",                                    //selection
                        new String[] { answer });                   //selected values

                int nUnread=0;
                for(int i=0;i<blogs.length();i++)
                {
                    JSONObject b = blogs.getJSONObject(i);
                    if(b.getInt("Read") == 0) ++nUnread;
                }
                // Unread posts are added to the stored NumNewPosts, so this method only ever
                // raises that total; 3 unread now plus 2 stored gives a "5 New Posts"
                // notification, and 5 is saved.
                nUnread += GetNet.getPrefInt(this, "NumNewPosts", 0);
                if(nUnread > 0) notifyForum(nUnread);
                GetNet.setPrefInt(this, "NumNewPosts", nUnread);
            }
        }catch(Exception e) {MyOtherUtils.myLogE(e);}
    }
    /**
     * Notification id 3 and request code 1 keep this apart from the PNR notification and its
     * pending intent; FLAG_UPDATE_CURRENT refreshes the extras.
     */
    void notifyForum(int nUnread)
    {
        Intent intent = new Intent(this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notif",2);
        PendingIntent pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);//getActivity
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Notification n = new NotificationCompat.Builder(this)
            .setColor(0x744C28)
            .setContentTitle(nUnread + " New Posts")
            .setContentText(nUnread + " New Posts")
            .setSmallIcon(R.drawable.ic_stat_logo_notif)
            .setContentIntent(pIntent).build();

        notificationManager.notify(3,n);
    }
    /**
     * Only entries with predChanged count here; entries with only blogChanged are ignored. The
     * first one gives the text "trainNumber/trainName", with matches of MyListView.sPtnVowels
     * removed from the name, and a second one replaces it with "Multiple PNRs". Entries that fail
     * to parse are logged and skipped.
     */
    void notify(ArrayList<String> pnrUpdates)
    {
        if(pnrUpdates.size() == 0) return;

        StringBuilder content = new StringBuilder();
        for(int i=0;i<pnrUpdates.size();i++)
        {
            try
            {
                JSONObject jpnr = new JSONObject(pnrUpdates.get(i));
                StringBuilder content1 = new StringBuilder();
                content1.append(jpnr.getString("trainNumber") + "/");
                content1.append(MyListView.sPtnVowels.matcher(jpnr.getString("trainName")).replaceAll(""));
                if(jpnr.has("predChanged")) {
                  if(content.toString().isEmpty()) content.append(content1.toString());
                  else content = new StringBuilder("Multiple PNRs");
                }
            } catch(Exception e) {MyOtherUtils.myLogE(e);}
        }
        // Returns without a notification when no entry had predChanged.
        if(content.toString().isEmpty()) return;

        Intent intent = new Intent(this,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("notif",1);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);//getActivity
        NotificationManager notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Notification n = new NotificationCompat.Builder(this)
            .setColor(0x744C28)
            .setContentTitle("New PNR Predictions")
            .setContentText(content.toString())
            .setSmallIcon(R.drawable.ic_stat_logo_notif)
            .setContentIntent(pIntent).build();

        // Id 2 replaces any earlier PNR notification.
        notificationManager.notify(2,n);
    }
}
