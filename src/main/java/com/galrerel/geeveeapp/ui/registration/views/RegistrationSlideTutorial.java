/*
 * Shows one page of the registration tutorial as a Fragment. onCreateView reads the "stepTutorial"
 * argument and inflates the same generic layout for every step. onViewCreated fills the three text
 * lines and the central image for steps 1 to 4. The hosting view calls executeAnimation when a
 * page is selected, and it plays an "in" or "out" frame animation depending on which page was
 * shown before.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;

/**
 * Registration tutorial slide
 */
public class RegistrationSlideTutorial extends Fragment {

    /**
     * Expected to be 1 to 4; the switch in onViewCreated has no default, so any other value leaves
     * the texts and image as the layout defines them.
     */
    int stepTutorial = 0;

    private TextView tvFirstLine;
    private TextView tvSeccondLine;
    private TextView tvThirdLine;

    private ImageView ivCentralImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set before the view is created; if the key is missing, getInt
        // yields 0 and no step is matched.
        stepTutorial = getArguments().getInt("stepTutorial");
        int finalLayout;
        finalLayout = R.layout.layout_registration_tutorial_step_generic;
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                finalLayout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Looked up through getView(), which already returns the view produced by onCreateView at
        // this point.
        tvFirstLine = (TextView) getView().findViewById(R.id.tvRegistrationTutorialStepGeneral_first_line);
        tvSeccondLine = (TextView) getView().findViewById(R.id.tvRegistrationTutorialStepGeneral_seccond_line);
        tvThirdLine = (TextView) getView().findViewById(R.id.tvRegistrationTutorialStepGeneral_third_line);
        ivCentralImage = (ImageView) getView().findViewById(R.id.ivRegistrationTutorialStepGeneral_central);

        switch (stepTutorial) {
            case 1:
                tvFirstLine.setText(getString(R.string.registration_tutorial_step2_first_line));
                tvSeccondLine.setText(getString(R.string.registration_tutorial_step2_seccond_line));
                tvThirdLine.setText(getString(R.string.registration_tutorial_step2_third_line));
                ivCentralImage.setImageResource(R.drawable.anim_onboarding_1_in);
                // The cast needs the resource to be an AnimationDrawable; only this step starts
                // its animation when the view is created, and the others wait for
                // executeAnimation.
                AnimationDrawable in_1 = (AnimationDrawable) ivCentralImage.getDrawable();
                in_1.start();
                break;
            case 2:
                tvFirstLine.setText(getString(R.string.registration_tutorial_step1_first_line));
                tvSeccondLine.setText(getString(R.string.registration_tutorial_step1_seccond_line));
                tvThirdLine.setText(getString(R.string.registration_tutorial_step1_third_line));
                ivCentralImage.setImageResource(R.drawable.anim_onboarding_2_in);
                break;
            case 3:
                tvFirstLine.setText(getString(R.string.registration_tutorial_step3_first_line));
                tvSeccondLine.setText(getString(R.string.registration_tutorial_step3_seccond_line));
                tvThirdLine.setText(getString(R.string.registration_tutorial_step3_third_line));
                ivCentralImage.setImageResource(R.drawable.anim_onboarding_3_in);
                break;
            case 4:
                tvFirstLine.setText(getString(R.string.registration_tutorial_last_step_first_line));
                // The last step has a single line, so the other two are blanked.
                tvSeccondLine.setText("");
                tvThirdLine.setText("");
                ivCentralImage.setImageResource(R.drawable.anim_onboarding_4_in);
                break;
        }


    }

    /**
     * Both arguments are 1-based page numbers, and lastPage is 0 before any page was selected;
     * when the page is entered from a lower page it plays "in", otherwise "out". For example, page
     * 2 with lastPage 3 plays anim_onboarding_2_out, and page 2 with lastPage 1 plays
     * anim_onboarding_2_in.
     */
    public void executeAnimation(int page, int lastPage) {
        // getView() is null before the view exists or after it is destroyed, and the call then
        // does nothing.
        if (getView() != null) {
            // Looked up again here, so the field is refreshed even if onViewCreated has not set
            // it.
            ivCentralImage = (ImageView) getView().findViewById(R.id.ivRegistrationTutorialStepGeneral_central);
            switch (page) {
                case 1:
                    if (lastPage < 1) {
                        ivCentralImage.setImageResource(R.drawable.anim_onboarding_1_in);
                        AnimationDrawable in_1 = (AnimationDrawable) ivCentralImage.getDrawable();
                        // Calling stop before start restarts the frame sequence from its first
                        // frame.
                        in_1.stop();
                        in_1.start();
                    } else{
                        ivCentralImage.setImageResource(R.drawable.anim_onboarding_1_out);
                        AnimationDrawable out_1 = (AnimationDrawable) ivCentralImage.getDrawable();
                        out_1.stop();
                        out_1.start();
                    }
                    break;
                case 2:
                    if (lastPage < 2) {
                        ivCentralImage.setImageResource(R.drawable.anim_onboarding_2_in);
                        AnimationDrawable in_2 = (AnimationDrawable) ivCentralImage.getDrawable();
                        in_2.stop();
                        in_2.start();
                    }else{
                        ivCentralImage.setImageResource(R.drawable.anim_onboarding_2_out);
                        AnimationDrawable out_2 = (AnimationDrawable) ivCentralImage.getDrawable();
                        out_2.stop();
                        out_2.start();
                    }
                    break;
                case 3:
                    if (lastPage < 3) {
                        ivCentralImage.setImageResource(R.drawable.anim_onboarding_3_in);
                        AnimationDrawable in_3 = (AnimationDrawable) ivCentralImage.getDrawable();
                        in_3.stop();
                        in_3.start();
                    }else{
                        ivCentralImage.setImageResource(R.drawable.anim_onboarding_3_out);
                        AnimationDrawable out_3 = (AnimationDrawable) ivCentralImage.getDrawable();
                        out_3.stop();
                        out_3.start();
                    }
                    break;
                case 4:
                    // The last page plays only its "in" animation, whatever page came before.
                    ivCentralImage.setImageResource(R.drawable.anim_onboarding_4_in);
                    AnimationDrawable in_4 = (AnimationDrawable) ivCentralImage.getDrawable();
                    in_4.stop();
                    in_4.start();
                    break;
            }
        }

    }
}
