/*
 * Checks connectivity, asks the server whether this app version (GetNet.APP_VERSION) is valid, and
 * reports the result through a "func"="netcheck" broadcast guarded by iriperm.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Date;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.json.JSONObject;

public class NetCheckService extends IntentService {
    public NetCheckService() {
        super("NetCheckService");
    }

    public NetCheckService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            boolean net=false;

            //check for current app version on server
            int ret=1;
            String retMsg="";
            // With no connection, net stays false and valid keeps its default of 1, so being
            // offline is never reported as an invalid version.
            if (netinfo != null && netinfo.isConnected()) {
                // The millisecond timestamp in kkk makes each request URL unique.
                String url = "http://api.example/va" + "?v=" + GetNet.APP_VERSION + "&t=1&a=&kkk=" + new Date().getTime();
                MyUrlGet myUrl = new MyUrlGet(url);
                String ans = myUrl.getIRIQuick();
                // An empty reply counts as no network; a non-empty reply must be JSON with valid
                // and message, or the catch skips the broadcast entirely.
                if(!ans.equals(""))
                {
                    net=true;
                    JSONObject jret = new JSONObject(ans);
                    ret = jret.getInt("valid");
                    retMsg = jret.getString("message");
                }
            }

            Intent intent1=new Intent("abcd");
            intent1.putExtra("func","netcheck");
            intent1.putExtra("net",net ? 1 : 0);
            intent1.putExtra("valid",ret);
            intent1.putExtra("message",retMsg);
            // The same result is sent as an int under "valid" and as text under "result".
            intent1.putExtra("result",String.valueOf(ret));  //ret is int, so convert to string
            sendBroadcast(intent1, Manifest.permission.iriperm);

        } catch(Exception e) { Log.e("ERROR",e.toString(),e); }
    }
}
