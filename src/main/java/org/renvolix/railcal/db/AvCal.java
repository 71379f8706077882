/*
 * Caches train search results for a from/thru/to station triple in the AvCal table of the main
 * database and reads them back ten rows at a time. updateTT parses a JSON result payload, upserts
 * one row per train with empty path fields, and records the search in the SrhHist table of the
 * history database. runQuery then filters those rows by how recently their timetable was stored
 * and by an optional filter code, and on the first page refreshes the matching history row's
 * timestamp. update later stores per-train Path1/Path2 strings on an existing row. Every method
 * uses the static databases that a Base instance opens, so one must be constructed first; failures
 * are logged and swallowed.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AvCal
{
    /**
     * Returns a cursor over at most ten matching rows, or null when the page is empty or anything
     * fails; the caller owns a returned cursor and must close it.
     */
    public static Cursor runQuery(final int aFromStationID, final int aThruStationID, final int aToStationID, final int aNumPage, final int aFilterID, final int fetchAllTrains)
    {
        Cursor aCursor = null;
        try
        {
            int _24hrs = 86400; // in seconds
            // Cutoff is now minus 15 * 86400 = 1,296,000 seconds; only rows whose TTUpdatedOnNum
            // is strictly greater than this are returned.
            int aUpdatedOnNumEarlierThan = MyISTTime.getUpdatedOnNum() - (15 * _24hrs);
            // Any positive fetchAllTrains drops the cutoff to 0, so every row with a positive
            // TTUpdatedOnNum qualifies.
            if (fetchAllTrains > 0)
                aUpdatedOnNumEarlierThan = 0;
            String aFilterSQL = "";
            // Codes not listed here (0, 4, 7, 20 and up, negatives) add no clause. For cases 1 to
            // 3, FromDepTime % 1440 is the minute within the day, e.g. 2000 % 1440 = 560, which
            // passes case 1; BETWEEN is inclusive, so 720 and 960 also pass case 2.
            switch (aFilterID)
            {
                case 1:
                    aFilterSQL = "AND FromDepTime % 1440 <= 720";
                    break;
                case 2:
                    aFilterSQL = "AND FromDepTime % 1440 BETWEEN 720 AND 960";
                    break;
                case 3:
                    aFilterSQL = "AND FromDepTime % 1440 >= 960";
                    break;
                case 5:
                    // Integer division gives the day index of each time: departure 1400 is day 0
                    // and arrival 1500 is day 1, so 1 - 0 > 0 keeps it here, while case 6 keeps
                    // only same-day arrivals.
                    aFilterSQL = "AND (ToArrTime/1440 - FromDepTime/1440) > 0";
                    break;
                case 6:
                    aFilterSQL = "AND (ToArrTime/1440 - FromDepTime/1440) = 0";
                    break;
                case 8:
                    aFilterSQL = "AND TrainType = 24";
                    break;
                case 9:
                    aFilterSQL = "AND TrainType = 6";
                    break;
                case 10:
                    aFilterSQL = "AND TrainType = 2";
                    break;
                case 11:
                    aFilterSQL = "AND TrainType = 3";
                    break;
                case 12:
                    aFilterSQL = "AND TrainType = 4";
                    break;
                case 13:
                    aFilterSQL = "AND TrainType = 5";
                    break;
                case 14:
                    aFilterSQL = "AND RunDateToNum <> 0";
                    break;
                case 15:
                    aFilterSQL = "AND TrainType = 11";
                    break;
                case 16:
                    aFilterSQL = "AND TrainType = 18";
                    break;
                case 17:
                    aFilterSQL = "AND TrainType = 21";
                    break;
                case 18:
                    aFilterSQL = "AND TrainType = 25";
                    break;
                case 19:
                    aFilterSQL = "AND TrainType = 26";
                    break;
            }
            // The filter text is pasted into the SQL while the station IDs and cutoff are bound;
            // the LIMIT offset is page * 10, so page 2 yields "LIMIT 20, 10", rows 21 to 30.
            String aSQL = "SELECT TrainID, TrainNumber, TrainName, TrainType, AvlClasses, FetchClasses, RunDateFromNum, RunDateToNum, " +
                    "Fares, TrainFromStationID, TrainFromStationCode, TrainFromStationName, TrainThruStationID, " +
                    "TrainThruStationCode, TrainThruStationName, TrainToStationID, TrainToStationCode, TrainToStationName, " +
                    "FromDepTime, FromPFNum, FromDaysOfWeek, ThruArrTime, ThruDepTime, ThruPFNum, ThruDaysOfWeek, " +
                    "ToArrTime, ToPFNum, ToDaysOfWeek, JourneyLegs, Km, TravelTime, NumHalts, " +
                    "Path1, Path2, PathFirstDateNum, UpdatedOnNum FROM AvCal " +
                    "WHERE FromStationID = ? AND ThruStationID = ? AND ToStationID = ? " +
                    aFilterSQL + " AND TTUpdatedOnNum > ? " +
                    "LIMIT " + (aNumPage * 10) + ", " + (10);
            aCursor = Base.sMainDb.rawQuery(aSQL, new String[]{String.valueOf(aFromStationID), String.valueOf(aThruStationID), String.valueOf(aToStationID), String.valueOf(aUpdatedOnNumEarlierThan)});
            // An empty page becomes null rather than an empty cursor, and the history row is not
            // touched in that case.
            if (aCursor.getCount() == 0)
            {
                aCursor.close();
                return null;
            }
            // on the first page, touch the search history entry
            if (aNumPage == 0)
            {
                // Only updates an existing SrhHist row for this triple; when none exists nothing
                // is inserted.
                SQLiteStatement stmt = Base.sHistDb.compileStatement("UPDATE SrhHist SET " +
                        "UpdatedOnNum = ? WHERE FromStationID = ? AND ThruStationID = ? AND ToStationID = ?");
                Base.myBindAllArgsAsStrings(stmt, new String[]{String.valueOf(MyISTTime.getUpdatedOnNum()), String.valueOf(aFromStationID), String.valueOf(aThruStationID), String.valueOf(aToStationID)});
                stmt.execute();
                stmt.close();
            }
        } catch (SQLiteDoneException e)
        {
            return null;
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
            // The cursor may already be open when a later step fails, so it is closed here before
            // returning null.
            if (aCursor != null)
                aCursor.close();
            return null;
        }
        return aCursor;
    }

    /**
     * Stores every train in the JSON "results" array under this station triple and, when allowed,
     * logs the search in SrhHist.
     */
    public static void updateTT(final int aFromStationID, final int aThruStationID, final int aToStationID, final String aJSON)
    {
        SQLiteStatement stmt = null;
        // An empty payload or an empty object writes nothing at all.
        if (aJSON.equals("") || aJSON.equals("{}"))
            return;
        try
        {
            JSONObject aJSONResults = new JSONObject(aJSON);
            // A missing "searchDescription" or "results" key throws, and the catch below skips the
            // whole update.
            String aSearchStampDescription = aJSONResults.getString("searchDescription");
            JSONArray aJSONArrayPathDetail = aJSONResults.getJSONArray("results");
            for (int I = 0; I < aJSONArrayPathDetail.length(); ++I)
            {
                JSONObject aJSONRecord = aJSONArrayPathDetail.getJSONObject(I);
                // Forty values in exactly the column order of the INSERT below: three station IDs,
                // 32 fields from the record, then Path1 "[]", Path2 "[]", PathFirstDateNum "0",
                // TTUpdatedOnNum set to now (the value runQuery filters on) and UpdatedOnNum "".
                String[] aValues = new String[]{String.valueOf(aFromStationID), String.valueOf(aThruStationID), String.valueOf(aToStationID),
                        aJSONRecord.getString("TrainID"), aJSONRecord.getString("TrainNumber"), aJSONRecord.getString("TrainName"), aJSONRecord.getString("TrainType"), aJSONRecord.getString("AvlClasses"),
                        aJSONRecord.getString("FetchClasses"), aJSONRecord.getString("RunDateFromNum"), aJSONRecord.getString("RunDateToNum"), aJSONRecord.getString("Fares"),
                        aJSONRecord.getString("TrainFromStationID"), aJSONRecord.getString("TrainFromStationCode"), aJSONRecord.getString("TrainFromStationName"), aJSONRecord.getString("TrainThruStationID"), aJSONRecord.getString("TrainThruStationCode"), aJSONRecord.getString("TrainThruStationName"), aJSONRecord.getString("TrainToStationID"), aJSONRecord.getString("TrainToStationCode"), aJSONRecord.getString("TrainToStationName"),
                        aJSONRecord.getString("FromDepTime"), aJSONRecord.getString("FromPFNum"), aJSONRecord.getString("FromDaysOfWeek"), aJSONRecord.getString("ThruArrTime"), aJSONRecord.getString("ThruDepTime"), aJSONRecord.getString("ThruPFNum"), aJSONRecord.getString("ThruDaysOfWeek"), aJSONRecord.getString("ToArrTime"), aJSONRecord.getString("ToPFNum"), aJSONRecord.getString("ToDaysOfWeek"),
                        aJSONRecord.getString("JourneyLegs"), aJSONRecord.getString("Km"), aJSONRecord.getString("TravelTime"), aJSONRecord.getString("NumHalts"), "[]", "[]", "0", String.valueOf(MyISTTime.getUpdatedOnNum()), ""
                        };

                // INSERT OR REPLACE removes any existing row that conflicts on a uniqueness
                // constraint and inserts this one, so stored paths reset to "[]".
                String aSQL = "INSERT OR REPLACE INTO AvCal (FromStationID, ThruStationID, ToStationID, TrainID, TrainNumber, TrainName, " +
                        "TrainType, AvlClasses, FetchClasses, RunDateFromNum, RunDateToNum, Fares, " +
                        "TrainFromStationID, TrainFromStationCode, TrainFromStationName, TrainThruStationID, " +
                        "TrainThruStationCode, TrainThruStationName, TrainToStationID, TrainToStationCode, TrainToStationName, " +
                        "FromDepTime, FromPFNum, FromDaysOfWeek, ThruArrTime, ThruDepTime, ThruPFNum, ThruDaysOfWeek, " +
                        "ToArrTime, ToPFNum, ToDaysOfWeek, JourneyLegs, Km, TravelTime, NumHalts, Path1, Path2, PathFirstDateNum, " +
                        "TTUpdatedOnNum, UpdatedOnNum) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                stmt = Base.sMainDb.compileStatement(aSQL);
                Base.myBindAllArgsAsStrings(stmt, aValues);
                stmt.execute();
                stmt.close();
            }
            // The history entry needs nonzero from and to IDs and a non-empty description; a zero
            // thru ID is allowed.
            if (aFromStationID != 0 && aToStationID != 0 && !aSearchStampDescription.equals(""))
            {
                stmt = Base.sHistDb.compileStatement("INSERT OR REPLACE INTO SrhHist " +
                        "(_id, FromStationID, ThruStationID, ToStationID, SearchDescription, UpdatedOnNum) " +
                        "VALUES (?, ?, ?, ?, ?, ?)");
                // Both _id and UpdatedOnNum receive the current getUpdatedOnNum value.
                Base.myBindAllArgsAsStrings(stmt, new String[]{String.valueOf(MyISTTime.getUpdatedOnNum()), String.valueOf(aFromStationID), String.valueOf(aThruStationID), String.valueOf(aToStationID), aSearchStampDescription, String.valueOf(MyISTTime.getUpdatedOnNum())});
                stmt.execute();
                stmt.close();
            }
        } catch (Exception e)
        {
            // There is no transaction, so records written before a failing one stay stored.
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Writes Path1 and/or Path2 for one train row; a null argument leaves that column alone, and
     * each non-null one also restamps PathFirstDateNum and UpdatedOnNum.
     */
    public static void update(final int aFromStationID, final int aThruStationID, final int aToStationID, final int aTrainID, final String aPath1, final String aPath2)
    {
        SQLiteStatement stmt;
        try
        {
            if (aPath1 != null)
            {
                stmt = Base.sMainDb.compileStatement("UPDATE AvCal SET Path1 = ?, PathFirstDateNum = ?, UpdatedOnNum = ? " +
                        "WHERE FromStationID = ? " +
                        "AND ThruStationID = ? " +
                        "AND ToStationID = ? " +
                        "AND TrainID = ?");
                // PathFirstDateNum is today's getTime() in milliseconds divided by 100,000, i.e.
                // counted in 100-second steps: 1,000,000,000 ms gives 10,000.
                Base.myBindAllArgsAsStrings(stmt, new String[]{aPath1,
                        String.valueOf(MyISTTime.getTodaysDate().getTime() / (100 * 1000)),
                        String.valueOf(MyISTTime.getUpdatedOnNum()),
                        String.valueOf(aFromStationID), String.valueOf(aThruStationID), String.valueOf(aToStationID),
                        String.valueOf(aTrainID)});
                stmt.execute();
                stmt.close();
            }
            // With both paths non-null, two separate UPDATEs run, each taking its own timestamps.
            if (aPath2 != null)
            {
                stmt = Base.sMainDb.compileStatement("UPDATE AvCal SET Path2 = ?, PathFirstDateNum = ?, UpdatedOnNum = ? " +
                        "WHERE FromStationID = ? " +
                        "AND ThruStationID = ? " +
                        "AND ToStationID = ? " +
                        "AND TrainID = ?");
                Base.myBindAllArgsAsStrings(stmt, new String[]{aPath2,
                        String.valueOf(MyISTTime.getTodaysDate().getTime() / (100 * 1000)),
                        String.valueOf(MyISTTime.getUpdatedOnNum()),
                        String.valueOf(aFromStationID), String.valueOf(aThruStationID), String.valueOf(aToStationID),
                        String.valueOf(aTrainID)});
                stmt.execute();
                stmt.close();
            }
        } catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
        }
    }
}
