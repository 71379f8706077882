package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers over the PNR table in the main database. Content holds the PNR as JSON text, and
 * JourneyDateNum orders the listings.
 */
public class PNR {
	///////////////////////////////////////////////////////////////////////////
	// Execute SQLs
	
	public static Cursor runQuery(long pnrnumber) {
		try {
			SQLiteStatement stmtQuery;
			String sqlQuery;
			
			// INPUT: pnrnumber (Long)
			
			sqlQuery = "SELECT Content FROM PNR WHERE PNRNumber = ?";
			stmtQuery = Base.sMainDb.compileStatement(sqlQuery);
			Base.myBindAllArgsAsStrings(stmtQuery, new String[] {String.valueOf(pnrnumber)});
			// Throws SQLiteDoneException when no row matches, so callers get null for an unknown
			// PNR rather than an empty cursor.
			String result;
			try {
				result = stmtQuery.simpleQueryForString();
			} finally {
				stmtQuery.close();
			}

			// OUTPUT: a single "content" column holding the stored JSON
			MatrixCursor outCursor = new MatrixCursor(new String[] {"content"});
			outCursor.addRow(new String[] {result});
			return outCursor;
		} catch (SQLiteDoneException e) {
			return null;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}
	
	// clears the statusChanged and predChanged flags of a stored PNR
	// and returns the content as it was before clearing
	public static Cursor runQueryStat(long pnrnumber) {
		try {
			Cursor a;
			a = runQuery(pnrnumber);
			if(a != null) {
				a.moveToFirst();
				JSONObject joT = new JSONObject(a.getString(a.getColumnIndex("content")));
				joT.remove("statusChanged");
				joT.remove("predChanged");
				
				// If "preds" or "journeyDateNum" is missing, this throws and nothing is rewritten.
				// The caller then gets null instead of the content.
				JSONArray jaPreds = joT.getJSONArray("preds");
				for(int i=0; i < jaPreds.length(); ++i) {
					JSONObject joPred = jaPreds.getJSONObject(i);
					joPred.remove("predChanged");
					jaPreds.put(i, joPred);
				}
				joT.put("preds", jaPreds);
				
				// Rewrites the row with the flags stripped. The returned cursor still holds the
				// text read before stripping, because runQuery built it in memory.
				String sqlQuery = "INSERT OR REPLACE INTO PNR (PNRNumber, Content, JourneyDateNum) VALUES (?, ?, ?)";
				SQLiteStatement stmtQuery = Base.sMainDb.compileStatement(sqlQuery);
				Base.myBindAllArgsAsStrings(stmtQuery, new String[] {
						String.valueOf(pnrnumber),
						joT.toString(),
						joT.getString("journeyDateNum")
						});
				stmtQuery.execute();
				stmtQuery.close();
			}
			return a;
		} catch (SQLiteDoneException e) {
			return null;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}

	// same but only for the predChanged flags
	public static Cursor runQueryPred(long pnrnumber) {
		try {
			Cursor a;
			a = runQuery(pnrnumber);
			if(a != null) {
				a.moveToFirst();
				JSONObject joT = new JSONObject(a.getString(a.getColumnIndex("content")));
				// Unlike runQueryStat, this leaves the top-level statusChanged flag in place.
				joT.remove("predChanged");
			
				JSONArray jaPreds = joT.getJSONArray("preds");
				for(int i=0; i < jaPreds.length(); ++i) {
					JSONObject joPred = jaPreds.getJSONObject(i);
					joPred.remove("predChanged");
					jaPreds.put(i, joPred);
				}
				joT.put("preds", jaPreds);
				
				String sqlQuery = "INSERT OR REPLACE INTO PNR (PNRNumber, Content, JourneyDateNum) VALUES (?, ?, ?)";
				SQLiteStatement stmtQuery = Base.sMainDb.compileStatement(sqlQuery);
				Base.myBindAllArgsAsStrings(stmtQuery, new String[] {
						String.valueOf(pnrnumber),
						joT.toString(),
						joT.getString("journeyDateNum")
						});
				stmtQuery.execute();
				stmtQuery.close();				
			}
			return a;
		} catch (SQLiteDoneException e) {
			return null;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}
	
	public static Cursor runQueryForSpinner() {
		try {			
			// The two synthetic rows (_id 0 header, _id -1 clear entry) carry JourneyDateNum
			// values near the int maximum, so they sort above stored PNRs with smaller values. The
			// limit of 20 then leaves room for 18 PNRs.
			String sqlQuery = "SELECT 0 AS _id, 'PNR History' AS Content, 2147403600 AS JourneyDateNum " +
					"UNION SELECT PNRNumber AS _id, Content, JourneyDateNum FROM PNR " +
					"UNION SELECT -1 AS _id, 'CLEAR PNR History' AS Content, 2147403599 AS JourneyDateNum " +
					"ORDER BY JourneyDateNum DESC " +
					"LIMIT 0, 20";
			Cursor outCursor = Base.sMainDb.rawQuery(sqlQuery, null);
			return outCursor;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}
	
	public static Cursor runQueryForListing() {
		try {			
			String sqlQuery = "SELECT PNRNumber AS _id, Content, JourneyDateNum FROM PNR ORDER BY JourneyDateNum DESC";
			Cursor outCursor = Base.sMainDb.rawQuery(sqlQuery, null);
			return outCursor;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}

	// PNRs with a journey date from today onwards
	public static Cursor runQueryQ() {
		try {			
			String sqlQuery;
			
			// Today's date in milliseconds divided by 100000, so for example 1,700,000,000,000 ms
			// gives 17,000,000. This must use the same scale as the stored journeyDateNum.
			sqlQuery = "SELECT PNRNumber, Content FROM PNR WHERE JourneyDateNum >= " + (int) (MyISTTime.getTodaysDate().getTime()/100000L) + " ORDER BY JourneyDateNum DESC LIMIT 0, 50";
			Cursor outCursor = Base.sMainDb.rawQuery(sqlQuery, null);
			return outCursor;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}

	/**
	 * A pnrnumber of 0 deletes every stored PNR, and any other value deletes only that one. There
	 * is no try block, so SQL errors reach the caller.
	 */
	public static Cursor clear(long pnrnumber) {
		SQLiteStatement stmtQuery;
		String sqlQuery;
		
		if(pnrnumber != 0) {
			sqlQuery = "DELETE FROM PNR WHERE PNRNumber = " + pnrnumber;
			stmtQuery = Base.sMainDb.compileStatement(sqlQuery);
			stmtQuery.execute();
			stmtQuery.close();

		} else {
			sqlQuery = "DELETE FROM PNR";
			stmtQuery = Base.sMainDb.compileStatement(sqlQuery);
			stmtQuery.execute();
			stmtQuery.close();			
		}
		
		return runQueryForSpinner();
	}

	public static Cursor update(long pnrnumber, String content) {
		// Empty content, or content not starting with "{", is rejected without touching the stored
		// row.
		if(!content.equals("")) {
			if(!content.substring(0, 1).equals("{")) {
				// even if response contains the pnr error json list
				return null;
			}
		} else {
			return null;
		}
		// If parsing fails, the method logs, returns null and writes nothing.
		try {
			// parse it
			JSONObject joT = new JSONObject(content);

			Cursor a;
			a = runQuery(pnrnumber);
			// With no stored row, the new content is saved as is, without any change flags.
			if(a != null) {
				a.moveToFirst();
				JSONObject joU = new JSONObject(a.getString(a.getColumnIndex("content")));
				int iS, iP;
				
				// send statusChanged in joT if
				// 1. someone else sent it or
				// 2. status.status (new) != status.status (old)
				if(!joU.getJSONObject("status").getString("status").equals(joT.getJSONObject("status").getString("status"))
						|| joU.has("statusChanged")) {
					joT.put("statusChanged", 1);
				}
			
				// send predChanged in joT if
				// 1. someone else sent it or
				// 2. preds.length() (new) != preds.length() (old)
				iS = joU.getJSONArray("preds").length();
				iP = joT.getJSONArray("preds").length();
				if(iS != iP || joU.has("predChanged")) {
					joT.put("predChanged", 1);
				}
				JSONArray jaU = joU.getJSONArray("preds");
				JSONArray jaT = joT.getJSONArray("preds");
				// Per-pred flags carry over only for indices present in both lists. A flag set on
				// old pred i stays on new pred i.
				for(int i=0; i < iS && i < iP; ++i) {
					JSONObject iju = jaU.getJSONObject(i);
					JSONObject ijt = jaT.getJSONObject(i);
					// send only the predChanged flag in joT :)
					// or else when clear-preds is done, every pred is changed!
					// kinda simplifies things, tho
					if(iju.has("predChanged")) {
						// to indicate that preds [i] has changed
						ijt.put("predChanged", 1);
						jaT.put(i, ijt);
					}
				}
				// Preds beyond the old length are all flagged. For example, old 2 and new 4 flag
				// indices 2 and 3. If the new list is shorter, flags on the dropped tail are lost.
				if(iS < iP) {
					for(int i=iS; i < iP; ++i) {
						// send predChanged in joT for all extra preds at end of old
						JSONObject ijt = jaT.getJSONObject(i);
						ijt.put("predChanged", 1);
						jaT.put(i, ijt);
					}
				}
				
				// now send the predChanged joT back to json with preds
				joT.put("preds", jaT);
				// predChanged data field also exists in json preds
			}
			
			// so much overhead just to freakin remember the last status change
			String sqlQuery = "INSERT OR REPLACE INTO PNR (PNRNumber, Content, JourneyDateNum) VALUES (?, ?, ?)";
			SQLiteStatement stmtQuery = Base.sMainDb.compileStatement(sqlQuery);
			Base.myBindAllArgsAsStrings(stmtQuery, new String[] {
					String.valueOf(pnrnumber),
					joT.toString(),
					joT.getString("journeyDateNum")
					});
			
			stmtQuery.execute();
			stmtQuery.close();
			
			// Returns the merged JSON including the flags, matching what was just stored.
			MatrixCursor outCursor = new MatrixCursor(new String[] {"content"});
			outCursor.addRow(new String[] {joT.toString()});
			return outCursor;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}
}
