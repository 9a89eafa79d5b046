/*
 * Shows one gallery image in a TouchImageView. onCreateView inflates the page and starts a thread
 * that decodes the file named in the arguments, sampled down towards the screen's longer side. The
 * result is posted back to the main thread, which hides the spinner and shows the image. The
 * bitmap is kept so onDestroyView can recycle it, and a bitmap that arrives after the view is gone
 * is recycled at once.
 */
package com.galrerel.geeveeapp.ui.components.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.components.MediaGallery;
import com.galrerel.geeveeapp.utils.Logger;

/**
 * One page of MediaGallery: the image file of a media item, shown full screen with pinch zoom.
 * The file is decoded off the UI thread, scaled down to about the screen's size.
 */
public class ScreenSlidePageFragment extends Fragment {

	private static final String LOG_TAG = "ScreenSlidePageFragment";
	private static final String ARG_POSITION = "position";
	private static final String ARG_URI = "uri";

	/**
	 * The decoded bitmap while the view shows it; null before decoding finishes and after the view
	 * is destroyed.
	 */
	private Bitmap mBitmap;

	/** For the fragment manager, which recreates pages from their arguments. */
	public ScreenSlidePageFragment() {
		super();
	}

	/**
	 * Stores the position and the item's uri, which is later read as a file path, in the arguments
	 * so a recreated page can load it again.
	 */
	public ScreenSlidePageFragment(int position, MediaGallery.MediaItem item) {
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putString(ARG_URI, item.getUri());
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_media_gallery_page, container, false);
		final TouchImageView image = (TouchImageView) v.findViewById(R.id.media_page_image);
		final ProgressBar progress = (ProgressBar) v.findViewById(R.id.media_page_progress);
		final String path = getArguments().getString(ARG_URI);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		final int maxSide = Math.max(dm.widthPixels, dm.heightPixels);

		final int position = getArguments().getInt(ARG_POSITION);
		// Views may only be touched on the main thread, so the decode result is posted through
		// this handler.
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(path, maxSide);
				if (bitmap == null) {
					Logger.e(LOG_TAG, "Cannot read the image of page " + position + ": " + path);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						// The view was destroyed while decoding, so nothing will show this bitmap
						// and it is recycled here.
						if (getView() == null) {
							if (bitmap != null) {
								bitmap.recycle();
							}
							return;
						}
						mBitmap = bitmap;
						image.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/** The image at path, halved until its longer side is no more than maxSide; null if unreadable. */
	private static Bitmap decode(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; an
		// unreadable file yields no positive size.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Doubles the sample until the longer side divided by it fits: a 4000 px side on a 1920 px
		// screen gives 2000 at 2, still over, so the sample becomes 4 and the side 1000.
		while (Math.max(options.outWidth, options.outHeight) / sample > maxSide) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
