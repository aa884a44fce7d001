/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only what myPlayerService uses. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stream client without sound output: once prepared and asked to play, it opens the source's
 * address on a thread of its own, reports BUFFERING, then READY when the first bytes arrive, and
 * keeps reading while it should play. Events reach the listeners on the thread that built it.
 */
public class SimpleExoPlayer implements ExoPlayer
{
	private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
	private MediaSource mediaSource;
	private boolean playWhenReady;
	// Each start or stop opens a new session; a reading thread whose session is over ends silently.
	private volatile int session;

	@Override
	public void addListener(Player.EventListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void prepare(MediaSource mediaSource)
	{
		this.mediaSource = mediaSource;
		session++;
		if (playWhenReady)
			start();
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady)
	{
		if (this.playWhenReady == playWhenReady)
			return;
		this.playWhenReady = playWhenReady;
		if (playWhenReady)
			start();
		else
			session++;
	}

	@Override
	public boolean getPlayWhenReady()
	{
		return playWhenReady;
	}

	// Ends the reading thread and drops the listeners; the player is not used again.
	@Override
	public void release()
	{
		playWhenReady = false;
		session++;
		listeners.clear();
	}

	private void start()
	{
		if (mediaSource == null)
			return;
		final int mySession = ++session;
		final MediaSource source = mediaSource;
		new Thread("SimpleExoPlayer")
		{
			@Override
			public void run()
			{
				DataSource dataSource = source.createDataSource();
				postState(mySession, STATE_BUFFERING);
				try
				{
					dataSource.open(source.getUri());
					byte[] buffer = new byte[4096];
					boolean ready = false;
					while (mySession == session)
					{
						if (dataSource.read(buffer, 0, buffer.length) < 0)
						{
							postState(mySession, STATE_ENDED);
							break;
						}
						if (!ready)
						{
							ready = true;
							postState(mySession, STATE_READY);
						}
					}
				}
				catch (IOException | RuntimeException e)
				{
					final ExoPlaybackException error = new ExoPlaybackException(e);
					post(mySession, new Runnable()
					{
						public void run()
						{
							for (Player.EventListener listener : listeners)
								listener.onPlayerError(error);
						}
					});
				}
				finally
				{
					dataSource.close();
				}
			}
		}.start();
	}

	private void postState(int mySession, final int state)
	{
		post(mySession, new Runnable()
		{
			public void run()
			{
				for (Player.EventListener listener : listeners)
					listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}

	private void post(final int mySession, final Runnable event)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				if (mySession == session)
					event.run();
			}
		});
	}
}
