/*
 * Shows the incoming-call screen. configure must be called after construction to inflate the audio
 * or video layout for the Mode and to wire its buttons. Answer buttons call the parent's startCall
 * with a video flag, and decline calls declineCall. createView also loops the calling animation
 * and fills the caller area: with exactly one remote user it shows that contact's name and photo,
 * otherwise a grid backed by ImageAdapter plus a comma-separated name list. onConnecting and
 * onConnected change the status text once the layout exists.
 */
package com.galrerel.geeveeapp.ui.voip.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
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

import java.util.Map;

public class IncomingCallView extends LinearLayout {
	public enum Mode {
		AUDIO_CALL, VIDEO_CALL
	}

	VoipActivity_v2 mParent;
	private AnimationDrawable mCallingAnim;

	/**
	 * Keeps the status text requested while txtStatus is still null, that is before configure has
	 * inflated the layout.
	 */
	String status = null;
	private TextView txtStatus;

	public IncomingCallView(Context context) {
		super(context);
	}

	public IncomingCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void configure(Mode mode, VoipActivity_v2 parent,
			Map<Long, VoipActivity_v2.User> users) {
		// Set before createView because the click handlers and the contact lookup both go through
		// mParent.
		mParent = parent;
		createView(mode, users);
	}

	public void onConnecting() {
		if (txtStatus == null) {
			status = this.getContext().getResources()
					.getString(R.string.connecting_call);
		} else {
			txtStatus.setText(R.string.connecting_call);
		}
	}

	public void onConnected() {
		if (txtStatus == null) {
			status = this.getContext().getResources()
					.getString(R.string.calling);
		} else {
			txtStatus.setText(R.string.calling);
		}
	}

	private void createView(Mode mode, Map<Long, VoipActivity_v2.User> users) {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The audio layout has one answer button; the video layout has two, passing false for
		// audio and true for video to startCall.
		if (mode.equals(Mode.AUDIO_CALL)) {
			inflater.inflate(R.layout.layout_voip_incomingaudiocall, this,
					true);
			txtStatus = (TextView) this.findViewById(R.id.txt_call_status);
			ImageButton answer = (ImageButton) this
					.findViewById(R.id.voip_incoming_answer);

			answer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mParent.startCall(false);
					// Hiding the button row after answering prevents the answer and decline
					// buttons from being pressed again.
					findViewById(R.id.lay_voip_incomingcall_buttons)
							.setVisibility(View.INVISIBLE);
				}
			});

		} else {
			inflater.inflate(R.layout.layout_voip_incomingvideocall, this, true);
			txtStatus = (TextView) this.findViewById(R.id.txt_call_status);
			ImageButton answer_audio = (ImageButton) this
					.findViewById(R.id.voip_incoming_answer_audio);

			answer_audio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mParent.startCall(false);
					findViewById(R.id.lay_voip_incomingcall_buttons)
							.setVisibility(View.INVISIBLE);
				}
			});

			ImageButton answer_video = (ImageButton) this
					.findViewById(R.id.voip_incoming_answer_video);

			answer_video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mParent.startCall(true);
					findViewById(R.id.lay_voip_incomingcall_buttons)
							.setVisibility(View.INVISIBLE);
				}
			});

		}

		ImageButton decline = (ImageButton) this
				.findViewById(R.id.voip_incoming_decline);

		decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mParent.declineCall();
				// Only declining stops the animation; the answer handlers leave it running.
				mCallingAnim.stop();
			}
		});

		// In both layouts the img_calling background must be an AnimationDrawable, or this cast
		// throws.
		mCallingAnim = (AnimationDrawable) findViewById(R.id.img_calling)
				.getBackground();
		mCallingAnim.setOneShot(false);
		mCallingAnim.start();

		this.makeUsersLayout(users);
	}

	private void makeUsersLayout(Map<Long, VoipActivity_v2.User> users) {
		// the local user is stored under the key -1
		final VoipActivity_v2.User my = users.get(Long.valueOf(-1));
		// Two entries means the local user plus one remote caller, so the single-caller layout is
		// used.
		if (users.size() == 2) {
			this.findViewById(R.id.grid_callers).setVisibility(View.GONE);

			for (final VoipActivity_v2.User u : users.values()) {
				if (u != my) {
					ImageView imgCaller = (ImageView) findViewById(R.id.img_voipcaller);
					Contact c = ContactsHelper.getHelper(mParent)
							.getFullContactByUserId(String.valueOf(u.userid));
					// Without a stored contact, the name and image keep whatever the layout sets
					// by default.
					if (c == null)
						continue;

					((TextView) findViewById(R.id.voip_incoming_display))
							.setText(c.getProfile().getDisplayName());

					String uri = c.getProfile().getMediumPhotoUri();
					if (uri != null) {
						imgCaller.setImageBitmap(BitmapFactory
								.decodeFile(uri));
					}
				}
			}
		} else {
			// Conference mode replaces the status text and hides the single-caller block in favour
			// of the grid.
			txtStatus.setText(R.string.generic_text_incoming_conference_call);
			this.findViewById(R.id.rel).setVisibility(View.GONE);
			GridView grid = ((GridView) findViewById(R.id.grid_callers));
			grid.setVisibility(View.VISIBLE);
			ImageAdapter mAdapter = new ImageAdapter(mParent, grid);

			TextView tv = ((TextView) findViewById(R.id.voip_incoming_display));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
			String names = "";
			// Names and grid cells follow the map's iteration order and skip the local user.
			for (final VoipActivity_v2.User u : users.values()) {
				if (u == my)
					continue;

				names += u.name + ", ";

				mAdapter.addItem(u);
			}
			// Cuts the trailing separator, so "Ann, Bob, " becomes "Ann, Bob".
			tv.setText(names.substring(0, names.length() - 2));
			grid.setAdapter(mAdapter);
		}
	}
}
