/*
 * Stores each train leg's timetable as a JSON array of comma-separated lines in the TrainTT table
 * and turns it into cursors and map data. runQuery splits each line into an _id, seqMain, seqSub
 * and full-text row. updateTripLatLng walks that cursor and converts each line into a JSON stop
 * with coordinates, distance and arrival/departure minutes. It then saves the whole trip under the
 * key TripLatLng in the KeyValue table. The field positions the parser reads must match the line
 * format stored by update.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.util.regex.Pattern;

import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrainTT
{
	//Trains
	public static Cursor runQuery(int trainId, int fromStationId, int toStationId)
	{
		try
		{
			// Exact-leg lookup; it is replaced below when either station id is 0.
			SQLiteStatement compiledStatement = Base.sMainDb.compileStatement("SELECT Content FROM TrainTT WHERE TrainID = ? AND FromStationID = ? AND ToStationID = ?");
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]{String.valueOf(trainId), String.valueOf(fromStationId), String.valueOf(toStationId)});
			
			if(fromStationId == 0 || toStationId == 0)
			{
				compiledStatement.close();
				// Without a full leg, one row of the train is used instead (LIMIT 0, 1: skip none,
				// take one).
				compiledStatement = Base.sMainDb.compileStatement("SELECT Content FROM TrainTT WHERE TrainID = ? LIMIT 0, 1");
				Base.myBindAllArgsAsStrings(compiledStatement, new String[]{String.valueOf(trainId)});
			}
	
			String json;
			// When no row matches, simpleQueryForString throws SQLiteDoneException, which is
			// returned as null; the statement is closed either way.
			try
			{ json = compiledStatement.simpleQueryForString(); }
			finally
			{ compiledStatement.close(); }
			MatrixCursor ret = new MatrixCursor(new String[]{"_id", "seqMain", "seqSub", "text"});
			JSONArray jsonArray = new JSONArray(json);
			for(int i=0; i < jsonArray.length(); i++)
			{
				String line = jsonArray.getString(i);
				// The -1 limit keeps trailing empty fields so positions stay fixed. A line with
				// fewer than five fields throws, and the whole call returns null.
				String[] linea = line.split(",", -1);
				// Fields 0, 3 and 4 become _id, seqMain and seqSub; the unsplit line is kept in
				// text for updateTripLatLng to parse again.
				String[] rowA = {linea[0], linea[3], linea[4], line};
				ret.addRow(rowA);
			}
			return(ret);
		}
		catch(SQLiteDoneException e)
		{ return(null); }
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); return(null); }
	}

	//stores the updated TT
	public static void update(int trainId, int fromStationId, int toStationId, String content)
	{
		// Empty content is ignored; database errors are not caught here.
		if(content.equals("")) return;
		String sqlInsert = "INSERT OR REPLACE INTO TrainTT"
		+ " (TrainID, FromStationID, ToStationID, Content, UpdatedOnNum) VALUES"
		+ " (?, ?, ?, ?, ?)";
		final SQLiteStatement compiledStatement = Base.sMainDb.compileStatement(sqlInsert);
		Base.myBindAllArgsAsStrings(compiledStatement, new String[]
		{String.valueOf(trainId), String.valueOf(fromStationId), String.valueOf(toStationId), content, String.valueOf(MyISTTime.getUpdatedOnNum())});
		compiledStatement.execute(); compiledStatement.close();
	}
	
	//to generate latlng path for maps
	final static Pattern sPtnComma = Pattern.compile(",");
	/**
	 * Captures the text before " km", after an optional leading #; replaceAll("$1") turns "#12.5
	 * km" into "12.5".
	 */
	final static Pattern sPtnKm = Pattern.compile("^#?(.+?) km");
	final static Pattern sPtnHash = Pattern.compile("^#");
	static int getValInt(Cursor rowCursor, String colName)
	{
		// Strips a leading # before parsing, so "#2" reads as 2; a non-numeric value throws
		// NumberFormatException.
		String val = rowCursor.getString(rowCursor.getColumnIndex(colName)).replaceAll("^#", "");
		return(Integer.parseInt(val));
	}
	public static boolean updateTripLatLng(int trainId, int fromStationId, int toStationId)
	{
		final Cursor trainTTCursor = TrainTT.runQuery(trainId, fromStationId, toStationId);
		if(trainTTCursor == null) return(false);

		try
		{
			// i is the row position, saved as each stop's index.
			int i = 0;
			JSONArray jTrip = new JSONArray();
			trainTTCursor.moveToFirst();
			while(!trainTTCursor.isAfterLast())
			{
				JSONObject jStop = new JSONObject();
				String[] stopA = sPtnComma.split(trainTTCursor.getString(trainTTCursor.getColumnIndex("text")), -1);
				// seqSub 0 marks a halt (Halt 1), whose fields are read as they are. Other rows
				// get Halt 0 and have a leading # stripped from coordinates, station and times.
				if(TrainTT.getValInt(trainTTCursor, "seqSub") == 0)
				{
					jStop.put("index", i);
					jStop.put("seqMain", sPtnHash.matcher(stopA[3]).replaceAll(""));
					jStop.put("seqSub", sPtnHash.matcher(stopA[4]).replaceAll(""));
					jStop.put("Halt", 1);
					// A non-numeric coordinate throws and ends the whole conversion, so no trip is
					// stored.
					jStop.put("Lat", Float.parseFloat(stopA[22]));
					jStop.put("Lng", Float.parseFloat(stopA[23]));
					jStop.put("Stn", stopA[5]);
					jStop.put("StnID", MyOtherUtils.myTrimInt(stopA[0]));
					// Field 13's kilometre figure times 1000, as an int: "12.5 km" gives 12500.
					jStop.put("Km", MyOtherUtils.myTrimInt(Float.valueOf(MyOtherUtils.myTrimFloat(sPtnKm.matcher(stopA[13]).replaceAll("$1")) * 1000f)));
					String[] arrText = stopA[6].split(":");
					// A time without a colon gives 0 minutes; "14:35" gives 14*60+35 = 875.
					if(arrText.length == 1)
						jStop.put("ArrMins", 0);
					else
						jStop.put("ArrMins", MyOtherUtils.myTrimInt(arrText[0]) * 60 + MyOtherUtils.myTrimInt(arrText[1]));
					String[] depText = stopA[8].split(":");
					if(depText.length == 1)
						jStop.put("DepMins", 0);
					else
						jStop.put("DepMins", MyOtherUtils.myTrimInt(depText[0]) * 60 + MyOtherUtils.myTrimInt(depText[1]));
				}
				else
				{
					jStop.put("index", i);
					jStop.put("Halt", 0);
					jStop.put("seqMain", sPtnHash.matcher(stopA[3]).replaceAll(""));
					jStop.put("seqSub", sPtnHash.matcher(stopA[4]).replaceAll(""));
					jStop.put("Lat", Float.parseFloat(sPtnHash.matcher(stopA[22]).replaceAll("")));
					jStop.put("Lng", Float.parseFloat(sPtnHash.matcher(stopA[23]).replaceAll("")));
					jStop.put("Stn", sPtnHash.matcher(stopA[5]).replaceAll(""));
					jStop.put("StnID", MyOtherUtils.myTrimInt(stopA[0]));
					jStop.put("Km", MyOtherUtils.myTrimInt(Float.valueOf(MyOtherUtils.myTrimFloat(sPtnKm.matcher(stopA[13]).replaceAll("$1")) * 1000f)));
					String[] arrText = sPtnHash.matcher(stopA[6]).replaceAll("").split(":");
					if(arrText.length == 1)
						jStop.put("ArrMins", 0);
					else
						jStop.put("ArrMins", MyOtherUtils.myTrimInt(arrText[0]) * 60 + MyOtherUtils.myTrimInt(arrText[1]));
					// Same minutes rule after the leading # is removed: "#06:10" gives 370.
					String[] depText = sPtnHash.matcher(stopA[8]).replaceAll("").split(":");
					if(depText.length == 1)
						jStop.put("DepMins", 0);
					else
						jStop.put("DepMins", MyOtherUtils.myTrimInt(depText[0]) * 60 + MyOtherUtils.myTrimInt(depText[1]));
				}
				jTrip.put(jStop);
				trainTTCursor.moveToNext();
				i++;
			}
			// Stored under the fixed key TripLatLng with the current time; true is returned only
			// after this write succeeds.
			final String sqlInsert = "INSERT OR REPLACE INTO KeyValue (Key, Value, UpdatedOnNum) VALUES (?, ?, ?)";
			final SQLiteStatement compiledStatement = Base.sMainDb.compileStatement(sqlInsert);
			Base.myBindAllArgsAsStrings(compiledStatement, new String[]
			{"TripLatLng", jTrip.toString(), String.valueOf(MyISTTime.getUpdatedOnNum())});
			compiledStatement.execute(); compiledStatement.close();
			return(true);
		}
		catch(Exception e)
		{ MyOtherUtils.myLogE(e); }

		// Reached when any field fails to parse or the write fails; the error has been logged.
		return(false);
	}
	
}
