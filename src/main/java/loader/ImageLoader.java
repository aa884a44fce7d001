package loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Affiche les logos des stations : depuis la mémoire, sinon depuis le cache sur la carte
 * (sFolder), sinon téléchargé en tâche de fond puis copié dans le cache.
 */
public class ImageLoader
{
	private String TAG = "myRadio";
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());
	private File cacheDir;
	private int iTimeout;

	public ImageLoader(Context context, int iTimeout, String sFolder)
	{
		this.iTimeout = iTimeout;
		cacheDir = new File(Environment.getExternalStorageDirectory(), sFolder);
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public void DisplayImage(String url, ImageView imageView)
	{
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Une vue recyclée ne garde pas le logo de la station d'avant ; une adresse vide n'en charge aucun
		imageView.setImageDrawable(null);
		if (url.equals(""))
			return;
		executorService.submit(new Runnable()
		{
			public void run()
			{
				final Bitmap bmp = getBitmap(url);
				if (bmp == null) return;
				memoryCache.put(url, bmp);
				handler.post(new Runnable()
				{
					public void run()
					{
						// La vue a pu être recyclée pour une autre station entre-temps
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	// Fichier du cache pour une adresse
	private File getFile(String url)
	{
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	private Bitmap getBitmap(String url)
	{
		File f = getFile(url);
		if (f.exists())
		{
			Bitmap b = BitmapFactory.decodeFile(f.getPath());
			if (b != null)
				return b;
		}

		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(iTimeout);
			conn.setReadTimeout(iTimeout);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			Utils.CopyStream(is, os);
			os.close();
			is.close();
			return BitmapFactory.decodeFile(f.getPath());
		}
		catch (Exception ex)
		{
			Log.e(TAG, "ImageLoader - " + url + " : " + ex);
			// Un logo incomplet ne reste pas dans le cache
			f.delete();
			return null;
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}
	}
}
