/*
 * Runs the radio player screen. It lists stations from the local database, starts, pauses and
 * stops playback by sending action intents to myPlayerService, and follows the service's progress
 * through buffering broadcasts. The click handlers, the receiver, majLcd() and updateListeView()
 * share their state through the "AppPreferences" store: NOM, IDENTIFIANT, URLBDD, URLTMP, URL,
 * STATUT, TIMER, TIME, SHOWFAVORIS and ORDRE. onCreate() binds the views, then the Initialisation
 * task loads the list and installs the listeners, and onResume() refreshes only after that task
 * has finished. When a station that is not a "Perso" one stops with buffering 0, a background
 * thread asks a web service for a newer stream address and either restarts with it or reports the
 * station unavailable.
 */
package mlu.smarteez.myradio;

import adapter.ListAdapter_Radios;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import bdd.BDD_Elements;

import classes.Element_Radios_LV;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import services.myPlayerService;

import tools.AlarmTimer;
import tools.untouchableView;

/* -----------------------------------------------------------------------------------------------------------------*/
/* ------------------------------------------------------------------------ ACTIVITE LECTEUR - INITIALISATION ------*/
/* -----------------------------------------------------------------------------------------------------------------*/
public class Activity_04_Player extends Activity
{
	/**
	 * Action the receiver is registered for. onReceive() reads an int extra named "buffering" from
	 * intents carrying this action.
	 */
	public	static final String	BROADCAST_BUFFER = "mlu.smarteez.myradio.broadcastbuffer";

    /**
     * Request code for the one runtime-permission request made in onCreate().
     */
    private static final int REQUEST_CODE_PERMISSION = 2;

	public Context mContext;

	private Button boutonPlay;
	private Button boutonTimer;
	private Button boutonMenu;

	private FrameLayout LayoutActions;
	private LinearLayout LayoutActionsFavoris;
	private LinearLayout LayoutActionsSort;
	private LinearLayout LayoutActionsAdd;
	private ImageView boutonActions;
	private ImageView boutonActionsFavoris;
	private ImageView boutonActionsSort;
    private TextView TextActionsFavoris;
    private TextView TextActionsSort;
	private Animation aRotation;
	/**
	 * True while the floating action menu is open. Handlers that navigate away or open a dialog
	 * first call closeActions() when this is set.
	 */
	private boolean isAction = false;
	/**
	 * Overlay that fades in behind the open menu. blurScreenClick is a separate view that becomes
	 * visible only once the fade has ended, and a tap on it closes the menu.
	 */
	private untouchableView blurScreen;
	private View blurScreenClick;

	private AudioManager audio;
	private SeekBar sVolume;
	/**
	 * Highest index of the music stream, read once in onCreate(). It is the scale used to convert
	 * between the 0–100 seek bar and the stream volume, and setVolumeBar() divides by it, so it
	 * must be read first.
	 */
	private int iMaxVolume;

	private TextView Statut;
	private TextView Nom_Radio;
	private SharedPreferences preferences;

	private	AlarmManager alarmManager;

	/**
	 * True while the play button shows the play icon. aPlayToStop() and aStopToPlay() change it
	 * and animate only when the state actually changes, so calling either one twice does nothing
	 * the second time.
	 */
	private	boolean isPlay = true;
	/**
	 * Moment in milliseconds before which new play requests are refused. startMyPlayService() sets
	 * it to now + 2500, so for 2.5 s taps on play or on a station show the loading toast instead
	 * of starting the service again.
	 */
	private	long lPlay;

	/**
	 * Length in ms of the play/stop button rotation. The background image is swapped after half of
	 * it (150 ms), partway through the turn.
	 */
	private	long lDuration = 300;

	private BDD_Elements elementBdd;
	private ListView ListStationsRadio;
	/**
	 * Static so that InitListView() can clear the highlight flags without an instance.
	 * updateListeView() clears it and refills it in place rather than replacing it.
	 */
	private static List<Element_Radios_LV> ListRadios;
	private	ListAdapter_Radios myAdapter;
	private ProgressBar pProgress_lv;
	/**
	 * Guards register/unregister so each is done only once per cycle. unregisterReceiver() on a
	 * receiver that is not registered throws IllegalArgumentException.
	 */
	boolean mBroadcastIsRegistered;
	/**
	 * Set in onPostExecute. Until then onResume() does not touch the list, because the listeners
	 * and the adapter are not in place yet.
	 */
	private boolean bInitialisation = false;
	private String TAG ="myRadio";
	/**
	 * Relative folder name passed to the list adapter together with the rows.
	 */
	private String sRepertory = "Smarteez/myRadio/stations";
	/**
	 * Scratch fields that updateListeView() fills for each cursor row before building an
	 * Element_Radios_LV.
	 */
	private String LV_Id;
	private String LV_Titre;
	private String LV_Url;
	private String LV_Image;
	private String LV_Pays;
	private String LV_Favoris;
	private String LV_Facebook;

	/**
	 * Order matters here. The views are looked up before setVolumeBar() and setToggle() use them.
	 * The launch counter for the review prompt is updated before the list loads. The menu items
	 * are hidden before the Initialisation task starts filling the list off the UI thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_04_player);

		mContext = Activity_04_Player.this;
		// Stays 0 below Lollipop. The status-bar block below is skipped there anyway. On M and
		// later ContextCompat resolves the colour, and on Lollipop the Resources call does.
		int iColor = 0;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			iColor = ContextCompat.getColor(mContext, R.color.blanc);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			iColor = mContext.getResources().getColor(R.color.blanc);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			// The light-status-bar flag gives dark status icons, so they remain readable on the
			// white bar colour set below.
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(iColor);
		}

		elementBdd = new BDD_Elements(mContext);

		// --------------------------------------------------------------------------
		// Permissions (Marshmallow)
		// --------------------------------------------------------------------------
		ArrayList<String> targetList = new ArrayList<>();
		// Only permissions not yet granted are collected. The request is made only if at least one
		// is missing; for example, when only the two storage permissions are missing the array has
		// two entries.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
		{
			targetList.add(Manifest.permission.INTERNET);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			targetList.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
		{
			targetList.add(Manifest.permission.WAKE_LOCK);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			targetList.add(Manifest.permission.READ_PHONE_STATE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			targetList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			targetList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)
		{
			targetList.add(Manifest.permission.FOREGROUND_SERVICE);
		}

		String[] targetArray = new String[targetList.size()];
		targetList.toArray(targetArray);
		if (targetList.size() > 0)
		{
			ActivityCompat.requestPermissions(this, targetArray, REQUEST_CODE_PERMISSION);
		}
		// --------------------------------------------------------------------------
		// Fin des Permissions
		// --------------------------------------------------------------------------

		// -------------------------------------------------
		// Mesure d'audience
		// -------------------------------------------------
		myApplication.getInstance().trackScreen("Activity_04_Player");
		myApplication.getInstance().trackEvent("Application", "Activités", "Activity_04_Player");

		boutonPlay = (Button) findViewById(R.id.home_boutton_01);
		boutonMenu = (Button) findViewById(R.id.home_boutton_04);
		boutonTimer = (Button) findViewById(R.id.home_boutton_timer);

		LayoutActions = (FrameLayout) findViewById(R.id.button_actions_layout);
		boutonActions = (ImageView) findViewById(R.id.button_actions);
		LayoutActionsFavoris = (LinearLayout) findViewById(R.id.button_actions_filter_layout);
		LayoutActionsSort = (LinearLayout) findViewById(R.id.button_actions_sort_layout);
		LayoutActionsAdd = (LinearLayout) findViewById(R.id.button_actions_add_layout);
		boutonActionsFavoris = (ImageView) findViewById(R.id.button_actions_filter_image);
		boutonActionsSort = (ImageView) findViewById(R.id.button_actions_sort_image);
        TextActionsFavoris = (TextView) findViewById(R.id.button_actions_filter_text);
        TextActionsSort = (TextView) findViewById(R.id.button_actions_sort_text);
		blurScreen = (untouchableView) findViewById(R.id.blur_screen);
		blurScreenClick = findViewById(R.id.blur_screen_click);

		sVolume = (SeekBar) findViewById(R.id.SeekVolume);
		Statut = (TextView) findViewById(R.id.statut);
		Nom_Radio = (TextView) findViewById(R.id.nom_radio);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		pProgress_lv = (ProgressBar) findViewById(R.id.progress_lv);

		iMaxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Moves the seek bar to the current stream volume before any listener exists, so this
		// initial position does not call setStreamVolume.
		setVolumeBar();
		// Sets the menu's favourites and sort icons and labels from the stored preferences.
		setToggle();

		// Demander un avis ?
		if (!isMyServicesRunning())
		{
			// Launches are counted only when the player service is not already running, so coming
			// back to a session that is still playing does not count. The prompt appears when the
			// count exactly equals EXECUTIONMAX (20 by default). "Later" doubles the limit, 20 →
			// 40, so the prompt comes back at the 40th counted launch. After "Yes" or "No" the
			// count moves past the unchanged limit and the equality does not match again.
			setPreferencesLong("EXECUTIONS",getPreferencesLong("EXECUTIONS",0L)+1L);
			if (getPreferencesLong("EXECUTIONS",0L) == getPreferencesLong("EXECUTIONMAX",20L))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("myRadio");
				builder.setMessage(getString(R.string.message_review))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int id)
							{
								myApplication.getInstance().trackEvent("Options", "Avis_start", "OK");
								dialog.cancel();
								Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=mlu.smarteez.myradio"));
								// With no store app nothing opens.
								try { mContext.startActivity(i); }
								catch (ActivityNotFoundException e) { Log.d(TAG, "Pas de store : " + e); }
							}
						})
						.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener()
						{
							public void onClick(final DialogInterface dialog, final int id)
							{
								myApplication.getInstance().trackEvent("Options", "Avis_start", "KO");
								dialog.cancel();
							}
						}).setNeutralButton(getString(R.string.button_later), new DialogInterface.OnClickListener()
				{
					public void onClick(final DialogInterface dialog, final int id)
					{
						myApplication.getInstance().trackEvent("Options", "Avis_start", "Next");
						setPreferencesLong("EXECUTIONMAX",getPreferencesLong("EXECUTIONMAX",20L)*2L);
					}
				});
				AlertDialog alert = builder.create();
				// A dialog is not shown on an activity that is finishing, because its window would
				// no longer be valid.
				if (!((Activity) mContext).isFinishing())
				{
					alert.show();
				}
			}
		}

		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		ListStationsRadio = (ListView) findViewById(R.id.listview);

		// Masquer l'interface
		pProgress_lv.setVisibility(View.VISIBLE);

		// Menu items and both overlay views start hidden. openActions() makes each one visible as
		// its fade-in begins.
		LayoutActionsFavoris.setVisibility(View.INVISIBLE);
		LayoutActionsSort.setVisibility(View.INVISIBLE);
		LayoutActionsAdd.setVisibility(View.INVISIBLE);
		blurScreen.setVisibility(View.INVISIBLE);
		blurScreenClick.setVisibility(View.INVISIBLE);

		// Initialisation hors UI
		new Initialisation().execute("");
	}

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* ----------------------------------------------------------------------------- INITIALISATION DU LECTEUR ---------*/
	/* -----------------------------------------------------------------------------------------------------------------*/
	private class Initialisation extends AsyncTask<String, Void, Object>
	{

        /**
         * Runs on a worker thread. View work is posted with runOnUiThread. updateListeView("Init")
         * runs here, so the database query stays off the UI thread. The mode "Init" matches none
         * of the scroll-restore or re-highlight branches. The click listeners are installed only
         * after the list has been loaded.
         */
        protected Object doInBackground(final String... args)
        {
			// Afficher Statut(Arret) + Nom_Radio
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					majLcd();
				}
			});

			updateListeView("Init");

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// With no station chosen (URLBDD still "null"), a toast is shown and the tap
					// is ignored. When stopped, the tap stops or resets if there is no network or
					// the status is "Connexion perdue". It shows the loading toast inside the
					// lPlay window and otherwise starts the service. When playing, the tap stops.
					boutonPlay.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							if (getPreferences("URLBDD","null").equals("null"))
							{
								if (!((Activity) mContext).isFinishing())
								{
									Toast.makeText(mContext, getString(R.string.message_no_selection), Toast.LENGTH_SHORT).show();
								}
								return;
							}
							if (isPlay)
							{
								if (!isNetworkAvailable() || getPreferences("STATUT","null").equals("Connexion perdue") )
								{
									setPreferences("STATUT", "Non connecté");
									stopMyPlayServices(true);
								}
								else
								{
									if (System.currentTimeMillis() > lPlay)
									{
										startMyPlayService();
									}
									else
									{
										Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_chargement), Toast.LENGTH_SHORT);
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										if (!((Activity) mContext).isFinishing())
										{
											toast.show();
										}
									}
								}
							}
							else
							{
								setPreferences("STATUT", "Non connecté");
								stopMyPlayServices(true);
							}
						}
					});

	                sVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
	                {
		                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
						{
			                // Maps the 0–100 seek bar onto the stream's own scale with integer
			                // division. With a maximum of 15, progress 50 gives 15*50/100 = 7.
			                // Only a drag sets it: setVolumeBar() follows the volume keys without writing back.
			                if (fromUser)
				                audio.setStreamVolume(AudioManager.STREAM_MUSIC,iMaxVolume*progress/100, 0);
						}

		                public void onStartTrackingTouch(final SeekBar seekBar)
		                {
						}

						public void onStopTrackingTouch(final SeekBar seekBar)
						{
						}

					});

					// Closes the menu if it is open, then opens the settings screen.
					boutonMenu.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							if (isAction)
							{
								closeActions();
							}
							Intent intent = new Intent(mContext, Activity_06_Parametres.class);
							mContext.startActivity(intent);
						}
					});

					boutonTimer.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							if (isAction)
							{
								closeActions();
							}

							// With a timer active the list has 7 entries: a cancel entry showing
							// the minutes left, followed by the six durations. Without one it has
							// 6 entries. The same durations therefore sit at different indexes in
							// the two cases.
							final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setTitle(getString(R.string.options_set_timer));
							int nbr;
							if (getPreferences("TIMER","null").equals("Actif"))
							{
								nbr = 7;
							}
							else
							{
								nbr = 6;
							}

							final CharSequence[] choiceList = new CharSequence[nbr];

							if (getPreferences("TIMER","null").equals("Actif"))
							{
								// Minutes restantes avant l'arrêt
								long lTemp = getPreferencesLong("TIME",0L) - System.currentTimeMillis();
								// Integer division truncates. With 890,000 ms left (14 min 50 s),
								// the entry reads "14 min".
								lTemp = lTemp / 60000;
								int iTemp = (int) lTemp;
								choiceList[0]=getString(R.string.options_cancel_timer) + " ("+iTemp + " min)";
								choiceList[1]=getString(R.string.options_timer_15);
								choiceList[2]=getString(R.string.options_timer_30);
								choiceList[3]=getString(R.string.options_timer_45);
								choiceList[4]=getString(R.string.options_timer_60);
								choiceList[5]=getString(R.string.options_timer_90);
								choiceList[6]=getString(R.string.options_timer_120);
							}
							else
							{
								choiceList[0]=getString(R.string.options_timer_15);
								choiceList[1]=getString(R.string.options_timer_30);
								choiceList[2]=getString(R.string.options_timer_45);
								choiceList[3]=getString(R.string.options_timer_60);
								choiceList[4]=getString(R.string.options_timer_90);
								choiceList[5]=getString(R.string.options_timer_120);
							}

			                // The choice is identified by its text, not by its index, because the
			                // cancel entry shifts the indexes by one. Cancel is matched by prefix
			                // because its label has the remaining minutes appended. The
			                // PendingIntent is built the same way as the one scheduled earlier, so
			                // cancel() matches it.
			                builder.setSingleChoiceItems(choiceList, -1, new DialogInterface.OnClickListener()
			                {
				                public void onClick(final DialogInterface dialog, final int item)
								{
					                Intent myIntent = new Intent(mContext, AlarmTimer.class);
					                myIntent.setFlags(0);
					                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
					                int iTemp = 0;
					                if (choiceList[item].toString().startsWith(getString(R.string.options_cancel_timer)))
					                {
						                alarmManager.cancel(pendingIntent);
						                setPreferencesLong("TIME",0L);
						                setPreferences("TIMER", "Innactif");
					                }
					                else
					                {
						                if (choiceList[item].toString().equals(getString(R.string.options_timer_15)))
						                {
							                iTemp = 15;
						                }
						                if (choiceList[item].toString().equals(getString(R.string.options_timer_30)))
						                {
							                iTemp = 30;
						                }
						                if (choiceList[item].toString().equals(getString(R.string.options_timer_45)))
						                {
							                iTemp = 45;
						                }
						                if (choiceList[item].toString().equals(getString(R.string.options_timer_60)))
						                {
							                iTemp = 60;
						                }
						                if (choiceList[item].toString().equals(getString(R.string.options_timer_90)))
						                {
							                iTemp = 90;
						                }
						                if (choiceList[item].toString().equals(getString(R.string.options_timer_120)))
						                {
							                iTemp = 120;
						                }
						                // iTemp stays 0 if no label matched, and then nothing is
						                // scheduled. For 30 min, the alarm fires at now +
						                // 1,800,000 ms and TIME stores the same moment. An RTC
						                // alarm does not wake a sleeping device; it is delivered
						                // at the next wake-up.
						                if (iTemp > 0)
						                {
							                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60000 * iTemp, pendingIntent);
							                setPreferencesLong("TIME",System.currentTimeMillis() + (iTemp * 60 * 1000));
							                setPreferences("TIMER", "Actif");
							                myApplication.getInstance().trackEvent("Options", "Timer", iTemp + " min");
							                if (!((Activity) mContext).isFinishing())
							                {
								                Toast.makeText(mContext, getString(R.string.message_playback_wil_stop) + " " + iTemp + " min !", Toast.LENGTH_LONG).show();
							                }
						                }

					                }
					                dialog.cancel();
					                // Refreshes the display so the timer button switches between
					                // its set and cancel images.
					                majLcd();
				                }
			                });
			                final AlertDialog alert = builder.create();
			                alert.show();
						}
					});

					// Clicks are ignored, with a toast, inside the lPlay window. URLBDD and URLTMP
					// both receive the database address. If the receiver later replaces URLBDD
					// with a newer address, majLcd() notices the difference and writes it back to
					// the database.
					ListStationsRadio.setOnItemClickListener(new OnItemClickListener()
					{
						public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
						{
							if (isAction)
							{
								closeActions();
							}
							if (System.currentTimeMillis() > lPlay)
							{
								Element_Radios_LV tmp = (Element_Radios_LV) parent.getItemAtPosition(position);
								String sTemp = tmp.getTitre();
								setPreferences("NOM", sTemp);
								setPreferences("FAVORIS", tmp.getFavoris());
								setPreferences("IDENTIFIANT", tmp.getId());
								setPreferences("URLBDD", tmp.getUrl());
								setPreferences("URLTMP", tmp.getUrl());
								setPreferences("STATUT", "Connexion");
				                majLcd();
								// Only one row stays highlighted. Every flag is cleared, the
								// clicked row is set, and notifyDataSetChanged() redraws the list.
								for (int i = 0; i < ListRadios.size(); i++)
								{
									ListRadios.get(i).setFull(false);
								}
								tmp.setFull(true);
								myAdapter.notifyDataSetChanged();
								if (!isNetworkAvailable() || getPreferences("STATUT","null").equals("Connexion perdue"))
								{
									Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.screen_internet_off)+"…", Toast.LENGTH_LONG).show();
									setPreferences("STATUT", "Non connecté");
									stopMyPlayServices(true);
								}
								else
								{
									startMyPlayService();
								}
								myApplication.getInstance().trackScreen("Radio_"+sTemp.replaceAll(" ","_"));

								// Ids starting with "Perso" are tracked with the stream address
								// included. Other stations are tracked by name only.
								if (tmp.getId().startsWith("Perso"))
				                {
									myApplication.getInstance().trackEvent("Radio","Perso",sTemp.replaceAll(" ","_")+" (" + tmp.getUrl() + ")");

				                }
								else
								{
									myApplication.getInstance().trackEvent("Radio","Origine",sTemp.replaceAll(" ","_"));
								}
								myApplication.getInstance().trackEvent("Application", "Connexion", NetworkType());
							}
							else
							{
								Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_chargement), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								if (!((Activity) mContext).isFinishing())
								{
									toast.show();
								}
							}
						}
					});

                    // The main action button toggles the menu open or closed.
                    LayoutActions.setOnClickListener(new OnClickListener()
                    {
	                    public void onClick(final View v)
	                    {
		                    if (isAction)
		                    {
			                    closeActions();
							}
							else
							{
			                    openActions();
							}
	                    }
                    });

					// Favourites-only mode turns on only if the database holds at least one
					// favourite. Otherwise a toast explains why and SHOWFAVORIS stays "OFF".
					// Turning it off needs no check.
					LayoutActionsFavoris.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
							if (getPreferences("SHOWFAVORIS","OFF").equals("OFF"))
							{
                                elementBdd = new BDD_Elements(mContext);
								elementBdd.openReadableDatabase();
								if(elementBdd.getNbrFavoris() > 0) {
									setPreferences("SHOWFAVORIS", "ON");
									setToggle();
									updateListeView("Toggle");
									Toast.makeText(mContext, getString(R.string.options_show_only_favoris), Toast.LENGTH_LONG).show();
									myApplication.getInstance().trackEvent("Application", "Paramètres", "Affichage_favoris : " + getPreferences("SHOWFAVORIS","OFF"));
								}
								else
								{
									Toast.makeText(mContext, getString(R.string.options_no_favoris), Toast.LENGTH_LONG).show();
								}
								elementBdd.close();
							}
							else
							{
								setPreferences("SHOWFAVORIS", "OFF");
								setToggle();
								updateListeView("Toggle");
								if (!isFinishing())
								{
									Toast.makeText(mContext, getString(R.string.options_show_all), Toast.LENGTH_LONG).show();
								}
								myApplication.getInstance().trackEvent("Application", "Paramètres", "Affichage_favoris : " + getPreferences("SHOWFAVORIS","OFF"));
							}
						}
					});

					LayoutActionsSort.setOnClickListener(new OnClickListener()
					{
						public void onClick(final View v)
						{
						// Switches between "Par pays" and alphabetical order. Any stored value
						// other than "Par pays" switches to "Par pays". The list is then rebuilt,
						// and the "Toggle" mode drops the scroll position and the highlight.
						if (getPreferences("ORDRE","Alphabétiquement").equals("Par pays"))
						{
							setPreferences("ORDRE", "Alphabétiquement");
							Toast.makeText(mContext, getString(R.string.options_sort_alphabetically), Toast.LENGTH_LONG).show();
						}
						else
						{
							setPreferences("ORDRE", "Par pays");
							Toast.makeText(mContext, getString(R.string.options_sort_country), Toast.LENGTH_LONG).show();
						}
						setToggle();
						updateListeView("Toggle");
						}
					});

                    LayoutActionsAdd.setOnClickListener(new OnClickListener()
                    {
                        public void onClick(final View v)
                        {
							// Opens the add-station screen first and then closes the menu, so the
							// menu is already shut when the user comes back.
							myApplication.getInstance().trackEvent("Application", "Ajout_radio", "Ajout_radio");
							Intent intent = new Intent(mContext, Activity_05_RadioPerso.class);
							mContext.startActivity(intent);
                            if (isAction)
                            {
                                closeActions();
                            }
                        }
                    });

                    blurScreenClick.setOnClickListener(new OnClickListener()
                    {
	                    public void onClick(final View v)
	                    {
		                    // Tapping outside the open menu, on the tap-catching overlay, closes
		                    // it.
		                    if (isAction)
		                    {
			                    closeActions();
						    }
	                    }
                    });
				}
			});

			return args;
        }


		protected void onPostExecute(final Object o)
		{
			// The progress bar hides and bInitialisation is set only after doInBackground has
			// returned.
			pProgress_lv.setVisibility(View.GONE);
			bInitialisation = true;

		}
	}

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* -------------------------------------------------------- INITIALISATION DU LECTEUR --------------------------*/
	/* -----------------------------------------------------------------------------------------------------------------*/
	private void setVolumeBar()
	{
		// Converts the stream volume to a percentage with integer division. At 7 of 15, 7*100/15 =
		// 46. iMaxVolume must be above 0.
		int iVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		iVolume = iVolume*100/iMaxVolume;
		sVolume.setProgress(iVolume);
	}

	private void setToggle()
	{
        // Icon and label show the action a tap would perform, not the current state. With
        // favourites-only "ON" they offer "show all", and with "Par pays" they offer alphabetical
        // order.
        if (getPreferences("SHOWFAVORIS","OFF").equals("ON"))
        {
        	boutonActionsFavoris.setImageResource(R.drawable.icon_favoris_off);
            TextActionsFavoris.setText(getString(R.string.options_show_all));
        }
        else
        {
        	boutonActionsFavoris.setImageResource(R.drawable.icon_favoris_on);
            TextActionsFavoris.setText(getString(R.string.options_show_only_favoris));
        }
  		if (getPreferences("ORDRE","Alphabétiquement").equals("Par pays"))
  		{
              boutonActionsSort.setImageResource(R.drawable.icon_sort_alpha);
              TextActionsSort.setText(getString(R.string.options_sort_alphabetically));
  		}
        else
        {
        	boutonActionsSort.setImageResource(R.drawable.icon_sort_country);
            TextActionsSort.setText(getString(R.string.options_sort_country));
        }
	}

    private void openActions()
    {
    	// The button turns 0→45° in 100 ms and holds that angle (fillAfter). When the turn ends,
    	// the overlay and the three items fade in over 300 ms with start offsets of 0, 50 and 100
    	// ms, so Add, Sort and Favourites appear in that order. Each item becomes visible as its
    	// own fade starts. The tap catcher appears only after the overlay's fade ends. A short
    	// thread swaps the icon 50 ms into the turn.
    	isAction = true;

  		aRotation = new RotateAnimation(0, 45, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
  		aRotation.setDuration(100);
  		aRotation.setFillAfter(true);
  		aRotation.setAnimationListener(new AnimationListener() {

  			public void onAnimationEnd(Animation animation) {

  				Animation aBlur = new AlphaAnimation(0, 1);
  				aBlur.setDuration(300);
  				aBlur.setAnimationListener(new AnimationListener() {

  					public void onAnimationEnd(Animation animation) {
  						blurScreenClick.setVisibility(View.VISIBLE);
  					}

  					public void onAnimationRepeat(Animation animation) {	}

  					public void onAnimationStart(Animation animation) {
  						blurScreen.setVisibility(View.VISIBLE);
  					}
  				});

  				Animation aAdd = new AlphaAnimation(0, 1);
  				aAdd.setDuration(300);
  				aAdd.setAnimationListener(new AnimationListener() {

  					public void onAnimationEnd(Animation animation) {	}

  					public void onAnimationRepeat(Animation animation) {}

  					public void onAnimationStart(Animation animation) {
  						LayoutActionsAdd.setVisibility(View.VISIBLE);
  					}
  				});

  				Animation aSort = new AlphaAnimation(0, 1);
  				aSort.setDuration(300);
  				aSort.setStartOffset(50);
  				aSort.setAnimationListener(new AnimationListener() {

  					public void onAnimationEnd(Animation animation) {	}

  					public void onAnimationRepeat(Animation animation) {}

  					public void onAnimationStart(Animation animation) {
  						LayoutActionsSort.setVisibility(View.VISIBLE);
  					}
  				});

  				Animation aFav = new AlphaAnimation(0, 1);
  				aFav.setDuration(300);
  				aFav.setStartOffset(100);
  				aFav.setAnimationListener(new AnimationListener() {

  					public void onAnimationEnd(Animation animation) {	}

  					public void onAnimationRepeat(Animation animation) {}

  					public void onAnimationStart(Animation animation) {
  						LayoutActionsFavoris.setVisibility(View.VISIBLE);
  					}
  				});

  				blurScreen.startAnimation(aBlur);
                LayoutActionsAdd.startAnimation(aAdd);
  				LayoutActionsSort.startAnimation(aSort);
  				LayoutActionsFavoris.startAnimation(aFav);
  			}

  			public void onAnimationRepeat(Animation animation) { }

  			public void onAnimationStart(Animation animation) { }
  		});
  		boutonActions.startAnimation(aRotation);
  		new Thread()
  		{
  			public void run()
  			{
  				try
  				{
  					Thread.sleep(50);
  				}
  				catch (InterruptedException e)
  				{
  					e.printStackTrace();
  				}
  				runOnUiThread(new Runnable()
  				{
  					@Override
  					public void run()
  					{
  						boutonActions.setImageResource(R.drawable.icon_add);
  					}
  				});
  			}
  		}.start();
    }

    private void closeActions()
    {
        // The flag drops at once, so the next tap on the button reopens the menu without waiting
        // for the animations.
        isAction = false;

  		aRotation = new RotateAnimation(45, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
  		aRotation.setDuration(100);
  		aRotation.setFillAfter(true);
  		aRotation.setAnimationListener(new AnimationListener()
  		{
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            public void onAnimationRepeat(final Animation animation) {}

            public void onAnimationEnd(Animation animation)
  			{

  				// Reverse of openActions(). After the 45→0° turn, Favourites, Sort and Add fade
  				// out over 150 ms with offsets of 0, 25 and 50 ms, and each is hidden when its
  				// fade ends. The overlay is hidden as its fade starts. The tap catcher stays until
  				// the 300 ms fade ends.
  				Animation aBlur = new AlphaAnimation(1, 0);
  				aBlur.setDuration(300);
  				aBlur.setAnimationListener(new AnimationListener()
  				{
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        blurScreen.setVisibility(View.INVISIBLE);
                    }

                    public void onAnimationRepeat(final Animation animation) {}

                    public void onAnimationEnd(Animation animation)
					{
						blurScreenClick.setVisibility(View.INVISIBLE);
					}
				});

  				Animation aFav = new AlphaAnimation(1, 0);
  				aFav.setDuration(150);
  				aFav.setAnimationListener(new AnimationListener()
  				{
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    public void onAnimationRepeat(final Animation animation) {}

                    public void onAnimationEnd(Animation animation)
  					{
						LayoutActionsFavoris.setVisibility(View.INVISIBLE);
  					}
  				});

  				Animation aSort = new AlphaAnimation(1, 0);
  				aSort.setDuration(150);
  				aSort.setStartOffset(25);
  				aSort.setAnimationListener(new AnimationListener()
  				{
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    public void onAnimationRepeat(final Animation animation) {}

                    public void onAnimationEnd(Animation animation)
  					{
						LayoutActionsSort.setVisibility(View.INVISIBLE);
  					}
  				});

  				Animation aAdd = new AlphaAnimation(1, 0);
  				aAdd.setDuration(150);
  				aAdd.setStartOffset(50);
  				aAdd.setAnimationListener(new AnimationListener()
  				{
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    public void onAnimationRepeat(final Animation animation) {}

                    public void onAnimationEnd(Animation animation)
  					{
						LayoutActionsAdd.setVisibility(View.INVISIBLE);
  					}
  				});

  				blurScreen.startAnimation(aBlur);
                LayoutActionsFavoris.startAnimation(aFav);
  				LayoutActionsSort.startAnimation(aSort);
  				LayoutActionsAdd.startAnimation(aAdd);
  			}
  		});
  		boutonActions.startAnimation(aRotation);
  		new Thread()
  		{
  			public void run()
  			{
  				try
  				{
  					Thread.sleep(50);
  				}
  				catch (InterruptedException e)
  				{
  					e.printStackTrace();
  				}
  				runOnUiThread(new Runnable()
  				{
  					@Override
  					public void run()
  					{
  						boutonActions.setImageResource(R.drawable.icon_menu);
  					}
  				});
  			}
  		}.start();
    }

    public void updateListeView(final String sMode)
    {
        // Rebuilds the rows from the database, filtered by SHOWFAVORIS and sorted by ORDRE, and
        // installs a new adapter. It is called on the worker thread during initialisation and on
        // the UI thread afterwards. "Keep" restores the scroll position and the highlighted
        // station. "Favoris" restores only the scroll position, and not when sorting by
        // favourites. Other modes, such as "Init" and "Toggle", restore neither.
        elementBdd.openReadableDatabase();

        Cursor cRadios = elementBdd.getAllRadios(getPreferences("SHOWFAVORIS","OFF"));

        // Places the cursor before the first row, so the first moveToNext() reads row 0.
        cRadios.moveToPosition(-1);

        String sTemp = null;

        // Remembers the id of the highlighted row before the list is cleared. If several rows are
        // flagged the last one wins. It stays null on the first call or when no row is
        // highlighted.
        if(ListRadios != null) {
            for (int i = 0; i < ListRadios.size(); i++) {
                if(ListRadios.get(i).getFull()) {
                    sTemp = ListRadios.get(i).getId();
                }
            }
            ListRadios.clear();
        } else {
            ListRadios = new ArrayList<>();
        }

        while (cRadios.moveToNext()) {
            LV_Id = cRadios.getString(0);
            LV_Titre = cRadios.getString(1);
            LV_Url = cRadios.getString(2);
            LV_Image = cRadios.getString(3);
            LV_Pays = cRadios.getString(4);
            LV_Favoris = cRadios.getString(5);

            // The database stores French country names. The known ones are replaced by localized
            // strings before sorting, and any other name is kept as stored.
            if (LV_Pays.equals("Algérie")) {  LV_Pays = getString(R.string.country_algeria);  }
            if (LV_Pays.equals("Allemagne")) { LV_Pays = getString(R.string.country_germany);  }
            if (LV_Pays.equals("Arabie Saoudite"))  {  LV_Pays = getString(R.string.country_saudi_arabia);  }
            if (LV_Pays.equals("Australie")) { LV_Pays = getString(R.string.country_australia); }
            if (LV_Pays.equals("Belgique")) { LV_Pays = getString(R.string.country_belgium); }
            if (LV_Pays.equals("Canada")) { LV_Pays = getString(R.string.country_canada); }
            if (LV_Pays.equals("Egypte")) { LV_Pays = getString(R.string.country_egypt); }
            if (LV_Pays.equals("Espagne")) { LV_Pays = getString(R.string.country_spain); }
            if (LV_Pays.equals("France")) { LV_Pays = getString(R.string.country_france); }
            if (LV_Pays.equals("Liban")) { LV_Pays = getString(R.string.country_liban); }
            if (LV_Pays.equals("Maroc")) { LV_Pays = getString(R.string.country_morocco); }
            if (LV_Pays.equals("Royaume-Uni")) { LV_Pays = getString(R.string.country_united_kingdom); }
            if (LV_Pays.equals("Tunisie")) { LV_Pays = getString(R.string.country_tunisia); }

            // Every row starts unhighlighted. Only the "Keep" pass below sets a flag again.
            ListRadios.add(new Element_Radios_LV(LV_Id, LV_Titre, LV_Image, LV_Favoris, LV_Pays, LV_Url, false));

        }

        // Any ORDRE value other than "Par pays" or "Par favoris" keeps the cursor's order.
        if (getPreferences("ORDRE","Alphabétiquement").equals("Par pays")) {
            Collections.sort(ListRadios, new Element_Radios_LV.RadiosComparatorPays());
        }
        if (getPreferences("ORDRE","Alphabétiquement").equals("Par favoris")) {
            Collections.sort(ListRadios, new Element_Radios_LV.RadiosComparatorFavoris());
        }

        cRadios.close();
        elementBdd.close();

        // Scroll position is captured before the adapter is replaced: the first visible index plus
        // the pixel offset of its top. The offset is 0 when the list has no child views yet.
        final int index = ListStationsRadio.getFirstVisiblePosition();
        final View firstView = ListStationsRadio.getChildAt(0);
        final int offset = (firstView == null) ? 0 : firstView.getTop();

        // On the UI thread runOnUiThread runs the block at once, so the new adapter is in place
        // before setSelectionFromTop() below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				myAdapter = new ListAdapter_Radios(mContext, getApplication(), R.layout.listeview_radios, ListRadios, sRepertory);
				ListStationsRadio.setAdapter(myAdapter);
            }
        });

        if (sMode.equals("Favoris"))
		{
			if (!getPreferences("ORDRE","Alphabétiquement").equals("Par favoris"))
			{
				ListStationsRadio.setSelectionFromTop(index, offset);
			}
		}

        if (sMode.equals("Keep"))
       	  {
              ListStationsRadio.setSelectionFromTop(index, offset);
       	  }

        // Flags are set again on the same list objects the new adapter holds, matched by the id
        // remembered earlier.
        if (sMode.equals("Keep") && sTemp != null) {
            for (int i = 0; i < ListRadios.size(); i++)
            {
                if (ListRadios.get(i).getId().equals(sTemp)) { ListRadios.get(i).setFull(true); }
            }
        }

    }

    public static void InitListView()
    {
        // Clears the highlight on every row without notifying the adapter. ListRadios must already
        // have been created by updateListeView(), or this throws NullPointerException.
        for (int i = 0; i < ListRadios.size(); i++)
        {
            ListRadios.get(i).setFull(false);
        }
    }

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* ---------------------------------------------------------------------------------- DEMARRAGE DES SERVICES -------*/
	/* -----------------------------------------------------------------------------------------------------------------*/
	// Lancer le service
	void startMyPlayService()
	{
		// A zero volume only causes a warning; playback still starts. The address in URLBDD is
		// copied to URL, the button flips to stop, and the display is refreshed before the PLAY
		// intent is sent. The receiver is then registered to follow buffering. Any Exception or
		// Error sends STOP and puts the play icon back.
		Log.d(TAG,"startMyPlayService");

		if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
		{
			Toast toast = Toast.makeText(mContext, mContext.getString(R.string.message_volume_null), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			if (!((Activity) mContext).isFinishing())
			{
				toast.show();
			}
		}

		// Opens the 2.5 s window in which further play requests are refused.
		lPlay = System.currentTimeMillis() + 2500;

		setPreferences("URL",getPreferences("URLBDD","Null"));
		aPlayToStop();
		majLcd();

		try {
			Intent MyPlayService = new Intent(mContext, myPlayerService.class);
			MyPlayService.setAction("mlu.smarteez.myradio.action.PLAY");
			mContext.startService(MyPlayService);
			startBroadcastReceiver();
		}
		catch (Exception e)
		{
			stopMyPlayServices(true);
			e.printStackTrace();
		}
		catch (Error e)
		{
			stopMyPlayServices(true);
			Log.e("myRadio", "startMyPlayService : "+e.toString());
		}
	}

	private void aPlayToStop()
	{
		// Rotation 0→180° is held when it ends. The background changes to the stop image halfway
		// through.
		if (isPlay)
		{
			isPlay = false;

			Animation aPlay = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			aPlay.setDuration(lDuration);
			aPlay.setFillAfter(true);
			boutonPlay.startAnimation(aPlay);
			new Thread()
			{
				public void run()
				{
					try
					{
						Thread.sleep(lDuration / 2);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							boutonPlay.setBackgroundResource(R.drawable.player_stop_180);
						}
					});
				}
			}.start();
		}
	}

	// Arrêter le service
	void stopMyPlayServices(boolean myTest)
	{
		// Sends STOP, unregisters the receiver and restores the play icon. The display is
		// refreshed only when myTest is true. majLcd() calls this with false when offline, which
		// keeps the two from calling each other without end.
		Log.d(TAG,"stopMyPlayServices : "+myTest);

		Intent MyPlayService = new Intent(mContext, myPlayerService.class);
        MyPlayService.setAction("mlu.smarteez.myradio.action.STOP");
		mContext.startService(MyPlayService);
		if (myTest)
        {
            majLcd();
        }
		stopBroadcastReceiver();
		aStopToPlay();
	}

	// Mettre en pause les services
	void pauseMyPlayServices()
	{
		// Same sequence as stopping, but with the PAUSE action, and the display is always
		// refreshed.
		Log.d(TAG,"pauseMyPlayServices");

		Intent MyPlayService = new Intent(mContext, myPlayerService.class);
        MyPlayService.setAction("mlu.smarteez.myradio.action.PAUSE");
		mContext.startService(MyPlayService);
		majLcd();
		stopBroadcastReceiver();
		aStopToPlay();
	}

	private void aStopToPlay()
	{
		// Rotation -180→0° without fillAfter, so the button ends upright. The play background is
		// set halfway through.
		if (!isPlay)
		{

			isPlay = true;

			Animation aPlay = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
			aPlay.setDuration(lDuration);
			boutonPlay.startAnimation(aPlay);
			new Thread()
			{
				public void run()
				{
					try
					{
						Thread.sleep(lDuration / 2);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							boutonPlay.setBackgroundResource(R.drawable.player_play);
						}
					});
				}
			}.start();
		}
	}

	void startBroadcastReceiver()
	{
		// Called from startMyPlayService() and onResume(). The flag makes a second call a no-op.
		if (!mBroadcastIsRegistered)
		{
			registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_BUFFER));
			mBroadcastIsRegistered = true;
		}
	}

	void stopBroadcastReceiver()
	{
		if (mBroadcastIsRegistered)
		{
			unregisterReceiver(broadcastReceiver);
			mBroadcastIsRegistered = false;
		}
	}

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* ---------------------------------------------------------------------------------------- RECEIVER STATION -------*/
	/* -----------------------------------------------------------------------------------------------------------------*/
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		// A missing "buffering" extra defaults to 1, which is handled like progress. -1 stops
		// playback. 0 stops it and, if the network is up, starts recovery. Any other value makes
		// the button follow STATUT and refreshes the display.
		@Override
		public void onReceive(Context context, Intent intent) {

			int buffering = intent.getIntExtra("buffering",1);

			if (buffering == -1)
			{
				// Pas de connexion ou arrêt en cours
				setPreferences("STATUT", "Non connecté");
				stopMyPlayServices(true);
			}
			else
			{
				if (buffering == 0)
				{
					// Radio indisponible
					setPreferences("STATUT", "Non connecté");
					stopMyPlayServices(true);

					// Recovery needs a network. Offline, only the stop above takes place.
					if (isNetworkAvailable())
					{
						// "Perso" stations have no remote address to look up, so the user is
						// offered to edit the stream address instead.
						String sTemp = getPreferences("IDENTIFIANT","null");
						if (sTemp.startsWith("Perso"))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setIcon(android.R.drawable.ic_dialog_alert);
							builder.setTitle(getPreferences("NOM","null"));
							builder.setMessage(getString(R.string.message_radio_perso_unavailable))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
									{
										public void onClick(final DialogInterface dialog, final int id)
										{
											dialog.cancel();
										}
									})
									.setNeutralButton(getString(R.string.options_modify_radio), new DialogInterface.OnClickListener()
									{
										public void onClick(final DialogInterface dialog, final int id)
										{
											elementBdd.openReadableDatabase();
											// Looks up the station by its stored name. Columns 0–3
											// (id, name, address, country) are passed to the edit
											// screen in "MAJ" mode. Nothing opens if no row
											// matches.
											Cursor cRadio = elementBdd.getDetail(getPreferences("NOM","null"));
											if (cRadio.getCount() > 0)
											{
												cRadio.moveToFirst();
												String sID = cRadio.getString(0);
												String sNom = cRadio.getString(1);
												String sURL = cRadio.getString(2);
												String sPays = cRadio.getString(3);

												cRadio.close();

												Bundle bundle = new Bundle();
												bundle.putBoolean("bMessage1", false);
												bundle.putBoolean("bMessage2", false);
												bundle.putString("sClef", sID);
												bundle.putString("sNom", sNom);
												bundle.putString("sURL", sURL);
												bundle.putString("sPays", sPays);
												bundle.putString("sMode","MAJ");

												Intent intent = new Intent(mContext, Activity_05_RadioPerso.class);
												intent.putExtras(bundle);
												mContext.startActivity(intent);
											}
											else
											{
												cRadio.close();
											}
											elementBdd.close();
										}
									});
							AlertDialog alert = builder.create();
							if (!((Activity) mContext).isFinishing())
							{
								alert.show();
							}
						}
						else
						{
							setPreferences("STATUT", "Mise à jour");
							majLcd();

							// Network access runs off the UI thread. STATUT "Mise à jour" is shown
							// meanwhile. Both sUrlBdd and sUrl start from the stored address, so
							// any outcome other than a new address leads to the unavailable
							// dialog.
							new Thread()
							{
								public void run()
								{
									String sTmp = getPreferences("IDENTIFIANT","Null");
									String sUrlBdd = getPreferences("URLBDD","Null");
									String sUrl= getPreferences("URLBDD","Null");

									HttpURLConnection connect = null;
									try
									{
										// Récupérer l'adresse à jour de la station
										String sURL = "http://webservices.radio-app.example/myradio/xml/"+sTmp+"/";
										// The station id is appended to the service path. Only a
										// 15 s connect timeout is set before the request.
										URL url = new URL(sURL);
										connect = (HttpURLConnection) url.openConnection();
										connect.setRequestMethod("GET");
										connect.setConnectTimeout(15000);
										connect.connect();

										if (connect.getResponseCode() == HttpURLConnection.HTTP_OK)
										{
											InputStream input = connect.getInputStream();
											InputStreamReader isr = new InputStreamReader(input);
											BufferedReader httprs = new BufferedReader(isr);
											StringBuilder sb = new StringBuilder();
											String line;

											while ((line = httprs.readLine()) != null) {
												sb.append(line);
											}
											line = sb.toString();
											httprs.close();
											isr.close();

											if (line.length() > 0)
											{
												int iUrlFin = 0;
												int iUrl = 0;

												iUrl = line.indexOf("<url>");
												iUrlFin = line.indexOf("</url>");

												if (iUrlFin > 0 && iUrl > 0)
												{
													sUrl = line.substring(iUrl, iUrlFin).replace("<url>", "");
												}
											}
										}
									}
									catch (IOException e)
									{
										// Every caught failure falls back to the stored address.
										// That makes sUrl equal sUrlBdd, which leads to the
										// "unavailable" dialog rather than a retry.
										sUrl = getPreferences("URLBDD","Null");
										e.printStackTrace();
									}
									catch (NullPointerException e)
									{
										sUrl = getPreferences("URLBDD","Null");
										e.printStackTrace();
									}
									catch (IndexOutOfBoundsException e)
									{
										sUrl = getPreferences("URLBDD","Null");
										e.printStackTrace();
									}
									catch (IllegalStateException e)
									{
										sUrl = getPreferences("URLBDD","Null");
										e.printStackTrace();
									}
									catch (OutOfMemoryError e)
									{
										sUrl = getPreferences("URLBDD","Null");
										e.printStackTrace();
									}
									finally
									{
										try
										{
											if (connect != null) { connect.disconnect(); }
										}
										catch(Exception e)
										{
											Log.e(TAG,"Activity_04_Player - Exception disconnect : " +e);
										}
									}

									// An address equal to the stored one, or "Null", means nothing
									// new was found, so the unavailable dialog opens on the UI
									// thread.
									if (sUrlBdd.equals(sUrl) || sUrl.equals("Null"))
									{
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												radioUnavailable();
											}
										});
									}
									else
									{
										// Only URLBDD changes; URLTMP keeps the old address. Once
										// playback reaches "Lecture en cours", majLcd() sees the
										// difference and saves the new address in the database.
										setPreferences("URLBDD",sUrl);

										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												if (isNetworkAvailable() && !getPreferences("STATUT","null").equals("Connexion perdue") )
												{
													startMyPlayService();
												}
												else
												{
													Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.screen_internet_off)+"…", Toast.LENGTH_LONG).show();
													setPreferences("STATUT", "Non connecté");
													stopMyPlayServices(true);
												}
											}
										});

									}
								}
							}.start();
						}
					}
				}
				else
				{
					// The button follows the status set elsewhere: "Non connecté" shows play,
					// "Connexion" shows stop, and any other status leaves it as it is.
					if (getPreferences("STATUT","null").equals("Non connecté"))
					{
						aStopToPlay();
					}
					else if (getPreferences("STATUT","null").equals("Connexion"))
					{
						aPlayToStop();
					}
					majLcd();
				}
			}
		}
	};

	public void radioUnavailable()
	{
		// Marks the station as not connected and shows a dialog. The second button opens a mail
		// chooser with the station name and the VERSIONNAME preference (default "V2") filled into
		// the subject and body.
		setPreferences("STATUT", "Non connecté");
		majLcd();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getPreferences("NOM","null"));
		builder.setMessage(getString(R.string.message_radio_unavailable))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id)
					{
						dialog.cancel();
					}
				})
				.setNegativeButton(getString(R.string.button_inform), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id)
					{
						String sTmp = getPreferences("NOM","Null");

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("plain/text");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@radio-app.example"});
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, "myRadio "+getPreferences("VERSIONNAME","V2")+" - "+sTmp+" - " + getString(R.string.message_radio_unavailable_01));
						sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_radio_unavailable_02) + " " + sTmp + getString(R.string.message_radio_unavailable_03));
						mContext.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
					}
				});
		AlertDialog alert = builder.create();
		if (!((Activity) mContext).isFinishing())
		{
			alert.show();
		}
	}

	public void majLcd()
	{
		// Shows the timer image, the status text and the station name from the preferences. Being
		// offline takes priority over every status except "Appel en cours", and it also sends STOP
		// through stopMyPlayServices(false). "Connexion perdue" shows the same text as
		// "Connexion". An unknown status leaves the old text in place.
		String sNom  = getPreferences("NOM","null");
		String sStatut  = getPreferences("STATUT","null");
		String sTimer  = getPreferences("TIMER","null");

		if (sTimer.equals("Actif"))
		{
			boutonTimer.setBackgroundResource(R.drawable.player_timer_cancel);
		}
		else
		{
			boutonTimer.setBackgroundResource(R.drawable.player_timer);
		}

		if (!isNetworkAvailable() && !sStatut.equals("Appel en cours"))
		{
			Statut.setText(getString(R.string.screen_internet_off));
			stopMyPlayServices(false);
		}
		else if (sStatut.equals("Non connecté"))
		{
			Statut.setText(getString(R.string.screen_not_connected));
		}
		else if (sStatut.equals("Connexion perdue"))
		{
			Statut.setText(getString(R.string.screen_connection));
		}
		else if (sStatut.equals("Appel en cours"))
		{
			Statut.setText(getString(R.string.screen_call_in_progress));
		}
		else if (sStatut.equals("Connexion"))
		{
			Statut.setText(getString(R.string.screen_connection));
		}
		else if (sStatut.equals("Chargement"))
		{
			Statut.setText(getString(R.string.screen_loading));
		}
		else if (sStatut.equals("Mise à jour"))
		{
			Statut.setText(getString(R.string.screen_update));
		}
		else if (sStatut.equals("Lecture en cours"))
		{
			Statut.setText(getString(R.string.screen_play_in_progress));
			String sTmp = getPreferences("IDENTIFIANT","null");
			String sUrlTmp = getPreferences("URLTMP","null");
			String sUrlBdd = getPreferences("URLBDD","null");
			// Differs only after the receiver stored a newer address. The address is then saved
			// for this station id and the list is rebuilt in "Keep" mode.
			if (!sUrlTmp.equals(sUrlBdd))
			{
				elementBdd.openWritableDatabase();
				elementBdd.setURL(sTmp,sUrlBdd);
				elementBdd.close();
				updateListeView("Keep");
			}
		}
		if (!sNom.equals("null"))
		{
			Nom_Radio.setVisibility(View.VISIBLE);
			sNom = replace(sNom);
			Nom_Radio.setText(sNom);
		}
		else
		{
			Nom_Radio.setVisibility(View.GONE);
		}
		// The view is selected so that a TextView set to marquee in its layout can scroll long
		// names.
		Nom_Radio.setSelected(true);
	}

	public String replace(String sNom)
	{
		// Chained literal replacements that shorten some station names for display. For example,
		// "HIT 100% RNB" becomes "100% RNB". Other names pass through unchanged.
		return sNom.replace("HIT 100% BUZZ", "100% BUZZ").replace("HIT 100% DANCEFLOOR", "100% DANCEFLOOR").replace("HIT 100% MGHARBA", "100% MGHARBA").replace("HIT 100% RNB", "100% RNB").replace("RADIO DZAIR ", "DZAIR ");
	}

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* ---------------------------------------------------------------------------------------------------- ALARMTIMER -*/
	/* -----------------------------------------------------------------------------------------------------------------*/
	protected void stopTimer()
	{
		// Builds the PendingIntent exactly as the timer dialog does, so cancel() matches the
		// scheduled alarm. It then resets TIMER and TIME.
		Intent myIntent = new Intent(this, AlarmTimer.class);
		myIntent.setFlags(0);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
		alarmManager.cancel(pendingIntent);
		setPreferences("TIMER", "Innactif");
		setPreferencesLong("TIME",0L);
	}

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* ------------------------------------------------------------------------------ VERIFICATION DU SERVICE LOCAL-*/
	/* -----------------------------------------------------------------------------------------------------------------*/
	private boolean isMyServicesRunning()
	{
		// Compares each running service's class name with the literal "services.myPlayerService".
		// The volume-key handling, the launch counter and the exit dialog's choices all depend on
		// this result.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if ("services.myPlayerService".equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* ------------------------------------------------------------------------------------- VERIFICATION RESEAU  -----*/
	/* -----------------------------------------------------------------------------------------------------------------*/
	public boolean isNetworkAvailable()
	{
		// True only when an active network exists and reports itself connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	public String NetworkType()
	{
		// Returns the active network's type name, such as "WIFI" or "MOBILE". It is used only as
		// an analytics label, with a fixed fallback when there is no active network.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.getTypeName();
		}
		return "Pas de connexion";
	}

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* ----------------------------------------------------------------------------------- ENREGISTREMENT DES PREF  ----*/
	/* -----------------------------------------------------------------------------------------------------------------*/
	public void setPreferences(String sKey, String sValue)
	{
		// Each call fetches "AppPreferences" again. commit() writes synchronously, so the value is
		// stored before the method returns, including when it is called from the recovery thread.
		preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		Editor prefs = preferences.edit();
		prefs.putString(sKey, sValue);
		prefs.commit();
	}
	public String getPreferences(String sKey, String sValue)
	{
		preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		return preferences.getString(sKey,sValue);
	}
	public void setPreferencesLong(String sKey, Long lValue)
	{
		preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		Editor prefs = preferences.edit();
		prefs.putLong(sKey, lValue);
		prefs.commit();
	}
	public Long getPreferencesLong(String sKey, Long lValue)
	{
		preferences = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
		return preferences.getLong(sKey,lValue);
	}

	/* -----------------------------------------------------------------------------------------------------------------*/
	/* --------------------------------------------------------------------------------------------------- ACTIVITE -----*/
	/* -----------------------------------------------------------------------------------------------------------------*/

	@Override
	protected void onPause()
	{
		// The receiver is off while the screen is not in front. Broadcasts sent in that time are
		// missed, and onResume() resynchronises from STATUT.
		stopBroadcastReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Transition en fondu
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		// "Non connecté" and "Connexion perdue" show the play icon. Any other status, including
		// none stored, shows the stop icon. The list and the display are refreshed only after
		// initialisation has finished.
		String sTemp = getPreferences("STATUT","null");

		if (sTemp.equals("Non connecté") || sTemp.equals("Connexion perdue"))
		{
			aStopToPlay();
		}
		else
		{
			aPlayToStop();
		}

		if(bInitialisation) {
			updateListeView("Keep");
			majLcd();
		}

		startBroadcastReceiver();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Volume keys are handled here only while the service runs; otherwise they fall through
		// and this method returns false. Each press also moves the seek bar.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && isMyServicesRunning())
		{
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_VIBRATE);
			setVolumeBar();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && isMyServicesRunning())
		{
			// At volume 0 the volume is raised twice, so one press goes 0 → 2. With a maximum of
			// 15 the bar then shows 200/15 = 13.
			if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
			{
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
			}
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
			setVolumeBar();
			return true;
		}

		// Back is always consumed. It closes the menu if open; otherwise it asks before exiting.
		// With the service running, a "minimize" choice sends the task to the background and
		// leaves playback going.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isAction)
			{
				closeActions();
			}
			else
			{
				if (isMyServicesRunning())
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("myRadio");
					builder.setMessage(getString(R.string.message_exit))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									kill();
								}
							})
							.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							}).setNeutralButton(getString(R.string.button_minimize), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id)
						{
							moveTaskToBack(true);
						}
					});
					final AlertDialog alert = builder.create();
					if (!((Activity) mContext).isFinishing())
					{
						alert.show();
					}
				}
				else
				{
					final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("myRadio");
					builder.setMessage(getString(R.string.message_exit))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									kill();
								}
							})
							.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							});
					final AlertDialog alert = builder.create();
					if (!((Activity) mContext).isFinishing())
					{
						alert.show();
					}
				}
			}
			return true;
		}
		return false;
	}

	private void kill()
	{
		// Stops playback, cancels any pending sleep timer, then finishes the activity.
		stopMyPlayServices(true);
		stopTimer();
		finish();
	}
}
