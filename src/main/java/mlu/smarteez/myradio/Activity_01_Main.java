/*
 * Runs at start-up: it styles the status bar, records preference values and analytics events, and
 * asks myStationsRadios to save its data. It then either opens Activity_04_Player straight away
 * when the player service is running, or shows an animated splash. On the splash path it compares
 * the stored sVersionBDD number with lVersion to pick Init, Update or Chargement. It rebuilds the
 * database on one thread while a second thread waits three seconds, and opens the menu only once
 * both the wait and any rebuild are done. runMenu then routes to the permissions screen or the
 * player and finishes this activity.
 */
package mlu.smarteez.myradio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import bdd.BDD_Elements;

import classes.Element_Radios;

import java.util.ArrayList;
import java.util.List;

import services.myStationsRadios;

public class Activity_01_Main extends Activity
{
	private String TAG = "myRadio";
	// Set by the two start-up threads: volatile so each one sees the other's flag.
	private volatile boolean bCharged = false;
	/**
	 * Same object as this activity; passed to the database, station-data and Intent constructors.
	 */
	private Context mContext;
	private List<Element_Radios> Elements;
	private List<Element_Radios> ElementsPersos;
	/**
	 * Created in onCreate and replaced by a fresh instance in Update after the old database file
	 * is deleted.
	 */
	private BDD_Elements elementBdd;
	private myStationsRadios StationsRadios;
	private ImageView MainLogoCircle01;
	private ImageView MainLogoCircle02;
	/**
	 * Keep sVersion and lVersion holding the same digits. lVersion is compared with the stored
	 * sVersionBDD number to decide on a rebuild, and sVersion is what gets written to sVersionBDD.
	 */
	private String sVersion = "201903151709";
	private long lVersion = 201903151709L;
	/**
	 * Holds "Init", "Update" or "Chargement", set once in onCreate before either thread starts and
	 * read by the first thread to decide whether to call Update.
	 */
	private String sData;
	/**
	 * True once no rebuild is needed or the rebuild has ended, with or without success; paired
	 * with bCharged to decide which thread opens the menu.
	 */
	private volatile boolean bUpdated;
	/**
	 * Re-fetched by every preference helper, so after the first call it always points at the
	 * "AppPreferences" file.
	 */
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_01_main);
		
		mContext = this;
		
		/********************************************** (Debut) STATUS BAR COLOR *********************************************/
		int iSdk = Build.VERSION.SDK_INT;
		int iColor = Color.TRANSPARENT;
		// API 23 and up reads the colour through ContextCompat, while 21 and 22 use
		// Resources.getColor; older levels keep TRANSPARENT, which is then never applied.
		if (iSdk >= Build.VERSION_CODES.M)
		{
		    iColor = android.support.v4.content.ContextCompat.getColor(mContext, R.color.blanc);
		} 
		else if (iSdk >= Build.VERSION_CODES.LOLLIPOP)
		{
			iColor = this.getResources().getColor(R.color.blanc);
		}
		// Window flags and colour are applied only from API 21, so older devices keep their
		// default status bar.
		if (iSdk >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = this.getWindow();
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    window.setStatusBarColor(iColor);
		}
		/**************************************************** (Fin) STATUS BAR COLOR *********************************************/ 
		
		setPreferences("VERSIONCODE", "16");
		// sVersionBDD is written with sVersion below whenever the database is initialised or
		// updated.
		setPreferences("VERSIONNAME", "V1.7");
		
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
				
		elementBdd = new BDD_Elements(mContext);
		
		// Recherche la version de l'application et la charge dans version_name
    	String version_name = "1.6";
        // If the package lookup fails, the "1.6" default is what gets tracked below.
        try 
        {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version_name = packageInfo.versionName;
		} 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
		
		myApplication.getInstance().trackScreen("Activity_01_Main");
		myApplication.getInstance().trackEvent("Application", "Activités", "Activity_01_Main");
		myApplication.getInstance().trackEvent("Application", "Version", version_name);
		// EXECUTIONS is read as a long with a default of 0 and sent as text; nothing in this class
		// writes it.
		myApplication.getInstance().trackEvent("Application", "Version", Long.toString(getPreferencesLong("EXECUTIONS", 0L)));
		
		MainLogoCircle01 = (ImageView)findViewById(R.id.main_logo_circle_01);
		MainLogoCircle02 = (ImageView)findViewById(R.id.main_logo_circle_02);
				
		try
		{
			// Any Exception or NoClassDefFoundError from building or saving station data is logged
			// and start-up carries on.
			StationsRadios = new myStationsRadios(mContext);
			StationsRadios.saveData();
		}
		catch(NoClassDefFoundError ncdfe)
		{
			Log.e(TAG,"Activity_00_Main - NoClassDefFoundError on specialitesService : "+ ncdfe);
		}
		catch (Exception e)
		{
			Log.e(TAG,"Activity_00_Main - Exception on specialitesService : "+ e);
		}
		
		// Gestion du lecteur de diffusion
		if(isMyServicesRunning() == true)
		{
			// With the player service already running, the splash, the preference reset and the
			// version check are all skipped, and this activity is not finished here, unlike in
			// runMenu.
			Intent i = new Intent(mContext, Activity_04_Player.class);
			mContext.startActivity(i);
		}
		else
		{
			// Reset only when no player service is running, so a live playback session keeps its
			// status and timer values.
			setPreferences("STATUT", "Non connecté");
			setPreferences("TIMER", "Innactif");
			setPreferencesLong("TIME", 0L);

			// Chargement et animation de l'image principale
			final DisplayMetrics display = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(display);
	        
	        // 500 x 110

	        int iDisplayWidth = display.widthPixels;
	        
	        // Logo height is 60% of the screen width at a 110/500 ratio, truncated to int. For a
	        // 1080 px wide screen, 1080 × 0.6 × 110 / 500 = 142.56 gives 142, and the padding
	        // below is (int)(142 × 2.2) = 312.
	        double dHeightWidth = (int) (iDisplayWidth * 0.6 * 110.0 / 500.0);
	        
	        int iNewPadding = (int) (dHeightWidth * 2.2);
	        
	        // Top padding on the first image and bottom padding on the second push them apart by
	        // the same amount.
	        MainLogoCircle01.setPadding(0, iNewPadding, 0, 0);
	        MainLogoCircle02.setPadding(0, 0, 0, iNewPadding);
	        
	        // Starts half the padding above its final spot (−156 px in the 1080 px example) and
	        // slides down over 1800 ms after a 500 ms delay; the second image mirrors this from
	        // below.
	        TranslateAnimation Tanim01 = new TranslateAnimation(0, 0, -iNewPadding / 2 , 0); // (float fromX, float toX, float fromY, float toY) // Premier paramètre à 0 = pas de déplacement horizontale
	        Tanim01.setDuration(1800);
	        Tanim01.setStartOffset(500);
	        Tanim01.setFillEnabled(true);
	        MainLogoCircle01.startAnimation(Tanim01);
	        
	        TranslateAnimation Tanim02 = new TranslateAnimation(0, 0, iNewPadding / 2 , 0); // (float fromX, float toX, float fromY, float toY) // Premier paramètre à 0 = pas de déplacement horizontale
	        Tanim02.setDuration(1800);
	        Tanim02.setStartOffset(500);
	        Tanim02.setFillEnabled(true);
	        MainLogoCircle02.startAnimation(Tanim02);
	        
	        long lVersionBdd;
	        try
	        {
	        	// A missing key gives "0", and text that is not a number is also turned into 0;
	        	// both cases lead to a full Init.
	        	lVersionBdd = Long.parseLong(getPreferences("sVersionBDD", "0"));
			}
			catch (NumberFormatException ex)
			{
				Log.e(TAG,"Activity_Main - Web service - lVersionOld - Error : " + ex);
				lVersionBdd = 0L;
			}
		
			// 0 means a first run and a rebuild from scratch, a stored number lower than lVersion
			// means Update, and an equal or higher one skips the rebuild and marks the data ready.
			// Both rebuild branches store sVersion before the thread runs, so the next launch sees
			// the new number even if this rebuild fails.
			if (lVersionBdd == 0L)
			{
		        sData = "Init";
		        bUpdated = false;
		        setPreferences("sVersionBDD",sVersion);
			}
			else if(lVersion > lVersionBdd)
		    {
	        	sData = "Update";
	        	bUpdated = false;
		        setPreferences("sVersionBDD",sVersion);
		    }
		    else
		    {
		    	sData = "Chargement";
		    	bUpdated = true;
		    }
	        
	        // Mise à jour de la base en tâche de fond
	        Thread thread = new Thread()
	        {
	            @Override
	            public void run()
	            {
	            	// The thread is started in every case but only does work for Init or Update;
	            	// both run the same delete-and-recreate in Update.
	            	if(sData.equals("Update") || sData.equals("Init")) { Update(); }
	            }
	        };
	        thread.start();
	        
	        Thread thread2 = new Thread()
	        {
	            @Override
	            public void run()
	            {
	        		// Pause de l'application
	        		try 
			        {
			            // Minimum splash time of 3000 ms; an interrupt only cuts it short.
			            Thread.sleep(3000);
			        } catch (InterruptedException e) 
			        {
			            e.printStackTrace();
			        }
	        		// Set before bUpdated is read, while Update sets bUpdated before reading
	        		// bCharged. With both fields volatile, at least one of the two threads sees
	        		// both flags true and asks for the menu.
	        		bCharged = true;
	        		if(bUpdated == true)
	        		{
	        			// Affichage du menu
	        			Activity_01_Main.this.runOnUiThread(new Runnable()
		        	      {
		        	          public void run()
		        	          {
		        	        	  runMenu();  
		        	          }
		        	      });
	        		}
	            }
	        };
	        thread2.start();
		}
	}
	
	/**
	 * Must run on the UI thread, which is why both callers post it through runOnUiThread; it
	 * starts the next activity and finishes this one in every branch.
	 */
	private void runMenu()
	{
		// Both threads may ask for the menu when they end together: it opens once.
		if (isFinishing())
			return;
		/*********************************************************** (Debut) PERMISSIONS **************************************************************/
		List<String> ListPermission = new ArrayList<String>();
		// Each of the six permissions not yet granted is collected; only the size of the list
		// decides the route.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
		{
			ListPermission.add(Manifest.permission.INTERNET);      
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			ListPermission.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
		{
			ListPermission.add(Manifest.permission.WAKE_LOCK);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			ListPermission.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ListPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ListPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		String[] Permissions = new String[ListPermission.size()];
		Permissions = ListPermission.toArray(Permissions);
		// Any missing permission sends the user to Activity_02_Permissions, and with all granted
		// the player opens; finish() in both branches keeps the splash off the back stack.
		if(Permissions.length > 0)
		{
			Intent i = new Intent(mContext, Activity_02_Permissions.class);
			mContext.startActivity(i);
			finish();
		}
		else
		{
			Intent i = new Intent(mContext, Activity_04_Player.class);
			mContext.startActivity(i);
			finish();
		}
		/*********************************************************** (Fin) PERMISSIONS **************************************************************/	
	}
	
	/********************************************************************************* Chargement des ElementBdds - Debut *****************************************************/
	public void Update()
	{
		// The old "radios.db" file is removed before BDD_Elements builds a new one, so the old
		// data is gone before the new build starts.
		deleteDatabase("radios.db");
		try
		{
	         elementBdd = new BDD_Elements(mContext);
	         elementBdd.createDatabase();
		}
		catch (Exception e)
		{
			Log.e(TAG,"Activity_Main - BddInitialisation Specialites : " + e.toString());
	    }
		catch (Error e)
		{
			Log.e(TAG,"Activity_Main - BddInitialisation Specialites : " + e.toString());
	    }
	    // Reached whether or not createDatabase succeeded, since both Exception and Error are
	    // caught above, so the menu still opens after a failed build.
	    bUpdated = true;
	    // Affichage du menu si le Thread de chargement est terminé 
    	if(bCharged) 
	    {
    		// runMenu starts activities, so it is posted to the UI thread from this background
    		// thread.
    		Activity_01_Main.this.runOnUiThread(new Runnable()
    	    {
    	          public void run()
    	          {
    	        	  runMenu(); 
    	    	  
    	          }
    	  });
	    }
	}
	
	private boolean isMyServicesRunning()
	{
	    // Scans every running service without a limit and matches the class name
	    // "services.myPlayerService" exactly.
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
	    {
	        if ("services.myPlayerService".equals(service.service.getClassName())) 
	        {
	            return true;
	        }
	    }
	    return false;
	} 
	
	/*********** SHARED PREFERENCES ***************/
	// ----------set preferences--------------
    public void setPreferences(String key,String value)
    {
    	// All helpers use the same "AppPreferences" file in private mode. commit writes
    	// synchronously on the calling thread.
    	preferences = this.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit=preferences.edit();
    	edit.putString(key, value);
    	edit.commit();
    }
    
	// ----------get preferences--------------
    public String getPreferences(String key, String d_value)
    {
        // Returns d_value when the key is absent; the key must have been stored as a String, as
        // sVersionBDD is.
        preferences = this.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        String pref = preferences.getString(key, d_value);
        return pref;
     }
 
	// ----------set preferences Long--------------
    public void setPreferencesLong(String key,Long value)
    {
    	// Unboxes value, so a null Long throws NullPointerException.
    	preferences = this.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit=preferences.edit();
    	edit.putLong(key, value);
    	edit.commit();
    }
    
	// ----------get preferences Long--------------
    public Long getPreferencesLong(String key, Long d_value)
    {
        // d_value is unboxed for getLong, so it must not be null; the result is boxed back to
        // Long.
        preferences = this.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        Long pref = preferences.getLong(key, d_value);
        return pref;
     }
    
	// ----------set preferences Int--------------
    public void setIntPreferences(String key,int value)
    {
    	preferences = this.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    	SharedPreferences.Editor edit=preferences.edit();
    	edit.putInt(key, value);
    	edit.commit();
    }
    
	// ----------get preferences Int--------------
    public int getIntPreferences(String key, int d_value)
    {
        preferences = this.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        int pref = preferences.getInt(key, d_value);
        return pref;
     }

  	@Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) 
  	{
  		 // Back is reported as unhandled without reaching super.onKeyDown. Every other key, such
  		 // as volume, goes on to the default handling.
  		 switch(keyCode)  
    	    {  
    	    	case KeyEvent.KEYCODE_BACK:
    	    		return false;
    	    } 
  		return super.onKeyDown(keyCode, event);
  		
  	} 

}
