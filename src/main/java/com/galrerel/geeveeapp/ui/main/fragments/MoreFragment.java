/*
 * Builds the "more" tab. Each menu row opens its own activity, the recharge row opens a product
 * dialog, and a switch writes the sound preference straight to the app settings. When the tab
 * becomes visible, it fills in the profile name, initials or photo from the local account and
 * contact profile, shows the cached balance, and asks the balance service for a fresh value. A
 * string answer is parsed, cached in the dialpad preferences and shown. onResume repeats only the
 * profile step.
 */
package com.galrerel.geeveeapp.ui.main.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.BalanceRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.AccountHelper;
import com.galrerel.geeveeapp.db.helper.ContactsProfileHelper;
import com.galrerel.geeveeapp.db.model.Account;
import com.galrerel.geeveeapp.db.model.ContactProfile;
import com.galrerel.geeveeapp.ui.components.Switch;
import com.galrerel.geeveeapp.ui.more.MoreAboutGalreRelActivity;
import com.galrerel.geeveeapp.ui.more.MoreAccountActivity;
import com.galrerel.geeveeapp.ui.more.MoreCommunicationSettingsActivity;
import com.galrerel.geeveeapp.ui.more.MoreCustomerSupportActivity;
import com.galrerel.geeveeapp.ui.more.MoreHelpFaqActivity;
import com.galrerel.geeveeapp.ui.more.MoreNotificationsSettingsActivity;
import com.galrerel.geeveeapp.ui.more.MorePrivacySettingsActivity;
import com.galrerel.geeveeapp.ui.more.MoreProfileActivity;
import com.galrerel.geeveeapp.ui.more.MoreSuggestAFeatureActivity;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.galrerel.geeveeapp.utils.Settings;

/**
 * Acts as the single click and checked-change listener for its views and branches on the view id.
 */
public class MoreFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView my_account;
    private TextView balance;
    private TextView suggest_feature;
    private View recharge_button;
    private View profile;
    /**
     * Receives either the contact's photo or a circular gradient as its background in
     * showUserInfo.
     */
    private View profile_image;
    private TextView comunication_s, notification_s;
    private TextView privacy_s;
    private TextView about_galrerel;
    private TextView help_faq;
    private TextView customer_support;

    private TextView profile_name_display;
    private TextView profile_name_abbr;

    /**
     * Reloaded from AccountHelper on each showUserInfo call.
     */
    private Account account;
    private Switch sound_settings;

    /**
     * setHasOptionsMenu makes onCreateOptionsMenu run for this fragment, where the menu is
     * cleared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add this flag to Make a separate options menu for fragment
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate View
        View v = inflater.inflate(R.layout.layout_more_main_fragment, null);

        // TextViews
        profile = v.findViewById(R.id.more_profile);
        my_account = (TextView) v.findViewById(R.id.more_my_account);
        balance = (TextView) v.findViewById(R.id.more_balance);
        comunication_s = (TextView) v.findViewById(R.id.more_comunication_settings);
        notification_s = (TextView) v.findViewById(R.id.more_notifications_settings);
        privacy_s = (TextView) v.findViewById(R.id.more_privacy_settings);
        about_galrerel = (TextView) v.findViewById(R.id.more_about_galrerel);
        help_faq = (TextView) v.findViewById(R.id.more_help_faq);
        customer_support = (TextView) v.findViewById(R.id.more_customer_support);
        suggest_feature = (TextView) v.findViewById(R.id.more_suggest_a_feature);
        profile_name_display = (TextView) v.findViewById(R.id.more_display_name);
        profile_name_abbr = (TextView) v.findViewById(R.id.more_display_name_abbr);
        suggest_feature = (TextView) v.findViewById(R.id.more_suggest_a_feature);
        // Button
        recharge_button = v.findViewById(R.id.more_recharge_button);
        // Image view
        profile_image = v.findViewById(R.id.more_profile_image);
        // Sound settings switch
        sound_settings = (Switch) v.findViewById(R.id.more_sound_settings_switch);
        // The switch is set from the stored preference before the listener is attached, so this
        // first setChecked does not call onCheckedChanged and write the value back.
        sound_settings.setChecked(Settings.getAppPrefs().isSoundSettingsOn());
        sound_settings.setOnCheckedChangeListener(this);

        // Listeners
        profile.setOnClickListener(this);
        my_account.setOnClickListener(this);
        balance.setOnClickListener(this);
        comunication_s.setOnClickListener(this);
        notification_s.setOnClickListener(this);
        privacy_s.setOnClickListener(this);
        about_galrerel.setOnClickListener(this);
        help_faq.setOnClickListener(this);
        customer_support.setOnClickListener(this);
        suggest_feature.setOnClickListener(this);
        recharge_button.setOnClickListener(this);

        // Shows 0.00 until updateBalance replaces it with the cached value when the tab becomes
        // visible.
        balance.setText(String.format(getString(R.string.more_balance), "0.00"));

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes the items other screens added, leaving this tab with an empty menu.
        menu.clear();
        // No options to show here

        // Calling super after populating the menu is necessary
        // here to ensure that the action bar helpers have a
        // chance to handle this event.
        super.onCreateOptionsMenu(menu, inflater);
    }

    // ------------------------------------
    // MY Class methods
    // ------------------------------------
    private void showUserInfo() {
        // Either lookup may return null. With no account, or no profile for the account's user id,
        // the name, initials and image keep their current content.
        account = AccountHelper.getHelper(getActivity()).getAccount();
        if (account != null) {
            // This local profile hides the profile view field inside this method.
            ContactProfile profile =
                    ContactsProfileHelper.getHelper(getActivity()).getProfile(account.getUser_id());
            if (profile != null) {
                profile_name_display.setText(profile.getDisplayName());

                profile_name_abbr.setText(profile.getDisplayNameAbr());

                String uri = profile.getSmallPhotoUri();
                // With a photo path, the image is loaded from that file and the initials are
                // hidden. Without one, the shape_circle_blue_gradient drawable is used and the
                // initials are shown.
                if (uri != null) {
                    profile_image.setBackgroundDrawable(Drawable.createFromPath(uri));
                    profile_name_abbr.setVisibility(View.GONE);
                } else {
                    profile_image.setBackgroundResource(R.drawable.shape_circle_blue_gradient);
                    profile_name_abbr.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null view, or an id not listed below, does nothing.
        if (v != null) {
            switch (v.getId()) {
                // The recharge row opens the in-app products dialog instead of an activity; every
                // other case starts one activity for its row.
                case R.id.more_recharge_button:
                    DialogFactory.getInAppProducts(getActivity());
                    break;
                case R.id.more_profile:
                {
                    Intent intent = new Intent(getActivity(), MoreProfileActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_my_account:
                {
                    Intent intent = new Intent(getActivity(), MoreAccountActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_comunication_settings:
                {
                    Intent intent = new Intent(getActivity(), MoreCommunicationSettingsActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_notifications_settings:
                {
                    Intent intent = new Intent(getActivity(), MoreNotificationsSettingsActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_privacy_settings:
                {
                    Intent intent = new Intent(getActivity(), MorePrivacySettingsActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_about_galrerel:
                {
                    Intent intent = new Intent(getActivity(), MoreAboutGalreRelActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_help_faq:
                {
                    Intent intent = new Intent(getActivity(), MoreHelpFaqActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_customer_support:
                {
                    Intent intent = new Intent(getActivity(), MoreCustomerSupportActivity.class);
                    startActivity(intent);
                    break;
                }
                case R.id.more_suggest_a_feature:
                {
                    Intent intent = new Intent(getActivity(), MoreSuggestAFeatureActivity.class);
                    startActivity(intent);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the sound switch is handled, and its new state is stored at once.
        switch (buttonView.getId()) {
            case R.id.more_sound_settings_switch:
                Settings.getAppPrefs().setSoundSettingsOn(isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The title, profile and cached balance are shown first, then a server request runs. Its
        // answer updates the balance again, so the user sees the last known value while waiting.
        if (isVisibleToUser && getActivity() != null) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.generic_text_more);
            // Show info
            showUserInfo();
            updateBalance();
            // Try to get the new balance from the server
            getBalanceFromService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the profile each time the fragment resumes, for example on return from
        // MoreProfileActivity; the balance is not refreshed here.
        showUserInfo();
    }

    private void updateBalance() {
        // Reads the last cached value, which getBalanceFromService overwrites on each successful
        // string answer.
        float balancef = Settings.getDialpadPrefs().getBalance();
        // balance is null until onCreateView runs, and setUserVisibleHint can be called before
        // that; a server answer can also come after the fragment has left its activity.
        if (balance != null && isAdded()) {
            // String.valueOf gives the float's shortest form, so 12.5f shows as 12.5 and 3f as
            // 3.0, not with two decimals like the first 0.00.
            String b = String.format(getString(R.string.more_balance), String.valueOf(balancef));
            balance.setText(b);
        }
    }

    private void getBalanceFromService() {
        // A new consumer and listener are created on each call, so each time the tab becomes
        // visible it sends its own request.
        BalanceRestConsumer balanceService = new BalanceRestConsumer(getActivity(), null);

        RestConsumerListener _listener = new RestConsumerListener() {

            @Override
            public void responseSuccess(Object result) {
                // Only a String result is handled; any other result leaves both the cache and the
                // display unchanged.
                if (result instanceof String) {
                    float balance = 0;
                    try {
                        String value = (String) result;
                        // Commas are removed before parsing, so "1,234.50" becomes 1234.5. Text
                        // that still fails to parse leaves balance at 0, and 0 is then cached.
                        balance = Float.valueOf(value.replace(",", ""));
                    } catch (Exception e) {
                    }
                    Settings.getDialpadPrefs().setBalance(balance);
                    updateBalance();
                }
            }

            // Errors are ignored, so the cached balance and the displayed text stay as they were.
            @Override
            public void responseError(RestUtils.RestError error) {
            }
        };
        balanceService.getBalance(_listener);
    }
}
