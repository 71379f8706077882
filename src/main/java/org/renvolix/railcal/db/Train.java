/*
 * Stores train records per train and from/to station pair in the main database and reads them back
 * as a 59-column MatrixCursor, logging views in TrnHist in the history database. update writes the
 * record part of "|||"-separated content to Train, adds a TrnHist entry, and passes the timetable
 * part to TrainTT.update. runQuery bumps the TrnHist timestamp only after every stored record has
 * parsed.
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

public class Train {
	///////////////////////////////////////////////////////////////////////////
	// Execute SQLs
	
	static final Pattern sPtnPipes = Pattern.compile("\\|\\|\\|");
	
	public static Cursor runQuery(int trainId, int stnFromId, int stnToId, int forceRefresh) {
		try {
			// cached content is valid for 5 days unless a refresh is forced
			int uoN = MyISTTime.getUpdatedOnNum() - 5*24*3600;
			if(forceRefresh > 0) {
				uoN = 0;
			}
			
			SQLiteStatement stmtQuery;
			String sqlStr;
			
			sqlStr = "SELECT Content FROM Train WHERE TrainID = ? AND FromStationID = ?" +
					" AND ToStationID = ? AND UpdatedOnNum > ?";
			stmtQuery = Base.sMainDb.compileStatement(sqlStr);
			Base.myBindAllArgsAsStrings(stmtQuery, new String[] {
					String.valueOf(trainId),
					String.valueOf(stnFromId),
					String.valueOf(stnToId),
					String.valueOf(uoN)
			});
			
			// If either station is 0, the pair lookup is dropped and the first row for the train
			// that passes the age cutoff is used, whatever its stations.
			if((stnFromId == 0) || (stnToId == 0)) {
				stmtQuery.close();
				sqlStr = "SELECT Content FROM Train WHERE TrainID = ? AND UpdatedOnNum > ?" +
						" LIMIT 0, 1";
				stmtQuery = Base.sMainDb.compileStatement(sqlStr);
				Base.myBindAllArgsAsStrings(stmtQuery, new String[] {
						String.valueOf(trainId),
						String.valueOf(uoN)
				});
			}
			
			String result;
			try {
				// When no row matches, this throws SQLiteDoneException, caught below as a silent
				// null.
				result = stmtQuery.simpleQueryForString();
			} finally {
				stmtQuery.close();
			}
			
			// OUTPUT: one row per train record
			MatrixCursor outCursor = new MatrixCursor(new String[] {
					"trainID", "trainNumber", "trainName", "fromStationID", "fromStationCode", "fromSeq", "fromStationName", "toStationID", "toStationCode", "toSeq", "toStationName",
					"stationList",
					"typeID", "typeColor", "type",
					"zoneID", "zone", "travelTime", "numHalts", "numStations", "distance", "avgSpeed", "depTime", "fromPFNum", "depDaysOfWeek", "avgDepDelay", "arrTime", "toPFNum", "arrDaysOfWeek", "avgArrDelay",
					"depDateLKL1", "locationLKL1", "timeLKL1", "delayLKL1", "depDateLKL2", "locationLKL2", "timeLKL2", "delayLKL2", "depDateLKL3", "locationLKL3", "timeLKL3", "delayLKL3",
					"news", "newsID",
					"rake", "rsa", "inaugDate",
					"pantry", "pantryNote",
					"loco", "locoReversals",
					"returnID", "returnNumber", "returnName",
					"ratings",
					"cancelled",
					"runDateFromNum", "runDateToNum",
					"polyline"
						}); 
			
			// split each record into the cursor columns
			JSONArray records = new JSONArray(result);

			for(int jI=0; jI < records.length(); ++jI) {
				String[] fields;
				String record = records.getString(jI);

            	// The -1 limit keeps trailing empty fields, so "a,b,," yields 4 fields, not 2, and
            	// the column count stays fixed.
            	fields = record.split(",", -1);
            	
            	// A record with under 59 fields, or a polyline over 50000 characters, makes the
            	// whole call return null, dropping rows already added and skipping the TrnHist
            	// update; more than 59 fields makes addRow throw, which is logged.
            	if(fields.length < 59) {
            		return null;
            	} else if (fields[58].length() > 50000){
            		return null;
            	}
            	
            	outCursor.addRow(fields);
			}
			
			// now update TrnHist!
			sqlStr = "UPDATE TrnHist SET UpdatedOnNum = ? WHERE TrainID = ?";
			// This write goes to the history database, separate from the read above.
			stmtQuery = Base.sHistDb.compileStatement(sqlStr);
			Base.myBindAllArgsAsStrings(stmtQuery, new String[] {
					String.valueOf(MyISTTime.getUpdatedOnNum()),
					String.valueOf(trainId)
					});
			stmtQuery.execute();
			stmtQuery.close();
			
			return outCursor;
		} catch (SQLiteDoneException e) {
			return null;
		} catch (Exception e) {
			MyOtherUtils.myLogE(e);
			return null;
		}
	}
	
	public static void update(int trainId, int stnFromId, int stnToId, String content) {
		// Content must contain the "|||" separator, since the timetable step reads astr[1] after
		// both inserts have run.
		if(content.equals("")) return;

		// first split out the train content from the timetable data
		String[] astr = sPtnPipes.split(content);

		// update schedule to the DB
		SQLiteStatement stmtQuery;
		String sqlStr;
	
		sqlStr = "INSERT OR REPLACE INTO Train (TrainID, FromStationID, ToStationID, Content, UpdatedOnNum)" +
				" VALUES (?, ?, ?, ?, ?)";
		stmtQuery = Base.sMainDb.compileStatement(sqlStr);
		Base.myBindAllArgsAsStrings(stmtQuery, new String[] {
				String.valueOf(trainId),
				String.valueOf(stnFromId),
				String.valueOf(stnToId),
				astr[0],
				String.valueOf(MyISTTime.getUpdatedOnNum())
				});
		stmtQuery.execute();
		stmtQuery.close();
		
		// make a history entry in TrnHist
		String[] aContent = content.split(",", -1);
		String trainDescription = aContent[1] + "/" + aContent[2]; 
		sqlStr = "INSERT OR REPLACE INTO TrnHist (_id, TrainID, FromStationID, ToStationID, TrainDescription, UpdatedOnNum)" +
				" VALUES (?, ?, ?, ?, ?, ?)";
		stmtQuery = Base.sHistDb.compileStatement(sqlStr);
		// The current UpdatedOnNum serves as _id too, so two updates with the same value replace
		// each other.
		Base.myBindAllArgsAsStrings(stmtQuery, new String[] {
				String.valueOf(MyISTTime.getUpdatedOnNum()),
				String.valueOf(trainId),
				String.valueOf(stnFromId),
				String.valueOf(stnToId),
				trainDescription,
				String.valueOf(MyISTTime.getUpdatedOnNum())
				});
		stmtQuery.execute();
		stmtQuery.close();
		
		// then update the TT
		TrainTT.update(trainId, stnFromId, stnToId, astr[1]);
	}
}
