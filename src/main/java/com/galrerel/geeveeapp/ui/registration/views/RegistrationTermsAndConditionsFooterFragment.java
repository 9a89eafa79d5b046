package com.galrerel.geeveeapp.ui.registration.views;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;

/**
 * Footer of the registration screens: a link that lays the terms and conditions over the
 * registration flow. Each screen's layout declares it, and the screen hands it the activity.
 */
public class RegistrationTermsAndConditionsFooterFragment extends Fragment {

	private RegistrationActivity parent;

	public void setParent(RegistrationActivity parent) {
		this.parent = parent;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView link = new TextView(getActivity());
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		link.setPadding(padding, padding, padding, padding);
		link.setGravity(Gravity.CENTER);
		link.setText(R.string.registration_terms_and_conditions_title);
		link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screens set the parent right after inflating; before that there is nothing
				// to show the terms over.
				if (parent != null) {
					parent.goToTermsAndConditions();
				}
			}
		});
		return link;
	}
}
