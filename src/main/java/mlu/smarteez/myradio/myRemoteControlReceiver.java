/*
 * Turns media-button broadcasts into start commands for myPlayerService. On a key release, the
 * play, pause and stop keys map to the matching actions, and the headset hook picks pause or play
 * from the "STATUT" string that the service writes to the "AppPreferences" store. Other keys and
 * key presses are ignored.
 */
package mlu.smarteez.myradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import services.myPlayerService;

public class myRemoteControlReceiver extends BroadcastReceiver
{
	/**
	 * Called when the BroadcastReceiver is receiving an Intent broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("myRadio", "myRemoteControlReceiver : " + intent.getAction());

		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
		{
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only key releases act, so one press and release sends a single command rather than
			// one for each edge.
			if (event.getAction() == KeyEvent.ACTION_UP)
			{
				if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY)
				{
					Intent mpdService = new Intent(context, myPlayerService.class);
					mpdService.setAction(myPlayerService.ACTION_PLAY);
					context.startService(mpdService);
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK)
				{
					// The single headset button toggles: pause while the stream plays or connects,
					// play otherwise.
					String sStatut = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getString("STATUT", "Non connecté");
					Intent mpdService = new Intent(context, myPlayerService.class);
					// Example: a stored "Chargement" sends ACTION_PAUSE, while the default "Non
					// connecté", used when nothing is stored yet, sends ACTION_PLAY.
					mpdService.setAction(sStatut.equals("Lecture en cours") || sStatut.equals("Chargement") || sStatut.equals("Connexion") ? myPlayerService.ACTION_PAUSE : myPlayerService.ACTION_PLAY);
					context.startService(mpdService);
					
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE)
				{
					Intent mpdService = new Intent(context, myPlayerService.class);
					mpdService.setAction(myPlayerService.ACTION_PAUSE);
					context.startService(mpdService);
				}
				else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP)
				{
					Intent mpdService = new Intent(context, myPlayerService.class);
					mpdService.setAction(myPlayerService.ACTION_STOP);
					context.startService(mpdService);
				}
			}
		}
	}
}
