/*
 * Lists device videos for a single pick. onCreate sets up the grid and starts a loader on
 * MediaStore video rows, newest first. The loader's cursor is swapped into VideosAdapter, which
 * shows a thumbnail and a length for each row. A tap reads that row's file path from the same
 * cursor and finishes with it as the result, and Cancel or Back finishes with RESULT_CANCELED.
 */
package com.galrerel.geeveeapp.ui.components.popvideogallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseFragmentActivity;
import com.galrerel.geeveeapp.ui.components.popimagegallery.ImageViewPop;
import com.galrerel.geeveeapp.utils.ThumbnailsLoader;

/**
 * Picks one video of the device's (MediaStore) to send: a grid of thumbnails with their length,
 * newest first. A tap returns the file's path in RESULT_PATH. Extra "private" (a private chat) locks
 * the screen orientation.
 */
public class PopVideoGallery extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Result intent key for the chosen video's file path.
	 */
	public static final String RESULT_PATH = "RESULT_PATH";

	private VideosAdapter mAdapter;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra("private", false)) {
			lockScreenOrientation(this);
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.pop_video_gallery_layout);

		// The adapter starts without a cursor; onLoadFinished supplies one.
		mAdapter = new VideosAdapter(this);
		GridView grid = (GridView) findViewById(R.id.gvVideoGallery);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// CursorAdapter.getItem moves the shared cursor to the position and returns it, so
				// the read below is that row's.
				Cursor c = (Cursor) mAdapter.getItem(position);
				Intent result = new Intent();
				result.putExtra(RESULT_PATH, c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA)));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.cmdCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Cancelled is the default result, so Back returns nothing.
		setResult(RESULT_CANCELED);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	// ===========================================================
	// LoaderCallbacks
	// ===========================================================
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// DATA is read on a tap and DURATION, in milliseconds, by bindView.
		String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DURATION};
		return new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Video.Media.DATE_ADDED + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor, which the loader owns and closes itself.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it.
		mAdapter.swapCursor(null);
	}

	private static class VideosAdapter extends CursorAdapter {

		private final LayoutInflater mInflater;

		VideosAdapter(Context context) {
			// Flags 0: no automatic requery; a new cursor only arrives from the loader.
			super(context, null, 0);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.pop_video_gallery_item, parent, false);
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			// Milliseconds divided by 1000 with the fraction dropped: 125999 gives 125 seconds,
			// shown as two minutes five seconds.
			long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
			ImageViewPop thumb = (ImageViewPop) v.findViewById(R.id.ivThumb);
			// The loader only fills a view whose tag is still the id it loads.
			thumb.setTag(id);
			ThumbnailsLoader.getInstance().getVideoThumb(thumb, id);
			((TextView) v.findViewById(R.id.tvVideoDuration)).setText(DateUtils.formatElapsedTime(duration / 1000));
		}
	}
}
