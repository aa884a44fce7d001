/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only what myPlayerService uses. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player
{
	interface EventListener extends Player.EventListener {}

	void prepare(MediaSource mediaSource);

	void release();
}
