/*
 * Caches per-leg train calendar rows in the main database's TrainAvCal table and reads them back
 * as cursors. updateTT writes a leg's timetable fields from a JSON object and stamps
 * TTUpdatedOnNum with the current time, while resetting Path, PathFirstDateNum and UpdatedOnNum.
 * update later fills Path and PathFirstDateNum for that same leg, so it changes nothing until
 * updateTT has created the row. runQuery uses the TTUpdatedOnNum stamp to decide whether cached
 * rows are recent enough to return. All three methods log failures and carry on instead of
 * throwing.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONObject;

public class TrainAvCal
{
	//Trains
	public static Cursor runQuery(int trainId, int fromStationId, int toStationId, int numDays)
	{
		try
		{
			// Freshness threshold: a row counts as current only when its TTUpdatedOnNum exceeds
			// the current updated-on number minus 432000.
			final int updatedOnNum = MyISTTime.getUpdatedOnNum() - 432000;
			// The threshold is read only in the numDays == 0 branch, where it always equals
			// updatedOnNum; for any nonzero numDays the query below has no freshness filter.
			final int withinDaysNum = numDays > 0 ? 0 : updatedOnNum;
			// Column list shared by all three queries; TTUpdatedOnNum is filtered on but not
			// selected. ORDER BY FromSeq ASC, ToSeq DESC puts the longest leg first for each
			// start: legs (1,5), (3,10), (1,10) come back as (1,10), (1,5), (3,10).
			final StringBuilder sql = new StringBuilder().append("SELECT")
			.append(" TrainID,")
			.append(" FromStationID,")
			.append(" ToStationID,")
			.append(" TrainNumber,")
			.append(" TrainName,")
			.append(" FromSeq,")
			.append(" ToSeq,")
			.append(" StationList,")
			.append(" ColHeader,")
			.append(" RunDateFromNum,")
			.append(" RunDateToNum,")
			.append(" TrainType,")
			.append(" DepartureDaysOfWeek,")
			.append(" AvlClasses,")
			.append(" FetchClasses,")
			.append(" Path,")
			.append(" PathFirstDateNum,")
			.append(" UpdatedOnNum")
			.append(" FROM TrainAvCal");
			String[] selectionArgs;
			Cursor ret = null;
			
			// numDays == 0 accepts only recently stamped data; a null return means nothing passed
			// the freshness test.
			if(numDays == 0)
			{
				// With a concrete leg, freshness is judged on that leg alone; if it passes, every
				// row of the train is returned, fresh or not.
				if(fromStationId != 0 && toStationId != 0)
				{	selectionArgs = new String[]{String.valueOf(trainId), String.valueOf(fromStationId), String.valueOf(toStationId), String.valueOf(withinDaysNum)};
					ret = Base.sMainDb.rawQuery(sql.toString() + " WHERE TrainID = ? AND FromStationID = ? AND ToStationID = ? AND TTUpdatedOnNum > ? ORDER BY FromSeq ASC, ToSeq DESC", selectionArgs);
					// Only the count is needed, so this probe cursor is closed straight away.
					final int count = ret.getCount(); ret.close();
					if(count == 0) return null;
					//this leg is fresh, return all cals of that train
					selectionArgs = new String[]{String.valueOf(trainId)};
					return(Base.sMainDb.rawQuery(sql.toString() + " WHERE TrainID = ? ORDER BY FromSeq ASC, ToSeq DESC", selectionArgs));
				}
				//don't worry about fromStation & toStation now, just return any cal of that train
				selectionArgs = new String[]{String.valueOf(trainId), String.valueOf(withinDaysNum)};
				// Without a leg, any recently stamped row of the train is enough, and only such
				// rows are returned.
				ret = Base.sMainDb.rawQuery(sql.toString() + " WHERE TrainID = ? AND TTUpdatedOnNum > ? ORDER BY FromSeq ASC, ToSeq DESC", selectionArgs);
				if(ret.getCount() == 0) { ret.close(); return null; }
				return(ret);
			}
			// Nonzero numDays: every cached row of the train, with no time filter and no ORDER BY.
			selectionArgs = new String[]{String.valueOf(trainId)};
			ret = Base.sMainDb.rawQuery(sql.toString() + " WHERE TrainID = ?", selectionArgs);
			// An empty cursor is closed and turned into null, so callers only test for null; a
			// non-null cursor is theirs to close.
			if(ret.getCount() == 0) { ret.close(); return null; }
			return(ret);
		}
		catch(SQLiteDoneException e)
		{ return(null); }
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); return(null); }
	}
	
	//callback for trainavcal updater
	public static void updateTT(int trainId, String trainCal)
	{
		// Empty or {} payloads are ignored and leave any existing row as it is.
		if(trainCal.equals("") || trainCal.equals("{}")) return;
		try
		{
			final JSONObject oTrainCal = new JSONObject(trainCal);
			// getInt and getString throw on a missing key; the catch below then logs the error and
			// nothing is written.
			final int fromStationId = oTrainCal.getInt("FromStationID");
			final int toStationId = oTrainCal.getInt("ToStationID");
	
			final String sqlInsert = "INSERT OR REPLACE INTO TrainAvCal"
			+ " (TrainID, FromStationID, ToStationID, TrainNumber, TrainName,"
			+ " FromSeq, ToSeq, StationList, ColHeader,"
			+ " RunDateFromNum, RunDateToNum, TrainType, DepartureDaysOfWeek, AvlClasses, FetchClasses,"
			+ " Path, PathFirstDateNum,"
			+ " TTUpdatedOnNum, UpdatedOnNum) VALUES"
			+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// INSERT OR REPLACE overwrites a conflicting row, so a re-fetched leg loses its
			// earlier Path. Path becomes [], PathFirstDateNum and UpdatedOnNum become 0, and
			// TTUpdatedOnNum gets the current time, which is the value runQuery's freshness test
			// reads.
			final SQLiteStatement compiledStatement = Base.sMainDb.compileStatement(sqlInsert);
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]
			{String.valueOf(trainId), String.valueOf(fromStationId), String.valueOf(toStationId),
			oTrainCal.getString("TrainNumber"), oTrainCal.getString("TrainName"),
			oTrainCal.getString("FromSeq"), oTrainCal.getString("ToSeq"),
			oTrainCal.getString("StationList"), oTrainCal.getString("ColHeader"),
			oTrainCal.getString("RunDateFromNum"), oTrainCal.getString("RunDateToNum"),
			oTrainCal.getString("TrainType"), oTrainCal.getString("DepartureDaysOfWeek"),
			oTrainCal.getString("AvlClasses"), oTrainCal.getString("FetchClasses"),
			"[]", "0",
			String.valueOf(MyISTTime.getUpdatedOnNum()), "0"});
			compiledStatement.execute(); compiledStatement.close();
		}
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); }
	}

	public static void update(int trainId, int fromStationId, int toStationId, String path, int pathFirstDateNum)
	{
		try
		{
			// A null path leaves the row untouched.
			if(path == null) return;
			// With no matching leg row the UPDATE affects zero rows and raises no error.
			final String sqlUpdate = "UPDATE TrainAvCal SET Path = ?, PathFirstDateNum = ?, UpdatedOnNum = ?"
			+ " WHERE TrainID = ? AND FromStationID = ? AND ToStationID = ?";
			final SQLiteStatement compiledStatement = Base.sMainDb.compileStatement(sqlUpdate);
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]
			{path, String.valueOf(pathFirstDateNum), String.valueOf(MyISTTime.getUpdatedOnNum()),
			String.valueOf(trainId), String.valueOf(fromStationId), String.valueOf(toStationId)});
			compiledStatement.execute(); compiledStatement.close();
		}
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); }
	}
	
	
}
