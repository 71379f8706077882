/*
 * Opens the three SQLite databases sg, hist and main into static fields that the other db classes
 * read, and rebuilds any whose stored version differs from the expected number by copying the
 * bundled asset named name + version + ".db" over the database file. Constructing Base stores the
 * context and opens all three; the static fields stay null until then. open runs the copy in an
 * AsyncTask but waits on its get(), so the caller blocks until the copy ends. It also offers the
 * string-binding helper used by every statement in the package.
 */
package org.renvolix.railcal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.renvolix.railcal.utilities.MyOtherUtils;

public class Base
{
    public static SQLiteDatabase sSGDb;
    public static SQLiteDatabase sHistDb;
    public static SQLiteDatabase sMainDb;
    final static String sHistName = "hist", sMainName = "main", sSGName = "sg";
    /**
     * Expected user_version for each database; raising one makes the next open copy the matching
     * asset, e.g. main16.db for version 16.
     */
    final static int sMainVersion = 16, sHistVersion = 10, sSGVersion = 70;
    /**
     * Strips the last slash and everything after it, turning ".../databases/main.db" into
     * ".../databases".
     */
    final static Pattern sPtnFinalSlash = Pattern.compile("/[^/]*?$");
    private static Context sContext;

    public Base(Context aContext)
    {
        // Static, so the most recently constructed Base supplies the context for all later opens
        // and copies.
        sContext = aContext; // context is needed later
        init();
    }

    void init()
    {
        sSGDb = open(sSGName, sSGVersion);
        sHistDb = open(sHistName, sHistVersion);
        sMainDb = open(sMainName, sMainVersion);
        // mark forum posts older than a fixed timestamp as read
        SQLiteStatement stmt = sMainDb.compileStatement("UPDATE Forum SET Read = 1 WHERE UpdatedOnNumSort < ?");
        // Posts with UpdatedOnNumSort below this fixed value are marked read on every startup.
        myBindAllArgsAsStrings(stmt, new String[]{String.valueOf(1469756937)});
        stmt.execute();
        stmt.close();
    }

    /**
     * Returns the open database if its version matches, otherwise a freshly copied one, or null
     * when both fail.
     */
    public SQLiteDatabase open(String aDBName, int aVersion)
    {
        SQLiteDatabase aResult = null;
        try
        {
            // make sure the databases folder exists
            String aPath = sPtnFinalSlash.matcher(sContext.getDatabasePath(aDBName + ".db").getAbsolutePath()).replaceAll("");
            File aFile = new File(aPath);
            aFile.mkdirs();
            // Flag 0 is read-write without create, so a missing file throws; that is logged and
            // aResult stays null, which leads to the copy below.
            aResult = SQLiteDatabase.openDatabase(sContext.getDatabasePath(aDBName + ".db").getAbsolutePath(), null, 0);
        } catch (Exception e)
        {
            try
            {
                MyOtherUtils.myLogE(e);
            } catch (Exception e1)
            {
                MyOtherUtils.myLogE(e1);
                return null;
            }
        }
        try
        {
            if (aResult != null && aResult.getVersion() == aVersion)
                return aResult;
            // A version mismatch closes the handle before the task deletes and replaces the file.
            if (aResult != null)
                aResult.close();
            // missing or outdated: recreate from the bundled asset
            AsyncTask<Void, Void, SQLiteDatabase> aCreateDbTask = new CreateDbTask(aDBName, aVersion);
            aCreateDbTask.execute();
            // get() waits for doInBackground and returns its result, which is null if the copy or
            // open failed.
            return aCreateDbTask.get();
        } catch (Exception e)
        {
            MyOtherUtils.myLogE(e);
            return null;
        }
    }

    /**
     * Binds each element at its 1-based index after clearing older bindings; the array length must
     * match the placeholder count, and a null element throws.
     */
    public static void myBindAllArgsAsStrings(SQLiteStatement aSQLStmt, String[] aArgs)
    {
        aSQLStmt.clearBindings();
        for (int I = 0; I < aArgs.length; ++I)
            aSQLStmt.bindString(I + 1, aArgs[I]);
    }

    /**
     * Deletes the current file, copies the asset in its place, opens it and stamps the expected
     * version.
     */
    class CreateDbTask extends AsyncTask<Void, Void, SQLiteDatabase>
    {
        String mDbName;
        int mVersion;

        CreateDbTask(String aDbName, int aVersion)
        {
            mDbName = aDbName;
            mVersion = aVersion;
        }

        @Override
        protected SQLiteDatabase doInBackground(Void... arg0)
        {
            SQLiteDatabase aResult = null;
            try
            {
                String aPath = sContext.getDatabasePath(mDbName + ".db").getAbsolutePath();
                File aFile = new File(aPath);
                // Failures while deleting or creating the folder are only logged, and the copy is
                // still attempted.
                aFile.delete();
                aPath = sPtnFinalSlash.matcher(aPath).replaceAll("");
                aFile = new File(aPath);
                aFile.mkdirs();
            } catch (Exception e)
            {
                try
                {
                    MyOtherUtils.myLogE(e);
                } catch (Exception e1)
                {
                    MyOtherUtils.myLogE(e1);
                    return null;
                }
            }
            try
            {
                copyServerDatabase();
                aResult = SQLiteDatabase.openDatabase(sContext.getDatabasePath(mDbName + ".db").getAbsolutePath(), null, 0);
                // Setting the version makes the next open accept this file instead of copying
                // again.
                aResult.setVersion(mVersion);
                return aResult;
            } catch (Exception e)
            {
                MyOtherUtils.myLogE(e);
                return null;
            }
        }

        /**
         * Copies in 1 KB chunks until read returns 0 or -1; both streams close in finally and any
         * exception propagates to doInBackground, which logs it and returns null.
         */
        void copyServerDatabase() throws Exception
        {
            InputStream aInputStream = null;
            OutputStream aOutputStream = null;
            byte[] buffer = new byte[1024];
            int numRead;
            try
            {
                aInputStream = sContext.getAssets().open(mDbName + mVersion + ".db");
                aOutputStream = new FileOutputStream(sContext.getDatabasePath(mDbName + ".db"));
                while ((numRead = aInputStream.read(buffer)) > 0)
                {
                    aOutputStream.write(buffer, 0, numRead);
                }
                aOutputStream.flush();
            } finally
            {
                if (aOutputStream != null)
                    aOutputStream.close();
                if (aInputStream != null)
                    aInputStream.close();
            }
        }
    }
}
