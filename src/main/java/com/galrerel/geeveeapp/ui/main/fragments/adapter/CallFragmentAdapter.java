/*
 * Binds call-history rows to list items that show the call's name, kind, direction, date and
 * length, with buttons to call back, rate and delete. newView caches the row's children in a
 * CallItemHolder set as the view tag. bindView turns each cursor row into a Call through the call
 * helper before filling the views. Delete removes the row through the calls content provider after
 * a confirmation dialog. Rating is sent through a REST consumer and stored locally only on
 * success, and calling back picks the dial pad, a phone dial or a VoIP call from the call's type.
 */
package com.galrerel.geeveeapp.ui.main.fragments.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.CallRatingRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.db.model.Call;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.provider.CallProvider;
import com.galrerel.geeveeapp.ui.contacts.ContactProfileGalreRelFriendActivity;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActionCall;
import com.galrerel.geeveeapp.ui.dialpad.DialPadActivity;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.TimeUtils;

public class CallFragmentAdapter extends CursorAdapter {

	/**
	 * Row layout shared by every instance of this adapter.
	 */
	private static int layoutid = R.layout.layout_calls_list_row;
	private Context mContext;
	private LayoutInflater inflater;
	
	public CallFragmentAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);

		this.mContext = context;
		this.inflater = LayoutInflater.from(context);

	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {

		View v = inflater.inflate(layoutid, parent, false);

		CallItemHolder holder = new CallItemHolder();
		holder.layoutMenu = (LinearLayout) v.findViewById(R.id.calls_item_layout_menu);
		holder.layoutFront = (LinearLayout) v.findViewById(R.id.calls_item_layout_front);
		holder.date = (TextView) v.findViewById(R.id.calls_item_date);
		holder.time = (TextView) v.findViewById(R.id.calls_item_time);
		holder.name = (TextView) v.findViewById(R.id.calls_item_name);
		holder.phoneType = (TextView) v.findViewById(R.id.calls_item_phone_type);
		holder.imageLeft = (ImageView) v.findViewById(R.id.calls_item_image_left);
		holder.callType = (ImageView) v.findViewById(R.id.calls_item_call_type);
		holder.callBack = (Button) v.findViewById(R.id.calls_item_button_call_back);
		holder.rateCall = (Button) v.findViewById(R.id.calls_item_button_rate_call);
		holder.delete = (Button) v.findViewById(R.id.calls_item_button_delete);

		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View v, Context ctx, final Cursor cursor) {

		final CallItemHolder holder = (CallItemHolder) v.getTag();
		// A snapshot of the current row; the click handlers below capture it, so they act on the
		// call that was bound here.
		final Call c = CallHelper.getHelper(mContext).serializeRow(cursor);

		// Start and end times in milliseconds; an end of zero or less means no call length is
		// shown.
		long milliseconds=c.getDate();
		long millisAfter = c.getEnd_date();
		
		boolean showTime = false;

		holder.name.setText(c.getDisplayText());

		// status 5 and 9 are shown in red
		if (c.getStatus()== 5 || c.getStatus() == 9 ){
			holder.name.setTextColor(mContext.getResources().getColor(R.color.red_color));
		}else{
			holder.name.setTextColor(mContext.getResources().getColor(R.color.gray_333_color));
		}

		boolean iscalling = false;

		// status 2 and 3 mean the call is still in progress
		if(c.getStatus()== 2 ||
				c.getStatus() == 3)
				iscalling = true;

		// Action buttons are hidden only while this row's call is in progress and the VoIP screen
		// reports an active call.
		if(iscalling && VoipActivity_v2.IN_CALL){
			holder.callBack.setVisibility(View.GONE);
			holder.rateCall.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);
		}else{
			holder.callBack.setVisibility(View.VISIBLE);
			holder.rateCall.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(View.VISIBLE);
		}
		
		holder.phoneType.setTextColor(mContext.getResources()
				.getColor(R.color.gray_999_color));

		// Conference calls show a fixed conference label instead of a phone type, and their length
		// may be shown.
		if (c.isConference()) {
			holder.phoneType.setText(R.string.voip_conference_call_text);
			if (c.getType() == 0)
				holder.imageLeft
						.setImageResource(R.drawable.ico_recentcalls_new_conference_call);
			else if (c.getType() == 1)
				holder.imageLeft
						.setImageResource(R.drawable.ico_recentcalls_new_videoconference_call);
			showTime = true;
		} else {

			// For single calls, only types 0 and 1 allow the length to show; other types get the
			// plain call icon with no length.
			switch (c.getType()) {
				case 0:
					holder.imageLeft.setImageResource(R.drawable.ico_recentcalls_call);
					showTime = true;
					break;
				case 1:
					holder.imageLeft.setImageResource(R.drawable.ico_recentcalls_videocall);
					showTime = true;
					break;
				default: holder.imageLeft.setImageResource(R.drawable.ico_recentcalls_call);
					break;
			}

			String phoneType = getPhoneType(c.getPhone_type());
			holder.phoneType.setText(phoneType);

		}

		// 0: incoming, 1: outgoing
		switch (c.getCall_direction()) {
			case 0:
				holder.callType.setImageResource(R.drawable.ico_incoming_call);
				break;
			case 1:
				holder.callType.setImageResource(R.drawable.ico_outgoing_call);
				break;
		}

		// Today's calls show the hour on a light gray background; older calls show the weekday on
		// white.
		if(TimeUtils.isToday(milliseconds)) {
			holder.date.setText(TimeUtils.hourFormatter(milliseconds));
			holder.layoutFront.setBackgroundColor(mContext.getResources().getColor(R.color.gray_light_f5_color));
		}else {
			holder.date.setText(TimeUtils.getDayOfWeek(milliseconds));
			holder.layoutFront.setBackgroundColor(mContext.getResources().getColor(R.color.white_color));
		}
		
		// Example: with a start of 1000 and an end of 61000, the field shows and receives the
		// formatted 60000 ms; with an end of 0, it is hidden.
		if(!showTime || millisAfter <= 0)
			holder.time.setVisibility(View.GONE);
		else
			holder.time.setVisibility(View.VISIBLE);

		if(millisAfter > 0)
			holder.time.setText(TimeUtils.getTimeString(millisAfter-milliseconds));


		holder.callBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCallBack(c);
			}
		});

		// Rating is offered only for unrated calls (rate 0) of types 2 and 3, the types that
		// doCallBack sends to a phone dial or the dial pad.
		if(c.getRate() == 0 && (c.getType() == 3 ||
				c.getType() == 2))
		{

			holder.rateCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getRateCallDialog(c,holder.rateCall);
				}
			});

		}else{
			holder.rateCall.setVisibility(View.GONE);
		}

		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String titl = mContext.getString(R.string.pop_delete_call_title);
				String mess = mContext.getString(R.string.pop_delete_call_desc);

				AlertDialog.Builder deletecuestion = DialogFactory.getInstance().getCustomCuestionDialog(mContext,titl,mess);

				deletecuestion.setNegativeButton(mContext.getString(R.string.generic_text_nevermind),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();

					}
				});

				// Deletes the row by its id through the provider, then notifies the calls URI so
				// that cursors observing it learn of the change.
				deletecuestion.setPositiveButton(mContext.getString(R.string.generic_text_do_it), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						mContext.getContentResolver().delete(ContentUris.withAppendedId(CallProvider.CONTENT_URI_CALLS,c.getId_call()),null,null);
						mContext.getContentResolver().notifyChange(CallProvider.CONTENT_URI_CALLS,null);
					}
				});
				deletecuestion.show();
			}
		});


		// Inside a contact's profile screen the buttons are hidden; this runs last so it overrides
		// the visibility set above.
		if (mContext instanceof ContactProfileGalreRelFriendActivity){
			holder.callBack.setVisibility(View.GONE);
			holder.rateCall.setVisibility(View.GONE);
			holder.delete.setVisibility(View.GONE);
		}



	}
	
	class CallItemHolder
	{
		LinearLayout layoutMenu;
		LinearLayout layoutFront;
		TextView date;
		TextView time;
		TextView name;
		TextView phoneType;
		ImageView imageLeft;
		ImageView callType;
		Button callBack;
		Button rateCall;
		Button delete;
	}

	/**
	 * Shows a dialog whose four buttons send the scores 1 to 4; each button sends its score and
	 * closes the dialog.
	 */
	private void getRateCallDialog(final Call call,final Button btn)
	{
		final Dialog d = DialogFactory.getInstance().getDialogRateCallInfo(mContext);

		d.findViewById(R.id.pop_info_rate_call_btn_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRate(call,1,btn);
				d.dismiss();
			}
		});

		d.findViewById(R.id.pop_info_rate_call_btn_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRate(call,2,btn);
				d.dismiss();
			}
		});

		d.findViewById(R.id.pop_info_rate_call_btn_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRate(call, 3, btn);
				d.dismiss();
			}
		});

		d.findViewById(R.id.pop_info_rate_call_btn_4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRate(call, 4, btn);
				d.dismiss();
			}
		});

		d.show();
	}

	/**
	 * Hides the rate button before the server answers; the local rate is written only on success,
	 * and an error shows the internet error dialog.
	 */
	private void updateRate(final Call call, final int rate,final Button btn)
	{
		btn.setVisibility(View.GONE);

		RestConsumerListener _listener = new RestConsumerListener()
		{
			@Override
			public void responseSuccess(Object o)
			{
				CallHelper.getHelper(mContext).updateCallRate(call.getId_call(), rate);
			}

			@Override
			public void responseError(RestUtils.RestError e)
			{
				DialogFactory.getInstance().showInternetErrorInformationDialog(mContext);
			}
		};

		CallRatingRestConsumer rest = new CallRatingRestConsumer(mContext, null);

		// The account's own number is sent as the origin, together with the call's phone, type, a
		// time derived from the call date, and the score.
		String origination_number = AccountHelper.getHelper(mContext).getAccount().getAni();

		rest.sendRatingCall(_listener, call.getPhone(), origination_number,call.getType(),TimeUtils.getTimeToRateCall(call.getDate()), rate);

	}

	/**
	 * Maps a stored phone type code to a label; text that fails to parse, including null, falls
	 * back to 0 and reads as mobile. Example: "4" gives generic_GalreRel and "3" gives unknow.
	 */
	private String getPhoneType(String phoneType) {

		String result;

		int type_string=0;

		try{
			type_string = Integer.parseInt(phoneType);
		}catch (Exception e){}

		switch (type_string) {
			case 0:
				result = mContext.getString(R.string.mobile);
				break;
			case 1:
				result = mContext.getString(R.string.work);
				break;
			case 2:
				result = mContext.getString(R.string.home);
				break;
			case 4:
				result = mContext.getString(R.string.generic_GalreRel);
				break;
			default:
				result = mContext.getString(R.string.unknow);
				break;
		}
		return result;
	}

	/**
	 * Type 3 opens the dial pad with the call id, 0 and 1 start a VoIP call, and 2 dials the
	 * stored phone; other types do nothing.
	 */
	public void doCallBack(Call c){
		switch ( c.getType() ){
			case 3:
				Intent intentCallBack = new Intent(mContext, DialPadActivity.class);
				intentCallBack.putExtra("CALL_FROM_CALLS", c.getId_call() );
				mContext.startActivity(intentCallBack);
				break;
			case 0:
				callVoip(c);
				break;
			case 1:
				callVoip(c);
				break;
            case 2:
				if (c!= null){
					DialPadActionCall dpCall = new DialPadActionCall(mContext);
					dpCall.callAuto(c.getPhone());
				}
				break;
		}
	}

	/**
	 * Joins the contacts' user ids with commas, then drops the trailing comma, so ids a and b give
	 * "a,b". This expects at least one contact.
	 */
	private void callVoip(Call call) {
		String voips = "";
		for(Contact contact : call.getContacts()){
			voips += contact.getUserId() + ",";
		}
		
		voips = voips.substring(0, voips.length()-1);

		Intent i = new Intent(mContext, VoipActivity_v2.class);
		i.putExtra("mode", VoipActivity_v2.Mode.OUTGOING_CALL);
		i.putExtra("voip_number", voips);
		// Type 0 maps to audio; every other type maps to video, and doCallBack only sends type 1
		// here besides 0.
		i.putExtra("call_type", call.getType() == 0 ? VoipActivity_v2.CallType.audio : VoipActivity_v2.CallType.video);
		mContext.startActivity(i);
	}

}
