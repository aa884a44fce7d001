/*
 * Playback tests on the player screen. Before each test the catalogue is written to the database
 * and Activity_04_Player is built and waited on until its list is loaded. Tests touch station rows
 * or buttons, then use Ecrans.services and Ecrans.statut to deliver the service start intents the
 * screen sent and to wait for the STATUT preference. Results are read from preferences, database
 * rows, dialogs, toasts and the alarm manager.
 */
package mlu.smarteez.myradio;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import services.myPlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lire une station, station indisponible, arrêt programmé, sortie. */
@RunWith(RobolectricTestRunner.class)
public class LectureTest
{
	private Activity_04_Player lecteur;

	@Before
	public void avant() throws Exception
	{
		Ecrans.preparer();
		Ecrans.catalogue();
		// attendreLecteur waits up to 10 s for progress_lv to become GONE, so the station rows
		// exist before any test touches them.
		lecteur = Ecrans.attendreLecteur(Robolectric.buildActivity(Activity_04_Player.class).setup().get());
	}

	private String statut()
	{
		return ((TextView) lecteur.findViewById(R.id.statut)).getText().toString();
	}

	private AlertDialog dialogue() throws Exception
	{
		// Some dialogs appear only after the service has worked, so the service and the main
		// looper are pumped until a dialog exists; after 10 s the latest dialog is returned, which
		// may be null.
		Ecrans.attendre(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void toucherUneStationLaJoueEtLeBoutonLArrete() throws Exception
	{
		Ecrans.toucher(lecteur, "RADIO ATLAS");
		// The touch stores IDENTIFIANT and URLBDD and shows the station name at once; URL is
		// checked only after playback reaches its status.
		assertEquals("12", Ecrans.preference("IDENTIFIANT"));
		assertEquals("http://flux.radio-app.example/atlas", Ecrans.preference("URLBDD"));
		assertEquals("RADIO ATLAS", ((TextView) lecteur.findViewById(R.id.nom_radio)).getText().toString());

		assertTrue(Ecrans.statut("Lecture en cours", 10000));
		assertEquals(lecteur.getString(R.string.screen_play_in_progress), statut());
		assertEquals("http://flux.radio-app.example/atlas", Ecrans.preference("URL"));

		// Pressing play while the station is playing stops it: the service stops itself, so
		// services() returns null and the status text shows not connected.
		lecteur.findViewById(R.id.home_boutton_01).performClick();
		assertNull(Ecrans.services());
		assertEquals(lecteur.getString(R.string.screen_not_connected), statut());
	}

	@Test
	public void lectureSansSelectionOuSansReseauDonneSonMessage() throws Exception
	{
		// With no station selected, the play button shows a toast and starts no service.
		lecteur.findViewById(R.id.home_boutton_01).performClick();
		assertEquals(lecteur.getString(R.string.message_no_selection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Ecrans.appli()).getNextStartedService());

		// A null active network makes the touch show the internet-off status, store "Non connecté"
		// and send ACTION_STOP instead of starting playback.
		shadowOf((ConnectivityManager) lecteur.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Ecrans.toucher(lecteur, "RADIO ATLAS");
		assertEquals(lecteur.getString(R.string.screen_internet_off), statut());
		assertEquals("Non connecté", Ecrans.preference("STATUT"));
		assertEquals(myPlayerService.ACTION_STOP, shadowOf(Ecrans.appli()).getNextStartedService().getAction());
	}

	@Test
	public void barreEtTouchesDeVolume() throws Exception
	{
		AudioManager audio = (AudioManager) lecteur.getSystemService(Context.AUDIO_SERVICE);
		int iMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar barre = (SeekBar) lecteur.findViewById(R.id.SeekVolume);
		// Un glissé de l'utilisateur jusqu'à 50
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, barre, "setProgressInternal", ClassParameter.from(int.class, 50), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
		assertEquals(iMax * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// onKeyDown returns false for volume keys until playback has started.
		assertEquals(false, lecteur.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		Ecrans.toucher(lecteur, "RADIO ATLAS");
		// services() delivers the play command, after which the screen handles volume keys itself.
		Ecrans.services();
		// Une touche, un cran, et la barre suit
		assertTrue(lecteur.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
		// One step up from 7 gives 8, and the bar follows at 8 * 100 / 15 = 53 with iMax 15.
		assertEquals(iMax * 50 / 100 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals((iMax * 50 / 100 + 1) * 100 / iMax, barre.getProgress());
		// Starting from the maximum, one step down lands on iMax - 1.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, iMax, 0);
		assertTrue(lecteur.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
		assertEquals(iMax - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void stationDuCatalogueEnPanneRecoitUneNouvelleAdresseEtLaGarde() throws Exception
	{
		Ecrans.toucher(lecteur, "BERLIN WELLE");
		// This station needs longer than the others, hence the 15 s wait; the address played is
		// also written into row 31's URL column.
		assertTrue(Ecrans.statut("Lecture en cours", 15000));
		assertEquals("http://flux.radio-app.example/welle", Ecrans.preference("URL"));
		assertEquals("http://flux.radio-app.example/welle", Ecrans.radio("31")[2]);
	}

	@Test
	public void stationSansNouvelleAdresseEstIndisponibleEtInformerOuvreUnMail() throws Exception
	{
		Ecrans.toucher(lecteur, "RADIO MUETTE");
		// This station gets the unavailable dialog, and row 45 keeps its stored address.
		AlertDialog indisponible = dialogue();
		assertEquals(lecteur.getString(R.string.message_radio_unavailable), shadowOf(indisponible).getMessage().toString());
		assertEquals("http://flux.radio-app.example/muette", Ecrans.radio("45")[2]);

		// The negative button opens a chooser around a mail intent whose subject names the station
		// and whose body is the fixed text.
		indisponible.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(Ecrans.appli()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent envoi = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(envoi.getStringExtra(Intent.EXTRA_SUBJECT).contains("RADIO MUETTE"));
		assertEquals("La radio RADIO MUETTE ne fonctionne plus.", envoi.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void radioPersoEnPanneProposeDeLaModifier() throws Exception
	{
		Ecrans.radioPerso("http://flux.radio-app.example/absente", "France");
		// The personal radio is inserted straight into the database, so the list is reloaded with
		// "Init" before it can be touched.
		lecteur.updateListeView("Init");
		shadowOf(Looper.getMainLooper()).idle();

		Ecrans.toucher(lecteur, "MA RADIO");
		AlertDialog panne = dialogue();
		assertEquals(lecteur.getString(R.string.message_radio_perso_unavailable), shadowOf(panne).getMessage().toString());
		// The neutral button of the failure dialog opens the edit screen in MAJ mode for key
		// Perso_0001.
		panne.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent modifier = shadowOf(Ecrans.appli()).getNextStartedActivity();
		assertEquals("MAJ", modifier.getStringExtra("sMode"));
		assertEquals("Perso_0001", modifier.getStringExtra("sClef"));
	}

	@Test
	public void arretProgrammeReglePuisAnnuleEtArreteLaLecture() throws Exception
	{
		ShadowAlarmManager alarmes = shadowOf((AlarmManager) lecteur.getSystemService(Context.ALARM_SERVICE));
		lecteur.findViewById(R.id.home_boutton_timer).performClick();
		// Item 1 of the inactive timer list schedules an alarm 30 minutes ahead; the check allows
		// up to a minute to have passed since then.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Actif", Ecrans.preference("TIMER"));
		long lDans = alarmes.getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(lDans > 29 * 60000 && lDans <= 30 * 60000);

		lecteur.findViewById(R.id.home_boutton_timer).performClick();
		AlertDialog choix = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// While the timer is active the list has seven items, the first one cancelling it with the
		// remaining time; just under 30 minutes shows as 29.
		assertEquals(7, choix.getListView().getAdapter().getCount());
		assertEquals(lecteur.getString(R.string.options_cancel_timer) + " (29 min)", choix.getListView().getAdapter().getItem(0).toString());
		shadowOf(choix).clickOnItem(0);
		// Cancelling marks TIMER inactive and removes the scheduled alarm.
		assertEquals("Innactif", Ecrans.preference("TIMER"));
		assertNull(alarmes.getNextScheduledAlarm());

		Ecrans.toucher(lecteur, "RADIO ATLAS");
		assertTrue(Ecrans.statut("Lecture en cours", 10000));
		lecteur.findViewById(R.id.home_boutton_timer).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The alarm's pending intent is sent directly, and idling the looper delivers it to the
		// stop receiver, which sends ACTION_STOP.
		alarmes.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// services() passes that stop to the player; the service stops itself, and both TIMER and
		// STATUT go back to their idle values.
		assertNull(Ecrans.services());
		assertEquals("Innactif", Ecrans.preference("TIMER"));
		assertEquals("Non connecté", Ecrans.preference("STATUT"));
	}

	@Test
	public void retourDemandeAvantDeQuitterEtOuiArreteLectureEtMinuteur() throws Exception
	{
		assertTrue(lecteur.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		// With nothing playing, the exit dialog hides its neutral button.
		assertEquals(View.GONE, dialogue().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

		Ecrans.toucher(lecteur, "RADIO ATLAS");
		assertTrue(Ecrans.statut("Lecture en cours", 10000));
		lecteur.findViewById(R.id.home_boutton_timer).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		lecteur.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog sortie = dialogue();
		assertEquals(lecteur.getString(R.string.message_exit), shadowOf(sortie).getMessage().toString());
		// While playing with a timer set, the neutral button is shown.
		assertEquals(View.VISIBLE, sortie.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		// Confirming finishes the screen, stops the service and resets TIMER.
		sortie.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lecteur.isFinishing());
		assertNull(Ecrans.services());
		assertEquals("Innactif", Ecrans.preference("TIMER"));
	}
}
