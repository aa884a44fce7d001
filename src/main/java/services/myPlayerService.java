/*
 * Streams the URL held under "URL" in the "AppPreferences" store through one ExoPlayer built in
 * onCreate and released in onDestroy. Commands arrive in onStartCommand as ACTION_PLAY,
 * ACTION_PAUSE or ACTION_STOP intents, sent by the media-button receiver, the notification buttons
 * and the inner noisy-audio receiver. They lead to playerStart or playerStop and a refreshed
 * notification. Call-state, audio-focus and ExoPlayer callbacks drive the same two methods. Each
 * status change is written to the "STATUT" preference and followed by a "buffering" broadcast.
 */
package services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import mlu.smarteez.myradio.Activity_04_Player;
import mlu.smarteez.myradio.R;
import mlu.smarteez.myradio.myRemoteControlReceiver;

/**
 * Passes itself both to requestAudioFocus and to player.addListener, so focus changes and player
 * events all land in this one object.
 */
public class myPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,ExoPlayer.EventListener
{

    //region Instantiate the variables

    //Intent recevea Bluetooth and wir
    private MyIntentReceiver				myReceiver;

    //Audio
    private PhoneStateListener              phoneStateListener;
    private TelephonyManager                telephonyManager;
    private AudioManager 					audioManager;
    private Context                         mContext;
    private ComponentName                   mRemoteControlResponder;
    private WifiManager.WifiLock            wifiLock;
    private String							TAG = "myRadio";
    /**
     * Set only in onStartCommand: true after ACTION_PLAY, false after pause or stop, and read
     * there to decide whether a play must stop first.
     */
    private boolean							isPlaying = false;
    /**
     * Before Android 8 the first notification goes through startForeground and later ones through
     * notify; this records that the first has been posted.
     */
    private boolean							isNotification = false;
    /**
     * Set by playerCall only when the player was meant to play, so the end of a call resumes only
     * playback that the call interrupted.
     */
    private boolean                         isPausedInCall = false;

    //Preferences
    private SharedPreferences 				preferences;

    //ExoPlayer
    private SimpleExoPlayer                 player;
    /**
     * One intent is reused for every status broadcast; its "buffering" extra is overwritten before
     * each send.
     */
    private Intent                          bufferIntent;
    private MediaSource                     mediaSource;
    private BandwidthMeter                  bandwidthMeter;
    private DataSource.Factory              dataSourceFactory;
    private TrackSelector                   trackSelector;
    private TrackSelection.Factory          trackSelectionFactory;
    private DefaultBandwidthMeter           defaultBandwidthMeter;

    //Notification
    private static final int 	            NOTIFICATION_ID	   	 	= 170398;
    private PendingIntent					pendingIntentAction			= null;
    private PendingIntent					pendingIntentActionClose 	= null;

    /**
     * Public so that myRemoteControlReceiver and the notification's PendingIntents can build
     * intents that onStartCommand recognises.
     */
    public static final String ACTION_PLAY 	 	 			= "mlu.smarteez.myradio.action.PLAY";
    public static final String ACTION_PAUSE 	 			= "mlu.smarteez.myradio.action.PAUSE";
    public static final String ACTION_STOP 	 				= "mlu.smarteez.myradio.action.STOP";

    //endregion

    //region Life cycle management

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Null means no client can bind; the service is driven only through startService intents.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mContext = getApplicationContext();

        bufferIntent = new Intent("mlu.smarteez.myradio.broadcastbuffer");

        //create a receiver instance
        myReceiver = new MyIntentReceiver();

        //set the filters for Bluetooth or Wir disconnecting
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Unplugging headphones or a Bluetooth output sends this broadcast, which MyIntentReceiver
        // turns into a pause; it is unregistered in onDestroy.
        registerReceiver(myReceiver, filter);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Names myRemoteControlReceiver, which is registered for media buttons on each play and
        // unregistered on stop and in onDestroy.
        mRemoteControlResponder = new ComponentName(getPackageName(),myRemoteControlReceiver.class.getName());

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state)
                {
                    // Both ringing and an active call stop playback that is running and set isPausedInCall.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        playerCall();
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        playerCall();
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (isPausedInCall)
                        {
                            isPausedInCall = false;
                            playerStart();
                        }
                        break;
                }
            }
        };
        // Until onDestroy switches to LISTEN_NONE, call-state changes reach the listener above.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        //wifi lock
        WifiManager wm = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

        // The lock is taken once per service lifetime and released only in onDestroy, so Wi-Fi
        // stays awake whether playback runs or is paused.
        if (!wifiLock.isHeld())
            wifiLock.acquire();

        bandwidthMeter = new DefaultBandwidthMeter();
        trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        // Adaptive selection picks among the stream's tracks using the bandwidth estimate from the
        // meter above.
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);

        defaultBandwidthMeter = new DefaultBandwidthMeter();
        // A separate meter feeds the data source factory; each media source built in playerStart
        // fetches through this factory with a user agent derived from the given string.
        dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), defaultBandwidthMeter);

        // One player serves the whole service lifetime; playerStart re-prepares it with a new
        // source instead of creating another.
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        player.addListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        Log.d(TAG,"onStartCommand : " + action);
        Log.d(TAG,"isPlaying : " + isPlaying);

        // Intents without an action are ignored, and START_NOT_STICKY here and below asks the
        // system not to recreate the service if it is killed.
        if (intent==null || intent.getAction() == null)
            return Service.START_NOT_STICKY;

        if (action.equals(ACTION_PLAY))
        {
            // playerStart already pauses before re-preparing, so a repeated play reconnects to the
            // stream from a fresh source rather than resuming.
            if (isPlaying)
            {
                // Already playing: stop it first
                playerStop(false);
                initNotification("Play");
                isPlaying = false;
            }
            // The "Stop" layout's button sends ACTION_PAUSE and hides the close button; building
            // it also puts or keeps the service in the foreground.
            initNotification("Stop");
            // While registered, headset and Bluetooth media keys reach myRemoteControlReceiver,
            // which sends them back here as actions.
            audioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
            playerStart();
            isPlaying = true;
        }
        else if (action.equals(ACTION_PAUSE))
        {
            // Pause keeps the service, the media-button registration and the foreground
            // notification; the "Play" layout then offers play and close buttons.
            playerStop(false);
            initNotification("Play");
            isPlaying = false;
        }
        else if (action.equals(ACTION_STOP))
        {
            // stopSelf leads to onDestroy, which releases the player, receivers, call listener,
            // Wi-Fi lock and foreground notification.
            playerStop(false);
            audioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
            stopSelf();
            isPlaying = false;
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Playback is switched off before release; a failure to unregister the receiver is only
        // logged so the remaining cleanup still runs.
        player.setPlayWhenReady(false);
        player.release();
        try
        {
            unregisterReceiver(myReceiver);
        }
        catch (Exception ex)
        {
            Log.d(TAG,"unregisterReceiver Exception : " + ex);
        }
        if (phoneStateListener != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (wifiLock.isHeld())
            wifiLock.release();
        stopForeground(true);
        audioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        super.onDestroy();
    }

    //endregion

    //region Play & Buffer management

    private void playerCall()
    {
        // Acts only when playback is intended, so a call during a pause leaves isPausedInCall
        // false and the end of the call starts nothing.
        if (player != null && player.getPlayWhenReady())
        {
            isPausedInCall = true;
            setPreferences("STATUT","Appel en cours");
            sendBufferToBroadcast(1);
            player.setPlayWhenReady(false);
        }
    }

    /**
     * playerStop(true) pauses and drops audio focus without writing a status, so the status goes
     * straight to "Connexion" instead of passing through "Non connecté". A new source is then
     * built from the current "URL" preference, so a changed station takes effect on the next
     * start.
     */
    private void playerStart()
    {
        playerStop(true);

        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(getPreferences("URL",null)));
        player.prepare(mediaSource);

        // Status stays "Connexion" until onPlayerStateChanged reports buffering or ready.
        player.setPlayWhenReady(true);
        Log.d(TAG,"playAsync : " + getPreferences("URL",null));
        setPreferences("STATUT","Connexion");
        sendBufferToBroadcast(1);

        // The result is only logged; playback has already been asked to start whether focus is
        // granted or not.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            Log.d(TAG, "Successfull to request audioFocus listener");
        else
            Log.d(TAG, "Failure to request focus listener");
    }

    /**
     * _isParent is true only when playerStart calls this, and then the status write and broadcast
     * are skipped. Focus is abandoned even when the player is null.
     */
    private void playerStop(boolean _isParent)
    {
        if (player != null)
        {
            player.setPlayWhenReady(false);
            if (!_isParent)
            {
                setPreferences("STATUT","Non connecté");
                sendBufferToBroadcast(1);
            }
        }
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // READY writes "Lecture en cours" and BUFFERING writes "Chargement"; ENDED and IDLE only
        // log, so the status keeps its previous value. myRemoteControlReceiver compares these
        // strings to choose pause or play for the headset button.
        if( playbackState == Player.STATE_READY) {
            setPreferences("STATUT","Lecture en cours");
            sendBufferToBroadcast(1);
        }
        else if( playbackState == Player.STATE_BUFFERING) {
            Log.d(TAG, "Playing : " + getPreferences("URL",null));
            setPreferences("STATUT","Chargement");
            sendBufferToBroadcast(1);
        }
        else if( playbackState == Player.STATE_ENDED ) {
            Log.i(TAG, "ExoPlayer State is: ENDED");
        }
        else if( playbackState == Player.STATE_IDLE ) {
            Log.i(TAG, "ExoPlayer State is: IDLE");
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        Log.i(TAG, "ExoPlayer State is: ERROR");
        // Listeners first see "buffering" 0; then playerStop writes "Non connecté" and sends 1. No
        // other path sends 0.
        sendBufferToBroadcast(0);
        playerStop(false);
    }

    //endregion

    //region Utils

    public void setPreferences(String _key, String _val)
    {
        // The store is fetched on each call and commit writes synchronously, so
        // myRemoteControlReceiver sees the new value as soon as this returns.
        preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(_key, _val);
        editor.commit();
    }
    public String getPreferences(String _key, String _val)
    {
        preferences = getSharedPreferences("AppPreferences", MODE_PRIVATE);
        // _val is returned when the key is absent; callers here pass null.
        return preferences.getString(_key,_val);
    }

    public void sendBufferToBroadcast(int nBuff)
    {
        if (bufferIntent == null)
            bufferIntent = new Intent("mlu.smarteez.myradio.broadcastbuffer");

        bufferIntent.putExtra("buffering", nBuff);
        sendBroadcast(bufferIntent);
    }

    /**
     * Left empty because the listener interface requires these callbacks, while the service reacts
     * only to state changes and errors.
     */
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }


    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

    }

    //endregion

    //region Sticky Notification

    //refresh the sticky notification on the top of the android menu
    @SuppressLint("InlinedApi")
    private void initNotification(String playStatut)
    {
        // Only the exact string "Play" selects the paused layout; any other value, such as "Stop",
        // selects the playing layout.
        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.layout_notification);
        if (playStatut.equals("Play"))
        {
            remoteView.setImageViewResource(R.id.Buton, R.drawable.player_play);
            remoteView.setTextViewText(R.id.Title,"myRadio");
            remoteView.setTextViewText(R.id.Text, getPreferences("NOM",null) + " " + getString(R.string.system_notification_pause));
            remoteView.setViewVisibility(R.id.Close, View.VISIBLE);
            Intent btnPlayIntent = new Intent(ACTION_PLAY, null, mContext, myPlayerService.class);
            // All button PendingIntents use request code 0 but stay distinct because their intents
            // carry different actions; FLAG_UPDATE_CURRENT refreshes an existing one in place.
            pendingIntentAction = PendingIntent.getService(mContext, 0 , btnPlayIntent , PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.Buton, pendingIntentAction);
            Intent btnCloseIntent = new Intent(ACTION_STOP, null, mContext, myPlayerService.class);
            pendingIntentActionClose = PendingIntent.getService(mContext, 0 , btnCloseIntent , PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.Close, pendingIntentActionClose);
        }
        else {
            remoteView.setImageViewResource(R.id.Buton, R.drawable.player_stop);
            remoteView.setTextViewText(R.id.Title,"myRadio");
            remoteView.setTextViewText(R.id.Text,getPreferences("NOM",null) + " " + getString(R.string.system_notification));
            // While playing there is no close button, so the user must pause before the service
            // can be stopped from the notification.
            remoteView.setViewVisibility(R.id.Close, View.GONE);
            Intent btnIntent = new Intent(ACTION_PAUSE, null, mContext, myPlayerService.class);
            pendingIntentAction = PendingIntent.getService(mContext, 0 , btnIntent , PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.Buton, pendingIntentAction);
        }
        Intent i = new Intent(mContext, Activity_04_Player.class);
        // Tapping the notification body reopens Activity_04_Player, reusing an instance already on
        // top instead of stacking another.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, i, 0);
        remoteView.setOnClickPendingIntent(R.id.Notification, intent);

        // Android 8+ needs a notification channel and always starts as foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "mlu.smarteez.myradio";
            String channelName = "myRadio";
            // Creating a channel with an ID that already exists does not add a second one, so this
            // can run on every refresh.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            // The content text always uses the playing string; the custom view set below carries
            // the state-specific text and buttons.
            Notification notification = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setContentTitle("myRadio")
                    .setContentText(getPreferences("NOM",null) + " " + getString(R.string.system_notification))
                    .setSmallIcon(R.drawable.icon_play)
                    .setContentIntent(intent)
                    .setAutoCancel(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            notification.contentView = remoteView;
            // Calling startForeground again with the same ID replaces the notification on screen.
            startForeground(NOTIFICATION_ID, notification);
        }
        else
        {
            Notification notification = new NotificationCompat.Builder(mContext)
                    .setContentTitle("myRadio")
                    .setContentText(getPreferences("NOM",null) + " " + getString(R.string.system_notification))
                    .setSmallIcon(R.drawable.icon_play)
                    .setContentIntent(intent)
                    .setAutoCancel(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .build();
            // The ongoing flag keeps the user from dismissing the notification.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.contentView = remoteView;

            // If this is the first notification, then start as foreground
            if (isNotification)
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
            else
            {
                startForeground(NOTIFICATION_ID, notification);
                isNotification = true;
            }
        }
    }

    //endregion

    //region Internal class

    private class MyIntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Routed through onStartCommand as ACTION_PAUSE rather than calling playerStop
            // directly, so isPlaying and the notification change too.
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                Intent mpdService = new Intent(context, myPlayerService.class);
                mpdService.setAction(ACTION_PAUSE);
                context.startService(mpdService);
            }
        }
    }

    //endregion

    //region Audio Focus

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // GAIN always restarts the stream through playerStart. LOSS abandons focus through
        // playerStop, so no later GAIN follows, while LOSS_TRANSIENT only pauses and keeps focus
        // so that a GAIN can resume playback. None of the three cases changes isPlaying.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                initNotification("Stop");
                playerStart();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback
                playerStop(false);
                initNotification("Play");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player or the focus because playback
                // is likely to resume on AUDIOFOCUS_GAIN
                player.setPlayWhenReady(false);
                // This writes the same status as a stop, so the headset button sends ACTION_PLAY
                // during a transient loss.
                setPreferences("STATUT","Non connecté");
                sendBufferToBroadcast(1);
                initNotification("Play");
                break;

        }
    }

    //endregion
}
