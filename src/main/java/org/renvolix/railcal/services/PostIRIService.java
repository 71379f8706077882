/*
 * Submits form data, or a blog post as JSON, to the URL in `args`, sending login and session
 * cookies kept in preferences. It saves the login credentials and session id the server hands
 * back, then broadcasts the reply in packets of at most 100000 characters. When offline, a single
 * empty packet is sent.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlFormSubmit;
import org.json.JSONObject;

public class PostIRIService extends IntentService {

	public PostIRIService() {
		super("PostIRIService");
	}

	public PostIRIService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle args = intent.getBundleExtra("args");
		try {
			String result = "";
			if (GetNet.getPrefInt(this, "APP_ONLINESTATUS", 0) == 1) {
				MyUrlFormSubmit form = new MyUrlFormSubmit(args.getString("url"));
				String iricPref = GetNet.getPref(this, "iric", "");
				String iribPref = GetNet.getPref(this, "irib", "");
				String sessionPref = GetNet.getPref(this, "jsessionid", "");
				// `iric` wins over `irib`, and `JSESSIONID` is always appended, even when its
				// stored value is empty.
				if (!iricPref.isEmpty()) form.setCookie("iric=" + iricPref + "; JSESSIONID="+sessionPref);
				else if (!iribPref.isEmpty()) form.setCookie("irib=" + iribPref + "; JSESSIONID="+sessionPref);
				else form.setCookie("JSESSIONID="+sessionPref);
				// URLs ending in "/bp" are posted as a JSON blog object, and only when the `Auth`
				// preference is 1. Otherwise `result` stays "".
				if (args.getString("url").endsWith("/bp")) {
					if (GetNet.getPrefInt(this, "Auth", 0) == 1) {
						JSONObject blog = new JSONObject(args.getString("params"));
						result = form.postBlogIRI(blog);
					}
				} else {
					form.setContent(args.getString("params"));
					result = form.submitIRI();
				}

				System.gc();
				// On a login reply with `Error` 0 and a non-empty `iric`, both `iric` and `userID`
				// are stored. An unparsable reply throws, which skips the broadcast entirely.
				if (args.getString("url").endsWith("/login")) {
					JSONObject ob = new JSONObject(result);
					if (0 == ob.getInt("Error")) {
						String newIric = ob.getString("iric");
						int userId = ob.getInt("userID");
						if (!newIric.isEmpty()) {
							GetNet.setPref(this, "iric", newIric);
							GetNet.setPrefInt(this, "userID", userId);
						}

					}
				}
				// A session id issued by the server replaces the stored one for the next request.
				// An empty value keeps the old one.
				String sessionCookie = form.getCookie("JSESSIONID");
				if (!sessionCookie.isEmpty()) GetNet.setPref(this, "jsessionid", sessionCookie);
			}
            /*
             * SEND in MULTIPLE PACKETS*/
			for (int j1 = 0; j1 <= (result.length()/100000); ++j1) {
				Intent txtIntent = new Intent(args.getString("intentfilter"));
				txtIntent.putExtra("ContentSeq", args.getInt("ContentSeq"));
				txtIntent.putExtra("func", args.getString("func"));
				txtIntent.putExtra("result", MyOtherUtils.truncate(result, j1*100000, 100000));
				// Only the last packet carries `more=false`, which tells the receiver it can join
				// the pieces.
				if (j1 == (result.length()/100000)) txtIntent.putExtra("more", false);
				else txtIntent.putExtra("more", true);
				sendBroadcast(txtIntent, Manifest.permission.iriperm);
			}
		} catch (Exception e) {
			Log.e("ERROR", e.toString(), e);
		}
	}

}
