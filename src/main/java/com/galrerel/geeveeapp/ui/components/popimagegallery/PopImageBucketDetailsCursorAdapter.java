/*
 * Binds image rows to recycled grid items: newView inflates each item once and keeps its thumbnail
 * and check box in an ItemHolder tag, and bindView fills them for the cursor's current row. A
 * check box shows whether its id is in the caller's selected list. A click changes that list and
 * the static PopImageGallery.mMap together, then calls the listener. selectItem adds to the list
 * only and rebinds, so the caller must put the pick into mMap itself.
 */
package com.galrerel.geeveeapp.ui.components.popimagegallery;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.ThumbnailsLoader;

import java.util.ArrayList;

/**
 * The images of one bucket (rows of MediaStore.Images with _ID, ORIENTATION and DATA), each a
 * square thumbnail with a check box. Checking one adds it to the picks (PopImageGallery.mMap, id
 * to file path), unchecking removes it, and the listener hears of both.
 */
public class PopImageBucketDetailsCursorAdapter extends CursorAdapter {

	public interface CursorItemListener {
		/** An image was checked or unchecked; PopImageGallery.mMap already tells which. */
		void onItemChecked(long thumbid, String uri);
	}

	private final LayoutInflater mInflater;
	/**
	 * The caller's own list, not a copy, so the caller sees every change the adapter makes to it.
	 */
	private final ArrayList<Long> mSelected;
	private final CursorItemListener mListener;

	/** selected: the ids shown checked; the adapter keeps it up to date. */
	public PopImageBucketDetailsCursorAdapter(Context context, Cursor c, int flags, ArrayList<Long> selected,
			CursorItemListener listener) {
		super(context, c, flags);
		mInflater = LayoutInflater.from(context);
		mSelected = selected;
		mListener = listener;
	}

	/** Shows the image as checked; the caller records the pick. */
	public void selectItem(long id) {
		// The contains check keeps each id in the list only once, so a single remove later
		// unchecks it fully.
		if (!mSelected.contains(id)) {
			mSelected.add(id);
		}
		// Rebinding the rows in sight is what makes the new check show.
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating against the parent without attaching it gives the item the grid's layout
		// params, and the adapter view attaches it itself.
		View v = mInflater.inflate(R.layout.pop_image_gallery_detail_item, parent, false);
		ItemHolder holder = new ItemHolder();
		holder.thumb = (ImageViewPop) v.findViewById(R.id.ivThumb);
		holder.check = (CheckBox) v.findViewById(R.id.chkSelect);
		// bindView reads the holder from this tag, so it needs no view lookups on each bind.
		v.setTag(holder);
		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		ItemHolder holder = (ItemHolder) v.getTag();
		final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
		final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));

		// The loader only fills a view whose tag is still the id it loads.
		holder.thumb.setTag(id);
		ThumbnailsLoader.getInstance().getImageThumb(holder.thumb, id, orientation, 1);

		// setChecked does not run the click listener, so restoring the box on a recycled item
		// leaves the picks unchanged.
		holder.check.setChecked(mSelected.contains(id));
		// Each bind sets a new listener, which replaces the one from the item's previous position
		// and holds this row's id and path.
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The check box has already toggled when onClick runs, so isChecked gives the new
				// state.
				if (((CheckBox) view).isChecked()) {
					if (!mSelected.contains(id)) {
						mSelected.add(id);
					}
					PopImageGallery.mMap.put(id, path);
				} else {
					// The primitive id is boxed to Long here, so this removes by value and not by
					// index.
					mSelected.remove(id);
					PopImageGallery.mMap.remove(id);
				}
				// The listener is optional; the picks are already updated without it.
				if (mListener != null) {
					mListener.onItemChecked(id, path);
				}
			}
		});
	}

	private static class ItemHolder {
		ImageViewPop thumb;
		CheckBox check;
	}
}
