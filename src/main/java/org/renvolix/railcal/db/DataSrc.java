/*
 * A content provider that answers rail-data URIs from local cache helpers and, on a cache miss,
 * fetches from the server through a background service before answering. Each path segment maps
 * through uriMatcher to a code, and query or update switches on that code, reading all parameters
 * by position from selectionArgs. A fetch puts a StringBuilder in the receiver's map under a
 * sequence number and starts a service with that number. The calling thread then blocks in await
 * until onReceive has added the last broadcast chunk. The reply is then stored through a helper
 * and the cache is read again. onCreate must run first, because it registers the receiver that
 * every fetch waits on.
 */
package org.renvolix.railcal.db;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.renvolix.railcal.Manifest;
import org.renvolix.railcal.services.GetIRIService;
import org.renvolix.railcal.services.PNRService;
import org.renvolix.railcal.services.PostIRIService;
import org.renvolix.railcal.services.StatService;
import org.renvolix.railcal.utilities.GetNet;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class DataSrc extends ContentProvider {
	/**
	 * The authority registered with uriMatcher; PROVIDER_NAME adds the content scheme and is used
	 * to build the URIs for the nested queries in TRAINAVCAL.
	 */
	public static final String PROVIDER_NAME0 = "org.renvolix.railcal.datasrc";
	public static final String PROVIDER_NAME = "content://" + PROVIDER_NAME0;

	/**
	 * Match codes, one per path segment; a code can mean different things in query and update,
	 * e.g. TRIPPOST posts JSON in update but stores trip coordinates in query.
	 */
	static final int SGSTATIONS = 1;
	static final int SGTRAINS = 2;
	static final int SRHHIST = 3;
	static final int SRHHISTCLR = 4;
	static final int TRNHIST = 5;
	static final int TRNHISTCLR = 6;
	static final int PNRHIST = 7;
	static final int PNRHISTCLR = 8;
	static final int AVCAL = 9;
	static final int AVCALUPDATE = 10;
	static final int TRAINAVCAL = 11;
	static final int TRAINAVCALUPDATE = 12;
	static final int TRAIN = 13;
	static final int TRAINTT = 14;
	static final int TRAINSTAT = 15;
	static final int PNRSTAT = 17;
	static final int PNRPRED = 18;
	static final int PNRQ = 19;
	static final int PNRUPDATE = 20;
	static final int URLQ = 21;
	static final int URLQREMOVE = 22;
	static final int URLQUPDATE = 23;
	static final int FORUM = 24;
	static final int BLOG = 25;
	static final int BLOGREAD = 26;
	static final int BLOGUPDATE = 27;
	static final int LOGIN = 28;
	static final int FBLOGIN = 29;
	static final int FORUMTABS = 30;
	static final int BLOGRATE = 31;
	static final int BLOGPOST = 32;
	static final int TRIPPOST = 33;
	static final int PREF = 34;
	static final int PREFINT = 35;
	static final int KEYVALUE = 36;

	static final UriMatcher uriMatcher;
	/**
	 * Copied into each fetch's bundle and incremented after it, but startService overwrites that
	 * bundle value with the receiver's own counter, so replies carry mNextSeq numbers.
	 */
	static int sContentSeq;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME0, "sgstations", SGSTATIONS);
		uriMatcher.addURI(PROVIDER_NAME0, "sgtrains", SGTRAINS);
		uriMatcher.addURI(PROVIDER_NAME0, "srhhist", SRHHIST);
		uriMatcher.addURI(PROVIDER_NAME0, "srhhistclr", SRHHISTCLR);
		uriMatcher.addURI(PROVIDER_NAME0, "trnhist", TRNHIST);
		uriMatcher.addURI(PROVIDER_NAME0, "trnhistclr", TRNHISTCLR);
		uriMatcher.addURI(PROVIDER_NAME0, "pnrhist", PNRHIST);
		uriMatcher.addURI(PROVIDER_NAME0, "pnrhistclr", PNRHISTCLR);
		uriMatcher.addURI(PROVIDER_NAME0, "avcal", AVCAL);
		uriMatcher.addURI(PROVIDER_NAME0, "avcalupdate", AVCALUPDATE);
		uriMatcher.addURI(PROVIDER_NAME0, "trainavcal", TRAINAVCAL);
		uriMatcher.addURI(PROVIDER_NAME0, "trainavcalupdate", TRAINAVCALUPDATE);
		uriMatcher.addURI(PROVIDER_NAME0, "train", TRAIN);
		uriMatcher.addURI(PROVIDER_NAME0, "traintt", TRAINTT);
		uriMatcher.addURI(PROVIDER_NAME0, "trainstat", TRAINSTAT);
		uriMatcher.addURI(PROVIDER_NAME0, "pnrstat", PNRSTAT);
		uriMatcher.addURI(PROVIDER_NAME0, "pnrpred", PNRPRED);
		uriMatcher.addURI(PROVIDER_NAME0, "pnrq", PNRQ);
		uriMatcher.addURI(PROVIDER_NAME0, "pnrupdate", PNRUPDATE);
		uriMatcher.addURI(PROVIDER_NAME0, "urlq", URLQ);
		uriMatcher.addURI(PROVIDER_NAME0, "urlqremove", URLQREMOVE);
		uriMatcher.addURI(PROVIDER_NAME0, "urlqupdate", URLQUPDATE);
		uriMatcher.addURI(PROVIDER_NAME0, "forum", FORUM);
		uriMatcher.addURI(PROVIDER_NAME0, "blog", BLOG);
		uriMatcher.addURI(PROVIDER_NAME0, "blogread", BLOGREAD);
		uriMatcher.addURI(PROVIDER_NAME0, "blogupdate", BLOGUPDATE);
		uriMatcher.addURI(PROVIDER_NAME0, "login", LOGIN);
		uriMatcher.addURI(PROVIDER_NAME0, "fblogin", FBLOGIN);
		uriMatcher.addURI(PROVIDER_NAME0, "forumtabs", FORUMTABS);
		uriMatcher.addURI(PROVIDER_NAME0, "blograte", BLOGRATE);
		uriMatcher.addURI(PROVIDER_NAME0, "blogpost", BLOGPOST);
		uriMatcher.addURI(PROVIDER_NAME0, "trippost", TRIPPOST);
		uriMatcher.addURI(PROVIDER_NAME0, "pref", PREF);
		uriMatcher.addURI(PROVIDER_NAME0, "prefint", PREFINT);
		uriMatcher.addURI(PROVIDER_NAME0, "keyvalue", KEYVALUE);
		sContentSeq = 0;
	}

	MyBroadcastReceiver mReceiver;

	/* Override functions */

	@Override
	public boolean onCreate() {
		mReceiver = new MyBroadcastReceiver(); 
		// Replies arrive as broadcasts with action "data", and only from senders holding the app
		// permission; every fetch sets "intentfilter" to "data" to match this filter.
		getContext().registerReceiver(mReceiver, new IntentFilter("data"), Manifest.permission.iriperm, null);
		// Constructing Base is relied on to set the three static database handles that query
		// checks before each request.
		new Base(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection and sortOrder are ignored; every parameter is passed by position
		// in selectionArgs.
		return query(uri, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Insert and delete change nothing: insert returns null and delete reports zero rows, so all
	 * writes go through update.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * update reads only selectionArgs, so empty values and selection are enough here.
	 */
	public int update(Uri uri, String[] selectionArgs) {
		return update(uri, new ContentValues(), "", selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns 0 in every case except a TRIPPOST that was queued. Arguments are positional; for
		// example URLQUPDATE with ["3","1","x"] calls UrlQ.update(3, 1, "x"). A non-numeric
		// argument throws NumberFormatException from Integer.parseInt, and nothing here catches
		// it.
		switch (uriMatcher.match(uri)) {
		case URLQUPDATE:
			UrlQ.update(Integer.parseInt(selectionArgs[0]), Integer.parseInt(selectionArgs[1]), selectionArgs[2]);
			break;
		case URLQREMOVE:
			UrlQ.remove(Integer.parseInt(selectionArgs[0]), Integer.parseInt(selectionArgs[1]));
			break;
		case BLOGUPDATE:
			Forum.update(selectionArgs[0]);
			break;
		case BLOGREAD:
			Forum.runQueryBlogRead(MyOtherUtils.myTrimInt(selectionArgs[0]));
			break;
		case BLOGRATE:
			// Queues a form-encoded body built from three arguments, in this order: blog id, reply
			// number, type.
			UrlQ.add(1, "http://app.example/br", "j=1&v=224&BlogID=" + selectionArgs[0] + "&ReplyNum=" + selectionArgs[1] + "&Type=" + selectionArgs[2]);
			break;
		case BLOGPOST:
			try {
				// Parsing and then re-serialising means only text that parses as JSON is queued;
				// text that fails to parse is logged and nothing is queued.
				JSONObject o = new JSONObject(selectionArgs[0]);
				UrlQ.add(2, "http://app.example/bp", o.toString());
			} catch (Exception e) {
				MyOtherUtils.myLogE(e);
			}
			break;
		case TRIPPOST:
			try {
				UrlQ.add(2, "http://app.example/bp", new JSONObject(selectionArgs[0]).toString());
				// This is the only path in update that returns 1; a parse failure falls through
				// and returns 0.
				return 1;
			} catch (Exception e) {
				MyOtherUtils.myLogE(e);
			}
			break;
		case PREF:
			// This is the same preferences file that query's PREF and PREFINT read from; commit
			// writes it synchronously before update returns.
			SharedPreferences.Editor editor = getContext().getSharedPreferences("org.renvolix.railcal", Context.MODE_PRIVATE).edit();
			editor.putString(selectionArgs[0], MyOtherUtils.myTrim(selectionArgs[1]));
			editor.commit();
			break;
		case PREFINT:
			SharedPreferences.Editor editor1 = getContext().getSharedPreferences("org.renvolix.railcal", Context.MODE_PRIVATE).edit();
			editor1.putInt(selectionArgs[0], MyOtherUtils.myTrimInt(selectionArgs[1]));
			editor1.commit();
			break;
		case KEYVALUE:
			KeyValue.update(selectionArgs[0], selectionArgs[1]);
			break;
		default:
			break;
		}

		return 0;
	}

	/* My functions */

	public Cursor query(Uri uri, String[] selectionArgs) {
		/* Checking if databases exist */
		if (Base.sSGDb == null || Base.sHistDb == null || Base.sMainDb == null) {
			// If any of the three handles is null, Base is constructed once more; if a handle is
			// still null, the query returns null.
			new Base(getContext());
			if (Base.sSGDb == null || Base.sHistDb == null || Base.sMainDb == null)
				return null;
		}

		// Every URI needs a non-empty first argument, including the ones whose helper ignores it
		// (SRHHIST, TRNHIST, PNRQ, URLQ), so callers must pass a placeholder for those.
		if (selectionArgs == null || selectionArgs.length == 0 || TextUtils.isEmpty(selectionArgs[0])) return null;

		Cursor c = null;
		switch (uriMatcher.match(uri)) {
		case SGSTATIONS:
			c = SGStations.runQuery(selectionArgs[0]);
			break;
		case SGTRAINS:
			c = SGTrains.runQuery(selectionArgs[0]);
			break;
		case SRHHIST:
			c = SrhHist.runQuery();
			break;
		case SRHHISTCLR:
			c = SrhHist.clear();
			break;
		case TRNHIST:
			c = TrnHist.runQuery();
			break;
		case TRNHISTCLR:
			c = TrnHist.clear();
			break;
		case PNRHIST:
			// A first argument of "0" gives the spinner form; any other value gives the listing
			// form.
			if (selectionArgs[0].equals("0")) {
				c = PNR.runQueryForSpinner();
			} else {
				c = PNR.runQueryForListing();
			}
			break;
		case PNRHISTCLR:
			c = PNR.clear(Long.parseLong(selectionArgs[0]));
			break;
		case AVCAL:
			// Expects six arguments: from, through and to station IDs, page number, filter ID and
			// a flag that forbids a fetch when nonzero.
			int fromStnID = Integer.parseInt(selectionArgs[0]);
			int thruStnID = Integer.parseInt(selectionArgs[1]);
			int toStnID = Integer.parseInt(selectionArgs[2]);
			int numPage = MyOtherUtils.myTrimInt(selectionArgs[3]);
			int filterID = MyOtherUtils.myTrimInt(selectionArgs[4]);;
			int onlyFromCache = MyOtherUtils.myTrimInt(selectionArgs[5]);;

			boolean apponline = false;
			// When APP_ONLINESTATUS is 0, apponline is true: the helper gets 1 as its last
			// argument and no network request is made.
			if (GetNet.getPrefInt(getContext(), "APP_ONLINESTATUS", 0) == 0) apponline = true;			

			c = AvCal.runQuery(fromStnID, thruStnID, toStnID, numPage, filterID, apponline ? 1 : 0);
			// A fetch happens only for page 0, filter 0 and a zero cache-only flag, and only when
			// the cache returned nothing.
			if (!apponline && numPage == 0 && filterID == 0 && onlyFromCache == 0 && c == null) {
				/* If not available in Cache, fetch from server */
				String url = "http://app.example/avblcal/" + fromStnID + "/" + toStnID + "?j=1&via=" + thruStnID + "&v=224";
				Bundle extras = new Bundle();
				extras.putInt("FilterID", filterID);
				extras.putString("url", url);
				extras.putString("intentfilter", "data");
				extras.putInt("ContentSeq", sContentSeq);

				StringBuilder content = new StringBuilder();
				Intent intent = new Intent(getContext(), GetIRIService.class);
				intent.putExtra("args", extras);
				mReceiver.startService(sContentSeq++, content, intent);

				try {
					// Blocks this binder thread until the last chunk arrives. If the wait is
					// interrupted, whatever content has arrived so far is still passed to
					// updateTT.
					mReceiver.await(content);
				} catch (Exception e) {}

				AvCal.updateTT(fromStnID, thruStnID, toStnID, content.toString());
				// The query is read again with filter 0 and 1 as the last argument, so the answer
				// comes from the data just stored.
				c = AvCal.runQuery(fromStnID, thruStnID, toStnID, numPage, 0, 1);
			}
			break;
		case AVCALUPDATE:
			AvCal.update(Integer.parseInt(selectionArgs[0]), Integer.parseInt(selectionArgs[1]), Integer.parseInt(selectionArgs[2]), MyOtherUtils.myTrimInt(selectionArgs[3]), selectionArgs[4], selectionArgs[5]);
			c = null;
			break;
		case TRAINAVCAL:
			int trainID = Integer.parseInt(selectionArgs[0]);
			int srcID = Integer.parseInt(selectionArgs[1]);
			int destID = Integer.parseInt(selectionArgs[2]);

			// Either endpoint being 0 means the whole train, so both are zeroed together.
			if (srcID == 0 || destID == 0) {
				srcID = 0;
				destID = 0;
			} else {
				/* Check if info exists in app cache */
				Cursor cached = query(Uri.parse(PROVIDER_NAME+"/trainavcal"), null, "1", new String[]{String.valueOf(trainID), String.valueOf(0), String.valueOf(0), String.valueOf(0)}, null);
				if (cached != null) cached.close();
			}

			/* Check if info exists in app cache */
			Cursor cachedTrain = query(Uri.parse(PROVIDER_NAME+"/train"), null, "1", new String[]{String.valueOf(trainID), String.valueOf(srcID), String.valueOf(destID), String.valueOf(0)}, null);
			if (cachedTrain != null) cachedTrain.close();

			boolean apponline1 = false;
			if (GetNet.getPrefInt(getContext(), "APP_ONLINESTATUS", 0) == 0) apponline1 = true;

			if (apponline1) {
				c = TrainAvCal.runQuery(trainID, srcID, destID, 1);
			} else {
				c = TrainAvCal.runQuery(trainID, srcID, destID, 0);
				if (c == null) {
					String url = "http://app.example/train/avblcal/" + trainID + "/" + srcID + "/" + destID + "?j=1&v=224";
					Bundle extras = new Bundle();
					extras.putString("url", url);
					extras.putString("intentfilter", "data");
					extras.putInt("ContentSeq", sContentSeq);

					StringBuilder content = new StringBuilder();
					Intent intent = new Intent(getContext(), GetIRIService.class);
					intent.putExtra("args", extras);
					mReceiver.startService(sContentSeq++, content, intent);

					try {
						mReceiver.await(content);
					} catch (Exception e) {}

					// The reply is stored by train only and read back with endpoints 0/0, not the
					// requested src and dest.
					TrainAvCal.updateTT(trainID, content.toString());
					c = TrainAvCal.runQuery(trainID, 0, 0, 1);
				}
			}
			break;
		case TRAINAVCALUPDATE:
			TrainAvCal.update(Integer.parseInt(selectionArgs[0]), Integer.parseInt(selectionArgs[1]), Integer.parseInt(selectionArgs[2]), selectionArgs[3], MyOtherUtils.myTrimInt(selectionArgs[4]));
			c = null;
			break;
		case TRAIN:
			int trainID1 = Integer.parseInt(selectionArgs[0]);
			int srcID1 = Integer.parseInt(selectionArgs[1]);
			int destID1 = Integer.parseInt(selectionArgs[2]);

			boolean apponline2 = false;
			if (GetNet.getPrefInt(getContext(), "APP_ONLINESTATUS", 0) == 0) apponline2 = true;

			c = Train.runQuery(trainID1, srcID1, destID1, apponline2 ? 1 : 0);
			// Like AVCAL, the server is asked only when APP_ONLINESTATUS is nonzero and the cache
			// returned nothing.
			if (!apponline2 && c == null) {
				/* Not present in cache; fetch from server */
				String url = "http://app.example/train/" + trainID1 + "/" + srcID1 + "/" + destID1 + "?j=1&v=224";
				Bundle extras = new Bundle();
				extras.putString("url", url);
				extras.putString("intentfilter", "data");
				extras.putInt("ContentSeq", sContentSeq);

				StringBuilder content = new StringBuilder();
				Intent intent = new Intent(getContext(), GetIRIService.class);
				intent.putExtra("args", extras);
				mReceiver.startService(sContentSeq++, content, intent);

				try {
					mReceiver.await(content);
				} catch (Exception e) {}

				Train.update(trainID1, srcID1, destID1, content.toString());
				c = Train.runQuery(trainID1, srcID1, destID1, 1);
			}
			break;
		case TRAINTT:
			int trainID2 = Integer.parseInt(selectionArgs[0]);
			int srcID2 = Integer.parseInt(selectionArgs[1]);
			int destID2 = Integer.parseInt(selectionArgs[2]);

			c = TrainTT.runQuery(trainID2, srcID2, destID2);
			break;
		case TRAINSTAT:
			int trainID3 = Integer.parseInt(selectionArgs[0]);

			// Arguments are train ID, train number and trnD. A zero APP_ONLINESTATUS or a zero
			// trnD answers from local data without a fetch.
			if (GetNet.getPrefInt(getContext(), "APP_ONLINESTATUS", 0) == 0) return TrainStat.runQuery(trainID3);

			String trainNumber = selectionArgs[1];
			int trnD = Integer.parseInt(selectionArgs[2]);

			{
				if (trnD == 0) return TrainStat.runQuery(trainID3);

				/* Fetch from server */
				Bundle extras = new Bundle();
				extras.putString("intentfilter", "data");
				extras.putInt("ContentSeq", sContentSeq);
				// StatService gets the train ID and number instead of a URL.
				extras.putInt("trainID", trainID3);
				extras.putString("trainNumber", trainNumber);

				StringBuilder response = new StringBuilder();
				Intent intent = new Intent(getContext(), StatService.class);
				intent.putExtra("args", extras);
				mReceiver.startService(sContentSeq++, response, intent);

				try {
					mReceiver.await(response);
				} catch (Exception e) {}

				try {
					JSONObject jO = new JSONObject(response.toString());
					// A reply with an "error" key comes back as a one-row cursor whose "status"
					// column holds the whole JSON; any other reply is stored through
					// TrainStat.update. If the reply cannot be parsed, c stays null and the query
					// returns null.
					if (jO.has("error")) {
						/* Error */
						MatrixCursor mc = new MatrixCursor(new String[]{"status"});
						mc.addRow(new String[]{jO.toString()});
						c = mc;
					} else {
						c = TrainStat.update(trainID3, response.toString());
					}
				} catch (Exception e) {}
			}

			if (c == null) return null;
			break;
		case PNRSTAT:
			long pnrnumber = Long.parseLong(selectionArgs[0]);
			int onlyFromCache2 = Integer.parseInt(selectionArgs[1]);

			// A second argument of 0 tries the cache first; any other value always fetches through
			// PNRService.
			if (onlyFromCache2 == 0) c = PNR.runQueryStat(pnrnumber);
			if (c == null) {
				/* Fetch from server */
				Bundle extras = new Bundle();
				extras.putString("intentfilter", "data");
				extras.putInt("ContentSeq", sContentSeq);
				extras.putLong("pnrNumber", pnrnumber);

				StringBuilder response = new StringBuilder();
				Intent intent = new Intent(getContext(), PNRService.class);
				intent.putExtra("args", extras);
				mReceiver.startService(sContentSeq++, response, intent);

				try {
					mReceiver.await(response);
				} catch (Exception e) {}

				try {
					JSONObject jO = new JSONObject(response.toString());
					// Errors come back in a "content" column, not TRAINSTAT's "status". On success
					// this method does not store the reply itself; it reads PNR.runQueryStat
					// again.
					if (jO.has("error")) {
						/* Error */
						MatrixCursor mc = new MatrixCursor(new String[]{"content"});
						mc.addRow(new String[]{jO.toString()});
						c = mc;
					} else {
						c = PNR.runQueryStat(pnrnumber);
					}
				} catch (Exception e) {}
			}

			if (c == null) return null;
			break;
		case PNRPRED:
			long pnrnumber1 = Long.parseLong(selectionArgs[0]);
			int onlyFromCache3 = Integer.parseInt(selectionArgs[1]);

			// Same cache-or-fetch choice as PNRSTAT, but the reply is fetched by URL and stored
			// here through PNR.update before it is read again.
			if (onlyFromCache3 == 0) c = PNR.runQueryPred(pnrnumber1);
			if (c == null) {
				String url = "http://app.example/pnr/update?j=1&p=" + pnrnumber1 + "&v=224";
				Bundle extras = new Bundle();
				extras.putString("url", url);
				extras.putString("intentfilter", "data");
				extras.putInt("ContentSeq", sContentSeq);

				StringBuilder content = new StringBuilder();
				Intent intent = new Intent(getContext(), GetIRIService.class);
				intent.putExtra("args", extras);
				mReceiver.startService(sContentSeq++, content, intent);

				try {
					mReceiver.await(content);
				} catch (Exception e) {}

				PNR.update(pnrnumber1, content.toString());
				c = PNR.runQueryPred(pnrnumber1);
			}
			break;
		case PNRQ:
			c = PNR.runQueryQ();
			break;
		case PNRUPDATE:
			// Stores the given reply text for the PNR number and returns whatever cursor
			// PNR.update produces.
			c = PNR.update(Long.parseLong(selectionArgs[0]), selectionArgs[1]);
			break;
		case URLQ:
			c = UrlQ.runQuery();
			break;
		case URLQREMOVE:
			// URLQREMOVE is handled the same way through query and through update.
			UrlQ.remove(Integer.parseInt(selectionArgs[0]), Integer.parseInt(selectionArgs[1]));
			c = null;
			break;
		case FORUM:
			c = Forum.runQuery(MyOtherUtils.myTrimInt(selectionArgs[0]));
			break;
		case BLOG:
			c = Forum.runQueryBlog(MyOtherUtils.myTrimInt(selectionArgs[0]));
			break;
		case BLOGREAD:
			c = Forum.runQueryBlogRead(MyOtherUtils.myTrimInt(selectionArgs[0]));
			break;
		case FORUMTABS:
			/* Checking if the user is authenticated */
			if (GetNet.getPrefInt(getContext(), "Auth", 0) == 0) return null;

			/* Getting cached forum tabs */
			c = Forum.getTabs();
			// If there are no cached tabs, nothing is fetched and null is returned.
			if (c != null) {
				try {
					c.moveToFirst();
					// NumPosts is read from the first row of the cached tabs. Arguments are page,
					// filter ID and a change-filter flag, where 1 forces a fetch.
					int numPP = c.getInt(c.getColumnIndex("NumPosts"));
					int newFilterID = MyOtherUtils.myTrimInt(selectionArgs[1]);
					boolean changeFilter = (MyOtherUtils.myTrimInt(selectionArgs[2]) == 1);

					int p = 0;
					if (newFilterID == 1) {
						// For filter 1, p is the last recorded update time in seconds. It defaults
						// to one day before now: with t = 1700000000, p = 1699913600.
						p = GetNet.getPrefInt(getContext(), "PubPrevUpdatedOnNum", 0);
						if (p == 0) {
							long t = new Date().getTime() / 1000;
							p = (int) t - 86400;
						}
						Forum.purgeOldPosts();
					}
					if (numPP == 0 || changeFilter) {
						/* Getting forum tabs from server */
						String url = "http://app.example/blog?j=1&page=" + selectionArgs[0] + "&pub=" + newFilterID + "&p=" + p + "&v=224";
						Bundle extras = new Bundle();
						extras.putString("url", url);
						extras.putString("intentfilter", "data");
						extras.putInt("ContentSeq", sContentSeq);

						StringBuilder response = new StringBuilder();
						Intent intent = new Intent(getContext(), GetIRIService.class);
						intent.putExtra("args", extras);
						mReceiver.startService(sContentSeq++, response, intent);

						try {
							mReceiver.await(response);
						} catch (Exception e) {}

						/* Caching and returning new forum tabs */
						JSONObject o = new JSONObject(response.toString());
						// A nonzero Error closes the cached cursor, and the break leaves the
						// switch with c null.
						if (o.getInt("Error") != 0) {
							c.close();
							c = null;
							break;
						}

						// The current time in seconds is recorded only after a successful filter-1
						// fetch, and the next filter-1 request sends it as p.
						if (newFilterID == 1) {
							long t = new Date().getTime() / 1000;
							GetNet.setPrefInt(getContext(), "PubPrevUpdatedOnNum", (int) t);
						}

						Forum.update(response.toString());
						c.close();
						c = Forum.getTabs();
					}
				} catch (Exception e) {
					// Any failure here, such as a missing column or an unparsable reply, is logged
					// and c is returned as it stands, which may still be the cached cursor.
					MyOtherUtils.myLogE(e);
				}
			}
			break;
		case LOGIN:
			String email = MyOtherUtils.myTrim(selectionArgs[0]);
			// Empty arguments fall back to the stored credentials, so a login can be repeated with
			// blank arguments.
			if (email.isEmpty()) email = GetNet.getPref(getContext(), "email", "");

			String pwd = MyOtherUtils.myTrim(selectionArgs[1]);
			if (pwd.isEmpty()) pwd = GetNet.getPref(getContext(), "pwd", "");

			Intent intent1 = new Intent(getContext(), PostIRIService.class);
			Bundle extras = new Bundle();
			extras.putString("intentfilter", "data");
			extras.putString("url", "https://app.example/login");
			extras.putInt("ContentSeq", sContentSeq);
			extras.putString("func", "login");
			// Both values are URL-encoded and sent as a form body through PostIRIService.
			extras.putString("params", "j=1&e=" + Uri.encode(email) + "&p=" + Uri.encode(pwd));
			intent1.putExtra("args", extras);

			StringBuilder response = new StringBuilder();
			mReceiver.startService(sContentSeq++, response, intent1);

			try {
				mReceiver.await(response);

				JSONObject jO = new JSONObject(response.toString());
				// The credentials and Auth are stored only on Error 0; any failure leaves the
				// preferences unchanged.
				if (jO.getInt("Error") == 0) {                            
					GetNet.setPref(getContext(), "email", email);
					GetNet.setPref(getContext(), "pwd", pwd);
					GetNet.setPrefInt(getContext(), "Auth", 1);
				}
			} catch (Exception e) {}

			// The query returns null either way, so callers learn the outcome from the Auth
			// preference.
			c = null;
			break;
		case FBLOGIN:
			String authCode = MyOtherUtils.myTrim(selectionArgs[0]);

			intent1 = new Intent(getContext(), GetIRIService.class);
			extras = new Bundle();
			extras.putString("intentfilter", "data");
			extras.putString("url", "http://app.example/fblogin");
			extras.putInt("ContentSeq", sContentSeq);
			extras.putString("func", "fblogin");
			// The auth code goes through GetIRIService with "params" and "func", and only Auth is
			// stored on success.
			extras.putString("params", "j=1&a=" + authCode);
			intent1.putExtra("args", extras);

			response = new StringBuilder();
			mReceiver.startService(sContentSeq++, response, intent1);

			try {
				mReceiver.await(response);

				JSONObject jO = new JSONObject(response.toString());
				if (jO.getInt("Error") == 0) {                            
					GetNet.setPrefInt(getContext(), "Auth", 1);
				}
			} catch (Exception e) {}

			c = null;
			break;
		case TRIPPOST:
			/* DB operation */
			TrainTT.updateTripLatLng(Integer.parseInt(selectionArgs[0]), MyOtherUtils.myTrimInt(selectionArgs[1]), MyOtherUtils.myTrimInt(selectionArgs[2]));
			return null;
		case PREF:
			SharedPreferences pref = getContext().getSharedPreferences("org.renvolix.railcal", Context.MODE_PRIVATE);
			MatrixCursor prefCursor = new MatrixCursor(new String[]{"retVal"});
			// Returns one row with a single "retVal" column, using the second argument as the
			// default when the key is absent.
			prefCursor.addRow(new String[]{pref.getString(selectionArgs[0], selectionArgs[1])});
			c = prefCursor;
			break;
		case PREFINT:
			SharedPreferences pr = getContext().getSharedPreferences("org.renvolix.railcal", Context.MODE_PRIVATE);
			MatrixCursor prefIntCursor = new MatrixCursor(new String[]{"retVal"});
			// The default is parsed with myTrimInt before it is used.
			prefIntCursor.addRow(new Integer[]{pr.getInt(selectionArgs[0], MyOtherUtils.myTrimInt(selectionArgs[1]))});
			c = prefIntCursor;
			break;
		case KEYVALUE:
			c = KeyValue.runQuery(selectionArgs[0]);
			break;
		default:
			c = null;
			break;
		}

		return c;
	}

	/* Subclasses */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Maps each in-flight request's sequence number to its reply buffer; an entry stays
		 * present until the last chunk arrives, and await depends on this.
		 */
		Map<Integer, StringBuilder> mHashMap;

		MyBroadcastReceiver() {
			// Wrapped because binder threads register and await while broadcasts remove entries on
			// the main thread.
			mHashMap = Collections.synchronizedMap(new HashMap<Integer, StringBuilder>());
		}

		/**
		 * Incremented only while holding mHashMap's lock, so concurrent queries get distinct
		 * numbers starting from 0.
		 */
		int mNextSeq;

		public void startService(int ContentSeq, StringBuilder content, Intent intent) {
			// Loaders query on several threads at once, so each request takes its own number here.
			synchronized (mHashMap) {
				// The ContentSeq parameter is replaced, so the value callers pass has no effect on
				// the number used.
				ContentSeq = mNextSeq++;
				intent.getBundleExtra("args").putInt("ContentSeq", ContentSeq);
				// The buffer is registered before the service starts, so a reply cannot arrive
				// before its entry exists.
				mHashMap.put(ContentSeq, content);
			}
			getContext().startService(intent);
		}

		/** Waits until the last chunk of the reply has come in; a reply that comes before the wait is not lost. */
		public void await(StringBuilder content) throws InterruptedException {
			// Both the check and the wait hold the buffer's lock, and onReceive removes the entry
			// and notifies under the same lock, so a wakeup cannot slip between them.
			// StringBuilder keeps identity equality, so containsValue finds exactly this buffer.
			// The loop also absorbs spurious wakeups.
			synchronized (content) {
				while (mHashMap.containsValue(content)) content.wait();
			}
		}

		@Override
		public void onReceive(Context c, Intent intent) {
			Bundle extras = intent.getExtras();

			// A missing ContentSeq reads as 0. A number with no entry, such as one whose reply
			// already finished, is ignored.
			int ContentSeq = extras.getInt("ContentSeq");
			StringBuilder content = mHashMap.get(ContentSeq);
			if (content == null) return;
			synchronized (content) {
				// Chunks are added in arrival order. For example, "ab" with more=true and then
				// "cd" with more=false leaves "abcd" and releases the waiter.
				content.append(extras.getString("result"));
				// A missing "more" extra reads as false and ends the reply.
				boolean more = extras.getBoolean("more");

				if (!more) {
					mHashMap.remove(ContentSeq);
					// notify is enough because each buffer belongs to one query call and only that
					// thread waits on it.
					content.notify();
				}
			}
		}
	}
}
