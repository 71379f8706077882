/*
 * Stores single string values by key in the KeyValue table of the main database. runQuery returns
 * the value wrapped in a one-row cursor with the column "value", or null when the key is absent,
 * since simpleQueryForString throws SQLiteDoneException on an empty result. update upserts the
 * pair with the current getUpdatedOnNum timestamp.
 */
package org.renvolix.railcal.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import org.renvolix.railcal.utilities.MyISTTime;
import org.renvolix.railcal.utilities.MyOtherUtils;

public class KeyValue
{
    public static Cursor runQuery(final String aKey)
    {
        Cursor aCursor = null;
        try
        {
            SQLiteStatement stmt = Base.sMainDb.compileStatement("SELECT Value FROM KeyValue WHERE Key = ?");
            Base.myBindAllArgsAsStrings(stmt, new String[]{aKey});
            String aVal;
            try
            {
                aVal = stmt.simpleQueryForString();
            } finally
            {
                // The statement is closed even when no row is found and the query throws.
                stmt.close();
            }
            MatrixCursor aMatrixCursor = new MatrixCursor(new String[]{"value"});
            aMatrixCursor.addRow(new String[]{aVal});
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
     * Unlike the other methods here, this has no catch, so a failure reaches the caller.
     */
    public static void update(final String aKey, final String aValue)
    {
        SQLiteStatement aKVStmt = Base.sMainDb.compileStatement("INSERT OR REPLACE INTO KeyValue " +
                "(Key, Value, UpdatedOnNum) VALUES " +
                "(?, ?, ?)");
        Base.myBindAllArgsAsStrings(aKVStmt, new String[]{aKey, aValue, String.valueOf(MyISTTime.getUpdatedOnNum())});
        aKVStmt.execute();
        aKVStmt.close();
    }
}
