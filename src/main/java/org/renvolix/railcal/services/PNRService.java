/*
 * Looks up a PNR's status on the IntentService worker thread and broadcasts the answer back. The
 * `args` bundle supplies `pnrNumber`, the `intentfilter` action and `ContentSeq`. When
 * `APP_ONLINESTATUS` is 1, `fetchStatus` downloads the status and stores it through the content
 * provider. Otherwise an empty result is broadcast. Subclasses reuse `fetchStatus`.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.regex.Pattern;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.json.JSONObject;

public class PNRService extends IntentService {

    public PNRService() {
        super("PNRService");
    }

    public PNRService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle args = intent.getBundleExtra("args");
        try {
            String result = "";

            long pnrNumber = args.getLong("pnrNumber");
            // When offline, `result` stays "" and the broadcast still goes out, so the receiver
            // gets a reply either way.
            if (GetNet.getPrefInt(this, "APP_ONLINESTATUS", 0) == 1) result = fetchStatus(pnrNumber);


            Intent txtIntent = new Intent(args.getString("intentfilter"));
            // `ContentSeq` is echoed back so the receiver can pair the reply with its request.
            txtIntent.putExtra("ContentSeq", args.getInt("ContentSeq"));
            txtIntent.putExtra("result", result);
            // Only receivers holding the app's own permission get the result.
            sendBroadcast(txtIntent, Manifest.permission.iriperm);
        } catch (Exception e) {
            // A missing `args` bundle lands here, and no broadcast is sent.
            Log.e("ERROR", e.toString(), e);
        }
    }

    /**
     * Returns a JSON string in every branch except the last fallback. A server error object is
     * returned unchanged. Otherwise the PNR number and raw response are passed as selection
     * arguments to the provider, which returns merged content in column `content`. If the cursor
     * is null, the raw response is returned. Any exception yields `{"error":1,"message":"Error
     * Occurred."}`.
     */
    protected String fetchStatus(long pnrNumber) {
        String pnrstatus;
        try {
            MyUrlGet u = new MyUrlGet("http://api.example/pnr/update?j=1&b=3&p=" + pnrNumber + "&v=224");
            pnrstatus = u.getIRI();
            System.gc();
            JSONObject ob = new JSONObject(pnrstatus);
            // Error responses are returned without being stored.
            if (ob.has("error")) return ob.toString();
            // The provider stores the status and returns the merged content.
            Uri updateUri = Uri.parse("content://" + "org.renvolix.railcal" + ".datasrc/pnrupdate");
            Cursor cur = getContentResolver().query(updateUri, null, null, new String[]{pnrNumber + "", pnrstatus}, null);
            if (cur != null) {
                cur.moveToFirst();
                pnrstatus = cur.getString(cur.getColumnIndex("content"));
                cur.close();
            }
            return pnrstatus;
        } catch (Exception e) {
            Log.e("ERROR", e.toString(), e);
            try {
                JSONObject ob = new JSONObject();
                ob.put("error", 1);
                ob.put("message", "Error Occurred.");
                return ob.toString();
            } catch (Exception e2) {
                return "";
            }
        }
    }

    public static final Pattern sPtnTotalFare = Pattern.compile("total fare", Pattern.CASE_INSENSITIVE);
}
