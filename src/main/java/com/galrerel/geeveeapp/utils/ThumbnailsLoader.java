/*
 * Loads MediaStore image and video mini thumbnails into ImageViews on pool threads and shows them
 * on the main thread. getImageThumb and getVideoThumb first put whatever bitmap the shared cache
 * holds for the id into the view. If nothing is cached and no load for that id is pending, they
 * mark the id in progress and hand a LoadImageRunnable to the thread pool. The runnable fetches
 * the thumbnail, rotates it if asked, stores it in the cache, calls the listener and then clears
 * the in-progress mark. The listener sets the bitmap only if the view's tag still equals the id,
 * so callers must tag each view with its id as a Long before calling.
 */
package com.galrerel.geeveeapp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.galrerel.geeveeapp.GalreRelApplication;

import java.lang.ref.WeakReference;

public class ThumbnailsLoader extends BaseImageLoader{

	/**
	 * Created lazily on the first getInstance call and shared from then on.
	 */
	private static ThumbnailsLoader mInstance = null;
	/**
	 * Bound to the main looper, so views are only touched on the UI thread, whichever pool thread
	 * finishes the load.
	 */
	private Handler mUpdater;
	
	
	private ThumbnailsLoader(){
		mUpdater = new Handler(Looper.getMainLooper());
	}
	
	public static ThumbnailsLoader getInstance(){
		if(mInstance == null){
			mInstance = new ThumbnailsLoader();
		}
		return mInstance;
	}
	
	/**
	 *
	 * @param iv
	 * @param imageid
	 * @param rotation, this is necessary for getting the right orientation of thumbs. If this parameter if -1, the orientation will be get automatically from internal storage. I highly recomended to retrieve the orientation once, set up this parameter and then dont set it again so will be faster on scroll
	 * @param samplesize
	 */
	public void getImageThumb(final ImageView iv, final long imageid, int rotation, int samplesize){
		// The view is held weakly, so a pending load does not keep a discarded view alive.
		final WeakReference<ImageView> _ref = new WeakReference<ImageView>(iv); 
		// A rotation of -1 runs a MediaStore query on the calling thread. Passing a known value
		// such as 90 skips that query.
		final int rotate = (rotation == -1)? getOrientationById(imageid+"", GalreRelApplication.appContext): rotation; 
		try {
			final IImageCompletionListener listener = new IImageCompletionListener() {
				
				
				@Override
				public void imageNotDownloaded(String imageid) {
					
				}
				
				@Override
				public void imageDownloaderIsIdle() {
				}
				
				@Override
				public void imageDownloaded(final String imageid) {
					final long tagid;
					
					
					if(_ref.get() != null){
						 // A recycled view has been retagged with another id by the time the load
						 // ends; the comparison below then drops the result instead of showing the
						 // wrong picture.
						 tagid = (Long)_ref.get().getTag();
						if(tagid == Long.parseLong(imageid)){
							// Jumps ahead of other pending main-thread messages so the thumbnail
							// appears as soon as possible.
							mUpdater.postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									try{		
										_ref.get().setImageBitmap(mImageCache.get(imageid));
									}catch(Exception ex){
										ex.printStackTrace();
									}
										
								}
							});
						}
					}	
						
				}
			};

			final String id = imageid+"";
			Bitmap image;
				image = mImageCache.get(id);
				// A null bitmap is also set, which clears an image left on a recycled view while
				// the new one loads.
				iv.setImageBitmap(image);
				if (image == null) {
					// A second request for an id that is already loading starts nothing, and only
					// the first request's listener hears of the result.
					if(!mInProgress.contains(id)) {
						mInProgress.add(id);
						Runnable loadImageRunnable = new LoadImageRunnable(imageid, rotate, samplesize,MediaStore.Images.Thumbnails.MINI_KIND, listener);
						reverseListener.put(listener, loadImageRunnable);
						mThreadPool.execute(loadImageRunnable);
					}
				} else {
					_ref.clear();
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	
	public void getVideoThumb(final ImageView iv, final long imageid){
		final WeakReference<ImageView> _ref = new WeakReference<ImageView>(iv); 
		try {
			final IImageCompletionListener listener = new IImageCompletionListener() {
				
				
				@Override
				public void imageNotDownloaded(String imageid) {
					
				}
				
				@Override
				public void imageDownloaderIsIdle() {
					
				}
				
				@Override
				public void imageDownloaded(final String imageid) {
					
					
					final long tagid;					
					
					if(_ref.get() != null){
						tagid = (Long)_ref.get().getTag();
					
						if(tagid == Long.parseLong(imageid)){	
							mUpdater.postAtFrontOfQueue(new Runnable() {
								@Override
								public void run() {
									_ref.get().setImageBitmap(mImageCache.get(imageid));									
								}
							});
						}
					}	
				}
			};

			final String id = imageid+"";
			Bitmap image = mImageCache.get(id);
			iv.setImageBitmap(image);
			if (image == null) {
				if(!mInProgress.contains(id)) {
					mInProgress.add(id);
					// The video constructor fixes rotation at 0 and keeps the default sample size
					// of 1.
					Runnable loadImageRunnable = new LoadImageRunnable(imageid, MediaStore.Video.Thumbnails.MINI_KIND, listener);
					reverseListener.put(listener, loadImageRunnable);
					mThreadPool.execute(loadImageRunnable);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a pool thread. It fetches one thumbnail, caches it and reports through the listener.
	 */
	private class LoadImageRunnable implements Runnable{
		
		long id;
		int rotate 	= -1;
		int samplesize  = 1;
		int kind		= 0;
		
		IImageCompletionListener listener;
		private  boolean isForVideo		= false; 
		
		public LoadImageRunnable(long imageid, int rotate, int samplesize, int kind, IImageCompletionListener listener){
			this.id     		= imageid;
			this.rotate 		= rotate;
			this.samplesize		= samplesize;
			this.kind			= kind;
			this.listener     	= listener;
		}
		
		public LoadImageRunnable(long imageid, int kind,IImageCompletionListener listener){
			this.id     = imageid;			
			this.kind	= kind;
			this.rotate = 0;
			this.listener     = listener;
			// Selects the video thumbnail query in run.
			this.isForVideo = true;
		}
		
		@Override
		public void run() {
			BitmapFactory.Options mOptions = new BitmapFactory.Options();
			// A value of 2 decodes at half the width and height, so a quarter of the pixels.
			mOptions.inSampleSize = samplesize;
			// RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha.
			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap mBitmap;
			try {				
				ContentResolver mCr = GalreRelApplication.appContext.getContentResolver();				
				if(this.isForVideo){
					mBitmap = MediaStore.Video.Thumbnails.getThumbnail( mCr, id, kind, mOptions);					
				}else{
					mBitmap = MediaStore.Images.Thumbnails.getThumbnail( mCr, id, kind, mOptions);
				}				 
				if(mBitmap == null) {
                    listener.imageNotDownloaded(null);
					return;
				}
				// Builds a rotated, filtered copy. For example, a value of 90 turns a 96x128
				// thumbnail into 128x96.
				if(rotate != 0){
					Matrix matrix = new Matrix();
		            matrix.postRotate(rotate);
		            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);		            
					}
	            // Any bitmap the cache held before under this id is recycled to free its memory.
	            Bitmap prev = mImageCache.put(String.valueOf(this.id),mBitmap);
	            if(prev != null){
	            	prev.recycle();
	            }	           
	            if (listener != null) {
	            	listener.imageDownloaded(String.valueOf(id));
	            }
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The finally block runs on success, on a null thumbnail and on an exception, so a
				// later request for the same id can start a new load.
				if (ThumbnailsLoader.this.mInProgress.contains(String.valueOf(this.id))) {
					ThumbnailsLoader.this.mInProgress.remove(String.valueOf(this.id));
				}
			}
		}
	
	}
	
	
	/**
	 * Reads the orientation column for one image row. It returns 0 when no row matches or the read
	 * fails, and the cursor is closed in every case where the query returns one.
	 */
	private int getOrientationById(String imageId, Context context) {
	    Cursor cc = context.getContentResolver().query(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	            new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, 
	            BaseColumns._ID + " = ?",
	            new String[]{imageId},
	            null);

	    int ret = 0;
	    if (cc.moveToFirst()) {
	    	try{
	    		ret = cc.getInt(cc.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
	    	}catch(Exception ex){}
	    }
	    cc.close();
	    return ret;
	}

}
