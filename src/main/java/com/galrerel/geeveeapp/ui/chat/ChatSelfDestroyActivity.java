/*
 * Lets the user choose a self-destruct time for chat messages with a seek bar and saves it in the
 * chat preferences. The stored value sets the starting display. Seek bar positions below 5 count
 * as off and are held as 0. Confirm saves the value and returns RESULT_OK when it is positive, and
 * RESULT_CANCELED otherwise. Done returns RESULT_CANCELED without saving.
 */
package com.galrerel.geeveeapp.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.BaseActivity;
import com.galrerel.geeveeapp.utils.Settings;

public class ChatSelfDestroyActivity extends BaseActivity {

	private TextView tv_value;
	private SeekBar bar;
	private Button btn_confirm, btn_done, btn_info;
	
	/**
	 * Starts as the stored time; after any seek bar change it is either 0 (off) or 5 and above.
	 */
	private int value;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.layout_chat_selfdestruct_activity);
		getWindow().setBackgroundDrawableResource( R.drawable.shape_rectangle_transparent_50 );
		
		tv_value = (TextView) findViewById( R.id.tv_value_selfdestroy );
		bar = (SeekBar) findViewById( R.id.seekbar_selfdestroy );

		btn_confirm = (Button) findViewById( R.id.btn_confirm );
		btn_done = (Button) findViewById( R.id.btn_done_selfdestroy );
		btn_info = (Button) findViewById( R.id.btn_info_selfdestroy );
		
		value = Settings.getChatPrefs().getTimeToLive();
		
		// A stored value from 1 to 4 also shows as off, but value keeps that number until the bar
		// is moved.
		if ( value < 5 ) {
			
			tv_value.setText( getString( R.string.off ) );
			( (TextView) findViewById( R.id.self_destroy_options ) ).setText( R.string.self_destruct_options_off );
			bar.setProgress( value );
			
		} else {
			
			tv_value.setText( "" + value );
			( (TextView) findViewById( R.id.self_destroy_options ) ).setText( R.string.self_destruct_options );
			bar.setProgress( value );
			
		}
		
		bar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// 4 and below mean off: position 4 sets value to 0, and position 5 shows "5" and
				// sets value to 5.
				if ( progress > 4 ) {
				
					tv_value.setText( "" + progress );
					( (TextView) findViewById( R.id.self_destroy_options ) ).setText( R.string.self_destruct_options );
					value = progress;

				} else {
					
					tv_value.setText( getString( R.string.off ) );
					( (TextView) findViewById( R.id.self_destroy_options ) ).setText( R.string.self_destruct_options_off );
					value = 0;
					
				}
				
			}
		} );
			
		btn_confirm.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The value is saved even when it is 0, so switching off persists; only the result
				// code tells the caller whether a time is active.
				if ( value > 0 )
					setResult( RESULT_OK, new Intent() );
				else
					setResult( RESULT_CANCELED, new Intent() );
				
				Settings.getChatPrefs().setTimeToLive( value );
				
				finish();
				
			}
		} );
		
		btn_done.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Leaves the stored time unchanged, whatever the bar shows.
				setResult( RESULT_CANCELED, new Intent() );
				finish();
				
			}
		} );
		
		btn_info.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				
			}
		} );
		
	}
	
}
