/*
 * Binds access-number rows to list items showing a region name and a country flag, and supplies
 * sticky section headers for them. Headers are grouped by the row's _id and labelled with its
 * country_name; a country name of a single space is shown as the recently-called section. Each
 * header and row view caches its child views in a holder stored as the view's tag so recycled
 * views skip lookups.
 */
package com.galrerel.geeveeapp.ui.more;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.utils.AppUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AccessNumbersListAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable {

	public static class ViewHolder {
		public TextView tvCountryNameAndCode;
		public ImageView ivCountryFlag;
	}

	private LayoutInflater inflater;

	@SuppressWarnings("deprecation")
	public AccessNumbersListAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.mContext = context;

		this.inflater = LayoutInflater.from(context);
		c.moveToFirst();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.layout_generic_list_header, parent, false);
			holder.header = (TextView) convertView.findViewById(R.id.tv_header);

			//Set text size in SP
			holder.header.setTextSize(17f);

			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// A country name of exactly " " marks the recently-called block and is replaced by its
		// localized label; an empty name falls through and gives an empty header.
		if (getHeaderStringFromCursor(position).equals(" ")) {
			holder.header.setText(this.mContext.getString(R.string.list_countries_recently_called));
		} else {
			holder.header.setText(getHeaderStringFromCursor(position));
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return getHeaderIdFromCursor(position);
	}

	/**
	 * Returns 0 when there is no cursor; the cursor is repositioned, so callers must not rely on
	 * its previous position.
	 */
	private long getHeaderIdFromCursor(int position) {
		long id = 0l;
		Cursor c = getCursor();
		if (c != null) {
			c.moveToPosition(position);
			id = c.getLong(c.getColumnIndex(BaseColumns._ID));
		}

		return id;
	}

	private String getHeaderStringFromCursor(int position) {
		Cursor c = getCursor();
		if (c != null) {
			c.moveToPosition(position);
			String name = c.getString(c.getColumnIndex("country_name"));
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
		}
		return "";
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) v.getTag();

		// A row with no region name is still shown, with the "no access number" text in its place.
		String area = cursor.getString(cursor.getColumnIndex("region_name"));

		//Set Area/Cty
		if (TextUtils.isEmpty(area)) {
			area = context.getResources().getString(R.string.no_access_number);
		}
		holder.tvCountryNameAndCode.setText(area);

		//Set flag
		String isoCode = cursor.getString(cursor.getColumnIndex("country_iso_code"));
		// The flag drawable is resolved from the ISO code of the same row.
		holder.ivCountryFlag.setImageResource(AppUtils.getFlagDrawableId(context, isoCode));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.layout_countries_list_item, null);

		ViewHolder holder = new ViewHolder();
		holder.tvCountryNameAndCode = (TextView) v.findViewById(R.id.tvCountriesListAdapter_name);
		holder.ivCountryFlag = (ImageView) v.findViewById(R.id.ivCountriesListAdapter_flag);

		v.setTag(holder);

		return v;
	}

	class HeaderViewHolder {
		TextView header;

	}
}
