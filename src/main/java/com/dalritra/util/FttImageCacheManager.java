/*
 * Keeps bitmaps in memory keyed by URL and keeps them across sessions as PNG files in the document
 * folder. LoadAllImageCache reads the key list saved by the previous ShutDown, decodes each file
 * into the map, and then clears the stored list. GetBitmap marks a URL as used in urlSet. ShutDown
 * writes used entries to disk, deletes the files of unused ones, saves all keys, and recycles
 * every bitmap, so no Bitmap handed out earlier may be drawn after it.
 */
package com.dalritra.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalritra.funtero.FunteroMain;
import com.dalritra.gof2d.sys.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class FttImageCacheManager {
	final String imageCacheKey = "ImageCache";
	final String imageUrlsKey = "ImageCacheUrls";
	final String extention = ".png";
	final String TAG = "FttImageCacheManager";

	private Activity mainActivity;
	/**
	 * Created lazily. getInstance returns null while the main activity is not yet available, and a
	 * later call tries again.
	 */
	private static FttImageCacheManager imageCacheManger = null;

	HashMap<String, Bitmap> imageCache;
	/**
	 * Holds the URLs requested through GetBitmap since the last ShutDown. Only these keep their
	 * files on disk at shutdown.
	 */
	TreeSet<String> urlSet;
	String imageUrls;

	public FttImageCacheManager(Activity activity) {
		mainActivity = activity;
		imageCache = new HashMap<String, Bitmap>();
		urlSet = new TreeSet<String>();
	}

	public static FttImageCacheManager getInstance() {
		if (imageCacheManger == null) {
			Activity activity = FunteroMain.getMainActivity();
			if (activity == null)
			{
				return null;
			}
			imageCacheManger = new FttImageCacheManager( activity );
		}
		return imageCacheManger;
	}

	private SharedPreferences GetSharedPreferences(Context context)
	{
		return context.getSharedPreferences(imageCacheKey, Context.MODE_PRIVATE);
	}

	public void LoadAllImageCache() {
		SharedPreferences pref = GetSharedPreferences(mainActivity);
		String urlString = pref.getString(imageUrlsKey, "");
		if (!"".equals(urlString))
		{
			String [] urls = urlString.split(";");
			for (String s : urls) {
				Bitmap bitmap = LoadFileCacheToBitmap( FunteroMain.getDocumentPath( mainActivity ) + "/" + s + extention );
				PutBitmap(s, bitmap);
			}

			// all load
			SharedPreferences.Editor edit = pref.edit();
			// The list is removed after loading, so a second call with no ShutDown in between
			// finds nothing to load.
			edit.remove(imageUrlsKey);
			edit.commit();
		}
	}

	public void ShutDown() {
		String urls = "";
		int i = 0;
		for (Map.Entry<String, Bitmap> entry : imageCache.entrySet()) {
			if (i != imageCache.size())
			{
				urls += entry.getKey() + ";";
			}
			else
			{
				urls += entry.getKey();
			}

			String totalPath = FunteroMain.getDocumentPath( mainActivity ) + "/" + entry.getKey() + extention;

			// useSet check
			if (urlSet.contains(entry.getKey())) {
				MyLog.d( TAG, "[ShutDown] urlset contains. totalPath = " + totalPath );

				if (!ExistFileCache(totalPath)) {
					MyLog.d(TAG, "[ShutDown] file not exist. totalPath = " + totalPath);
					SaveBitmapToFileCache(entry.getValue(), totalPath);
				}
			}
			else
			{
				MyLog.d(TAG, "[ShutDown] urlset don't contains. totalPath = " + totalPath);
				DeleteFileCache( totalPath );
			}

			++i;
		}
		MyLog.d( TAG, "[ShutDown] urls = " + urls );

		SharedPreferences.Editor edit = GetSharedPreferences(mainActivity).edit();
		// commit writes synchronously, so the key list is stored before the bitmaps are recycled.
		edit.putString(imageUrlsKey, urls);
		edit.commit();

		urlSet.clear();

		ClearImageCache();
	}

	public Bitmap GetBitmap(String url) {
		// The URL is recorded even on a miss. ShutDown only walks keys in imageCache, though, so a
		// URL that was asked for but never put saves nothing.
		urlSet.add(url);
		return imageCache.get(url);
	}

	public void DeleteCache(String url) {
		imageCache.remove(url);

		DeleteFileCache( FunteroMain.getDocumentPath(mainActivity) + "/" + url + extention );
	}

	public void PutBitmap(String url, Bitmap bitmap) {
		imageCache.put(url, bitmap);
	}

	private boolean ExistFileCache(String filePath)
	{
		MyLog.d( TAG, "[ExistFileCache] filePath = " + filePath );
		File file = new File(filePath);
		return file.exists();
	}

	private boolean DeleteFileCache(String filePath)
	{
		File fdel = new File( filePath );
		return fdel.delete();
	}

	private Bitmap LoadFileCacheToBitmap(String filePath)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		return bitmap;
	}

	private void SaveBitmapToFileCache(Bitmap bitmap, String filePath)
	{
		File fileCacheItem = new File(filePath);
		OutputStream out = null;
		try
		{
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);
			// The quality value 100 has no effect for lossless PNG output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void ClearImageCache() {
		MyLog.d( TAG, "[ClearImageCache] is called" );

		for (Map.Entry<String, Bitmap> entry : imageCache.entrySet())
		{
			Bitmap bitmap = entry.getValue();
			if (bitmap != null)
			{
				bitmap.recycle();
			}
		}

		if (imageCache != null)
		{
			imageCache.clear();
		}
	}
}
