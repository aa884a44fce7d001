/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only what myPlayerService uses. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/** The address to play and the factory of the sources that read it. */
public interface MediaSource
{
	Uri getUri();

	DataSource createDataSource();
}
