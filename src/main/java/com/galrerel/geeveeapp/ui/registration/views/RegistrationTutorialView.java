/*
 * Implements the registration welcome screen: its login and sign-up buttons hand navigation to the
 * activity, and a ViewPager of tutorial slides has four dot indicators. Each page selection is
 * posted to a Handler, which plays the slide fragment's animation with the previous page number
 * and then highlights the matching dot. The view also manages a receiver for a sync-finished
 * broadcast that hides a loading overlay. registerReceiver also schedules a check after 3 seconds
 * that hides the overlay and unregisters if the contact sync is not running or is waiting.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.account.service.ContactSyncAdapter;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.ui.registration.adapter.RegistrationSlideTutorialAdapter;

/**
 * View that is shown during the registration process.
 */
public class RegistrationTutorialView extends LinearLayout {

    private RegistrationActivity viewParent;
    private Button btnLogin;
    private Button btnSignUp;
    private ViewPager pager;
    /**
     * Created when the view is constructed, so posted work runs on that thread's looper; it serves
     * both page changes and the delayed sync check.
     */
    private Handler mHandler = new Handler();
    /**
     * Keeps registration and unregistration paired, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean mIsSyncReceiverRegistered = false;
    /**
     * 1-based number of the page last animated, 0 before any selection; executeAnimation uses it
     * to choose "in" or "out".
     */
    private int lastItem = 0;
    /**
     * Construct the registration tutorial view and parse the xml layout
     *
     * @param parent The corresponding parent activity
     */
    public RegistrationTutorialView(RegistrationActivity parent) {
        super(parent);

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_registration_tutorial, this, true);

        this.viewParent = parent;

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnSignUp = (Button) findViewById(R.id.btnSignUp);

        btnLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RegistrationTutorialView.this.viewParent.goToLoginAndForgotPassword();
            }

        });

        btnSignUp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RegistrationTutorialView.this.viewParent.goToEnterPhoneNumber();
            }

        });

        pager = (ViewPager) findViewById(R.id.vpTutorial);
        pager.setAdapter(new RegistrationSlideTutorialAdapter(viewParent.getSupportFragmentManager()));

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(final int position) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (pager.getAdapter() instanceof RegistrationSlideTutorialAdapter) {
                            RegistrationSlideTutorialAdapter ada = (RegistrationSlideTutorialAdapter) pager.getAdapter();
                            // The pager position is 0-based and pages are 1-based: selecting
                            // position 2 calls executeAnimation(3, lastItem) and then sets
                            // lastItem to 3.
                            RegistrationSlideTutorial fragment = (RegistrationSlideTutorial) ada.instantiateItem(pager, position);
                            fragment.executeAnimation(position + 1, lastItem);
                            lastItem = position + 1;
                        }
                        // The dots are updated even when the adapter is not the tutorial adapter.
                        setCurrentSlide(position + 1);
                    }
                });
            }
        });

        // Highlights the first dot to match the pager's starting position 0.
        this.setCurrentSlide(1);

        // Nothing is registered yet, so this only leaves the flag false.
        unregisterReceiver();

        this.findViewById(R.id.registration_layout_loading).setVisibility(View.GONE);
    }

    /**
     * Takes a 1-based slide; values outside 1 to 4 leave the dots unchanged.
     */
    public void setCurrentSlide(int slide) {

        int selected = R.drawable.registration_tutorial_img_point_blue;
        int unselected = R.drawable.registration_tutorial_img_point_white;

        switch (slide) {
            case 1:
                getSlide(1).setImageResource(selected);
                getSlide(2).setImageResource(unselected);
                getSlide(3).setImageResource(unselected);
                getSlide(4).setImageResource(unselected);
                break;
            case 2:
                getSlide(1).setImageResource(unselected);
                getSlide(2).setImageResource(selected);
                getSlide(3).setImageResource(unselected);
                getSlide(4).setImageResource(unselected);
                break;
            case 3:
                getSlide(1).setImageResource(unselected);
                getSlide(2).setImageResource(unselected);
                getSlide(3).setImageResource(selected);
                getSlide(4).setImageResource(unselected);
                break;
            case 4:
                getSlide(1).setImageResource(unselected);
                getSlide(2).setImageResource(unselected);
                getSlide(3).setImageResource(unselected);
                getSlide(4).setImageResource(selected);
                break;
        }
    }

    /**
     * Maps 1 to 4 to the dot views and returns null for any other value.
     */
    public ImageView getSlide(int slide) {

        ImageView ret = null;

        switch (slide) {
            case 1:
                ret = (ImageView) findViewById(R.id.selector1);
                break;
            case 2:
                ret = (ImageView) findViewById(R.id.selector2);
                break;
            case 3:
                ret = (ImageView) findViewById(R.id.selector3);
                break;
            case 4:
                ret = (ImageView) findViewById(R.id.selector4);
                break;
        }

        return ret;
    }

    public void registerReceiver() {
        // Does nothing if already registered, so repeated calls neither register twice nor
        // schedule a second check.
        if (!mIsSyncReceiverRegistered) {
            viewParent.registerReceiver(mSyncReceiver, mSyncFilter);
            mIsSyncReceiverRegistered = true;
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // After 3000 ms, if the sync is not running or is waiting, the overlay is
                    // hidden without waiting for a broadcast; otherwise the receiver stays
                    // registered until the broadcast arrives.
                    if (!ContactSyncAdapter.isSyncRunning || ContactSyncAdapter.isSyncWaiting) {
                        findViewById(R.id.registration_layout_loading).setVisibility(View.GONE);
                        unregisterReceiver();
                    }
                }
            }, 3000);
        }
    }

    public void unregisterReceiver() {
        if (mIsSyncReceiverRegistered) {
            viewParent.unregisterReceiver(mSyncReceiver);
        }
        // The flag is cleared in all cases, so a later registerReceiver will register again.
        mIsSyncReceiverRegistered = false;
    }

    /**
     * Only this action reaches mSyncReceiver.
     */
    private IntentFilter mSyncFilter = new IntentFilter("com.galrerel.geeveeapp.ACTION_SYNC_FINISHED");
    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters first, so each registration handles at most one broadcast before the
            // overlay is hidden.
            unregisterReceiver();
            findViewById(R.id.registration_layout_loading).setVisibility(View.GONE);
        }

    };

}
