/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only what myPlayerService uses. */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector
{
	public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {}
}
