/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only what myPlayerService uses. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Declares only state codes, listener registration and play-when-ready; the library's Player also
 * has seeking and position methods.
 */
public interface Player
{
	int STATE_IDLE = 1;
	int STATE_BUFFERING = 2;
	int STATE_READY = 3;
	int STATE_ENDED = 4;

	interface EventListener
	{
		default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
		default void onPlayerError(ExoPlaybackException error) {}
		default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
		default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
	}

	void addListener(EventListener listener);

	void setPlayWhenReady(boolean playWhenReady);

	boolean getPlayWhenReady();
}
