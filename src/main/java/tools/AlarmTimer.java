/*
 * Handles the scheduled-stop broadcast: it sends myPlayerService an ACTION_STOP start command,
 * then writes an inactive TIMER and a zero TIME to the shared "AppPreferences" file.
 */
package tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import services.myPlayerService;

/**
 * Fin de l'arrêt programmé : arrête la lecture et remet le minuteur à l'arrêt.
 */
public class AlarmTimer extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent mpdService = new Intent(context, myPlayerService.class);
		mpdService.setAction(myPlayerService.ACTION_STOP);
		context.startService(mpdService);

		// Both keys are written in one editor and committed together, so a later read of TIMER
		// never sees an inactive timer paired with a leftover time.
		SharedPreferences.Editor edit = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit();
		edit.putString("TIMER", "Innactif");
		edit.putLong("TIME", 0L);
		edit.commit();
	}
}
