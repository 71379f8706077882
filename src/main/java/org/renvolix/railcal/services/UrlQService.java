/*
 * Drains a queue of pending web requests kept in the app's content provider, one row at a time, on
 * the IntentService worker thread. Each row's Type picks a plain GET, a chunked media upload
 * followed by a post, or a form submit; all three send the stored iric or irib cookie with the
 * saved JSESSIONID and save any new JSESSIONID the server returns. A reply whose JSON Error is 0
 * is wrapped as {"Blogs":[reply]} and passed to the blogupdate URI, and only then is the row
 * removed through urlqremove. For uploads, uploadChunks and uploadChunk upload pending chunks and
 * rewrite the row through urlqupdate after each success, so an interrupted upload resumes later
 * with only the chunks still listed.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlFormSubmit;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class UrlQService extends IntentService {

    /**
     * The platform creates services through this no-arg constructor; the string names the worker
     * thread.
     */
    public UrlQService() {
        super("UrlQService");
    }

    public UrlQService(String name) {
        super(name);
    }

    /**
     * The intent's contents are ignored: each start processes every row the urlq query returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Uri UrlQUri = Uri.parse("content://org.renvolix.railcal.datasrc/urlq");
            // A null cursor means nothing is processed.
            Cursor c = this.getContentResolver().query(UrlQUri, null, "1", new String[]{"1"}, null);
            if (c != null) {
                // On an empty cursor isAfterLast() is already true, so the loop body never runs.
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String retStr;
                    // Type is read as text and parsed here, outside the per-type try blocks, so a
                    // non-numeric value is caught by the outer catch and ends the pass for all
                    // later rows.
                    int Type = Integer.parseInt(c.getString(c.getColumnIndex("Type")));
					/*
                    Type:
						1 = Request
						2 = Upload
						3 = Submit Form 
					*/

                    String Url = c.getString(c.getColumnIndex("Url"));

                    String Prms = c.getString(c.getColumnIndex("Params"));

                    // Type and UpdatedOnNum together are the arguments that urlqremove and
                    // urlqupdate receive to pick this row.
                    int UpdatedOnNum = c.getInt(c.getColumnIndex("UpdatedOnNum"));

                    if (Type == 1) {                // Requesting
                        try {
                            // When the Auth preference is 0 or unset, the row is dropped rather
                            // than kept for a later pass.
                            if (GetNet.getPrefInt(this, "Auth", 0) == 0) {
                                Uri delUri = Uri.parse("content://org.renvolix.railcal.datasrc/urlqremove");
                                this.getContentResolver().update(delUri, new ContentValues(), "", new String[]{String.valueOf(Type), String.valueOf(UpdatedOnNum)});
                                // The advance is needed here because continue skips the moveToNext
                                // at the bottom of the loop; without it the same row would be read
                                // again forever.
                                c.moveToNext();
                                continue;
                            }
                            // Params is sent as the query string, e.g. Url "…/get" and Params
                            // "id=5" give "…/get?id=5".
                            MyUrlGet irc = new MyUrlGet(Url + "?" + Prms);
                            String iric = GetNet.getPref(this, "iric", "");
                            String irib = GetNet.getPref(this, "irib", "");
                            String JSESSIONID = GetNet.getPref(this, "jsessionid", "");                //Session
                            // iric wins when both are set; when both are empty, setCookie is not
                            // called at all.
                            if (!iric.isEmpty())    irc.setCookie("iric=" + iric + "; JSESSIONID=" + JSESSIONID);
                            else if (!irib.isEmpty())    irc.setCookie("irib=" + irib + "; JSESSIONID=" + JSESSIONID);
                            retStr = irc.getIRI();

                            System.gc();
                            // The server may rotate the session; the new id is saved so the next
                            // request in this loop already uses it.
                            String GotJSESSIONID = irc.getCookie("JSESSIONID");
                            if (!GotJSESSIONID.isEmpty()) GetNet.setPref(this, "jsessionid", GotJSESSIONID);            //Session Change

                            // An empty reply or a nonzero Error deletes nothing, so the row is
                            // tried again on the next pass.
                            if (!retStr.equals("")) {
                                JSONObject bobj = new JSONObject(retStr);

                                int Error = bobj.getInt("Error");
                                if (Error == 0) {
                                    JSONArray ja = new JSONArray();
                                    ja.put(bobj);
                                    JSONObject mJ = new JSONObject();
                                    // Builds the same {"Blogs":[...]} shape the other two types
                                    // send to blogupdate, here with one element.
                                    mJ.put("Blogs", ja);

                                    Uri updUri = Uri.parse("content://org.renvolix.railcal.datasrc/blogupdate");
                                    this.getContentResolver().update(updUri, new ContentValues(), "", new String[]{(mJ.toString())});

                                    Uri delUri2 = Uri.parse("content://org.renvolix.railcal.datasrc/urlqremove");
                                    // The row is removed only after the reply has been passed to
                                    // blogupdate.
                                    this.getContentResolver().update(delUri2, new ContentValues(), "", new String[]{String.valueOf(Type), String.valueOf(UpdatedOnNum)});
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, including bad JSON or a missing Error key, drops the
                            // row, unlike an empty reply, which keeps it.
                            MyOtherUtils.myLogE(e);
                            Uri delUri = Uri.parse("content://org.renvolix.railcal.datasrc/urlqremove");
                            this.getContentResolver().update(delUri, new ContentValues(), "", new String[]{String.valueOf(Type), String.valueOf(UpdatedOnNum)});
                        }
                    } else if (Type == 2) {      //Uploading
                        try {
                            if (GetNet.getPrefInt(this, "Auth", 0) == 0) {
                                Uri delUri = Uri.parse("content://org.renvolix.railcal.datasrc/urlqremove");
                                this.getContentResolver().update(delUri, new ContentValues(), "", new String[]{String.valueOf(Type), String.valueOf(UpdatedOnNum)});
                                c.moveToNext();
                                continue;
                            }
                            // Params for uploads must be JSON holding ImgUrls and RawFileDir,
                            // which uploadChunks and uploadChunk read.
                            JSONObject jobj = new JSONObject(Prms);
                            // Keep the entry queued until every chunk has been uploaded
                            if (!uploadChunks(Url, jobj, UpdatedOnNum)) {
                                // The row stays queued; uploadChunk has already stored a shorter
                                // chunk list for each chunk that succeeded.
                                c.moveToNext();
                                continue;
                            }

                            MyUrlFormSubmit ufs = new MyUrlFormSubmit(Url);
                            String iric = GetNet.getPref(this, "iric", "");
                            String irib = GetNet.getPref(this, "irib", "");
                            String JSESSIONID = GetNet.getPref(this, "jsessionid", "");        //Session
                            if (!iric.isEmpty())    ufs.setCookie("iric=" + iric + "; JSESSIONID=" + JSESSIONID);
                            else if (!irib.isEmpty())    ufs.setCookie("irib=" + irib + "; JSESSIONID=" + JSESSIONID);
                            // The whole Params object is posted only once no chunks are pending.
                            retStr = ufs.postBlogIRI(jobj);
                            System.gc();
                            String GotJSESSIONID = ufs.getCookie("JSESSIONID");
                            if (!GotJSESSIONID.isEmpty()) GetNet.setPref(this, "jsessionid", GotJSESSIONID);            //Session Change
                            if (!retStr.equals("")) {
                                JSONObject bobj = new JSONObject(retStr);

                                int Error = bobj.getInt("Error");
                                if (Error == 0) {
                                    JSONArray ja = new JSONArray();
                                    ja.put(bobj);
                                    JSONObject mJ = new JSONObject();
                                    mJ.put("Blogs", ja);

                                    Uri updUri = Uri.parse("content://org.renvolix.railcal.datasrc/blogupdate");
                                    this.getContentResolver().update(updUri, new ContentValues(), "", new String[]{(mJ.toString())});

                                    Uri delUri2 = Uri.parse("content://org.renvolix.railcal.datasrc/urlqremove");
                                    this.getContentResolver().update(delUri2, new ContentValues(), "", new String[]{String.valueOf(Type), String.valueOf(UpdatedOnNum)});
                                }
                            }
                        } catch (Exception e) {
                            MyOtherUtils.myLogE(e);
                            Uri delUri = Uri.parse("content://org.renvolix.railcal.datasrc/urlqremove");
                            this.getContentResolver().update(delUri, new ContentValues(), "", new String[]{String.valueOf(Type), String.valueOf(UpdatedOnNum)});
                        }
                    } else if (Type == 3) {      //Submitting
                        // Unlike types 1 and 2, no Auth check is made, so submits are sent even
                        // when Auth is 0.
                        try {
                            MyUrlFormSubmit ufs = new MyUrlFormSubmit(Url);
                            String iric = GetNet.getPref(this, "iric", "");
                            String irib = GetNet.getPref(this, "irib", "");
                            String JSESSIONID = GetNet.getPref(this, "jsessionid", "");        //Session
                            if (!iric.isEmpty())    ufs.setCookie("iric=" + iric + "; JSESSIONID=" + JSESSIONID);
                            else if (!irib.isEmpty())    ufs.setCookie("irib=" + irib + "; JSESSIONID=" + JSESSIONID);
                            // Params is handed over as the raw form content rather than being
                            // appended to the URL.
                            ufs.setContent(Prms);
                            retStr = ufs.submitIRI();
                            System.gc();
                            String GotJSESSIONID = ufs.getCookie("JSESSIONID");
                            if (!GotJSESSIONID.isEmpty()) GetNet.setPref(this, "jsessionid", GotJSESSIONID);            //Session Change
                            if (!retStr.equals("")) {
                                JSONObject bobj = new JSONObject(retStr);

                                int Error = bobj.getInt("Error");
                                if (Error == 0) {
                                    JSONArray ja = new JSONArray();
                                    ja.put(bobj);
                                    JSONObject mJ = new JSONObject();
                                    mJ.put("Blogs", ja);

                                    Uri updUri = Uri.parse("content://org.renvolix.railcal.datasrc/blogupdate");
                                    this.getContentResolver().update(updUri, new ContentValues(), "", new String[]{(mJ.toString())});

                                    Uri delUri2 = Uri.parse("content://org.renvolix.railcal.datasrc/urlqremove");
                                    this.getContentResolver().update(delUri2, new ContentValues(), "", new String[]{String.valueOf(Type), String.valueOf(UpdatedOnNum)});
                                }
                            }
                        } catch (Exception e) {
                            MyOtherUtils.myLogE(e);
                            Uri delUri = Uri.parse("content://org.renvolix.railcal.datasrc/urlqremove");
                            this.getContentResolver().update(delUri, new ContentValues(), "", new String[]{String.valueOf(Type), String.valueOf(UpdatedOnNum)});
                        }
                    }

                    // Rows with any other Type are neither sent nor removed.
                    c.moveToNext();
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString(), e);
        }
    }

	/**
	 * Returns true only if every pending chunk of every ImgUrls entry uploads; each file is read
	 * fully into memory once, then each of its listed chunk indexes is sent. Reading errors are
	 * not caught here and reach the caller's catch, which drops the queue row.
	 */
	boolean uploadChunks(String Url, JSONObject jobj, int UpdatedOnNum) throws Exception {
        JSONArray jsImgUrls = jobj.getJSONArray("ImgUrls");
        // With no media the blog post goes ahead straight away.
        if (jsImgUrls.length() == 0) return true;
        boolean AllSucceed = true;

        for (int i = 0; i < jsImgUrls.length(); i++) {
            JSONObject jsImgUrl = jsImgUrls.getJSONObject(i);
            JSONArray jsChunks = jsImgUrl.getJSONArray("Chunks");
            // Entries whose Chunks list is already empty are skipped without opening their source.
            if (jsChunks.length() > 0) {
                // Videos are plain file paths, other media are content URIs
                InputStream input = null;
                if(jsImgUrl.getString("Ext").equals("mp4")){
                    input = new FileInputStream(new File(jsImgUrl.getString("Uri")));
                } else {
                    input = this.getContentResolver().openInputStream(Uri.parse(jsImgUrl.getString("Uri")));
                }
                // Reads the source in 16384-byte blocks into one array; the full file is held in
                // memory.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[16384];

                try {
                    while ((nRead = input.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                } finally {
                    // The stream is closed even when a read fails.
                    input.close();
                }
                buffer.flush();
                data = buffer.toByteArray();
                // This loop walks the array fetched before any upload; uploadChunk puts a new
                // Chunks array into jsImgUrl, so every original index is still visited. E.g.
                // Chunks [0,1,2]: 0 succeeds and [1,2] is stored, 1 fails, 2 succeeds and [1] is
                // stored, and false is returned, so the next pass sends only chunk 1.
                for (int j = 0; j < jsChunks.length(); j++) {
                    boolean Succeed = uploadChunk(Url, jobj, data, i, jsChunks.getInt(j), UpdatedOnNum);

                    // Once any chunk fails the result stays false, but the remaining chunks are
                    // still tried.
                    if (AllSucceed && Succeed) AllSucceed = true;
                    else AllSucceed = false;
                }
            }
        }
        return AllSucceed;
    }

    /**
     * Uploads one chunk index of ImgUrls entry i and, on an Error of 0, removes that index from
     * the entry's Chunks and stores the whole updated object through urlqupdate.
     */
    boolean uploadChunk(String Url, JSONObject jobj, byte[] data, int i, int Chunk, int UpdatedOnNum) {
        try {
            JSONArray jsImgUrls = jobj.getJSONArray("ImgUrls");
            JSONObject jsImgUrl = jsImgUrls.getJSONObject(i);
            // Fetched again from jobj so it already lacks the chunks removed by earlier successful
            // calls.
            JSONArray jsChunks = jsImgUrl.getJSONArray("Chunks");
            String FileName = jsImgUrl.getString("FileName");
            String Ext = jsImgUrl.getString("Ext");
            int NumChunks = jsImgUrl.getInt("NumChunks");

            MyUrlFormSubmit ufs = new MyUrlFormSubmit(Url);
            String iric = GetNet.getPref(this, "iric", "");
            String irib = GetNet.getPref(this, "irib", "");
            String JSESSIONID = GetNet.getPref(this, "jsessionid", "");        //Session
            if (!iric.isEmpty())    ufs.setCookie("iric=" + iric + "; JSESSIONID=" + JSESSIONID);
            else if (!irib.isEmpty())    ufs.setCookie("irib=" + irib + "; JSESSIONID=" + JSESSIONID);
            // The full file bytes are passed with the chunk index and NumChunks.
            String retStr = ufs.postFileIRI(jobj.getString("RawFileDir"), FileName, Ext, data, Chunk, NumChunks);
            System.gc();
            String GotJSESSIONID = ufs.getCookie("JSESSIONID");
            if (!GotJSESSIONID.isEmpty()) GetNet.setPref(this, "jsessionid", GotJSESSIONID);            //Session Change

            if (!retStr.equals("")) {
                JSONObject bobj = new JSONObject(retStr);

                int Error = bobj.getInt("Error");
                if (Error == 0) {
                    // Drop the uploaded chunk from the pending list and store the updated queue entry
                    JSONArray ja = new JSONArray();
                    // Keeps every index except this one, e.g. [1,2] after chunk 2 succeeds becomes
                    // [1].
                    for (int k = 0; k < jsChunks.length(); k++) {
                        if (jsChunks.getInt(k) != Chunk) {
                            ja.put(jsChunks.getInt(k));
                        }
                    }
                    jsImgUrl.put("Chunks", ja);
                    jsImgUrls.put(i, jsImgUrl);
                    jobj.put("ImgUrls", jsImgUrls);
                    Uri updUri = Uri.parse("content://org.renvolix.railcal.datasrc/urlqupdate");
                    // 2 is the upload Type, matching the Type the caller uses to identify this
                    // row.
                    this.getContentResolver().update(updUri, new ContentValues(), "", new String[]{String.valueOf(2), String.valueOf(UpdatedOnNum), jobj.toString()});
                    return true;
                }
            }
        } catch (Exception e) {
            MyOtherUtils.myLogE(e);
        }
        // Reached on an empty reply, a nonzero Error or any exception; the stored chunk list is
        // left unchanged, so the chunk is sent again on a later pass.
        return false;
    }
}
