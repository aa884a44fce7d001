/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only what myPlayerService uses. */
package com.google.android.exoplayer2;

/** Failure of the player: the source could not be opened or read. */
public final class ExoPlaybackException extends Exception
{
	public ExoPlaybackException(Throwable cause)
	{
		super(cause);
	}
}
