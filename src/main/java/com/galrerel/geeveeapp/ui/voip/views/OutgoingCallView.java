/*
 * Shows the outgoing-call screen. The constructor inflates the outgoing audio layout, enables the
 * end button and shows the connecting text. configure must follow: it stores the parent, points
 * the end button at the parent's hangupCall, loops the calling animation and fills the caller
 * area. With one remote user it shows that contact's name and photo, otherwise an ImageAdapter
 * grid with a member count. The state methods set the status text, and the busy and hold ones also
 * play a sound.
 */
package com.galrerel.geeveeapp.ui.voip.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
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
import com.galrerel.geeveeapp.utils.Sounds;

import java.util.Map;

public class OutgoingCallView extends LinearLayout {
	VoipActivity_v2 mParent;
	private AnimationDrawable mCallingAnim;

	private TextView txtStatus;
	private ImageButton end_call;

	public OutgoingCallView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.layout_voip_outgoing_audiocall, this,
				true);
		txtStatus = (TextView) this.findViewById(R.id.txt_call_status);
		end_call = (ImageButton) this.findViewById(R.id.btn_end_call);
		end_call.setEnabled(true);
		// Called here so the status reads "connecting" even before configure runs.
		onConnecting();
	}

	public void configure(VoipActivity_v2 parent,
			Map<Long, VoipActivity_v2.User> users) {
		mParent = parent;
		createView(users);
	}

	private void createView(Map<Long, VoipActivity_v2.User> users) {

		// The handler goes through mParent, so it works only after configure has stored the
		// parent.
		end_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall();
			}
		});

		mCallingAnim = (AnimationDrawable) findViewById(R.id.img_calling)
				.getBackground();
		mCallingAnim.setOneShot(false);
		mCallingAnim.start();

		this.makeUsersLayout(users);
	}

	public void onConnecting() {
		txtStatus.setText(R.string.connecting_call);
	}

	public void onConnected() {
		txtStatus.setText(R.string.calling);
	}

	/**
	 * Busy and hold play their sound every time they are called, without checking the previous
	 * state.
	 */
	public void onBusy() {
		txtStatus.setText(R.string.busy);
		Sounds.play(Sounds.VoipSounds.VOIP_BUSY);
	}

	public void onHold() {
		txtStatus.setText(R.string.hold);
		Sounds.play(Sounds.VoipSounds.VOIP_HOLD);
	}

	public void onCallEstablished() {
	}

	private void endCall() {
		mParent.hangupCall();
	}

	/**
	 * The constructor already enables the button, so this only matters if it was disabled
	 * elsewhere.
	 */
	public void enableHangup() {
		end_call.setEnabled(true);
	}

	private void makeUsersLayout(Map<Long, VoipActivity_v2.User> users) {
		// the local user is stored under the key -1
		final VoipActivity_v2.User my = users.get(Long.valueOf(-1));
		// Two entries means the local user plus one remote user, so the grid and the member count
		// are hidden.
		if (users.size() == 2) {
			this.findViewById(R.id.grid_callers).setVisibility(View.GONE);
			this.findViewById(R.id.tv_voip_members).setVisibility(View.GONE);

			for (final VoipActivity_v2.User u : users.values()) {

				if (u != my) {
					ImageView imgCaller = (ImageView) findViewById(R.id.img_voipcaller);
					Contact c = ContactsHelper.getHelper(mParent)
							.getFullContactByUserId(String.valueOf(u.userid));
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

			this.findViewById(R.id.img_voipcaller).setVisibility(View.GONE);
			GridView grid = ((GridView) findViewById(R.id.grid_callers));
			grid.setVisibility(View.VISIBLE);
			ImageAdapter mAdapter = new ImageAdapter(mParent, grid);

			TextView tvmembers = ((TextView) findViewById(R.id.tv_voip_members));
			// The count includes the local user: a map of 4 entries shows "4 " plus the label
			// while the grid holds 3 cells.
			tvmembers.setText(""
					+ users.size()
					+ " "
					+ mParent
							.getString(R.string.generic_text_members_minus));

			TextView tv = ((TextView) findViewById(R.id.voip_incoming_display));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
			String names = "";
			for (final VoipActivity_v2.User u : users.values()) {
				if (u == my)
					continue;

				names += u.name + ", ";

				mAdapter.addItem(u);
			}
			// Removes the final ", " left by the loop.
			tv.setText(names.substring(0, names.length() - 2));
			grid.setAdapter(mAdapter);
		}
	}
}
