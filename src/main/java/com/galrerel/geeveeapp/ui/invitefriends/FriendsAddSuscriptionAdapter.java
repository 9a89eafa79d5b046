/*
 * Turns FriendInfo entries into rows of two kinds: a section title for entries whose user id is
 * "-1", and a person row with name, initials, mutual-friend count, invite-state icon and avatar.
 * Person rows reuse their views through a ViewHolder kept as the row's tag. Avatars come from
 * ImageLoader for web addresses, with this adapter as the completion listener, or from a decoded
 * local file. When a download finishes, imageDownloaded redraws the list so getView runs again and
 * asks for the image once more.
 */
package com.galrerel.geeveeapp.ui.invitefriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.model.FriendInfo;
import com.galrerel.geeveeapp.utils.BaseImageLoader;
import com.galrerel.geeveeapp.utils.ImageHelper;
import com.galrerel.geeveeapp.utils.ImageLoader;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

public class FriendsAddSuscriptionAdapter extends ArrayAdapter<FriendInfo> implements BaseImageLoader.IImageCompletionListener {

	/**
	 * Built with the adapter, so it posts to that thread's looper; FindFriendsListActivity creates
	 * the adapter in onCreate on the UI thread.
	 */
	private Handler handler = new Handler();

	public FriendsAddSuscriptionAdapter(Context context, int invite_friends_item_request) {
		super(context, invite_friends_item_request);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A user id of "-1" marks a section title row
		if (getItem(position).getUser_id().equalsIgnoreCase("-1")) {
			// Title rows are inflated fresh each time and get no tag, so the recycling check below
			// never reuses one as a person row.
			rowView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.title_list_invite_friend, null);
			((TextView) rowView.findViewById(R.id.invite_friends_list_title))
					.setText(R.string.invite_friend_suggestions);
			rowView.findViewById(R.id.invite_friends_progress_title).setVisibility(View.GONE);
		} else {
			ViewHolder holder;
			// A recycled view without a tag is a title row, so a new person row is inflated
			// instead.
			if (rowView == null || rowView.getTag() == null) {
				rowView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.layout_invite_friends_item_request, null);
				holder = new ViewHolder();
				holder.text_abr_name = (TextView) rowView.findViewById(R.id.tv_abbr_name);
				holder.name = (TextView) rowView.findViewById(R.id.tv_name);
				holder.mutualFriends = (TextView) rowView.findViewById(R.id.tv_mutuals_friends);
				holder.btn = (ImageView) rowView.findViewById(R.id.btn_add_friend);
				holder.profile_image = rowView.findViewById(R.id.lay_container);
				holder.profile_image_view = (ImageView) rowView.findViewById(R.id.profile_image);
				rowView.setTag(holder);
			}

			holder = (ViewHolder) rowView.getTag();
			String firstName = getItem(position).getFirst_name();
			String lastName = getItem(position).getLast_name();
			String picture_small = null;
			if (getItem(position).getPictures() != null && getItem(position).getPictures().getSmall() != null) {
				picture_small = getItem(position).getPictures().getSmall();
			}
			if (firstName == null) {
				// Missing names become empty, e.g. first name "Ana" with no last name gives "Ana "
				// with a trailing space.
				firstName = "";
			}
			if (lastName == null) {
				lastName = "";
			}

			String name = firstName.concat(" ").concat(lastName);
			holder.name.setText(name);
			holder.text_abr_name.setText(TheRipperUtils.getAbbreviatedNameFromString(name));

			if (getItem(position).getIn_common() != null) {

				// The count is the length of the in_common array, e.g. four entries show "4 "
				// followed by the mutual-friends label.
				holder.mutualFriends.setText(String.valueOf(getItem(position).getIn_common().length) + " "
						+ getContext().getString(R.string.invite_friend_mutual_friends));
				holder.mutualFriends.setVisibility(View.VISIBLE);
			} else {
				holder.mutualFriends.setVisibility(View.GONE);
			}

			// Invited contacts and existing friends share the pending icon; everyone else gets the
			// send-invitation icon.
			if (getItem(position).isInvited() || getItem(position).isFriend()) {
				holder.btn.setImageResource(R.drawable.btn_newfriends_accepted_pending);
			} else {
				holder.btn.setImageResource(R.drawable.btn_newfriends_plus_small_send_invitation);
			}
			// Hidden first so a recycled row never keeps the previous contact's avatar.
			holder.profile_image_view.setVisibility(View.GONE);
			if (picture_small != null) {
				if (holder.profile_image_view != null) {
					Bitmap imgManager = null;
					// Any address starting with http, https included, goes to ImageLoader; other
					// values are treated as file paths.
					if (picture_small.startsWith("http")) {
						imgManager = ImageLoader.getInstance().getImageCrooped(picture_small, this);
					} else {
						imgManager = BitmapFactory.decodeFile(picture_small);
						if (imgManager != null) {
							imgManager = ImageHelper.getCroppedBitmap(imgManager);
						}
					}
					// Without a usable bitmap the initials stay in place of the picture.
					if (imgManager == null || imgManager.isRecycled()) {
						holder.profile_image_view.setVisibility(View.GONE);
						holder.text_abr_name.setVisibility(View.VISIBLE);
					} else {
						holder.profile_image_view.setImageBitmap(imgManager);
						holder.profile_image_view.setVisibility(View.VISIBLE);
						holder.text_abr_name.setVisibility(View.GONE);
					}
				}
			} else {
				holder.text_abr_name.setVisibility(View.VISIBLE);
			}

		}
		return rowView;
	}

	public static class ViewHolder {
		public TextView text_abr_name;
		public TextView name;
		public TextView mutualFriends;
		public ImageView btn;
		public View profile_image;
		public ImageView profile_image_view;

	}

	@Override
	public void imageDownloaded(String tag) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void imageNotDownloaded(String tag) {
	}

	@Override
	public void imageDownloaderIsIdle() {
	}
}
