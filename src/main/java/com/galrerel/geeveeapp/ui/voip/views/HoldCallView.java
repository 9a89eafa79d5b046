/*
 * Shows the status screen for a call that is not connected, with recall and end-call buttons, and
 * displays the other party or the conference participants. configure must follow construction,
 * because the button listeners and contact lookups use the parent it stores. The on* methods set
 * the status text, show or hide the recall row, sometimes play a sound, and record whether the
 * call failed, which decides what end-call does.
 */
package com.galrerel.geeveeapp.ui.voip.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2.Mode;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2.User;
import com.galrerel.geeveeapp.utils.Sounds;
import com.galrerel.geeveeapp.utils.Sounds.VoipSounds;

import java.util.Map;

public class HoldCallView extends LinearLayout{

	VoipActivity_v2 mParent;
	private TextView txtStatus;
	/**
	 * True only after onCallFailed; every other status method resets it to false.
	 */
	private boolean m_bcallFailed = false;
	private ImageButton recall;
	private ImageButton end_call;
	
	public HoldCallView(Context context) {
        super(context);
 
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_voip_hold_audiocall, this, true);
        
        txtStatus = (TextView)findViewById(R.id.txt_call_status);
        
        end_call = (ImageButton)findViewById(R.id.btn_end_call);
        recall = (ImageButton)findViewById(R.id.btn_recall);
	}

	public void configure(VoipActivity_v2 parent, Map<Long, User> users, Mode mode) {
        mParent = parent;
		createView(users, mode);
	}

	private void createView(Map<Long, User> users, Mode mode) {
		
		end_call.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				endCall();
			}
		});
		
		recall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mParent.recall();
			}
		});
		makeUsersLayout(users);
	}

	
	public void onConnecting() {
		txtStatus.setText(R.string.connecting_call);
		m_bcallFailed = false;
	}
	
	public void onConnected() {
		txtStatus.setText(R.string.connected);
		m_bcallFailed = false;
	}
	
	public void onBusy(){
		txtStatus.setText(R.string.busy);
		findViewById(R.id.lay_hold_btn_recall).setVisibility(View.VISIBLE);
		Sounds.play(VoipSounds.VOIP_BUSY);
		m_bcallFailed = false;
	}
	
	public void onHold(){
		findViewById(R.id.lay_hold_btn_recall).setVisibility(View.GONE);
		txtStatus.setText(R.string.voip_hold_text);
		m_bcallFailed = false;
	}
	
	public void onUserDisconnected(){
		txtStatus.setText(R.string.user_disconnected);
		findViewById(R.id.lay_hold_btn_recall).setVisibility(View.VISIBLE);
		m_bcallFailed = false;
	}
	
	/**
	 * The only status that sets the failed flag, so end-call then finishes the activity instead of
	 * hanging up.
	 */
	public void onCallFailed(){
		txtStatus.setText(R.string.call_failed);
		findViewById(R.id.lay_hold_btn_recall).setVisibility(View.VISIBLE);
		Sounds.play(VoipSounds.VOIP_DISCONNECTED);
		m_bcallFailed = true;
	}
	
	public void onUserNoAnswer(){
		txtStatus.setText(R.string.call_no_answer);
		findViewById(R.id.lay_hold_btn_recall).setVisibility(View.VISIBLE);
		Sounds.play(VoipSounds.VOIP_NO_ANSWER);
		m_bcallFailed = false;
	}
	
	/**
	 * A failed call finishes the activity directly; in any other state the parent is asked to hang
	 * up the call.
	 */
	private void endCall(){
		if (m_bcallFailed)
			mParent.finish();
		else
			mParent.hangupCall();
	}
	

	/**
	 * As in the audio view, a size of 2 with the local user under key -1 means one other party,
	 * whose contact name and photo are shown; a party without a stored contact is skipped, leaving
	 * the layout defaults.
	 */
	private void makeUsersLayout(Map<Long, User> users){
		User my = users.get(-1L);
		Contact c;

		if (users.size() == 2){
			findViewById(R.id.grid_callers).setVisibility(GONE);
			for (User u : users.values()){
				if (u != my)
				{
					ImageView imgCaller = (ImageView)findViewById(R.id.img_voipcaller);
					c = ContactsHelper.getHelper(mParent).getFullContactByUserId(String.valueOf(u.userid));
					if (c == null)
						continue;
					TextView tv = ((TextView)findViewById(R.id.voip_incoming_display)); 
					tv.setText(c.getProfile().getDisplayName());
					
					String uri = c.getProfile().getMediumPhotoUri();
					if (uri != null)
						imgCaller.setImageBitmap(BitmapFactory.decodeFile(uri));
				}
			}
		}else {
			// Conference branch: the status text is replaced with the incoming-conference label
			// and the other users are shown in a grid.
			txtStatus.setText(R.string.generic_text_incoming_conference_call);
			findViewById(R.id.img_voipcaller).setVisibility(GONE);
			GridView grid = (GridView)findViewById(R.id.grid_callers);
			grid.setVisibility(View.VISIBLE);
			// This adapter takes the grid itself and is local to this method, so the list is built
			// once here and never changed afterwards.
			ImageAdapter mAdapter= new ImageAdapter(mParent, grid);
			
			TextView tv = ((TextView)findViewById(R.id.voip_incoming_display));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			String names = "";
			for (User u : users.values()){
				if (u != my)
				{
					// Each name gets a trailing separator, so users A and B build "A, B, ", which
					// is then cut to "A, B".
					names += u.name + ", ";
					mAdapter.addItem(u);
				}
			}
			// strip the trailing ", " separator
			tv.setText(names.substring(0, names.length() - 2));
			grid.setAdapter(mAdapter);
		}
	}
}
