/*
 * Shows an overlay view with the terms of service, loading termsofservice.html from the app assets
 * and rendering it as HTML in a TextView. The header back button hides the view and attaches a
 * slide-to-bottom animation.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;

import java.io.InputStream;

/**
 * View that holds the UI for the registration terms and conditions view.
 */
public class RegistrationTermsAndConditionsView extends LinearLayout  {

    private RegistrationActivity viewParent;
    private ImageButton iBtnBack;

    /**
     * Construct the terms and conditions view and parse its xml layout
     *
     * @param parent The corresponding parent activity
     */
    public RegistrationTermsAndConditionsView(RegistrationActivity parent) {
        super(parent);

        this.viewParent = parent;

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_registration_terms_and_conditions, this, true);


        TextView text = (TextView) view.findViewById(R.id.tvTerms_and_conditions_text);
        // Reads the whole asset in one read into a buffer sized by available(); if any exception
        // is thrown, the text view keeps its layout text.
        try {
            InputStream in_s = getResources().getAssets().open("termsofservice.html");
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            // new String(b) decodes with the platform default charset, and Html.fromHtml turns the
            // markup into styled text.
            text.setText(Html.fromHtml(new String(b)));
        } catch (Exception e) {
        }

        iBtnBack = (ImageButton) findViewById(R.id.ibtn_header_terms_and_conditions);
        iBtnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The view is set to GONE first and the bottom-slide animation is attached
                // afterwards.
                RegistrationTermsAndConditionsView.this.setVisibility(View.GONE);

                Animation animation = AnimationUtils.loadAnimation(
                        RegistrationTermsAndConditionsView.this.viewParent,
                        R.anim.anim_translate_center_to_bottom);
                RegistrationTermsAndConditionsView.this.setAnimation(animation);
            }

        });


    }

}
