/*
 * Builds the caller avatars for a VoIP screen, either as cells of a GridView (grid constructor) or
 * as list rows with an end-call button (callback constructor). Users are kept in mList, and
 * addItem drops users already present by User.equals. Each add or remove passes through redimList,
 * which in grid mode first resizes the grid's columns and cell size and then redraws. getView
 * picks the grid or list row builder from mbUseGrid, and setSelected stores a highlighted position
 * that the list rows read.
 */
package com.galrerel.geeveeapp.ui.voip.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.TheRipperUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter
{
	/**
	 * Pixel width and height given to every grid cell; redimList sets it, so it stays 0 until the
	 * first add or remove in grid mode.
	 */
	private int imgSize = 0;
	private GridView mGrid = null;
	/**
	 * Position in mList of the highlighted user, or -1 for none; addItem and removeItem do not
	 * shift it when positions change.
	 */
	private int itemSelected = -1;
	private boolean mbUseGrid = false;
	/**
	 * Defaults to true, and only the list row builder reads it.
	 */
	private boolean mbIsOwner = true;


	/**
	 * Receives the user whose end button was clicked in a list row.
	 */
	public interface AdapterEvents {
		public void onEndClicked(Object user);
	}

	private Context mContext;
	private AdapterEvents mCallback;
	private List<VoipActivity_v2.User> mList;
	
	public ImageAdapter(Context c, GridView grid)
	{
		mContext = c;
		mList = new ArrayList<VoipActivity_v2.User>();
		mGrid = grid;
		mbUseGrid = true;
	}

	public ImageAdapter(Context c, AdapterEvents callback, boolean isOwner)
	{
		mContext = c;
		mList = new ArrayList<VoipActivity_v2.User>();
		mCallback = callback;
		mbIsOwner = isOwner;
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The user's userid serves as the row id, so ids stay the same when positions shift.
		return mList.get(pos).userid;
	}
	
	public int getItemPosSelected()
	{
		return itemSelected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		return mbUseGrid ?  getViewForGrid(position, convertView, parent) : getViewForListview(position, convertView, parent);
		
	}

	public void addItem(VoipActivity_v2.User user)
	{
		// contains uses User.equals, so a duplicate is ignored and no redraw is triggered.
		if(!mList.contains(user))
		{
			mList.add(user);
			redimList();
		}
	}
	
	public void removeItem(VoipActivity_v2.User user)
	{
		mList.remove(user);
		redimList();
	}
	
	public void updateItem(VoipActivity_v2.User newUser)
	{							
		// indexOf finds the stored entry equal to newUser and replaces that object; the redraw
		// happens even when no entry matches.
		int index = mList.indexOf(newUser);
		if(index >= 0)
		{			
			mList.set(index, newUser);
		}
		notifyDataSetChanged();
	}
	
	// In grid mode, adjusts the column count and image size to the number of callers
	private void redimList()
	{
		if(mGrid == null)
			notifyDataSetChanged();
		else
		{
			// Example: 2 users give 2 columns at normal size, 4 users give 4 columns at medium
			// size, and 7 users give 5 columns at minimum size, wrapping onto a second row.
			if(mList.size() <= 3)
			{
				mGrid.setNumColumns(mList.size());
				imgSize = mContext.getResources().getDimensionPixelSize(R.dimen.voip_image_callers_size_normal);
			}else if(mList.size() < 5)
			{
				mGrid.setNumColumns(mList.size());
				imgSize = mContext.getResources().getDimensionPixelSize(R.dimen.voip_image_callers_size_medium);
			}else
			{
				mGrid.setNumColumns(5);
				imgSize = mContext.getResources().getDimensionPixelSize(R.dimen.voip_image_callers_size_min);
			}
			
			notifyDataSetChanged();
		}
	}

	public void setSelected(VoipActivity_v2.User u) 
	{
		// indexOf returns -1 for a user not in the list, which clears the selection; the view
		// redraws only when the position actually changes.
		if(itemSelected != mList.indexOf(u))
		{		
			itemSelected = mList.indexOf(u);
			notifyDataSetChanged();
		}
		
	}
	
	private View getViewForGrid(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		// A recycled convertView keeps its old content, so every field below is set again on each
		// call.
		if (convertView == null) 
		{
			v = LayoutInflater.from(mContext).inflate(R.layout.layout_voip_caller_item, parent, false);
		}

		String uri = mList.get(position).imageuri;
		View layout = v.findViewById(R.id.layout_image_caller);
		// A stored image path becomes the background and the initials are blanked; without one the
		// default avatar shows with initials from the name.
		if(uri != null)
		{
			layout.setBackgroundDrawable(Drawable.createFromPath(uri));
			TextView tv = (TextView) v.findViewById(R.id.tv_display_name_abbr);
			tv.setText("");
		}else
		{
			layout.setBackgroundResource(R.drawable.img_avatar_profile_rouded);
			TextView tv = (TextView) v.findViewById(R.id.tv_display_name_abbr);
			tv.setText(TheRipperUtils.getAbbreviatedNameFromString(mList.get(position).name));
		}

		// The layout params come from inflating against the parent, and here they are overwritten
		// with the size chosen in redimList.
		v.getLayoutParams().width = imgSize;
		v.getLayoutParams().height = imgSize;
		return v;
	}

	private View getViewForListview(final int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;

		if (convertView == null) 
		{
			v = LayoutInflater.from(mContext).inflate(R.layout.layout_voip_caller_item_with_end, parent, false);
		}

		String uri = mList.get(position).imageuri;
		View layout = v.findViewById(R.id.layout_image_caller);
		if(uri != null)
		{
			layout.setBackgroundDrawable(Drawable.createFromPath(uri));
			TextView tv = (TextView) v.findViewById(R.id.tv_display_name_abbr);
			tv.setText("");
		}else
		{
			layout.setBackgroundResource(R.drawable.img_avatar_profile_rouded);
			TextView tv = (TextView) v.findViewById(R.id.tv_display_name_abbr);
			tv.setText(TheRipperUtils.getAbbreviatedNameFromString(mList.get(position).name));
		}

		final ImageButton mImageEndCall = (ImageButton)v.findViewById(R.id.img_end_call);
		// The position is read back from the tag at click time, so a recycled row reports the user
		// it was last bound to.
		mImageEndCall.setTag(position);
		mImageEndCall.setClickable(true);
		mImageEndCall.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			    mCallback.onEndClicked(mList.get((Integer)mImageEndCall.getTag()));
			}	
		});
		
		VoipActivity_v2.User u = mList.get(position);
		// A disconnected user gets the overlay, and the end button shows only to the owner or to
		// whoever invited that user.
		if(u.status.equals(VoipActivity_v2.UserStatus.disconnected))
		{
			v.findViewById(R.id.lay_disconnected).setVisibility(View.VISIBLE);
			
			if(mbIsOwner || u.invitedByMe)
				mImageEndCall.setVisibility(View.VISIBLE);
			else
				mImageEndCall.setVisibility(View.GONE);
		}else
		{
			mImageEndCall.setVisibility(View.GONE);
			v.findViewById(R.id.lay_disconnected).setVisibility(View.GONE);
		}

		// Selection overrides the choice above: the owner always sees the button, others only for
		// a disconnected user they invited.
		if(position == itemSelected)
		{
			v.findViewById(R.id.layout_voip_selected).setBackgroundResource(R.drawable.shape_circle_voip_gridview);
			if(mbIsOwner || (u.invitedByMe && u.status.equals(VoipActivity_v2.UserStatus.disconnected)))
				mImageEndCall.setVisibility(View.VISIBLE);
			else
				mImageEndCall.setVisibility(View.GONE);
		}
		else
			v.findViewById(R.id.layout_voip_selected).setBackgroundResource(0);

		// With a single user in the list, the end button is always hidden, whatever was decided
		// above.
		if(this.getCount() == 1)
		{
			mImageEndCall.setVisibility(View.GONE);
		}

		return v;
	}
	
}
