/*
 * Holds at most one OverlayItem in a one-item ItemizedOverlay. addOverlay replaces the item and
 * repopulates. A tap on the marker shows its title. When the overlay is movable, a tap elsewhere
 * rebuilds the item at the tapped point with the same title and snippet.
 */
package com.galrerel.geeveeapp.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * The marker of one location on the map: each addOverlay moves it to the new item, so item 0 is
 * always the point shown. When movable, a tap elsewhere on the map moves the marker there (the
 * user picks the point to send); a tap on the marker shows its title.
 */
public class MyMapMarker extends ItemizedOverlay<OverlayItem> {

	private final Context mContext;
	private final boolean mMovable;
	private OverlayItem mItem;

	/** The marker's bounds are taken as given: the caller sets them around the point. */
	public MyMapMarker(Drawable defaultMarker, Context context, boolean movable) {
		super(defaultMarker);
		mContext = context;
		mMovable = movable;
		// populate() must follow every change of item so the overlay reads size() and createItem()
		// again; at this point size() is still 0.
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		mItem = overlay;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// Every index returns the single item, which is correct only because size() never reports
		// more than one.
		return mItem;
	}

	@Override
	public int size() {
		return mItem == null ? 0 : 1;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (super.onTap(p, mapView)) {
			return true;
		}
		if (!mMovable || mItem == null) {
			return false;
		}
		// The tap missed the marker, so the new item goes at p with the old title and snippet, and
		// addOverlay repopulates.
		addOverlay(new OverlayItem(p, mItem.getTitle(), mItem.getSnippet()));
		mapView.invalidate();
		return true;
	}

	@Override
	protected boolean onTap(int index) {
		super.onTap(index);
		OverlayItem item = getItem(index);
		Toast.makeText(mContext, item.getTitle(), Toast.LENGTH_SHORT).show();
		return true;
	}
}
