/*
 * Loads bitmaps from URLs in the background and keeps them in the shared cache inherited from
 * BaseImageLoader. Every getImage overload ends in the four-argument form. That form returns the
 * cached bitmap at once, or returns null after queueing a LoadImageRunnable on mThreadPool. The
 * runnable downloads the image, decodes it with subsampling, optionally crops it, stores it in the
 * cache and then reports to its listener. mInProgress holds the URLs being fetched so each is
 * queued once, and reverseListener maps each listener to its runnable so removeListener can
 * silence it.
 */
package com.galrerel.geeveeapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class ImageLoader extends BaseImageLoader{

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ImageLoader mInstance = null;

	/**
	 * Read by each LoadImageRunnable at construction; getImageCrooped holds it true only for that
	 * moment.
	 */
	private boolean croppedBitmap = false;
	/**
	 * While both stay 0, calculateInSampleSize keeps a sample size of 1, so the image decodes at
	 * full size.
	 */
	private int screenWidth;
	private int screenHeight;

	
	private ImageLoader() {
		super();
	}

	public static ImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}
	
	public Bitmap getImage(String imageUrl) {
		return getImage(imageUrl, null);
	}
	
	/**
	 * With false this falls back to the two-argument overload, which passes true, so both branches
	 * end in the sized load.
	 */
	public Bitmap getImage(String imageUrl, IImageCompletionListener listener, boolean needProfileImage) {
		return needProfileImage ? getImage(imageUrl, screenWidth, screenHeight, listener)
				: getImage(imageUrl, listener);
	}
	
	public Bitmap getImage(String imageUrl, IImageCompletionListener listener) {
		return getImage(imageUrl, listener, true);
	}

	/**
	 * The flag must be true while the runnable is built, because the runnable's final cropped
	 * field copies croppedBitmap at that point. If the URL is already cached or loading, no
	 * runnable is built and the flag has no effect.
	 */
	public Bitmap getImageCrooped(String imageUrl, IImageCompletionListener listener) {
		croppedBitmap = true;
		Bitmap image = getImage(imageUrl, listener, true);
		croppedBitmap = false;
		return image;
	}
	
	/**
	 * The raw string is the cache key, and the runnable stores its result under url.toString(). A
	 * null or empty URL returns null without scheduling anything; a malformed URL throws in the
	 * URL constructor, which is printed, and null is returned.
	 */
	public Bitmap getImage(String imageUrl, int reqWidth, int reqHeight, IImageCompletionListener listener) {
		Bitmap image = null;
		if(imageUrl == null || imageUrl.length() == 0) {
			return image;
		}
		URL urlString = null;
		String key = imageUrl;

		try {
			urlString = new URL(imageUrl);
			image = mImageCache.get(key);

			if (image == null) {
				// A second request for a URL that is already loading returns null and starts
				// nothing, so only the first caller's listener is tied to that download.
				if (!mInProgress.contains(key)) {													
					mInProgress.add(key);
					Runnable loadImageRunnable = new LoadImageRunnable(
							urlString, reqWidth, reqHeight, listener);
					// Keyed by listener, so a listener that asks for two URLs keeps only its
					// newest runnable here.
					reverseListener.put(listener, loadImageRunnable);
					mThreadPool.execute(loadImageRunnable);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}



	/**
	 * Only the callbacks stop; the download keeps going and still fills the cache.
	 */
	public void removeListener(IImageCompletionListener listener) {
		Runnable worker = reverseListener.get(listener);
		if (worker != null) {
			((LoadImageRunnable)worker).stop();
		}
		
	}
	
	

	private class LoadImageRunnable implements Runnable {
		private final URL url;
		private int reqWidth = 0;
		private int reqHeight = 0;
		private IImageCompletionListener listener;
		private Object lock = new Object();
		private final boolean cropped = croppedBitmap;
		public LoadImageRunnable(URL url, IImageCompletionListener listener) {
			this.url = url;
			this.listener = listener;
		}

		public LoadImageRunnable(URL url, int reqWidth, int reqHeight, IImageCompletionListener listener) {
			this(url, listener);
			this.reqHeight = reqHeight;
			this.reqWidth = reqWidth;
		}
		/**
		 * Picks the decode step from the longer side. A 1600x900 image with reqWidth 400 gives
		 * round(4.0) = 4. A 900x1200 image with reqHeight 500 gives round(2.4) = 2. A requested
		 * size of 0 or less gives 1.
		 */
		private int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {

			final int height = options.outHeight;
			final int width = options.outWidth;
			int sampleSize = 1;
			if (reqWidth > 0 && reqHeight > 0) {
				if (width > height) {// landscape
					sampleSize = Math.round((float) width / (float) reqWidth);
				} else {
					sampleSize = Math.round((float) height / (float) reqHeight);
				}
			}
			return sampleSize;
		}

		/**
		 * The first pass reads only the dimensions, and reset then rewinds to the mark set in run.
		 * If that pass read past the 16 KB mark limit, reset throws and null is returned. RGB_565
		 * stores 2 bytes per pixel.
		 */
		private Bitmap decodeSampledBitmap(BufferedInputStream is, int reqWidth, int reqHeight)  {
			
			Bitmap bitmap = null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeStream(is, null, options);
			try {
				is.reset();
				options.inSampleSize = calculateInSampleSize(options, reqWidth,	reqHeight);
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeStream(is, null, options);
			} catch (Exception e) {
				
			} 
			
			return bitmap;

		}
		@Override
		public void run() {

			try {
				        
				// Only the https scheme is registered, on port 443.
				SchemeRegistry schemeRegistry = new SchemeRegistry();
		        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		        
		        HttpParams params = new BasicHttpParams();
		        ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);
		        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
				HttpGet request = new HttpGet(url.toString());

				HttpResponse response = httpClient.execute(request);
				
				final int BYTE_SIZE = 1024 * 16; // 16k
				BufferedInputStream is = new BufferedInputStream(response
						.getEntity().getContent(), BYTE_SIZE);
				is.mark(BYTE_SIZE);
				Bitmap bitmap = decodeSampledBitmap(is, reqWidth, reqHeight);
				is.close();
				if (cropped) {
					bitmap = ImageHelper.getCroppedBitmap(bitmap);
				}
				
				// A previous bitmap returned for the same key is recycled to free its pixel
				// memory.
				Bitmap prev = mImageCache.put(url.toString(), bitmap);
				if (prev != null) {
					prev.recycle();
				}
				
				// Callbacks run under lock so stop() cannot clear listener between the null check
				// and the call.
				synchronized (lock) {
					if (listener != null) {
						listener.imageDownloaded(url.toString());
					}
					lock.notifyAll();
				}

			} catch (Exception e) {
				synchronized (lock) {
					if (listener != null) {
						e.printStackTrace();
						listener.imageNotDownloaded(url.toString());
					}
					lock.notifyAll();
				}
			} finally {
				// Runs on success and on failure, so the URL can be requested again; the idle
				// callback fires only when no other download remains.
				mInProgress.remove(url.toString());
				synchronized (lock) {
					if (mInProgress.size() == 0 && listener != null) {
						listener.imageDownloaderIsIdle();
					}
				}
				
			}
			synchronized (lock) {
				if (listener != null) {
					reverseListener.remove(listener);					
					lock.notifyAll();
				}
			}
		}
		
		/**
		 * Clears the listener so no further callbacks are made; the running download still
		 * completes.
		 */
		public void stop() {
			synchronized (lock) {
				listener = null;
				lock.notifyAll();	
			}			
		}
	}
}
