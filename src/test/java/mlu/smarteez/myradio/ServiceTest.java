/*
 * Robolectric tests of myPlayerService and the media-button receiver. Each test prepares the app
 * and stores a current radio name and URL in AppPreferences, starts the service with an action
 * intent, then waits through Ecrans.statut for the expected status text. SimpleExoPlayer reads the
 * stream on its own thread and posts state changes to the looper, so checks wait with a timeout
 * instead of asserting at once. Tests cover the foreground notification and its pause button,
 * audio focus, phone calls, noisy audio, a failing stream and media keys.
 */
package mlu.smarteez.myradio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import services.myPlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Le service de lecture et les boutons média. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
	@Before
	public void avant() throws Exception
	{
		Ecrans.preparer();
		radio("http://flux.radio-app.example/atlas");
	}

	/**
	 * Stores NOM and URL as the radio the service plays; a test can call it again to switch the
	 * URL before playing.
	 */
	private static void radio(String sUrl)
	{
		Ecrans.appli().getSharedPreferences("AppPreferences", 0).edit().putString("NOM", "RADIO ATLAS").putString("URL", sUrl).commit();
	}

	/**
	 * Starts the service with the given action and returns Ecrans.services(), which the play test
	 * expects to be null after ACTION_STOP.
	 */
	private static myPlayerService demander(String sAction) throws Exception
	{
		Ecrans.appli().startService(new Intent(Ecrans.appli(), myPlayerService.class).setAction(sAction));
		return Ecrans.services();
	}

	@Test
	public void playJoueLeFluxEnPremierPlanLaNotificationMetEnPauseStopArrete() throws Exception
	{
		myPlayerService service = demander(myPlayerService.ACTION_PLAY);
		assertTrue(Ecrans.statut("Lecture en cours", 10000));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);

		// Le bouton de la notification en lecture : pause
		PendingIntent bouton = PendingIntent.getService(Ecrans.appli(), 0, new Intent(myPlayerService.ACTION_PAUSE, null, Ecrans.appli(), myPlayerService.class), PendingIntent.FLAG_NO_CREATE);
		bouton.send();
		// peek leaves the intent queued; the service still handles it, so the status turns to Non
		// connecté while the service keeps running.
		Intent pause = shadowOf(Ecrans.appli()).peekNextStartedService();
		assertEquals(myPlayerService.ACTION_PAUSE, pause.getAction());
		assertTrue(Ecrans.statut("Non connecté", 5000));
		assertNotNull(Ecrans.services());

		assertNull(demander(myPlayerService.ACTION_STOP));
	}

	@Test
	public void focusAudioPerduArretePuisRegagneRelance() throws Exception
	{
		myPlayerService service = demander(myPlayerService.ACTION_PLAY);
		assertTrue(Ecrans.statut("Lecture en cours", 10000));
		AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// Clears the shadow's record so the null check below reflects only what the focus loss
		// did.
		ReflectionHelpers.setField(shadowOf(audio), "lastAbandonedAudioFocusListener", null);
		// A transient loss stops playback; regaining focus restarts it with no new command.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(Ecrans.statut("Non connecté", 5000));
		// Le focus est gardé : le système rendra la main au service
		assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(Ecrans.statut("Lecture en cours", 10000));
	}

	@Test
	public void appelMetEnPauseEtSaFinReprendSaufApresUnePause() throws Exception
	{
		myPlayerService service = demander(myPlayerService.ACTION_PLAY);
		assertTrue(Ecrans.statut("Lecture en cours", 10000));
		TelephonyManager telephone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call sets the status to Appel en cours, and going back to idle resumes
		// playback.
		shadowOf(telephone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(Ecrans.statut("Appel en cours", 5000));
		shadowOf(telephone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(Ecrans.statut("Lecture en cours", 10000));

		// Mise en pause par l'utilisateur : un appel ne la relance pas
		demander(myPlayerService.ACTION_PAUSE);
		assertTrue(Ecrans.statut("Non connecté", 5000));
		shadowOf(telephone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Reads STATUT at once instead of waiting, since the expected status must already be in
		// place after the idle call state.
		assertEquals("Non connecté", Ecrans.preference("STATUT"));
	}

	@Test
	public void sonBruyantMetEnPause() throws Exception
	{
		demander(myPlayerService.ACTION_PLAY);
		assertTrue(Ecrans.statut("Lecture en cours", 10000));
		// The noisy-audio broadcast leads to the service being started with ACTION_PAUSE once the
		// main looper has run the receiver.
		Ecrans.appli().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(myPlayerService.ACTION_PAUSE, shadowOf(Ecrans.appli()).peekNextStartedService().getAction());
		assertTrue(Ecrans.statut("Non connecté", 5000));
	}

	@Test
	public void fluxEnPanneEnvoieLErreur() throws Exception
	{
		final List<Integer> recus = new ArrayList<>();
		Ecrans.appli().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The default of 1 keeps an intent without this extra from being counted as a
				// buffering 0 report.
				recus.add(intent.getIntExtra("buffering", 1));
			}
		}, new IntentFilter(Activity_04_Player.BROADCAST_BUFFER));
		// With this URL playback fails; the service broadcasts buffering 0 and the status ends at
		// Non connecté.
		radio("http://flux.radio-app.example/muette");

		demander(myPlayerService.ACTION_PLAY);
		assertTrue(Ecrans.attendre(() -> recus.contains(0), 10000));
		assertEquals("Non connecté", Ecrans.preference("STATUT"));
	}

	@Test
	public void boutonsMediaRelachesDeviennentDesCommandes() throws Exception
	{
		myRemoteControlReceiver recepteur = new myRemoteControlReceiver();
		// Pairs each key code with the command expected on release; HEADSETHOOK plays when STATUT
		// does not say playing.
		int[][] cas = {{KeyEvent.KEYCODE_MEDIA_PLAY}, {KeyEvent.KEYCODE_HEADSETHOOK}, {KeyEvent.KEYCODE_MEDIA_PAUSE}, {KeyEvent.KEYCODE_MEDIA_STOP}};
		String[] actions = {myPlayerService.ACTION_PLAY, myPlayerService.ACTION_PLAY, myPlayerService.ACTION_PAUSE, myPlayerService.ACTION_STOP};
		for (int i = 0; i < cas.length; i++)
		{
			recepteur.onReceive(Ecrans.appli(), new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, cas[i][0])));
			// Key down starts nothing; only ACTION_UP sends a command. getNextStartedService
			// removes the intent from the queue, so each round sees only its own.
			assertNull(shadowOf(Ecrans.appli()).getNextStartedService());
			recepteur.onReceive(Ecrans.appli(), new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, cas[i][0])));
			assertEquals(actions[i], shadowOf(Ecrans.appli()).getNextStartedService().getAction());
		}

		// Pendant la lecture, le bouton du casque met en pause
		Ecrans.appli().getSharedPreferences("AppPreferences", 0).edit().putString("STATUT", "Lecture en cours").commit();
		recepteur.onReceive(Ecrans.appli(), new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
		assertEquals(myPlayerService.ACTION_PAUSE, shadowOf(Ecrans.appli()).getNextStartedService().getAction());
	}
}
