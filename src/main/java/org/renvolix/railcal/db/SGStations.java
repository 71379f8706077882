/*
 * Looks up station suggestions for a typed phrase in a full-text table of the suggestion database,
 * picking one of four queries by the phrase's length and whether it holds a space. Each result row
 * carries _id plus one colon-joined display string, and the queries for phrases of two or more
 * characters also rank rows by a computed Priority. Cursors are kept in a shared static map keyed
 * by the exact phrase, so typing the same phrase again reuses the open cursor instead of querying.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.renvolix.railcal.utilities.MyOtherUtils;

public class SGStations {
	private static final Pattern sPtnSpace = Pattern.compile(" ");
	
	public static HashMap<String, Cursor> sQueryCache = new HashMap<String, Cursor>(50);
	
	public static Cursor runQuery(String phrase) {
		try {
			String sqlQuery, aRegExp, aRegExpEnd, aRegExpMid, aRegExp2, firstWord;
			String[] sqlArgs;
			Cursor cursor, oldCursor;
			
			// For "new del" this gives firstWord "new", aRegExp "new%", aRegExpMid "% new%" (word
			// start after a space), aRegExpEnd "%(new%" (word after an opening bracket) and
			// aRegExp2 "new* del*".
			firstWord = phrase.replaceAll(" .*", "");
			aRegExp = phrase.replaceAll(" .*", "") + "%";
			aRegExpMid = "% " + phrase.replaceAll(" .*", "") + "%";
			aRegExpEnd = "%(" + phrase.replaceAll(" .*", "") + "%";
			// full-text prefix match on every word
			aRegExp2 = phrase.replaceAll(" +", "* ") + "*";
			
			// check if this query is in the cache, and if open, return it
			oldCursor = sQueryCache.get(phrase);
			// A cached cursor is shared with every caller; once any caller closes it, the next
			// call falls through and the put below replaces it.
			if(oldCursor != null) {
				if(!oldCursor.isClosed()) {
					return oldCursor;
				}
			}

			// A single character is matched against the Prefix column only, with no ranking or row
			// limit.
			if(phrase.length() == 1) {
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText FROM SGStations WHERE Prefix MATCH ?";
				sqlArgs = new String[] {phrase};
			} else if(phrase.length() == 2) {
				// Priority is 1 when Text1 equals the first word, 2 when Text2 does, 3 for a
				// prefix, mid-word or bracketed match, else 4; ties go by NumTrains, where *1
				// forces a numeric sort. The argument order must follow the six CASE placeholders,
				// then MATCH.
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText," +
						"CASE WHEN Text1 LIKE ? THEN '1' WHEN Text2 LIKE ? THEN '2' " +
						"WHEN Text1 LIKE ? THEN '3' WHEN Text2 LIKE ? THEN '3' " +
						"WHEN Text2 LIKE ? THEN '3' WHEN Text2 LIKE ? THEN '3' " +
						"ELSE '4' END AS Priority FROM SGStations " +
						"WHERE Prefix MATCH ? " +
	    				"ORDER BY Priority, NumTrains*1 DESC LIMIT 0, 10";
				sqlArgs = new String[] {firstWord, firstWord, aRegExp, aRegExp, aRegExpMid, aRegExpEnd, phrase};
			} else if(!sPtnSpace.matcher(phrase).find()) {
				// match without space
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText," +
						"CASE WHEN Text1 LIKE ? THEN '1' WHEN Text2 LIKE ? THEN '2' " +
						"WHEN Text1 LIKE ? THEN '3' WHEN Text2 LIKE ? THEN '3' " +
						"WHEN Text2 LIKE ? THEN '3' WHEN Text2 LIKE ? THEN '3' " +
						"ELSE '4' END AS Priority FROM SGStations " +
						"WHERE SGStations MATCH ? " +
	    				"ORDER BY Priority, NumTrains*1 DESC LIMIT 0, 10";
				
				// For "delhi" the MATCH string becomes "Text1:delhi OR Text1:delhi* OR
				// Text2:delhi* OR Alias:delhi* OR SGText:delhi*".
				sqlArgs = new String[] {firstWord, firstWord, aRegExp, aRegExp, aRegExpMid, aRegExpEnd, "Text1:" + phrase +
						" OR Text1:" + aRegExp2 + " OR Text2:" + aRegExp2 + " OR Alias:" + aRegExp2 + " OR SGText:" + aRegExp2};
			} else {
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText," +
						"CASE WHEN Text1 LIKE ? THEN '1' WHEN Text2 LIKE ? THEN '2' " +
						"WHEN Text1 LIKE ? THEN '3' WHEN Text2 LIKE ? THEN '3' " +
						"WHEN Text2 LIKE ? THEN '3' WHEN Text2 LIKE ? THEN '3' " +
						"ELSE '4' END AS Priority FROM SGStations " +
						"WHERE SGStations MATCH ? " +
						"ORDER BY Priority, NumTrains*1 DESC LIMIT 0, 10";
				// Phrases with spaces match every word as a prefix, with no column filter.
				sqlArgs = new String[] {firstWord, firstWord, aRegExp, aRegExp, aRegExpMid, aRegExpEnd, aRegExp2};
			}
			// finishing is done:
			cursor = Base.sSGDb.rawQuery(sqlQuery, sqlArgs);

			// put results in cache, and return cursor
			sQueryCache.put(phrase, cursor);
			return cursor;
		} catch (Exception e) {
			// On failure nothing is cached, so the same phrase is queried again next time.
			MyOtherUtils.myLogE(e);
			return null;
		}
	}
}
