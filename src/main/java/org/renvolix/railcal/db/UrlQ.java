/*
 * Keeps a queue of pending URL requests in the history database's UrlQ table. add stamps each
 * entry with the current updated-on number, and that stamp together with Type is the key that
 * remove and update use. runQuery lists entries newer than 172800 before now, oldest first. remove
 * also purges everything older than that same cutoff.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class UrlQ
{
	public static Cursor runQuery()
	{
		try
		{
			final int withinDaysNum = MyISTTime.getUpdatedOnNum() - 172800;
			final Cursor ret = Base.sHistDb.rawQuery(""
			+"SELECT"
			+" Type, Url, Params, UpdatedOnNum FROM UrlQ"
			+" WHERE UpdatedOnNum > ?"
			+" ORDER BY UpdatedOnNum", (new String[]{String.valueOf(withinDaysNum)}));
			// An empty result is closed and reported as null; a returned cursor is the caller's to
			// close.
			if(ret.getCount() == 0) { ret.close(); return(null); }
			return(ret);
		}
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); return(null); }
	}

	public static void add(int uType, String uUrl, String uParams)
	{
		try
		{
			final String sqlInsert = "INSERT OR REPLACE INTO UrlQ (Type, Url, Params, UpdatedOnNum) VALUES"
			+" (?, ?, ?, ?)";
			final SQLiteStatement compiledStatement = Base.sHistDb.compileStatement(sqlInsert);
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]{String.valueOf(uType), uUrl, uParams, String.valueOf(MyISTTime.getUpdatedOnNum())});
			compiledStatement.execute(); compiledStatement.close();
		}
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); }
	}

	//removes the entry and purges old ones
	public static void remove(int uType, int timeKey)
	{
		try
		{
			// Deletes the handled entry, found by Type and its add-time stamp.
			String sqlDelimQ = "DELETE FROM UrlQ WHERE Type = ? AND UpdatedOnNum = ?";
			SQLiteStatement compiledStatement = Base.sHistDb.compileStatement(sqlDelimQ);
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]{String.valueOf(uType), String.valueOf(timeKey)});
			compiledStatement.execute(); compiledStatement.close();
			// The purge uses the same cutoff as runQuery, so entries that runQuery no longer
			// returns are dropped here.
			final int purgeOlderNum = MyISTTime.getUpdatedOnNum() - 172800;
			sqlDelimQ = "DELETE FROM UrlQ WHERE UpdatedOnNum < ?";
			compiledStatement = Base.sHistDb.compileStatement(sqlDelimQ);
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]{String.valueOf(purgeOlderNum)});
			compiledStatement.execute(); compiledStatement.close();
		}
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); }
	}

	//updates params
	public static void update(int uType, int timeKey, String uParams)
	{
		try
		{
			// UpdatedOnNum is left as it is, so the entry keeps its key and its place in the
			// queue.
			final String sqlUpdate = "UPDATE UrlQ SET Params = ? WHERE Type = ? AND UpdatedOnNum = ?";
			final SQLiteStatement compiledStatement = Base.sHistDb.compileStatement(sqlUpdate);
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]{uParams, String.valueOf(uType), String.valueOf(timeKey)});
			compiledStatement.execute(); compiledStatement.close();
		}
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); }
	}
	
}
