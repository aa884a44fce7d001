/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only what myPlayerService uses. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** Reads the bytes of a media address. */
public interface DataSource
{
	interface Factory
	{
		DataSource createDataSource();
	}

	void open(Uri uri) throws IOException;

	/** Returns the number of bytes read, or -1 at the end of the stream. */
	int read(byte[] buffer, int offset, int readLength) throws IOException;

	void close();
}
