/*
 * Each request is checked against the saved online flag, posted as a form built from args, and the
 * reply page is turned into JSON by parse. Every request ends in exactly one broadcast carrying
 * all of args plus a result string: either the subRows object or the {"error":1,...} object built
 * by error. parse and token are static and depend only on their inputs, so the subclasses share
 * them unchanged.
 */
package org.renvolix.railcal.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyUrlFormSubmit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the seat availability of one train leg, class, quota and date (plus the days after it
 * that the reply covers) and broadcasts it on "abcd" as {"error":0,"subRows":[{seq, classAvl}]}.
 * AvblService1..9 are the same service under other names, so that several queues run at once.
 */
public class AvblService0 extends IntentService {
    /**
     * Matches one date row of the reply: groups 1 to 3 are day, month and year, and group 4 is the
     * status text.
     */
    static final Pattern sPtnRow = Pattern.compile("<tr><td>(\\d\\d)-(\\d\\d)-(\\d{4})</td><td>(.*?)</td></tr>");
    /**
     * Anchored at both ends, so find only succeeds when the whole trimmed status is a code
     * followed by a number.
     */
    static final Pattern sPtnStatus = Pattern.compile("^(WL|RAC|AVAILABLE) (\\d+)$");
    /**
     * A code's index becomes the leading status digit. Index 0 is empty so the real codes start at
     * 1.
     */
    static final String[] sCodes = {"", "WL", "RAC", "AVAILABLE"};
    static final String[] sNAs = {"REGRET", "NOT AVAILABLE", "DEPARTED", "CHART PREPARED"};

    public AvblService0() {
        super("AvblService0");
    }

    public AvblService0(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle args = intent.getBundleExtra("args");
        String result;
        try {
            // Offline is answered at once with an error result, with no request made.
            if (GetNet.getPrefInt(this, "APP_ONLINESTATUS", 0) != 1) {
                result = error("No network connection.");
            } else {
                MyUrlFormSubmit form = new MyUrlFormSubmit("http://www.indianrail.gov.in/avail/query");
                form.setContent("trainNo=" + args.getString("trainNumber") + "&trainType=" + args.getString("shortType")
                        + "&from=" + args.getString("fromStationCode") + "&to=" + args.getString("toStationCode")
                        + "&cls=" + args.getString("avlClass") + "&quota=" + args.getString("quota")
                        + "&day=" + args.getString("thisDate") + "&month=" + args.getString("thisMonth"));
                result = parse(form.submitIR(), args);
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString(), e);
            result = error("Could not fetch availability.");
        }
        Intent txtIntent = new Intent("abcd");
        // Echoing all of args lets the receiver tell which leg, class and date this answer belongs
        // to.
        txtIntent.putExtras(args);
        txtIntent.putExtra("result", result);
        sendBroadcast(txtIntent, Manifest.permission.iriperm);
    }

    /** Turns the reply's table rows into one subRow per date, with the status at the class's position. */
    static String parse(String page, Bundle args) throws Exception {
        if (!page.contains("table_border")) {
            // A page without the table is treated as an error. An empty page or "-3" gets the
            // generic message; any other page text is passed on as the message.
            return error(page.isEmpty() || page.equals("-3") ? "Could not fetch availability." : page);
        }
        String[] classes = args.getString("classCodes").split(":");
        String avlClass = args.getString("avlClass");
        // The calendar is cleared and set in UTC, so each row yields an exact midnight and the
        // division below has no time-of-day remainder.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        JSONArray subRows = new JSONArray();
        Matcher m = sPtnRow.matcher(page);
        while (m.find()) {
            cal.clear();
            cal.set(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(1)));
            // Milliseconds divided by 100000 counts 100-second units, and a day is 864 of them, so
            // seq is the day offset from firstDateVal, which must be in the same units. For
            // example, a row 2 days after that day gives 1728 / 864 = 2.
            int seq = (int) ((cal.getTimeInMillis() / 100000L - args.getInt("firstDateVal")) / 864);
            String token = token(m.group(4).trim());
            // Rows dated before firstDateVal and statuses token does not know are dropped, not
            // sent as empty.
            if (seq < 0 || token == null) continue;
            StringBuilder classAvl = new StringBuilder();
            for (int k = 0; k < classes.length; ++k) {
                if (k > 0) classAvl.append('!');
                // One field per class in classCodes order, with "00" for every class but the one
                // asked. For example, classCodes "SL:3A:2A", avlClass "3A" and token "112" give
                // "00!112!00".
                classAvl.append(classes[k].equals(avlClass) ? token : "00");
            }
            subRows.put(new JSONObject().put("seq", seq).put("classAvl", classAvl.toString()));
        }
        return new JSONObject().put("error", 0).put("subRows", subRows).toString();
    }

    /** Status digit and number as the calendar reads them; null for a date without a status. */
    static String token(String status) {
        Matcher m = sPtnStatus.matcher(status);
        if (m.find()) {
            for (int i = 1; i < sCodes.length; ++i) {
                // For example, "WL 12" gives "112", "RAC 3" gives "23" and "AVAILABLE 40" gives
                // "340".
                if (sCodes[i].equals(m.group(1))) return i + m.group(2);
            }
        }
        for (int i = 0; i < sNAs.length; ++i) {
            // Statuses without a number map to "4" followed by a negative index: REGRET gives
            // "4-3", NOT AVAILABLE "4-4", DEPARTED "4-5" and CHART PREPARED "4-6".
            if (sNAs[i].equals(status)) return "4" + (-3 - i);
        }
        return null;
    }

    static String error(String message) {
        // JSONObject.quote escapes the message, so page text with quotes still yields valid JSON.
        return "{\"error\":1,\"message\":" + JSONObject.quote(message) + "}";
    }
}
