/*
 * Builds the train-history list from the history database, placing two fixed menu rows around the
 * stored TrnHist rows. clear empties the history and the cached trains, then returns the rebuilt
 * list.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.renvolix.railcal.utilities.MyOtherUtils;

public class TrnHist
{
	public static Cursor runQuery()
	{
		try
		{
			// The fixed rows carry UpdatedOnNum values just below Integer.MAX_VALUE. ORDER BY DESC
			// therefore puts the Offline row first and the CLEAR row second, ahead of stored rows
			// with smaller stamps. LIMIT 20 counts both fixed rows, leaving room for 18 history
			// rows.
			return(Base.sHistDb.rawQuery(""
				+"SELECT"
				+" 0 AS _id, 0 AS TrainID, 0 AS FromStationID, 0 AS ToStationID, 'Offline Train TTs & Calendars' AS TrainDescription, "
				+"2147403600 AS UpdatedOnNum"
				+" UNION"
				+" SELECT"
				+" _id, TrainID, FromStationID, ToStationID, TrainDescription, UpdatedOnNum FROM TrnHist"
				+" WHERE TrainID <> 0"
				+" UNION"
				+" SELECT"
				+" -1 AS _id, -1 AS TrainID, -1 AS FromStationID, -1 AS ToStationID, 'CLEAR Train History' AS TrainDescription, "
				+"2147403599 AS UpdatedOnNum"
				+" ORDER BY UpdatedOnNum DESC LIMIT 0, 20", null));
		}
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); return(null); }
	}
	
	//clear trnhist along with cached trains and calendars
	public static Cursor clear()
	{
		SQLiteStatement compiledStatement;
		// Three separate deletes with no transaction; afterwards the returned list holds only the
		// two fixed rows.
		compiledStatement = Base.sHistDb.compileStatement("DELETE FROM TrnHist");
		compiledStatement.execute(); compiledStatement.close();
		compiledStatement = Base.sMainDb.compileStatement("DELETE FROM Train");
		compiledStatement.execute(); compiledStatement.close();
		compiledStatement = Base.sMainDb.compileStatement("DELETE FROM TrainAvCal");
		compiledStatement.execute(); compiledStatement.close();
		return(runQuery());
	}
}
