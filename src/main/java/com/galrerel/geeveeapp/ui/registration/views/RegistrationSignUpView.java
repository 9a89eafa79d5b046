/*
 * Builds the sign-up form as a LinearLayout that the registration activity hosts, with a header
 * back button that calls the activity's goBack. While the user types, watchers on the password and
 * retype fields show a warning or ok icon for length and match. Pressing continue runs validate(),
 * which reads the fields into the string fields, checks them in a fixed order and shows one
 * information dialog for the first rule that fails. Only when validation passes does
 * continueSignUp hand the captured email, names and password to the activity and move to the next
 * step. Phone and country are pushed in from outside through setters, and validation cannot pass
 * until a country has been set.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Validator;

/**
 * View that holds the UI for the registration signup functionality.
 */
public class RegistrationSignUpView extends LinearLayout {

    /**
     * Owning activity; it supplies strings and the fragment manager, and it receives the entered
     * values and the navigation calls.
     */
    private RegistrationActivity viewParent;

    private EditText eFirstName;
    private EditText eLastName;
    private EditText eEmail;
    private EditText ePassword;
    private EditText eRetypePassword;

    /**
     * Filled by validate() and read by continueSignUp(), so validate must run first; names are
     * kept as typed, while email and passwords are trimmed.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String retypePassword;
    private String phone;
    /**
     * Set only through setCountry; validate() fails while this is null.
     */
    private CountryV2 mCountry;

    private String birthday = null;
    private String fb_id = null;
    private String gplus_id = null;
    private String gender = null;
    private String city = null;
    private String stateCountry = null;
    private String gzip = null;
    private Double latitude = null;
    private Double longitude = null;
    private String timezone = null;
    private String language = null;

    private Dialog dialog = null;
    private View linearLayoutHeader;
    private TextView textViewHeader;
    /**
     * Title and message of the failing check, assigned in validate() just before the dialog is
     * shown.
     */
    private String titleValidation;
    private String messageValidation;

    /**
     * Buttons: back and continue
     */
    private ImageButton iBtnBack;
    private Button btnContinue;

    /**
     * Construct the sign up view and parse the sign up xml layout
     *
     * @param parent The corresponding parent activity
     */
    public RegistrationSignUpView(RegistrationActivity parent) {
        super(parent);

        this.viewParent = parent;

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching the layout to this view makes its children ours, which is what lets the
        // findViewById calls below work on this view.
        inflater.inflate(R.layout.layout_registration_sign_up, this, true);

        ((RegistrationTermsAndConditionsFooterFragment) viewParent
                .getSupportFragmentManager().findFragmentById(
                        R.id.fragmentFooter_signUp)).setParent(this.viewParent);

        // The title and back button belong to the shared header, so they are looked up inside it
        // rather than on this view.
        linearLayoutHeader = findViewById(R.id.linearLayout_header_general);
        textViewHeader = (TextView) linearLayoutHeader.findViewById(R.id.tv_header_general);
        textViewHeader.setText(viewParent.getString(R.string.registration_my_profile_title));

        /**
         * EditText
         */
        eFirstName = (EditText) findViewById(R.id.eSignUp_first_name);
        eLastName = (EditText) findViewById(R.id.eSignUp_last_name);
        eEmail = (EditText) findViewById(R.id.eSignUp_email);
        ePassword = (EditText) findViewById(R.id.eSignUp_password);
        eRetypePassword = (EditText) findViewById(R.id.eSignUp_retype_password);

        iBtnBack = (ImageButton) linearLayoutHeader.findViewById(R.id.ibtn_header_general);
        iBtnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                RegistrationSignUpView.this.viewParent.goBack();

            }
        });

        btnContinue = (Button) findViewById(R.id.btnSignUp_continue);
        btnContinue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // validate() shows its own dialog on failure, so this only needs to act on
                // success.
                if (validate() == true) {
                    continueSignUp();
                }
            }
        });

        // Loaded once and shared by both text watchers below.
        final Drawable icon_w = viewParent.getResources().getDrawable(R.drawable.icon_validation_warning);
        final Drawable icon_ok = viewParent.getResources().getDrawable(R.drawable.icon_validation_ok);

        ePassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // Uses the same six-character minimum as validate(), measured after trimming;
                    // "abc12" gets the warning icon, "abc123" the ok icon.
                    if (s.toString().trim().length() < 6) {
                        ePassword
                                .setCompoundDrawablesWithIntrinsicBounds(null, null, icon_w, null);
                    } else {
                        ePassword
                                .setCompoundDrawablesWithIntrinsicBounds(null, null, icon_ok, null);
                    }
                    // Re-checks the retype field so that editing the password after retyping
                    // updates the match icon; while the retype field is empty its icon is left as
                    // it is.
                    if (eRetypePassword.getText().toString().trim().length() > 0) {
                        if (s.toString().trim()
                                .compareTo(eRetypePassword.getText().toString().trim()) != 0) {
                            eRetypePassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    icon_w,
                                    null);
                        } else {
                            eRetypePassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    icon_ok,
                                    null);
                        }
                    }
                }

            }

        });

        eRetypePassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // The ok icon appears only when both trimmed texts are identical; "secret1"
                    // against "secret" shows the warning.
                    if (s.toString().trim()
                            .compareTo(ePassword.getText().toString().trim()) == 0) {
                        eRetypePassword.setCompoundDrawablesWithIntrinsicBounds(null, null, icon_ok,
                                null);
                    } else {
                        eRetypePassword.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                icon_w, null);
                    }
                }
            }

        });


    }

    private void continueSignUp() {

        // Copies the values captured by the last successful validate() before asking the activity
        // to move on.
        this.viewParent.setCurrentEmail(this.email);
        this.viewParent.setCurrentFirstName(this.firstName);
        this.viewParent.setCurrentLastName(this.lastName);
        this.viewParent.setCurrentPassword(this.password);

        this.viewParent.goToSignUpGV_Id();
    }

    /**
     * Clear the contents of the input fields.
     */
    public void clearFields() {
        // Each clear is an edit, so the password watchers run and recompute their icons; the
        // password is cleared before the retype field.
        this.eFirstName.getText().clear();
        this.eLastName.getText().clear();
        this.eEmail.getText().clear();
        this.ePassword.getText().clear();
        this.eRetypePassword.getText().clear();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCountry(CountryV2 country) {
        this.mCountry = country;
    }

    /**
     * Validate all input fields
     *
     * @return True if all input fields valid
     */
    private boolean validate() {

        // The checks form an else-if chain, so only the first failure sets the message; an empty
        // last name together with a bad email reports only the mandatory-fields message.
        boolean result = true;

        // Names are not trimmed, so a name of only spaces passes the empty check.
        firstName = this.eFirstName.getText().toString();
        lastName = this.eLastName.getText().toString();
        email = this.eEmail.getText().toString().trim();
        password = this.ePassword.getText().toString().trim();
        retypePassword = this.eRetypePassword.getText().toString().trim();

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)
                || TextUtils.isEmpty(email)
                || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(retypePassword)
                ) {
            titleValidation = viewParent
                    .getString(R.string.mandatory_all_fields_dialog_title);
            messageValidation = viewParent
                    .getString(R.string.mandatory_all_fields_registration_sign_up_dialog_message);
            result = false;
        }else if(firstName.toLowerCase().contains("galrerel")){
            titleValidation = viewParent.getString(R.string.invalid_first_name_dialog_title);
            messageValidation = viewParent.getString(R.string.galrerel_in_name_error);
            result = false;
        }else if(lastName.toLowerCase().contains("galrerel")){
            titleValidation = viewParent.getString(R.string.invalid_last_name_dialog_title);
            messageValidation = viewParent.getString(R.string.galrerel_in_name_error);
            result = false;
        }
        else if (!Validator.validateEmail(email)) {
            titleValidation = viewParent
                    .getString(R.string.email_format_incorrect_dialog_title);
            messageValidation = viewParent
                    .getString(R.string.email_format_incorrect_dialog_message);
            result = false;
        } else if (password.length() < 6
                || retypePassword.length() < 6) {
            titleValidation = viewParent
                    .getString(R.string.invalid_password_dialog_title);
            messageValidation = viewParent
                    .getString(R.string.invalid_password_dialog_message);
            result = false;
        } else if (password.compareTo(retypePassword) != 0) {
            titleValidation = viewParent
                    .getString(R.string.paswords_do_not_match_dialog_title);
            messageValidation = viewParent
                    .getString(R.string.paswords_do_not_match_dialog_message);
            result = false;
        }

        // Checked outside the chain, so a missing country fails validation even when every field
        // is valid.
        if (this.mCountry == null) {
            result = false;
        }

        // At most one dialog is shown per call.
        if (!result) {
            DialogFactory.getInstance().showInformationDialog(this.viewParent,
                    titleValidation, messageValidation);
        }

        return result;
    }


}
