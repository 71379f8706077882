/*
 * Looks up train suggestions for a typed phrase in a full-text table of the suggestion database,
 * choosing a query by the phrase's length, whether it starts with a digit and whether it holds a
 * space. Open cursors are cached per exact phrase in a shared static map and reused until closed.
 * Every query returns _id plus one colon-joined display string.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.renvolix.railcal.utilities.MyOtherUtils;

public class SGTrains {
	private static final Pattern sPtnSpace = Pattern.compile(" ");
	
	public static HashMap<String, Cursor> sQueryCache = new HashMap<String, Cursor>(50);
	
	public static Cursor runQuery(String phrase) {
		try {
			String sqlQuery, aRegExp2, wildPhrase;
			String[] sqlArgs;
			Cursor cursor, oldCursor;
			
			// For "12 exp" aRegExp2 is "12* exp*" and wildPhrase is "Text1:12* exp* OR Text2:12*
			// exp*".
			aRegExp2 = phrase.replaceAll(" +", "* ") + "*";
			wildPhrase = "Text1:" + aRegExp2 + " OR Text2:" + aRegExp2;
			
			oldCursor = sQueryCache.get(phrase);
			if(oldCursor != null) {
				if(!oldCursor.isClosed()) {
					return oldCursor;
				}
			}

			// Returning here on an empty phrase keeps the charAt(0) checks below in range.
			if(phrase.length() <= 0) {
				return null;
			} else if(phrase.length() == 1 && Character.isDigit(phrase.charAt(0))) {
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText " +
						"FROM SGTrains WHERE Prefix MATCH ?";
				sqlArgs = new String[] {phrase};
			} else if(phrase.length() == 1 && Character.isLetter(phrase.charAt(0))) {
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText " +
						"FROM SGTrains WHERE Prefix MATCH ? ORDER BY Text2";
				sqlArgs = new String[] {phrase};
			} else if(phrase.length() == 2 && Character.isDigit(phrase.charAt(0)) && Character.isDigit(phrase.charAt(1))) {
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText " +
						"FROM SGTrains WHERE Prefix MATCH ?";
				sqlArgs = new String[] {phrase};
			} else if(Character.isDigit(phrase.charAt(0))) {
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText " +
						"FROM SGTrains WHERE SGTrains MATCH ? " +
						"ORDER BY Text1 LIMIT 0, 10";
				sqlArgs = new String[] {wildPhrase};
			} else if(!sPtnSpace.matcher(phrase).find()) {
				// search without space
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText " +
						"FROM SGTrains " +
						"WHERE SGTrains MATCH ? " +
						"ORDER BY Text1 LIMIT 0, 10";
				sqlArgs = new String[] {wildPhrase};
			} else {
				// Phrases with spaces that start with a non-digit search all columns with every
				// word as a prefix.
				sqlQuery = "SELECT _id, Text1||':'||Text2||':'||Text3||':'||SGText AS SGText " +
						"FROM SGTrains " +
						"WHERE SGTrains MATCH ? " +
						"ORDER BY Text1 LIMIT 0, 10";
				sqlArgs = new String[] {aRegExp2};
			}
			// finishing is done:
			cursor = Base.sSGDb.rawQuery(sqlQuery, sqlArgs);

			// put results in cache, and return cursor
			sQueryCache.put(phrase, cursor);
			return cursor;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}		
	}
}
