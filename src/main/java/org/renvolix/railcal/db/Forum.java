/*
 * Keeps forum posts in the Forum table of the main database, one row per post identified by
 * TrainBlogID and ReplyNum, and serves them to tab, thread-list and thread views. update merges
 * posts from a JSON payload, getTabs counts posts and unread posts per tab, runQuery lists threads
 * for a tab, runQueryBlog copies one thread into an in-memory cursor, runQueryBlogRead marks a
 * thread read, and purgeOldPosts deletes stale threads and compacts the file. A Read value of 1
 * means seen; any other value counts as new.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.renvolix.railcal.utilities.MyOtherUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Forum
{
    /**
     * One row per tab. _id 0 counts all posts, _id 7 counts groups from 100 up, and every
     * GroupTypeID % 100 gets its own row, so 103 and 3 both count under _id 3. SortOrder puts 0
     * first, 7 next, then 100 + group. Posts whose Read is not 1 count as new.
     */
    public static Cursor getTabs()
    {
        Cursor aCursor = null;
        String aSQLStmt = "SELECT 0 AS _id,SUM(CASE WHEN Read = 1 THEN 0 ELSE 1 END) AS NumNewPosts,SUM(1) AS NumPosts, 0 AS SortOrder FROM Forum " +
                "UNION SELECT 7 AS _id,SUM(CASE WHEN Read = 1 THEN 0 ELSE 1 END) AS NumNewPosts,SUM(1) AS NumPosts, 1 AS SortOrder FROM Forum WHERE GroupTypeID >= 100 " +
                "UNION SELECT GroupTypeID%100 AS _id,SUM(CASE WHEN Read = 1 THEN 0 ELSE 1 END) AS NumNewPosts,SUM(1) AS NumPosts, (100+GroupTypeID%100) AS SortOrder FROM Forum " +
                "GROUP BY GroupTypeID%100 " +
                "ORDER BY SortOrder ASC";

        try
        {
            // Any failure is logged and returned as null; a returned cursor must be closed by the
            // caller.
            aCursor = Base.sMainDb.rawQuery(aSQLStmt, null);
        } catch (Exception e)
        {
            aCursor = null;
            MyOtherUtils.myLogE(e);
        }
        return aCursor;
    }

    /**
     * Returns one row per thread with its highest ReplyNum. Tab 0 covers all posts, tab 7 covers
     * groups from 100 up, and any other tab g matches both g and g + 100, e.g. 3 matches 3 and
     * 103, mirroring how getTabs counts them.
     */
    public static Cursor runQuery(int aGroupTypeID)
    {
        Cursor aCursor = null;
        try
        {
            if (aGroupTypeID == 0)
            {
                aCursor = Base.sMainDb.rawQuery("SELECT TrainBlogID, MAX(ReplyNum) FROM Forum GROUP BY TrainBlogID ORDER BY UpdatedOnNumSort DESC", null);
            } else if (aGroupTypeID == 7)
                aCursor = Base.sMainDb.rawQuery("SELECT TrainBlogID, MAX(ReplyNum) FROM Forum WHERE GroupTypeID >= ? GROUP BY TrainBlogID ORDER BY UpdatedOnNumSort DESC", new String[]{String.valueOf(100)});
            else
                aCursor = Base.sMainDb.rawQuery("SELECT TrainBlogID, MAX(ReplyNum) FROM Forum WHERE GroupTypeID IN (?, ?) GROUP BY TrainBlogID ORDER BY UpdatedOnNumSort DESC", new String[]{String.valueOf(aGroupTypeID + 100), String.valueOf(aGroupTypeID)});
        } catch (SQLiteDoneException e)
        {
            return null;
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
            aCursor = null;
        }
        return aCursor;
    }

    /**
     * Reads the thread's posts in ReplyNum order and copies them into a MatrixCursor so the
     * database cursor can be closed; a thread with no posts gives an empty cursor, not null.
     */
    public static Cursor runQueryBlog(final int aTBlogID)
    {
        Cursor aCursor = null;
        MatrixCursor aMatrixCursor;
        try
        {
            String aSQLStmt = "SELECT TrainBlogID, ReplyNum, Read, GroupTypeID, Content FROM Forum WHERE TrainBlogID = ? ORDER BY ReplyNum ASC";
            aCursor = Base.sMainDb.rawQuery(aSQLStmt, new String[]{String.valueOf(aTBlogID)});

            aMatrixCursor = new MatrixCursor(new String[]{"TrainBlogID", "ReplyNum", "Read", "GroupTypeID", "Content"});
            // The loop is driven by getCount, so the position after moveToFirst is read only when
            // at least one row exists.
            aCursor.moveToFirst();
            for (int I = 0; I < aCursor.getCount(); ++I)
            {
                // The numeric columns pass through getValInt, so an unreadable or non-numeric
                // value is stored as "0".
                aMatrixCursor.addRow(new String[]{String.valueOf(getValInt(aCursor, "TrainBlogID")), String.valueOf(getValInt(aCursor, "ReplyNum")), String.valueOf(getValInt(aCursor, "Read")), String.valueOf(getValInt(aCursor, "GroupTypeID")), String.valueOf(getVal(aCursor, "Content"))});
                aCursor.moveToNext();
            }
            aCursor.close();
            aCursor = aMatrixCursor;
        } catch (SQLiteDoneException e)
        {
            return null;
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
            aCursor = null;
        }
        return aCursor;
    }

    /**
     * Returns the column as a string, or "" when the column is absent or the read throws.
     */
    private static String getVal(Cursor aCursor, String aColName)
    {
        try
        {
            int aColIndex = aCursor.getColumnIndex(aColName);
            if (aColIndex != -1)
                return aCursor.getString(aColIndex);
        } catch (Exception e)
        {
        }
        return "";
    }

    /**
     * Any exception while reading or parsing, such as a NULL or non-numeric value, gives 0.
     */
    private static int getValInt(Cursor aCursor, String aColName)
    {
        try
        {
            int aColIndex = aCursor.getColumnIndex(aColName);
            return Integer.parseInt(aCursor.getString(aColIndex));
        } catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Marks every post of the thread as read; always returns null, with failures only logged.
     */
    public static Cursor runQueryBlogRead(final int aTBlogID)
    {
        try
        {
            SQLiteStatement stmt = Base.sMainDb.compileStatement("UPDATE Forum SET Read = 1 WHERE TrainBlogID = ?");
            Base.myBindAllArgsAsStrings(stmt, new String[]{String.valueOf(aTBlogID)});
            stmt.execute();
            stmt.close();
        } catch (SQLiteDoneException e)
        {
        }
        catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
        }
        return null;
    }

    public static void purgeOldPosts()
    {
        String aSQLStmt;
        SQLiteStatement stmt;
        try
        {
            int aUpdatedOnNumEarliest;
            Date d = new Date();
            // Current time in epoch seconds; the cutoff is one day earlier, e.g. 1,000,000 gives
            // 913,600.
            long seconds = d.getTime() / 1000;
            int aUpdatedOnNumNow = (int) seconds;
            aUpdatedOnNumEarliest = aUpdatedOnNumNow - 86400; // one day back
            // Deletes every reply of each thread whose opening post (ReplyNum 0) is in group 1 and
            // older than the cutoff.
            aSQLStmt = "DELETE FROM Forum WHERE TrainBlogID IN (SELECT TrainBlogID FROM Forum WHERE ReplyNum = 0 " +
                    "AND GroupTypeID = 1 AND UpdatedOnNumSort < " + aUpdatedOnNumEarliest + ")";
            stmt = Base.sMainDb.compileStatement(aSQLStmt);
            stmt.execute(); stmt.close();

            // VACUUM rebuilds the file to reclaim space left by deleted rows; it runs even when
            // nothing was deleted.
            aSQLStmt = "VACUUM";
            stmt = Base.sMainDb.compileStatement(aSQLStmt);
            stmt.execute(); stmt.close();
        } catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
        }
    }

    /**
     * Merges the "Blogs" array; each element must have TrainBlogID, ReplyNum, Read, GroupTypeID,
     * an object-valued Content and UpdatedOnNumSort, and a missing key stops the loop while
     * earlier posts stay written.
     */
    public static void update(final String aJSONContent)
    {
        if (aJSONContent.equals(""))
            return;
        try
        {
            JSONObject aJSONResults = new JSONObject(aJSONContent);
            JSONArray aJSONArrayBlogs = aJSONResults.getJSONArray("Blogs");
            JSONObject aJSONRecord;
            SQLiteStatement stmt;
            int aTrainBlogID = 0, aReplyNum = 0, aRead = 0, aUpdatedOnNumSort = 0;
            int aGroupTypeID = 0;
            String aContent = "";

            for (int I = 0; I < aJSONArrayBlogs.length(); ++I)
            {
                aJSONRecord = aJSONArrayBlogs.getJSONObject(I);
                aTrainBlogID = aJSONRecord.getInt("TrainBlogID");
                aReplyNum = aJSONRecord.getInt("ReplyNum");
                aRead = aJSONRecord.getInt("Read");
                aGroupTypeID = aJSONRecord.getInt("GroupTypeID");
                // Content is stored as the JSON text of the object.
                aContent = aJSONRecord.getJSONObject("Content").toString();
                aUpdatedOnNumSort = aJSONRecord.getInt("UpdatedOnNumSort");

                // refresh existing rows, then insert the ones not yet present
                stmt = Base.sMainDb.compileStatement("UPDATE Forum SET GroupTypeID = ?, Content = ? WHERE TrainBlogID = ? AND ReplyNum = ?");
                stmt.clearBindings();
                stmt.bindLong(1, aGroupTypeID);
                stmt.bindString(2, aContent);
                stmt.bindLong(3, aTrainBlogID);
                stmt.bindLong(4, aReplyNum);
                stmt.execute();
                stmt.close();

                String aSQL = "INSERT OR IGNORE INTO Forum " +
                        "(TrainBlogID, ReplyNum, GroupTypeID, Content, Read, UpdatedOnNumSort) VALUES " +
                        "(?, ?, ?, ?, ?, ?)";
                stmt = Base.sMainDb.compileStatement(aSQL);
                Base.myBindAllArgsAsStrings(stmt, new String[]{String.valueOf(aTrainBlogID), String.valueOf(aReplyNum), String.valueOf(aGroupTypeID), aContent, String.valueOf(aRead), String.valueOf(aUpdatedOnNumSort)});
                stmt.execute();
                stmt.close();
            }
        } catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
        }
    }
}
