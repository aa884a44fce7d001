/*
 * Wraps the table_radios table of radios.db with insert, delete, update and query methods over six
 * columns: key, name, URL, image, country and favourite flag. Callers must call
 * openWritableDatabase or openReadableDatabase first to set the shared bdd handle, and call close
 * afterwards; every other method goes through that handle. createDatabase replaces the file with
 * the asset copy through BDD_BaseSQLite. Keys of user-added stations start with "Perso", and the
 * favourite column is compared against the text "Oui".
 */
package bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import classes.Element_Radios;

import java.io.IOException;
import java.util.List;

public class BDD_Elements
{
	private BDD_BaseSQLite BaseSQLite;
	/**
	 * Null until one of the open methods succeeds. If opening throws, the exception is printed and
	 * bdd keeps its previous value.
	 */
	private SQLiteDatabase bdd;
	private String TAG = "myRadio";
	
	private static final String TABLE = "table_radios";
	/**
	 * The trailing numbers are the column positions in the full projections below; getURL and
	 * isFavoris read index 0 of single-column queries instead.
	 */
	private static final String COL_CLEF = "Clef";			// 0  
	private static final String COL_NOM = "Nom";			// 1
	private static final String COL_URL = "URL";			// 2
	private static final String COL_IMAGE = "Image";		// 3
	private static final String COL_PAYS = "Pays";			// 4
	private static final String COL_FAVORIS = "Favoris";	// 5
	
	public BDD_Elements(Context context)
	{
		BaseSQLite = new BDD_BaseSQLite(context, "radios.db");
	}
	
	public BDD_Elements createDatabase() throws SQLException
	{
		try
		{
			BaseSQLite.createDataBase();
		}
		catch (IOException ioe)
		{
			Log.e(TAG, ioe.toString() + "  UnableToCreateDatabase");
			throw new Error("UnableToCreateDatabase");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return this;
	}
	
	public void openWritableDatabase()
    {
    	try{bdd = BaseSQLite.getWritableDatabase();}
        catch(SQLiteException e){e.printStackTrace();}
    }
	
	public void openReadableDatabase()
    {
    	try{bdd = BaseSQLite.getReadableDatabase();}
        catch(SQLiteException e){e.printStackTrace();}
    }
    
    public void close()
    {
       	if (bdd.isOpen())
       	{
        	bdd.close();   		
       	}
    }
	
    // --------- Ajout ----------
	public boolean insertEnregistrement(List<Element_Radios> lRadios)
	{
		// All rows go in one transaction so they are committed together. One ContentValues is
		// reused because each put overwrites the same six keys. Insert return values are not read,
		// and the method returns true unconditionally.
		bdd.beginTransaction();
		
		ContentValues values = new ContentValues();
		for (int i=0; i<lRadios.size(); i++)
		{
			values.put(COL_CLEF, lRadios.get(i).getClef());
			values.put(COL_NOM, lRadios.get(i).getNom());
			values.put(COL_URL, lRadios.get(i).getURL());
			values.put(COL_IMAGE, lRadios.get(i).getImage());
			values.put(COL_PAYS, lRadios.get(i).getPays());
			values.put(COL_FAVORIS, lRadios.get(i).getFavoris());
			
			bdd.insert(TABLE, null, values);
		}
		bdd.setTransactionSuccessful();
		bdd.endTransaction();
		return true;
	}
	
    // --------- Suppression ----------
	public void removeEnregistrements()
	{
		// A null where clause deletes every row.
		bdd.delete(TABLE, null, null);
	}
	
	public void removeEnregistrement(String sClef)
	{
		// The trailing % makes this a prefix match on the key.
		bdd.delete(TABLE, COL_CLEF + " LIKE ?", new String[] {sClef + "%"}); 
	}

    // --------- Modification ----------
	public void updateEnregistrementPersoImage()		// les radios perso on change d'image
	{
		ContentValues values = new ContentValues();
		values.put(COL_IMAGE, "radio_perso");
	
		// Sets the image column to "radio_perso" for every key starting with "Perso".
		bdd.update(TABLE, values, COL_CLEF + " LIKE \"" + "Perso%" + "\"", null);
	}
	
	public void updateEnregistrementPerso(String sClef, String sNom, String sURL, String sPays)
	{
		ContentValues values = new ContentValues();
		values.put(COL_NOM, sNom);
		values.put(COL_URL, sURL);
		values.put(COL_PAYS, sPays);
	
		// sClef carries no added wildcard, so LIKE compares the whole key, case-insensitively for
		// ASCII letters in SQLite.
		bdd.update(TABLE, values, COL_CLEF + " LIKE ?", new String[] {sClef});
	}
	
    // --------- Sélection ----------
	public Cursor getAllRadios(String sFilter)
	{
		// Filter "OFF" returns every station; any other value returns only favourites. Both sort
		// by name ascending, and the caller must close the returned cursor.
		if (sFilter.equals("OFF"))
		{
			String[] sRequest = new String[]{COL_CLEF,COL_NOM,COL_URL,COL_IMAGE,COL_PAYS,COL_FAVORIS};
    		return bdd.query(TABLE, sRequest, null, null, null, null, COL_NOM + " ASC", null);
    	}
		else
		{
			String[] sRequest = new String[]{COL_CLEF,COL_NOM,COL_URL,COL_IMAGE,COL_PAYS,COL_FAVORIS};
			return bdd.query(TABLE, sRequest, COL_FAVORIS + " LIKE \"" + "Oui" + "\"", null, null, null, COL_NOM + " ASC", null);
    	}
	}
	
	public Cursor getAllRadiosPerso()
	{
		String[] sRequest = new String[]{COL_CLEF,COL_NOM,COL_URL,COL_IMAGE,COL_PAYS,COL_FAVORIS};
		// Unsorted rows whose key starts with "Perso", with all six columns.
		return bdd.query(TABLE, sRequest, COL_CLEF + " LIKE \"" + "Perso%" + "\"", null, null, null, null, null);
	}
	
	public Cursor getDetail(String sNom)
	{
		String[] sRequest = new String[] {COL_CLEF,COL_NOM,COL_URL,COL_PAYS};
		// Matches by name, not key. The projection omits image and favourite, so cursor indexes 0
		// to 3 are key, name, URL and country.
		return bdd.query(TABLE, sRequest,COL_NOM + " LIKE ?", new String[] {sNom}, null, null, null);
	}
	
	public Cursor getAllFavoris()
	{
		String[] sRequest = new String[] {COL_CLEF};
		return bdd.query(TABLE, sRequest, COL_FAVORIS + " LIKE \"" + "Oui" + "\"", null, null, null, null);
	}

	/**
	 * Counts favourite rows and closes its own cursor, unlike the cursor-returning queries.
	 */
	public int getNbrFavoris()
	{
		String[] sRequest = new String[] {COL_CLEF};
		Cursor c = bdd.query(TABLE, sRequest, COL_FAVORIS + " LIKE \"" + "Oui" + "\"", null, null, null, null);
		int iRetour = c.getCount();

		c.close();
		return iRetour;
	}
	
	public void setFavoris(String sClef, String sFavoris)
	{
		ContentValues values = new ContentValues();
		values.put(COL_FAVORIS, sFavoris);

		bdd.update(TABLE, values, COL_CLEF + " LIKE ?", new String[] {sClef});
	}
	
	public void setURL(String sClef, String sURL)
	{
		ContentValues values = new ContentValues();
		values.put(COL_URL, sURL);

		bdd.update(TABLE, values, COL_CLEF + " LIKE ?", new String[] {sClef});
	}
	
	public String getURL(String sClef)
	{
		String sRetour;
		
		Cursor c = bdd.query(TABLE, new String[] {COL_URL}, COL_CLEF + " LIKE ?", new String[] {sClef}, null, null, null, null);

		if (c.getCount() == 0)
		{
			// "Null" is a literal string returned for a missing key, not a null reference, so
			// callers compare against the text. When several rows match, the first row's URL is
			// returned.
			sRetour = "Null";
		}
		else
		{
			c.moveToFirst();
			sRetour = c.getString(0);
		}
		
		c.close();
		
		return sRetour;
	}
	
	public String isFavoris(String sClef)
	{
		String sRetour;
		
		Cursor c = bdd.query(TABLE, new String[] {COL_FAVORIS}, COL_CLEF + " LIKE ?", new String[] {sClef}, null, null, null, null);

		if (c.getCount() == 0)
		{
			// A missing key counts as "Non".
			sRetour = "Non";
		}
		else
		{
			c.moveToFirst();
			sRetour = c.getString(0);
		}

		c.close();

		return sRetour;
	}
	
	/**
	 * True when at least one row's name matches sNom under LIKE.
	 */
	public boolean isExisting(String sNom)
	{
		boolean bRetour;
		
		Cursor c = bdd.query(TABLE, new String[] {COL_NOM}, COL_NOM + " LIKE ?", new String[] {sNom}, null, null, null, null);

		if (c.getCount() == 0)
		{
			bRetour = false;
		}
		else
		{
			bRetour =  true;
		}

		c.close();

		return bRetour;
	}
}
