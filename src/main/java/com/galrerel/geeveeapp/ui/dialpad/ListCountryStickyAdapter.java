package com.galrerel.geeveeapp.ui.dialpad;

import android.content.Context;
import android.database.Cursor;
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

/**
 * Cursor adapter for country rows. Rows are grouped under sticky headers by the first character of
 * country_name.
 */
public class ListCountryStickyAdapter extends CursorAdapter implements StickyListHeadersAdapter, Filterable {

	private LayoutInflater inflater;

	public static class ViewHolder {
		public TextView tvCountryNameAndCode;
		public ImageView ivCountryFlag;
	}

	public ListCountryStickyAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.mContext = context;
		inflater = LayoutInflater.from(context);

		// moves the cursor to first position // important to make it work with Sticky Headers
		c.moveToFirst();
	}

	/**
	 * Populates header View for StickyListHeaders Library
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.layout_generic_list_header, parent, false);
			holder.header = (TextView) convertView.findViewById(R.id.tv_header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// set header text as the first letter of the country name; " " marks recently called countries
		if (getHeaderStringFromCursor(position).equals(" ")) {
			holder.header.setText(mContext.getString(R.string.list_countries_recently_called));
		} else {
			holder.header.setText(getHeaderStringFromCursor(position));
		}
		return convertView;
	}

	/**
	 * Get header ID for StickyListHeaders Library
	 *
	 * @param position position of headers
	 */
	@Override
	public long getHeaderId(int position) {
		return getHeaderIdFromCursor(position);
	}


	/**
	 * Uses the character code of the first letter of the country name as header ID;
	 * returns 0 when there is no cursor or no name
	 *
	 * @param position position of header
	 * @return header ID
	 */
	private long getHeaderIdFromCursor(int position) {
		Cursor c = getCursor();
		if (c != null) {
			// This moves the adapter's own cursor, so anything reading it afterwards sees this
			// row.
			c.moveToPosition(position);
			String s = (c.getString(c.getColumnIndex("country_name")));
			if (!TextUtils.isEmpty(s)) {
				// The header id is the character code. For example, "Spain" gives 'S' = 83, so
				// every S country shares header 83. A leading space gives 32. An empty name gives
				// 0.
				return s.subSequence(0, 1).charAt(0);
			} else {
				return 0;
			}
		} else return 0;
	}

	/**
	 * Get Header text
	 *
	 * @param position position of header
	 * @return header text
	 */
	private String getHeaderStringFromCursor(int position) {
		Cursor c = getCursor();
		if (c != null) {
			c.moveToPosition(position);
			String s = (c.getString(c.getColumnIndex("country_name")));
			if (!TextUtils.isEmpty(s)) {
				return s.substring(0, 1);
			} else {
				return "";
			}
		} else return "";
	}

	/**
	 * Binds country name, phone code and flag of the current cursor row to the item view
	 */
	@Override
	public void bindView(View v, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) v.getTag();

		String countryNameAndCode;
		// Builds text such as "Spain (+34)" from the name and phone code columns.
		countryNameAndCode = cursor.getString(cursor.getColumnIndex("country_name")) + " (+";
		countryNameAndCode += cursor.getString(cursor.getColumnIndex("phone_country_code")) + ")";
		holder.tvCountryNameAndCode.setText(countryNameAndCode);

		String isocode = cursor.getString(cursor.getColumnIndex("country_iso_code"));
		// The flag image is looked up by the row's ISO code.
		holder.ivCountryFlag.setImageResource(AppUtils.getFlagDrawableId(context, isocode));
	}

	/**
	 * Callback used to inflate a new view to be used to bind the cursor to / To show the items to the user/
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.layout_countries_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.tvCountryNameAndCode = (TextView) view.findViewById(R.id.tvCountriesListAdapter_name);
		holder.ivCountryFlag = (ImageView) view.findViewById(R.id.ivCountriesListAdapter_flag);
		view.setTag(holder);
		return view;
	}

	/**
	 * Object class for the Header View
	 */
	class HeaderViewHolder {
		TextView header;
	}
}
