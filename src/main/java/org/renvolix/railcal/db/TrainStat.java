/*
 * Caches one status string per train in the TrainStat table and serves it as a one-row cursor with
 * a single column named status. update stores a new value with the current time and hands it
 * straight back. runQuery returns the value only while its stamp is within 10800 of the current
 * updated-on number, and null otherwise.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class TrainStat
{
	public static Cursor runQuery(int trainId)
	{
		try
		{
			// Rows stamped at or before this threshold are treated as stale.
			final int withinDaysNum = MyISTTime.getUpdatedOnNum() - 10800;
			final String sqlQuery = "SELECT Status FROM TrainStat WHERE TrainID = ? AND UpdatedOnNum > ?";
			final SQLiteStatement compiledStatement = Base.sMainDb.compileStatement(sqlQuery);
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]{String.valueOf(trainId), String.valueOf(withinDaysNum)});
			final String[] result;
			// simpleQueryForString throws SQLiteDoneException when no fresh row exists, and the
			// outer catch maps that to null; finally closes the statement on both paths.
			try
			{ result = new String[]{compiledStatement.simpleQueryForString()}; }
			finally
			{ compiledStatement.close(); }
			final MatrixCursor ret = new MatrixCursor(new String[]{"status"});
			ret.addRow(result);
			return(ret);
		}
		catch(SQLiteDoneException e)
		{ return(null); }
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); return(null); }
	}

	//stores the updated status and returns it as a cursor
	public static Cursor update(int trainId, String status)
	{
		// An empty status is not stored and yields null. Unlike runQuery, database errors here
		// reach the caller.
		if(status.isEmpty()) return(null);
		String sqlInsert = "INSERT OR REPLACE INTO TrainStat"
		+ " (TrainID, Status, UpdatedOnNum) VALUES"
		+ " (?, ?, ?)";
		final SQLiteStatement compiledStatement = Base.sMainDb.compileStatement(sqlInsert);
		Base.myBindAllArgsAsStrings(compiledStatement, new String[]{String.valueOf(trainId), status, String.valueOf(MyISTTime.getUpdatedOnNum())});
		compiledStatement.execute(); compiledStatement.close();
		final MatrixCursor ret = new MatrixCursor(new String[]{"status"});
		ret.addRow(new String[]{status});
		return(ret);
	}
	
}
