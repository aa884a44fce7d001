/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry here serves: only what myPlayerService uses. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Makes data sources that read an address over HTTP with the given user agent. */
public final class DefaultDataSourceFactory implements DataSource.Factory
{
	private final String userAgent;

	/**
	 * This stub ignores the context and bandwidth meter and reads only over HTTP, unlike
	 * ExoPlayer's factory, which also reads files, assets and content URIs and reports transfers
	 * to the meter.
	 */
	public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter bandwidthMeter)
	{
		this.userAgent = userAgent;
	}

	@Override
	public DataSource createDataSource()
	{
		return new DataSource()
		{
			private HttpURLConnection connection;
			private InputStream input;

			@Override
			public void open(Uri uri) throws IOException
			{
				connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
				connection.setRequestProperty("User-Agent", userAgent);
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(8000);
				int code = connection.getResponseCode();
				if (code < 200 || code > 299)
					throw new IOException("HTTP " + code + " : " + uri);
				input = connection.getInputStream();
			}

			@Override
			public int read(byte[] buffer, int offset, int readLength) throws IOException
			{
				return input.read(buffer, offset, readLength);
			}

			@Override
			public void close()
			{
				if (connection != null)
					connection.disconnect();
			}
		};
	}
}
