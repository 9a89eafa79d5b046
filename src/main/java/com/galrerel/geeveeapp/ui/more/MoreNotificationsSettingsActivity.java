/*
 * Binds seven switches to notification preferences and tracks whether any was touched. Six of them
 * read and write flags on the inherited settings object, while the push preview switch goes
 * through Settings.getChatPrefs(). buildView loads the current values before attaching listeners,
 * so later toggles and the reset button flow into onCheckedChanged and mark the screen as changed.
 * Leaving by Up or Back goes through save(), which hands the settings object to saveSettings only
 * when something changed and otherwise just finishes.
 */
package com.galrerel.geeveeapp.ui.more;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.components.Switch;
import com.galrerel.geeveeapp.utils.Settings;

public class MoreNotificationsSettingsActivity extends BaseSettingsActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private Switch push_notifications;
	private Switch sounds;
	private Switch vibration;
	private Switch message_preview;
	private Switch group_message_preview;
	private Switch friend_preview;
	private Switch push_preview;
	private Button btnResetAllANotifications;
	/**
	 * Set by any toggle or reset and never cleared here; save() uses it to choose between storing
	 * the settings and simply closing.
	 */
	private boolean ischanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_more_notifications_settings_activity);

		getSupportActionBar().setTitle(getString(R.string.more_notifications_settings));
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		push_notifications = (Switch) findViewById(R.id.more_notifications_settings_push_notifications_switch);
		sounds = (Switch) findViewById(R.id.more_notifications_settings_sounds_switch);
		vibration = (Switch) findViewById(R.id.more_notifications_settings_vibration_switch);
		message_preview = (Switch) findViewById(R.id.more_notifications_settings_message_preview_switch);
		group_message_preview = (Switch) findViewById(R.id.more_notifications_settings_group_message_preview_switch);
		friend_preview = (Switch) findViewById(R.id.more_notifications_settings_friend_preview_switch);
		push_preview = (Switch) findViewById(R.id.more_notifications_settings_push_preview_switch);
		btnResetAllANotifications = (Button) findViewById(R.id.btnResetAllANotifications);

		buildView();

	}

	/**
	 * Values are set before listeners are attached, so loading the current state neither writes it
	 * back nor marks the screen changed.
	 */
	private void buildView() {
		push_notifications.setChecked(settings.isAllow_push_notifications());
		sounds.setChecked(settings.isAllow_push_sounds());
		vibration.setChecked(settings.isAllow_push_vibration());
		message_preview.setChecked(settings.isAllow_message_preview());
		group_message_preview.setChecked(settings.isAllow_group_message_preview());
		friend_preview.setChecked(settings.isAllow_friend_preview());
		push_preview.setChecked(Settings.getChatPrefs().isPushMessagePreviewEnabled());

		push_notifications.setOnCheckedChangeListener(this);
		sounds.setOnCheckedChangeListener(this);
		vibration.setOnCheckedChangeListener(this);
		message_preview.setOnCheckedChangeListener(this);
		group_message_preview.setOnCheckedChangeListener(this);
		friend_preview.setOnCheckedChangeListener(this);
		push_preview.setOnCheckedChangeListener(this);
		btnResetAllANotifications.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.more_notifications_settings_push_notifications_switch:
			settings.setAllow_push_notifications(isChecked);
			break;
		case R.id.more_notifications_settings_sounds_switch:
			settings.setAllow_push_sounds(isChecked);
			break;
		case R.id.more_notifications_settings_vibration_switch:
			settings.setAllow_push_vibration(isChecked);
			break;
		case R.id.more_notifications_settings_message_preview_switch:
			settings.setAllow_message_preview(isChecked);
			break;
		case R.id.more_notifications_settings_group_message_preview_switch:
			settings.setAllow_group_message_preview(isChecked);
			break;
		case R.id.more_notifications_settings_friend_preview_switch:
			settings.setAllow_friend_preview(isChecked);
			break;
		case R.id.more_notifications_settings_push_preview_switch:
			// Written straight to the chat preferences rather than into the settings object that
			// save() passes on.
			Settings.getChatPrefs().setPushMessagePreview(isChecked);
			break;
		default:
			break;
		}
		// Any switch, including one without a matching case, flags a change.
		ischanged = true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnResetAllANotifications:
			// Turns every switch on; switches whose state changes report it through
			// onCheckedChanged, which stores the new value.
			push_notifications.setChecked(true);
			sounds.setChecked(true);
			vibration.setChecked(true);
			message_preview.setChecked(true);
			group_message_preview.setChecked(true);
			friend_preview.setChecked(true);
			push_preview.setChecked(true);			
			// Set here too, so a reset with all switches already on still counts as a change.
			ischanged = true;
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			save();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Does not call super, so Back never closes the screen directly and always passes through
		// save().
		save();
	}

	private void save() {
		// With no changes there is nothing to store and the screen finishes; otherwise
		// saveSettings receives the edited object.
		if (ischanged) {
			saveSettings(settings);
		} else {
			finish();
		}
	}

}
