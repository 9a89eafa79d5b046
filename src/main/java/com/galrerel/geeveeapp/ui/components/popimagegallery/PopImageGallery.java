/*
 * Shows image buckets and collects picks in the static mMap, which the detail screen and the
 * preview strip also change. onCreate clears mMap only on a fresh start, builds the strip and the
 * grid, and starts a MediaStore loader. onLoadFinished folds the image rows into one Bucket per
 * BUCKET_ID for BucketsAdapter. A bucket tap starts PopImageGalleryDetail for a result, and
 * onActivityResult then sends, cancels everything, or refreshes the strip and the send button.
 * returnPaths is the one way out with picks: it compresses each path, sets the result, clears mMap
 * and finishes.
 */
package com.galrerel.geeveeapp.ui.components.popimagegallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseFragmentActivity;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.ThumbnailsLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks images to send: the device's image buckets (folders) as a grid, newest first, each opening
 * PopImageGalleryDetail to pick from. The picks so far show in a strip under the grid. Send returns
 * the paths of the picked files' compressed copies in RESULT_PATHS; a single image sent from the
 * detail preview returns only that one. Extra "private" (a private chat) locks the screen orientation.
 */
public class PopImageGallery extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Result intent key for the ArrayList of compressed file paths.
	 */
	public static final String RESULT_PATHS = "RESULT_PATHS";
	/**
	 * The request code that onActivityResult checks before it reads the detail's result.
	 */
	private static final int REQUEST_BUCKET = 1;

	/**
	 * The images picked, MediaStore id to file path, in the order they were picked. This screen,
	 * PopImageGalleryDetail and PreviewListHolder share it; a new gallery starts it empty.
	 */
	public static Map<Long, String> mMap = new LinkedHashMap<Long, String>();

	/**
	 * Sent on to the detail screen and to the compression step in returnPaths.
	 */
	private boolean isprivate;
	private BucketsAdapter mAdapter;
	private PreviewListHolder mPreview;
	private View mPreviewStrip;
	private Button cmdOk;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isprivate = getIntent().getBooleanExtra("private", false);
		if (isprivate) {
			lockScreenOrientation(this);
		}
		// requestWindowFeature only works before content is set, so this comes before
		// setContentView.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.pop_image_gallery_layout);

		// A null bundle means a fresh start. A re-created screen keeps the picks, because mMap is
		// static and survives the activity.
		if (savedInstanceState == null) {
			mMap.clear();
		}

		mPreviewStrip = findViewById(R.id.hsvPreview);
		// The strip's delete callback only updates the count; the strip changes mMap itself.
		mPreview = new PreviewListHolder(this, (LinearLayout) findViewById(R.id.llPreview),
				new PreviewListHolder.ItemClick() {
					@Override
					public void onItemDeleted() {
						updateSendButton();
					}
				});

		mAdapter = new BucketsAdapter();
		GridView grid = (GridView) findViewById(R.id.gvGallery);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bucket bucket = mAdapter.getItem(position);
				Intent intent = new Intent(PopImageGallery.this, PopImageGalleryDetail.class);
				intent.putExtra(PopImageGalleryDetail.BUCKET_ID, bucket.id);
				intent.putExtra(PopImageGalleryDetail.BUCKET_NAME, bucket.name);
				intent.putExtra("private", isprivate);
				// The detail's answer comes back through onActivityResult with REQUEST_BUCKET.
				startActivityForResult(intent, REQUEST_BUCKET);
			}
		});

		cmdOk = (Button) findViewById(R.id.cmdOk);
		cmdOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the values, which are in pick order because mMap is a LinkedHashMap.
				// returnPaths overwrites this list in place and then clears mMap.
				returnPaths(new ArrayList<String>(mMap.values()));
			}
		});
		findViewById(R.id.cmdCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Cancelled is the default result, so leaving with Back returns nothing.
		setResult(RESULT_CANCELED);
		// After a re-creation this shows picks that survived; with none it hides the send button
		// and the strip.
		refreshPicks();
		// Loader id 0; after a re-creation initLoader reconnects to the existing loader instead of
		// querying again.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_BUCKET) {
			return;
		}
		if (resultCode == RESULT_OK) {
			// The detail's preview send names one path; without it, the detail's send means all
			// picks.
			String previewPath = data != null ? data.getStringExtra(PopImageGalleryDetail.RESULT_IMAGE_PATH) : null;
			if (previewPath != null) {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(previewPath);
				returnPaths(paths);
			} else {
				returnPaths(new ArrayList<String>(mMap.values()));
			}
		} else if (data != null && data.getBooleanExtra(PopImageGalleryDetail.RESULT_IS_CANCEL, false)) {
			// Cancel in the detail gives up the whole pick.
			mMap.clear();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// Back from the detail without a cancel: the picks may have changed there, so the
			// strip and the count are rebuilt.
			refreshPicks();
		}
	}

	private void returnPaths(ArrayList<String> paths) {
		// Each pick is sent as a compressed copy in the transfer directory, beside its thumbnail.
		for (int i = 0; i < paths.size(); i++) {
			// Each entry is replaced by the path ImageHelper returns, keeping the order.
			paths.set(i, ImageHelper.getSelectedPhotoCompressedForFileTransfer(this, paths.get(i), isprivate));
		}
		Intent result = new Intent();
		result.putStringArrayListExtra(RESULT_PATHS, paths);
		setResult(RESULT_OK, result);
		mMap.clear();
		finish();
	}

	private void refreshPicks() {
		mPreview.checkList();
		updateSendButton();
	}

	private void updateSendButton() {
		// With three picks the button reads the pop_send text followed by " (3)".
		if (mMap.size() > 0) {
			cmdOk.setVisibility(View.VISIBLE);
			cmdOk.setText(getString(R.string.pop_send) + " (" + mMap.size() + ")");
			mPreviewStrip.setVisibility(View.VISIBLE);
		} else {
			cmdOk.setVisibility(View.GONE);
			mPreviewStrip.setVisibility(View.GONE);
		}
	}

	// ===========================================================
	// LoaderCallbacks
	// ===========================================================
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// DATA is not needed here; a bucket cover is loaded by image id and orientation.
		String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.ORIENTATION};
		return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// One bucket per folder, in the order of its newest image, which is also its cover.
		Map<Long, Bucket> buckets = new LinkedHashMap<Long, Bucket>();
		// A null or empty cursor leaves the map empty, so the grid is cleared.
		if (cursor != null && cursor.moveToFirst()) {
			int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
			// Rows come newest first. For rows A in b1, B in b2, C in b1, b1 gets cover A and
			// count 2, b2 gets cover B and count 1, and b1 is listed first.
			do {
				long bucketId = cursor.getLong(bucketColumn);
				Bucket bucket = buckets.get(bucketId);
				if (bucket == null) {
					bucket = new Bucket();
					bucket.id = bucketId;
					bucket.name = cursor.getString(nameColumn);
					bucket.coverId = cursor.getLong(idColumn);
					bucket.coverOrientation = cursor.getInt(orientationColumn);
					buckets.put(bucketId, bucket);
				}
				bucket.count++;
			} while (cursor.moveToNext());
		}
		// The buckets are copies of the cursor's values, so the grid never holds the cursor
		// itself.
		mAdapter.setBuckets(new ArrayList<Bucket>(buckets.values()));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader's cursor is going away; an empty list clears the grid.
		mAdapter.setBuckets(new ArrayList<Bucket>());
	}

	private static class Bucket {
		long id;
		String name;
		long coverId;
		int coverOrientation;
		/**
		 * The number of images in the bucket.
		 */
		int count;
	}

	private class BucketsAdapter extends BaseAdapter {

		private List<Bucket> mBuckets = new ArrayList<Bucket>();

		void setBuckets(List<Bucket> buckets) {
			mBuckets = buckets;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mBuckets.size();
		}

		@Override
		public Bucket getItem(int position) {
			return mBuckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The bucket id serves as the item id.
			return mBuckets.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled item is reused and fully refilled below.
			View v = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.pop_image_gallery_bucket_item, parent, false);
			Bucket bucket = mBuckets.get(position);
			ImageViewPop thumb = (ImageViewPop) v.findViewById(R.id.ivThumb);
			// The loader only fills a view whose tag is still the id it loads.
			thumb.setTag(bucket.coverId);
			ThumbnailsLoader.getInstance().getImageThumb(thumb, bucket.coverId, bucket.coverOrientation, 1);
			((TextView) v.findViewById(R.id.tvBucketName)).setText(bucket.name);
			((TextView) v.findViewById(R.id.tvBucketCount)).setText(String.valueOf(bucket.count));
			return v;
		}
	}
}
