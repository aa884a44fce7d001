/*
 * Manages a prebuilt SQLite database shipped in the app's assets under the name given to the
 * constructor. createDataBase deletes any existing copy, lets SQLiteOpenHelper create the file,
 * then overwrites it byte for byte with the asset. The helper is version 1 with an empty onCreate,
 * so the schema comes entirely from the copied file. onOpen turns off write-ahead logging on each
 * connection the helper opens.
 */
package bdd;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BDD_BaseSQLite extends SQLiteOpenHelper
{
	private static String TAG = "myRadio";
	/**
	 * Static and assigned in the constructor, so the most recently constructed instance's name and
	 * path are the ones every instance uses.
	 */
	private static String DB_PATH;
	private static String DB_NAME;
	private SQLiteDatabase mDataBase;
	private final Context mContext;

	public BDD_BaseSQLite(Context context, String sNomBase)
	{
		super(context, sNomBase, null, 1);

		DB_NAME = sNomBase;
		DB_PATH = context.getDatabasePath(DB_NAME).getPath();
		mContext = context;
	}

	public void createDataBase() throws IOException
	{
		boolean mDataBaseExist = checkDataBase();

		if (mDataBaseExist)
		{
			mContext.deleteDatabase(DB_NAME);
		}

		// Opening once makes the helper create the database file and its directory before
		// copyDataBase overwrites it.
		this.getReadableDatabase();

		try
		{
			copyDataBase();
		}
		catch (IOException e)
		{
			// A copy failure is rethrown as an Error, which is not an Exception and so passes
			// through catch (Exception) blocks in callers.
			throw new Error("ErrorCopyingDataBase");
		}
	}

	/**
	 * Existence is tested by trying to open the file; an SQLiteException is logged and counts as
	 * absent.
	 */
	private boolean checkDataBase()
	{
		SQLiteDatabase checkDB = null;
		try
		{
			checkDB = SQLiteDatabase.openDatabase(DB_PATH, null,SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		catch (SQLiteException e)
		{
			Log.e(TAG, "DatabaseNotFound " + e.toString());
		}

		if (checkDB != null)
		{
			checkDB.close();
		}

		return checkDB != null;
	}

	private void copyDataBase() throws IOException
	{
		InputStream mInput = mContext.getAssets().open(DB_NAME);
		OutputStream mOutput = new FileOutputStream(DB_PATH);
		byte[] mBuffer = new byte[1024];

		int mLength;
		// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
		while ((mLength = mInput.read(mBuffer)) > 0)
		{
			mOutput.write(mBuffer, 0, mLength);
		}

		mOutput.flush();
		mOutput.close();
		mInput.close();
	}

	public boolean openDataBase() throws SQLException
	{
		// Opens the file directly, apart from the helper's own connection; close releases both.
		mDataBase = SQLiteDatabase.openDatabase(DB_PATH, null,SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return mDataBase != null;
	}

	@Override
	public synchronized void close()
	{
		if(mDataBase != null)
		{
			mDataBase.close();
		}
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.v(TAG,"UpgradingDatabase, This will drop current database and will recreate it");
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		db.disableWriteAheadLogging();
	}
}
