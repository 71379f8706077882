/*
 * Reads an image through read and sends its bytes on "abcd" with func "img" and the caller's seq,
 * so the receiver can match them to its view. The bytes are split into chunks of at most 100000,
 * and more marks all but the last chunk. Subclasses override only read; a failure or an empty
 * image is answered with one broadcast without bmpArray.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import org.renvolix.railcal.Manifest;

/** Reads a picked or local image (content URI or file path) and broadcasts its bytes on "abcd" in chunks. */
public class ImgService extends IntentService {

    public ImgService() {
        super("ImgService");
    }

    public ImgService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle args = intent.getBundleExtra("args");
        byte[] data = null;
        try {
            data = read(args.getString("url"));
        } catch (Exception e) {
            Log.e("ERROR", e.toString(), e);
        }
        /*
         * SEND in MULTIPLE PACKETS*/
        int numChunks = data == null ? 1 : (data.length + 99999) / 100000;
        for (int j = 0; j < numChunks; ++j) {
            Intent bmpIntent = new Intent("abcd");
            bmpIntent.putExtra("func", "img");
            bmpIntent.putExtra("seq", args.getInt("seq"));
            if (data != null) {
                // Only the last chunk is shorter; all earlier ones are exactly 100000 bytes.
                int len = Math.min(100000, data.length - j * 100000);
                byte[] chunk = new byte[len];
                System.arraycopy(data, j * 100000, chunk, 0, len);
                bmpIntent.putExtra("bmpArray", chunk);
            }
            bmpIntent.putExtra("more", j < numChunks - 1);
            sendBroadcast(bmpIntent, Manifest.permission.iriperm);
        }
    }

    /** The image's bytes, or null when there are none. */
    protected byte[] read(String url) throws Exception {
        // A content URI goes through the content resolver; anything else is opened as a file path.
        InputStream in = url.startsWith("content:") ? getContentResolver().openInputStream(Uri.parse(url))
                : new FileInputStream(url);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns 0 or -1.
        for (int nb; (nb = in.read(buffer)) > 0; ) bos.write(buffer, 0, nb);
        in.close();
        // Null for an empty image, so the caller treats it the same as a failed read.
        return bos.size() > 0 ? bos.toByteArray() : null;
    }
}
