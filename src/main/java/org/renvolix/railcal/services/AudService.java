/*
 * Resolves each request's url on the IntentService worker thread and replies to every request with
 * exactly one broadcast, even when fetch throws. The reply carries func "aud" and the caller's seq
 * so the receiver can match it to its view. Subclasses override only fetch.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import org.renvolix.railcal.Manifest;

/** Hands a recorded sound file to MyAudView: broadcasts on "abcd" a name MediaPlayer opens, "" for none. */
public class AudService extends IntentService {

    public AudService() {
        super("AudService");
    }

    /**
     * Lets a subclass run under its own worker thread name.
     */
    public AudService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle args = intent.getBundleExtra("args");
        String fileName = "";
        try {
            fileName = fetch(args.getString("url"));
        } catch (Exception e) {
            Log.e("ERROR", e.toString(), e);
        }
        Intent audIntent = new Intent("abcd");
        audIntent.putExtra("func", "aud");
        audIntent.putExtra("seq", args.getInt("seq"));
        audIntent.putExtra("fileName", fileName);
        sendBroadcast(audIntent, Manifest.permission.iriperm);
    }

    /** The local file for url, or "" when there is none. */
    protected String fetch(String url) throws Exception {
        if (url.startsWith("content:")) {
            // Opening and closing the stream only checks that the content URI can be read. The URI
            // itself is returned, not a copy of its data.
            getContentResolver().openInputStream(Uri.parse(url)).close();
            return url;
        }
        File f = new File(url);
        return f.canRead() && f.length() > 0 ? f.getAbsolutePath() : "";
    }
}
