/*
 * Performs a GET for a caller while the saved online flag is 1, sending cookies from preferences
 * and saving the session cookie the reply sets. A reply to func "fblogin" is also parsed, and its
 * iric and userID are saved for later requests. Whatever happens, the finally block answers on the
 * caller's own intentfilter action, splitting the result into pieces of at most 100000 characters
 * so no single broadcast grows too large.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.json.JSONObject;

public class GetIRIService extends IntentService {

    public GetIRIService() {
        super("GetIRIService");
    }

    public GetIRIService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle args = intent.getBundleExtra("args");
        String result = "";
        try {
            if (GetNet.getPrefInt(this, "APP_ONLINESTATUS", 0) == 1) {
                String url = args.getString("url");
                String params = args.getString("params");
                // Params are appended with "?" or "&" as the url needs: "a?x=1" with "y=2" gives
                // "a?x=1&y=2".
                if (params != null) url += (url.contains("?") ? "&" : "?") + params;
                MyUrlGet get = new MyUrlGet(url);
                String iricPref = GetNet.getPref(this, "iric", "");
                String iribPref = GetNet.getPref(this, "irib", "");
                String sessionPref = GetNet.getPref(this, "jsessionid", "");
                // Only one identity cookie is sent: iric when saved, else irib, and the saved
                // JSESSIONID goes with either.
                if (!iricPref.isEmpty()) get.setCookie("iric=" + iricPref + "; JSESSIONID=" + sessionPref);
                else if (!iribPref.isEmpty()) get.setCookie("irib=" + iribPref + "; JSESSIONID=" + sessionPref);
                else get.setCookie("JSESSIONID=" + sessionPref);
                result = get.getIRI();

                // Read after the request, so the session the server just set replaces the saved
                // one. An empty value leaves the saved session alone.
                String sessionCookie = get.getCookie("JSESSIONID");
                if (!sessionCookie.isEmpty()) GetNet.setPref(this, "jsessionid", sessionCookie);
                if ("fblogin".equals(args.getString("func"))) {
                    JSONObject ob = new JSONObject(result);
                    // The login reply is saved only when its Error is 0 and it has a non-empty
                    // iric. A reply that is not JSON throws here, is logged, and is still
                    // broadcast by the finally block.
                    if (0 == ob.getInt("Error") && !ob.optString("iric").isEmpty()) {
                        GetNet.setPref(this, "iric", ob.getString("iric"));
                        if (ob.has("userID")) GetNet.setPrefInt(this, "userID", ob.getInt("userID"));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString(), e);
        } finally {
            /*
             * SEND in MULTIPLE PACKETS*/
            for (int j1 = 0; j1 <= (result.length() / 100000); ++j1) {
                Intent txtIntent = new Intent(args.getString("intentfilter"));
                txtIntent.putExtra("ContentSeq", args.getInt("ContentSeq"));
                txtIntent.putExtra("func", args.getString("func"));
                txtIntent.putExtra("result", MyOtherUtils.truncate(result, j1 * 100000, 100000));
                // more is false only on the last piece, which tells the receiver when to join the
                // pieces.
                txtIntent.putExtra("more", j1 != (result.length() / 100000));
                sendBroadcast(txtIntent, Manifest.permission.iriperm);
            }
        }
    }
}
