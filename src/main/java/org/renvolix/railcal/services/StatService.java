/*
 * Fetches a train's live running data from a public railway enquiry site and reduces it to per-run
 * station timings. It posts that summary to the app server and broadcasts the server's reply. The
 * session cookie lives in static fields, so it persists across calls in the process. It is fetched
 * once and cleared when a script challenge page comes back. Failure is signalled with the strings
 * "Captcha" or "".
 */
package org.renvolix.railcal.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.renvolix.railcal.utilities.MyUrlFormSubmit;
import org.renvolix.railcal.utilities.MyUrlGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Registered")
public class StatService extends IntentService {

	public StatService() {
		super("StatService");
	}

	public StatService(String name) {
		super(name);
	}

	/**
	 * Removes `trainName`/`trnName` fields up to the next comma, and unwraps function-style values
	 * so the text parses as JSON. For example, `:foo(12),` becomes `:12,`.
	 */
	static final Pattern ptnBadChars = Pattern.compile("trainName.*?,|trnName.*?,|(?<=:)\\p{Alpha}+\\(|\\)(?=,)");

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle args = intent.getBundleExtra("args");
		try {
			String result = "";
			if (GetNet.getPrefInt(this, "APP_ONLINESTATUS", 0) == 1) {
				// Makes up to three attempts, retrying only while the result is "", which
				// `getTrain` returns only on an exception. A "Captcha" result is not retried.
				result = getTrain(args);
                if (result.equals("") )
                result = getTrain(args);
                if (result.equals("") )
                result = getTrain(args);
			}

			Intent txtIntent = new Intent(args.getString("intentfilter"));
			txtIntent.putExtra("ContentSeq", args.getInt("ContentSeq"));
			txtIntent.putExtra("result", result);
			sendBroadcast(txtIntent, Manifest.permission.iriperm);
		} catch (Exception e) {
			Log.e("ERROR", e.toString(), e);
		}
	}

	/**
	 * Obtains a cookie first when none is held. An empty train number returns "Captcha", and any
	 * exception, including a missing `trainNumber`, returns "".
	 */
	public String getTrain(Bundle args) {
		try {
			if (cookie.isEmpty()) {
				// The current time in the query makes each cookie request URL different.
				MyUrlGet conn = new MyUrlGet("https://enquiry.indianrail.gov.in/ntes/NTESTime?t=" + new Date().getTime());
				conn.getIR();
				cookie = conn.getFullCookie();

			}
			String trainNo = args.getString("trainNumber");
			if (!trainNo.equals("")) return fetchTrain(trainNo);
			return "Captcha";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * These static fields are shared by every call in the process, and a challenge page resets all
	 * three.
	 */
	public static String cookie = "", qName = "", qVal = "";

	/**
	 * Builds the `{"rakes":[...]}` result first and then fills `rakes` in place, because the
	 * object holds that same array. Any network failure or challenge page returns "Captcha", and
	 * so does any parse or post failure.
	 */
	String fetchTrain(String trainNo) {
		JSONObject result;
		JSONArray rakes;
		{
			result = new JSONObject();
			rakes = new JSONArray();
			try {
				result.put("rakes", rakes);
			} catch (JSONException ignored) {
			}
		}

		String response = "";
		try {
			// Only the digits of the train number are sent. This first response is overwritten by
			// the second request after a one-second pause.
			MyUrlGet request = new MyUrlGet("https://enquiry.indianrail.gov.in/ntes/SearchTrain?action=getTrainData&trainNo="+trainNo.replaceAll("\\D", ""));
			request.setCookie(cookie);
			response = request.getIR();
			Thread.sleep(1000);
			request = new MyUrlGet("https://enquiry.indianrail.gov.in/ntes/NTES?action=getTrainData&trainNo="+trainNo.replaceAll("\\D", ""));
			request.setCookie(cookie);
			response = request.getIR();
			// A challenge page also clears the cookie, so the next `getTrain` call fetches a fresh
			// one.
			if (response.isEmpty()) return "Captcha";
			Matcher mt = CAPTCHA2.matcher(response);
			if (mt.find()){
                response = "Captcha";
                cookie = "";qName = "";qVal = "";
                return response;
            }
		} catch (Exception e) {
			return "Captcha";
		}

        try {
			response = ptnBadChars.matcher(response).replaceAll("");
			// Drops everything before the first '[' so the text parses as a JSON array.
			response = response.replaceAll("^.*?\\[", "[");
			JSONArray jsonAr = new JSONArray(response);
			for (int ia=0; ia < jsonAr.length(); ++ia) {
				JSONObject train = jsonAr.getJSONObject(ia);
				response = "Captcha";
				JSONArray rakesx = train.getJSONArray("rakes");
				for (int ib=0; ib < rakesx.length(); ++ib) {
					JSONObject rakex = rakesx.getJSONObject(ib);
					JSONArray stnsx = rakex.getJSONArray("stations");
					// Each run keeps its `startDate` plus five fields per station, and a missing
					// key throws into the "Captcha" path.
					String stDate = rakex.getString("startDate");
					JSONObject rake = new JSONObject();
					rake.put("trainNumber", trainNo);
					rake.put("startDate", stDate);
					JSONArray stations = new JSONArray();
					for (int ic = 0; ic < stnsx.length(); ++ic) {
						JSONObject station = stnsx.getJSONObject(ic);
						JSONObject stationJSON = new JSONObject();
						stationJSON.put("stnCode", station.getString("stnCode"));
						stationJSON.put("arr", station.getString("arr"));
						stationJSON.put("dep", station.getString("dep"));
						stationJSON.put("actArr", station.getString("actArr"));
						stationJSON.put("actDep", station.getString("actDep"));
						stations.put(stationJSON);
					}
					rake.put("stations", stations);
					rakes.put(rake);
				}
			}
			// If the site returned an empty array, `{"rakes":[]}` is still posted.
			response = result.toString();
			MyUrlFormSubmit form = new MyUrlFormSubmit("http://api.example/reftrn?j=1&v=224");
			form.setContent("trainNumber="+trainNo+"&status="+response);
			response = form.submitIRI();
            MyOtherUtils.myLog("STRINGRESPONSE: "+response);
			System.gc();
		} catch (Exception e) {
			response = "Captcha";
		}
		return response;
	}

    /**
     * Flags a response that begins with "(function()", which is a script page rather than train
     * data.
     */
    public static final Pattern CAPTCHA2 = Pattern.compile("^\\(function\\(\\)",Pattern.CASE_INSENSITIVE);
    public static final Pattern QVAL1 = Pattern.compile("name\\s*=\\s*\"(\\p{Alnum}{10})\"\\s+value\\s*=\\s*\"(\\p{Alnum}{10})\"",Pattern.CASE_INSENSITIVE);

}
