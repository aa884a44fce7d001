package mlu.smarteez.myradio;

import android.app.Application;
import android.util.Log;

/**
 * Application de myRadio. La mesure d'audience n'est pas reconstruite : chaque écran et chaque
 * événement est seulement écrit dans le journal (tag "myRadio").
 */
public class myApplication extends Application
{
	private static myApplication mInstance;
	private String TAG = "myRadio";

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;
	}

	public static synchronized myApplication getInstance()
	{
		return mInstance;
	}

	// Suivi d'un écran
	public void trackScreen(String sScreenName)
	{
		Log.d(TAG, "Screen : " + sScreenName);
	}

	// Suivi d'un événement
	public void trackEvent(String sCategory, String sAction, String sLabel)
	{
		Log.d(TAG, "Event : " + sCategory + " / " + sAction + " / " + sLabel);
	}
}
