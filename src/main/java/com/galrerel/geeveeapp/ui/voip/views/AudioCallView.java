/*
 * Builds the in-call screen for an audio call. It inflates the audio-call layout and wires the
 * mute, speaker, hold, add-users, video and end-call controls to the owning VoipActivity_v2. It
 * also shows the other participants along with their weather and local time. The constructor must
 * run before configure, which stores the parent and builds the participant list. After that,
 * onConnecting, onConnected, onCallEstablished and the other on* methods rewrite the status text
 * as the call progresses. Participants are held in an ImageAdapter shown by a HorizontalListView,
 * which addUser, removeUser and updateUser modify, while getLocationInfo fills the weather panel
 * from the local database and, when stale, from a REST request.
 */
package com.galrerel.geeveeapp.ui.voip.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.addlive.platform.ADL;
import com.addlive.service.AudioOutputDevice;
import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.UsersRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.ContactsHelper;
import com.galrerel.geeveeapp.db.helper.WeatherHelper;
import com.galrerel.geeveeapp.db.model.Contact;
import com.galrerel.geeveeapp.db.model.LocationInfo;
import com.galrerel.geeveeapp.ui.components.HorizontalListView;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2.User;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Sounds;
import com.galrerel.geeveeapp.utils.Sounds.VoipSounds;
import com.galrerel.geeveeapp.utils.TimeUtils;
import com.galrerel.geeveeapp.utils.UnitLocale;

import java.util.Map;

public class AudioCallView extends LinearLayout {

    /**
     * Owning activity, set by configure; the hang-up, hold, mute and add-contacts actions go
     * through it, so it is null until configure runs.
     */
    private VoipActivity_v2 mParent;
    /**
     * Participant strip, assigned in makeUsersLayout; onCallEstablished and readaptGrid use it, so
     * they require configure to have run first.
     */
    private HorizontalListView grid;
    private ToggleButton btnMute;
    private ToggleButton btnSpeaker;
    private ImageButton btnEndCall;
    private ImageButton btnAddUsers;
    /**
     * Created in makeUsersLayout; addUser, removeUser and updateUser do nothing while it is still
     * null.
     */
    private ImageAdapter mAdapter;
    /**
     * Bound to the thread that constructs the view; used only to re-enable the end-call button
     * after a delay.
     */
    private Handler mHandler = new Handler();

    private TextView txtTimer;

    /**
     * Inflates the layout into this view and looks up the buttons and timer text before calling
     * onConnecting, which writes to txtTimer and would fail if the lookup had not happened yet.
     */
    public AudioCallView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_voip_audiocall, this, true);

        btnEndCall = (ImageButton) findViewById(R.id.btn_end_call);
        btnMute = (ToggleButton) findViewById(R.id.voip_calling_mute);
        btnSpeaker = (ToggleButton) findViewById(R.id.voip_calling_speaker);
        txtTimer = (TextView) findViewById(R.id.txt_timer);

        onConnecting();
    }

    public AudioCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the parent before createView, because the listeners and contact lookups built there
     * all use it; play_ringtone is passed on as createView's outgoing_call argument.
     */
    public void configure(boolean play_ringtone, VoipActivity_v2 parent, Map<Long, User> users, String scopeid) {
        mParent = parent;
        createView(play_ringtone, users);
    }

    public void onConnecting() {
        txtTimer.setText(R.string.connecting_call);
    }

    public void onConnected(){
        txtTimer.setText(R.string.calling);
    }
    /**
     * Routes audio to the phone earpiece, logging any failure instead of letting it escape, then
     * animates the participant strip once.
     */
    @SuppressLint("InlinedApi")
    public void onCallEstablished() {
        try{
            setSpeaker(false);
        }catch (Exception e){
            e.printStackTrace();
            Logger.e("VOIPService", e.getMessage());
        }

        // After 1000 ms the strip scrolls to its end and 2600 ms later back to the start, so about
        // 3.6 s after the call is established the first participants are visible again.
        grid.postDelayed(new Runnable() {
            @Override
            public void run() {
                grid.scrollToEnd();
                grid.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        grid.scrollToStart();
                    }
                }, 2600);
            }
        }, 1000);
        Logger.d("View", "Call Established");
    }

    /**
     * Expects an already formatted duration string, which simply replaces the status text.
     */
    public void onTimerChanged(String duration) {
        txtTimer.setText(duration);
    }

    public void onBusy() {
        txtTimer.setText(R.string.busy);
        Sounds.play(VoipSounds.VOIP_BUSY);
    }

    public void onHold() {
        txtTimer.setText(R.string.voip_hold_text);
        Sounds.play(VoipSounds.VOIP_HOLD);
    }

    /**
     * Only the status text changes; the participant list and controls are left as they are.
     */
    public void onUserDisconnected() {
        txtTimer.setText(R.string.call_reconnecting);
    }

    /**
     * Looks up the hold and show-video controls, attaches listeners that forward to mParent,
     * schedules the end-call button to be enabled after 5 s, and finally builds the participant
     * list.
     */
    private void createView(boolean outgoing_call, Map<Long, User> users) {

        ToggleButton hold = (ToggleButton) findViewById(R.id.voip_calling_hold);
        ImageButton show_video = (ImageButton) findViewById(R.id.btn_show_video);

        btnEndCall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                endCall();
            }
        });

        // Checked means muted, so setMuted stops publishing audio when checked and resumes it when
        // unchecked.
        btnMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMuted(isChecked);
            }
        });

        btnSpeaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSpeaker(isChecked);
            }
        });

        btnAddUsers = (ImageButton) findViewById(R.id.btn_add_users);
        btnAddUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Adding contacts is ignored while the parent reports the call on hold, matching
                // the hold toggle that also disables this button.
                if (!mParent.isCallOnHold()) {
                    mParent.addContactsToCall();
                }
            }
        });

        // Checking hold disables add-users, asks the parent to hold audio and relabels the hold
        // text to unhold; unchecking reverses all three steps.
        hold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnAddUsers.setEnabled(false);
                    mParent.holdAudioCall();
                    ((TextView) findViewById(R.id.tv_hold)).setText(R.string.unhold);
                } else {
                    btnAddUsers.setEnabled(true);
                    mParent.resumeCall();
                    ((TextView) findViewById(R.id.tv_hold)).setText(R.string.hold);
                }
            }
        });

        show_video.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mParent.onSwitchToVideo();
            }
        });

        // Enables end-call 5000 ms after setup; any earlier disabled state comes from the layout.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                btnEndCall.setEnabled(true);
            }
        }, 5000);
        makeUsersLayout(users);
    }

    /**
     * Inverts the toggle state: on (muted) publishes no audio, off publishes audio.
     */
    private void setMuted(boolean on) {
        mParent.publishAudio(!on);
    }

    /**
     * Selects the loudspeaker when on and the phone earpiece otherwise, through the platform
     * service.
     */
    private void setSpeaker(boolean on) {
        ADL.getService().setAudioOutputDevice(ADL.r(), on ? AudioOutputDevice.LOUD_SPEAKER : AudioOutputDevice.PHONE_SPEAKER);
    }

    private void endCall() {
        mParent.hangupCall();
    }

    public boolean isCallMute() {
        return btnMute.isChecked();
    }

    /**
     * CompoundButton fires its listener only when the checked state actually changes, and that
     * listener is what reaches setMuted.
     */
    public void setCallMute(boolean activate) {
        btnMute.setChecked(activate);

    }

    public boolean isCallSpeakerActive() {
        return btnSpeaker.isChecked();
    }

    /**
     * Calls setSpeaker directly as well, so the output device is applied even when the toggle
     * already had this state and its listener does not fire.
     */
    public void setCallSpeakerActive(boolean activate) {
        btnSpeaker.setChecked(activate);
        setSpeaker(activate);
    }

    /**
     * Adds the user, recomputes selection and grid width, and swaps the single-caller image for
     * the grid, since a newly added participant is always shown in list form.
     */
    public void addUser(VoipActivity_v2.User user) {
        if (mAdapter != null) {
            mAdapter.addItem(user);
            remakeUsersLayout();

            findViewById(R.id.img_voipcaller).setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Recomputes selection and grid width after removal; the image and grid visibility are left
     * unchanged.
     */
    public void removeUser(VoipActivity_v2.User user) {
        if (mAdapter != null) {
            mAdapter.removeItem(user);
            remakeUsersLayout();
        }
    }

    /**
     * Only refreshes the adapter entry; selection, grid width and weather are not recomputed.
     */
    public void updateUser(VoipActivity_v2.User user) {
        if (mAdapter != null) {
            mAdapter.updateItem(user);
        }

    }

    /**
     * The map holds the local user under key -1, so a size of 2 means a one-to-one call: the grid
     * is hidden and the other user's name, photo and weather are shown. Any other size shows the
     * grid, adds every other user, selects the first one with a stored contact, loads that user's
     * weather and then resizes the grid.
     */
    private void makeUsersLayout(Map<Long, User> users) {
        User my = users.get(-1L);
        Contact c;
        final TextView tv = (TextView) findViewById(R.id.voip_calling_display);
        boolean getLocation = true;

        grid = (HorizontalListView) findViewById(R.id.grid_callers);

        grid.setHorizontalFadingEdgeEnabled(true);
        grid.setScrollbarFadingEnabled(true);
        // Ending a participant from the list asks the parent to hang up that user and then removes
        // them locally; the owner flag is passed on to the adapter.
        mAdapter = new ImageAdapter(mParent, new ImageAdapter.AdapterEvents() {

            @Override
            public void onEndClicked(Object user) {
                mParent.hangupUser((User) user, true);
                removeUser((User) user);
            }
        }, mParent.isOwner());

        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
                // Tapping the already selected item does nothing; otherwise the item id is used as
                // the user id to look up the contact, reload weather and show its name.
                if (mAdapter.getItemPosSelected() != pos) {
                    User user = (User) mAdapter.getItem(pos);
                    Contact c = ContactsHelper.getHelper(mParent).getFullContactByUserId(String.valueOf(mAdapter.getItemId(pos)));
                    if (c != null) {
                        getLocationInfo(c);
                        tv.setText(c.getProfile().getDisplayName());
                    }
                    mAdapter.setSelected(user);
                }
            }
        });

        //TODO nella lista degli user sara' ancora presente il mio user id
        if (users.size() == 2) {
            // One-to-one branch: the grid is hidden and the single image view shows the other
            // party.
            findViewById(R.id.grid_callers).setVisibility(GONE);
            for (User u : users.values()) {
                if (u != my) {
                    ImageView imgCaller = (ImageView) findViewById(R.id.img_voipcaller);
                    c = ContactsHelper.getHelper(mParent).getFullContactByUserId(String.valueOf(u.userid));
                    if (c != null) {
                        tv.setText(c.getProfile().getDisplayName());
                        String uri = c.getProfile().getMediumPhotoUri();
                        if (uri != null)
                            imgCaller.setImageBitmap(BitmapFactory.decodeFile(uri));
                    }
                    // The other user is added to the adapter even though the grid is hidden, so a
                    // later addUser shows both participants.
                    mAdapter.addItem(u);

                    if (c != null)
                        getLocationInfo(c);
                    /**Update Weather for user selected**/

                }
            }
        } else {
            findViewById(R.id.img_voipcaller).setVisibility(GONE);
            grid.setVisibility(View.VISIBLE);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            for (User u : users.values()) {
                if (u != my) {
                    mAdapter.addItem(u);

                    // getLocation turns false at the first user with a stored contact, so only one
                    // weather request is made; e.g. with A (no contact) then B (contact), both are
                    // added but B is selected and shown.
                    if (getLocation) {
                        c = ContactsHelper.getHelper(mParent).getContactByUserId(String.valueOf(u.userid));
                        if (c != null) {
                            getLocation = false;
                            getLocationInfo(c);
                            tv.setText(u.name);
                            mAdapter.setSelected(u);

                        }
                    }
                }
            }
            readaptGrid();
        }

    }

    /**
     * Walks the adapter in order, selecting each item until it reaches the first one with a stored
     * contact, which also gets its weather and name shown. With items A (no contact), B (contact)
     * and C, the selection moves to A and then stops at B; if no item has a contact, the last item
     * stays selected.
     */
    private void remakeUsersLayout() {
        boolean getLocation = true;
        Contact c;
        TextView tv = (TextView) findViewById(R.id.voip_calling_display);

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        readaptGrid();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            User u = (User) mAdapter.getItem(i);
            if (getLocation) {
                c = ContactsHelper.getHelper(mParent).getContactByUserId(String.valueOf(u.userid));
                if (c != null) {
                    getLocation = false;
                    getLocationInfo(c);

                    tv.setText(u.name);
                }
                mAdapter.setSelected(u);
            }
        }

    }

    /**
     * Shows the loading panel, fills the weather from the cached LocationInfo when one exists, and
     * requests fresh data over REST when there is no cache or TimeUtils reports the expiration
     * date as updatable.
     */
    private void getLocationInfo(Contact c) {
        findViewById(R.id.lay_voip_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.lay_voip_location).setVisibility(View.GONE);

        boolean needRefresh = true;
        // A weather id of zero or less means there is no cached record, so needRefresh stays true
        // and the request always runs.
        if (c != null && c.getWeatherId() > 0) {
            LocationInfo l = WeatherHelper.getHelper(mParent).getLocationInfo(c.getWeatherId());
            updateWeather(l);
            needRefresh = TimeUtils.isUpdatable(l.getExpirationDate());
        }
        if (needRefresh) {
            UsersRestConsumer rest = new UsersRestConsumer(mParent, null);
            RestConsumerListener _listener = new RestConsumerListener() {

                @Override
                public void responseSuccess(Object o) {
                    if (o != null && o instanceof LocationInfo) {
                        LocationInfo loc = (LocationInfo) o;
                        updateWeather(loc);
                    }

                }

                @Override
                public void responseError(RestUtils.RestError e) {
                    // On error the loading panel is hidden and the location panel shows whatever
                    // it already held.
                    findViewById(R.id.lay_voip_loading).setVisibility(View.GONE);
                    findViewById(R.id.lay_voip_location).setVisibility(View.VISIBLE);
                }
            };

            if (rest != null && c != null) {
                rest.getLocationInfo(_listener, String.valueOf(c.getUserId()));
            }
        }
    }


    @SuppressWarnings("deprecation")
    private void updateWeather(LocationInfo l) {
        TextView textTemp = (TextView) findViewById(R.id.tv_temp);
        TextView textCountry = (TextView) findViewById(R.id.tv_country);
        TextView textTime = (TextView) findViewById(R.id.tv_time);
        ImageView ivCountryFlag = (ImageView) findViewById(R.id.country_w);

        if (UnitLocale.getDefault() == UnitLocale.Imperial) {
            if (!TextUtils.isEmpty(l.getWeather().getTemp().getFahrenheit()) &&
                    !l.getWeather().getTemp().getFahrenheit().trim().equalsIgnoreCase("null"))
                textTemp.setText(l.getWeather().getTemp().getFahrenheit().concat(mParent.getString(R.string.generic_text_degrees_fahrenheit_symbol)));
            else textTemp.setVisibility(GONE);
        } else {
            if (!TextUtils.isEmpty(l.getWeather().getTemp().getCelcius()) &&
                    !l.getWeather().getTemp().getCelcius().trim().equalsIgnoreCase("null"))
                textTemp.setText(l.getWeather().getTemp().getCelcius().concat(mParent.getString(R.string.generic_text_degrees_celsius_symbol)));
            else textTemp.setVisibility(GONE);
        }
        // The country code is lowercased to find a flag drawable; an empty or missing country
        // leaves the flag view unchanged.
        String icow = l.getCountry() != null ? l.getCountry().toLowerCase() : null;
        if (icow != null && icow.length() > 0 && ivCountryFlag != null) {
            ivCountryFlag.setVisibility(View.VISIBLE);
            ivCountryFlag.setImageResource(AppUtils.getFlagDrawableId(getContext(), icow));
        }
        textCountry.setText(l.getPlace());
        String date = TimeUtils.getContactHour(l.getTimezone_offset());
        textTime.setText(date);

        // The icon name gets a _dark suffix and is resolved by name in the app package; if no such
        // drawable exists getIdentifier returns 0 and no icon is set.
        String mIcoDrawableName = new StringBuilder(String.valueOf(l.getWeather().getIcon_img())).append("_dark").toString();
        int icoresID = getResources().getIdentifier(mIcoDrawableName, "drawable", mParent.getPackageName());

        textTemp.setCompoundDrawablesWithIntrinsicBounds(0, 0, icoresID, 0);
        // The loading panel is swapped for the location panel only after every field has been set.
        findViewById(R.id.lay_voip_loading).setVisibility(View.GONE);
        findViewById(R.id.lay_voip_location).setVisibility(View.VISIBLE);
    }

    /**
     * One participant uses the min width dimension, two use the med one, and any other count,
     * including zero, fills the parent width.
     */
    private void readaptGrid() {
        if (mAdapter.getCount() == 1) {
            grid.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.voip_grid_callers_size_min);
        } else if (mAdapter.getCount() == 2) {
            grid.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.voip_grid_callers_size_med);

        } else
            grid.getLayoutParams().width = LayoutParams.MATCH_PARENT;
    }
    
}
