/*
 * Builds the screen for setting up a new broadcast: a subject field, a count of selected users,
 * and buttons to pick users and to start. Clicks go out through BroadcastCreationEvents, so the
 * host must register a listener before any click. updateResults reloads the count through
 * BroadcastUsersHelper and must run at least once before the start button can fire, because
 * mCounter starts at zero. An empty subject is flagged by a drawable on the field's right side.
 */
package com.galrerel.geeveeapp.ui.golive;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.helper.BroadcastUsersHelper;

public class BroadcastCreateBroadcastFragment extends Fragment{
	
	private BroadcastCreationEvents mCallback;
	
	/**
	 * Never reassigned here, so every count query in updateResults uses "-1".
	 */
	private String mRoomId = "-1";
	/**
	 * Set only by updateResults; the start button does nothing while it is zero.
	 */
	private int mCounter;
	private TextView tvSubject;
	private TextView tvCounter;
	private Button btnAddFriends;
	private Button btnBroadcast;
	
	private InputMethodManager imm;
	
	public BroadcastCreateBroadcastFragment(){}
	
	public void setBroadcastCreationEventsListener(BroadcastCreationEvents listener)
	{
		this.mCallback = listener;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
        // With no parent container no view is built and the view fields stay null, so a later
        // updateResults call would fail.
        if (container == null) {
            return null;
        }else{
        	v = inflater.inflate(R.layout.layout_broadcast_create_broadcast_fragment, container,false);
        	
        	tvSubject = (TextView)v.findViewById(R.id.tv_subject);
        	tvCounter = (TextView)v.findViewById(R.id.tv_counter);
        	btnAddFriends = (Button)v.findViewById(R.id.btn_add);
        	btnBroadcast = (Button)v.findViewById(R.id.btn_broadcast);
        	
        	btnAddFriends.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Hides the keyboard before the host moves on to picking users.
					imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tvSubject.getWindowToken(), 0);
					
					mCallback.onEditUsers();
				}
			});
        	
        	btnBroadcast.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// An empty subject shows the marker and refocuses the field, which raises the
					// keyboard through the focus listener below; a subject with zero users is
					// ignored without feedback.
					if(TextUtils.isEmpty(tvSubject.getText().toString()))
					{
						tvSubject.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_tringle_cta, 0);
						tvSubject.requestFocus();
					}else{
						if(mCounter > 0)
							mCallback.onBroadcastCreated(tvSubject.getText().toString(),mCounter);
					}
				}
			});
        	
        	tvSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus shows the keyboard; losing it re-checks the subject and either
					// shows or clears the right-hand marker.
					if(hasFocus)
					{
						imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInputFromInputMethod(tvSubject.getWindowToken(), InputMethodManager.SHOW_FORCED);
					}else{
						if(TextUtils.isEmpty(tvSubject.getText().toString()))
						{
							tvSubject.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_tringle_cta, 0);
						}else
						{
							tvSubject.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						}
					}
				}
			});
        	
        	tvSubject.setCompoundDrawablePadding(10);
        }
		
		return v;
	}
	
	public void updateResults()
	{
		// Example: three users stored for the room give mCounter 3 and the counter text "3", after
		// which the start button works once a subject is typed.
		mCounter = BroadcastUsersHelper.getHelper(getActivity()).countUsersInBroadcast(mRoomId);
		tvCounter.setText(mCounter+"");
		if(TextUtils.isEmpty(tvSubject.getText().toString()))
		{
			tvSubject.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.img_tringle_cta, 0);
		}
	}
	
	public interface BroadcastCreationEvents{
		public void onEditUsers();
		public void onBroadcastCreated(String subject,int counter);
	}
}
