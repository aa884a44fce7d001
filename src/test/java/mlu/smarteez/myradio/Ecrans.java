package mlu.smarteez.myradio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bdd.BDD_Elements;

import classes.Element_Radios;
import classes.Element_Radios_LV;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import services.myPlayerService;
import services.myStationsRadios;

import webservice.ServeurStations;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joue le rôle d'Android autour de l'application : permissions, attente des fils de l'appli,
 * ouverture des écrans qu'elle demande, lecture de ce qu'ils affichent.
 */
public class Ecrans
{
	private static HttpServer serveur;
	private static ServiceController<myPlayerService> service;

	/** Démarre le remplaçant du service web (stubs/) sur ces données et y dirige le HTTP de la JVM. */
	public static void serveur(File fichier) throws Exception
	{
		if (serveur != null) serveur.stop(0);
		serveur = ServeurStations.demarrer(fichier);
	}

	public static void serveur() throws Exception
	{
		serveur(new File("stubs/stations.tsv"));
	}

	/** Avant chaque test : le service web, aucun service de lecture, les permissions du manifeste. */
	public static void preparer() throws Exception
	{
		// Le lecteur d'un test précédent s'arrête avant que son flux ne soit coupé
		if (service != null) service.get().onDestroy();
		service = null;
		serveur();
		accorderPermissions();
	}

	public static Application appli()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static void accorderPermissions()
	{
		shadowOf(appli()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE);
	}

	/** Fait tourner le fil principal et les services demandés jusqu'à la condition, au plus lMax ms. */
	public static boolean attendre(BooleanSupplier condition, long lMax) throws Exception
	{
		long lFin = System.currentTimeMillis() + lMax;
		while (true)
		{
			services();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > lFin) return false;
			Thread.sleep(50);
		}
	}

	/** L'écran suivant que l'application a demandé (null s'il n'y en a pas dans le délai). */
	public static Intent suivant(long lMax) throws Exception
	{
		final Intent[] intent = new Intent[1];
		attendre(() -> (intent[0] = shadowOf(appli()).getNextStartedActivity()) != null, lMax);
		return intent[0];
	}

	/** Ouvre l'activité que nomme l'intent, comme Android le ferait. */
	@SuppressWarnings("unchecked")
	public static Activity ouvrir(Intent intent) throws Exception
	{
		Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(classe, intent).setup().get();
	}

	/** Lance l'appli depuis Activity_01_Main et suit ses écrans jusqu'au lecteur chargé. */
	public static Activity_04_Player lancer() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity_01_Main.class).setup().get();
		while (!(activity instanceof Activity_04_Player))
			activity = ouvrir(suivant(10000));
		return attendreLecteur((Activity_04_Player) activity);
	}

	public static Activity_04_Player attendreLecteur(Activity_04_Player lecteur) throws Exception
	{
		final View progress = lecteur.findViewById(R.id.progress_lv);
		attendre(() -> progress.getVisibility() == View.GONE, 10000);
		return lecteur;
	}

	/** La base comme après un deuxième lancement : la copie de l'asset, puis le catalogue du service web. */
	public static void catalogue() throws Exception
	{
		new BDD_Elements(appli()).createDatabase();
		new myStationsRadios(appli()).saveData();
		attendre(() -> radios().size() > 0, 10000);
	}

	/** Les lignes de la base : Clef, Nom, URL, Image, Pays, Favoris. */
	public static List<String[]> radios()
	{
		BDD_Elements bdd = new BDD_Elements(appli());
		bdd.openReadableDatabase();
		List<String[]> liste = new ArrayList<>();
		try (Cursor c = bdd.getAllRadios("OFF"))
		{
			while (c.moveToNext())
				liste.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)});
		}
		catch (RuntimeException e)
		{
			// pas encore de table
		}
		bdd.close();
		return liste;
	}

	/** Une radio personnelle, enregistrée comme le fait la saisie. */
	public static void radioPerso(String sUrl, String sPays)
	{
		BDD_Elements bdd = new BDD_Elements(appli());
		bdd.openWritableDatabase();
		bdd.insertEnregistrement(Collections.singletonList(new Element_Radios("Perso_0001", "MA RADIO", sUrl, "radio_perso", sPays, "Non")));
		bdd.close();
	}

	public static String[] radio(String sClef)
	{
		for (String[] r : radios())
			if (r[0].equals(sClef)) return r;
		return null;
	}

	public static String preference(String sCle)
	{
		return appli().getSharedPreferences("AppPreferences", 0).getString(sCle, null);
	}

	/** Démarre le service que l'appli a demandé, ou lui passe la commande, comme Android. */
	public static myPlayerService services() throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(appli()).getNextStartedService()) != null)
		{
			if (service == null)
			{
				service = Robolectric.buildService(myPlayerService.class, intent).create();
				// Android copie l'intent à l'envoi : le service peut réutiliser le sien pour le suivant
				final Context base = service.get().getBaseContext();
				ReflectionHelpers.setField(ContextWrapper.class, service.get(), "mBase", new ContextWrapper(base)
				{
					@Override
					public void sendBroadcast(Intent intent)
					{
						base.sendBroadcast(new Intent(intent));
					}
				});
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(appli(), myPlayerService.class);
				shadowOf((ActivityManager) appli().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
			}
			service.get().onStartCommand(intent, 0, 1);
			if (shadowOf(service.get()).isStoppedBySelf())
			{
				service.destroy();
				service = null;
				shadowOf((ActivityManager) appli().getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<>());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return service == null ? null : service.get();
	}

	/** Attend ce statut de la lecture. */
	public static boolean statut(String sStatut, long lMax) throws Exception
	{
		return attendre(() -> sStatut.equals(preference("STATUT")), lMax);
	}

	/** La position d'une station dans la liste du lecteur. */
	public static int position(Activity_04_Player lecteur, String sNom)
	{
		ListView lv = (ListView) lecteur.findViewById(R.id.listview);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((Element_Radios_LV) lv.getAdapter().getItem(i)).getTitre().equals(sNom)) return i;
		return -1;
	}

	/** La vue de la ligne de cette station, telle que l'adaptateur la dessine maintenant. */
	public static View ligne(Activity_04_Player lecteur, String sNom)
	{
		ListView lv = (ListView) lecteur.findViewById(R.id.listview);
		return lv.getAdapter().getView(position(lecteur, sNom), null, lv);
	}

	/** Touche la ligne de cette station dans la liste. */
	public static void toucher(Activity_04_Player lecteur, String sNom)
	{
		ListView lv = (ListView) lecteur.findViewById(R.id.listview);
		int i = position(lecteur, sNom);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	/** Les textes visibles de l'écran, dans l'ordre des vues. */
	public static String textes(Activity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder sb = new StringBuilder();
		textes(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void textes(View v, StringBuilder sb)
	{
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		// Une liste donne toutes ses lignes, même celles hors de l'écran
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
		{
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				textes(adapter.getView(i, null, (ViewGroup) v), sb);
		}
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				textes(((ViewGroup) v).getChildAt(i), sb);
	}
}
