/*
 * Reads and clears the search history shown in a dropdown, read from the history database.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.renvolix.railcal.utilities.MyOtherUtils;

public class SrhHist {
	public static Cursor runQuery() {
		try {
			String sqlQuery;
			
			// UNION adds a header row (_id 0) and a clear row (_id -1) whose large sort keys place
			// them first under DESC; LIMIT 20 counts both, leaving room for 18 history rows, and
			// rows with a zero from or to station are dropped.
			sqlQuery = "SELECT 0 AS _id, 0 AS FromStationID, 0 AS ThruStationID, 0 AS ToStationID, " +
					"'Offline Searches' AS SearchDescription, 2147403600 AS UpdatedOnNum " +
					"UNION " +
					"SELECT _id, FromStationID, ThruStationID, ToStationID, SearchDescription, UpdatedOnNum FROM SrhHist " +
					"WHERE FromStationID <> 0 AND ToStationID <> 0 " +
					"UNION " +
					"SELECT -1 AS _id, -1 AS FromStationID, -1 AS ThruStationID, -1 AS ToStationID, " +
					"'CLEAR Search History' AS SearchDescription, 2147403599 AS UpdatedOnNum " +
					"ORDER BY UpdatedOnNum DESC LIMIT 0, 20";
			Cursor outCursor = Base.sHistDb.rawQuery(sqlQuery, null);
			return outCursor;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}

	/**
	 * Deletes rows in two databases, SrhHist and the main AvCal table, then returns the fresh
	 * list, holding only the two fixed rows.
	 */
	public static Cursor clear() {
		String sqlQuery;
		SQLiteStatement stmtQuery;
		
		sqlQuery = "DELETE FROM SrhHist";
		stmtQuery = Base.sHistDb.compileStatement(sqlQuery);
		stmtQuery.execute();
		stmtQuery.close();
		
		// also clear out the AvCal cache
		sqlQuery = "DELETE FROM AvCal";
		stmtQuery = Base.sMainDb.compileStatement(sqlQuery);
		stmtQuery.execute();
		stmtQuery.close();

		return runQuery();
	}
}
