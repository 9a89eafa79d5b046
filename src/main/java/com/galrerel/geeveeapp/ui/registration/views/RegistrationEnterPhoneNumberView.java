/*
 * Registration step where the user picks a country and types a phone number: digits are
 * re-formatted on every edit by libphonenumber's AsYouTypeFormatter for the selected country, then
 * validated and converted to E.164 on confirm, and finally sent to the server to check for an
 * existing account. mCountry and formatter are shared by all the steps and must be set, through
 * clearFields, updateAferCountryChanged or onInstanceRestored, before typing or confirming. Until
 * then the watcher's and validateNumber's exceptions are caught: edits stay unformatted and
 * confirming shows the invalid-number dialog. A successful check routes the parent activity to
 * activation or to sign-up, depending on the server's answer.
 */
package com.galrerel.geeveeapp.ui.registration.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrerel.geeveeapp.R;
import com.galrerel.geeveeapp.data.RegistrationRestConsumer;
import com.galrerel.geeveeapp.data.listeners.RestConsumerListener;
import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.galrerel.geeveeapp.ui.dialpad.ListCountriesActivity;
import com.galrerel.geeveeapp.ui.registration.RegistrationActivity;
import com.galrerel.geeveeapp.utils.AppUtils;
import com.galrerel.geeveeapp.utils.DeviceUtils;
import com.galrerel.geeveeapp.utils.DialogFactory;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.RestUtils;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * The constructor casts the result of findFragmentById for the footer and calls setParent on it,
 * so it fails if the parent's fragment manager holds no fragment with that id after inflation.
 */
public class RegistrationEnterPhoneNumberView extends LinearLayout {
    private RegistrationActivity viewParent;
    private EditText eCountryFlag,eCountryName,eCountryCode,ePhoneNumber;
    private TextView textViewHeader;
    private ImageButton iBtnBack;
    private View linearLayoutHeader;
    private Button btnConfirm;
    /**
     * Selected country; supplies the formatter's region and the default region for parsing, and is
     * handed to the activity once the server answers.
     */
    private CountryV2 mCountry;
    private String titleValidation,messageValidation;
    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Stateful formatter bound to mCountry's region; it is rebuilt whenever the country changes
     * and cleared after each reformat pass.
     */
    private AsYouTypeFormatter formatter;
    private Phonenumber.PhoneNumber phoneNumberEntered = null;
    /**
     * E.164 result of the last successful validateNumber, for example "+14155550123"; both the
     * confirm dialog and checkAccount read it.
     */
    private String strPhone;
    private String initialPhoneNumber;
    public RegistrationEnterPhoneNumberView(final RegistrationActivity parent) {
        super(parent);
        viewParent=parent;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_registration_enter_phone_number, this, true);

        RegistrationTermsAndConditionsFooterFragment footerFragment = (RegistrationTermsAndConditionsFooterFragment) viewParent.getSupportFragmentManager().
                findFragmentById(R.id.fragmentFooterEnterPhoneNumber);
        footerFragment.setParent(viewParent);

        eCountryFlag=(EditText)findViewById(R.id.eEnterPhoneNumber_country_flag);
        eCountryFlag.setFocusable(false);
        eCountryCode=(EditText)findViewById(R.id.eEnterPhoneNumber_country_code);
        eCountryCode.setFocusable(false);
        ePhoneNumber=(EditText)findViewById(R.id.eEnterPhoneNumber_number);
        TextWatcher watcher = new TextWatcher() {
            // setText inside afterTextChanged fires this watcher again, so this flag turns the
            // nested call into a no-op instead of recursing.
            private boolean isInAfterTextChanged = false;
            String unformattedPhoneNumber;
            String formatted;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isInAfterTextChanged) {
                    return;
                }

                isInAfterTextChanged = true;

                // Reformat the whole number digit by digit, then reset the formatter
                try {

                    Logger.d("AsYouTypeFormatter - source", s.toString());

                    if (s.length() > 0) {

                        // Strips the parentheses, spaces and hyphens the formatter added earlier,
                        // so the digits are fed in afresh; "(415) 555-0123" becomes "4155550123".
                        unformattedPhoneNumber = s.toString().replaceAll("[() -]", "");

                        for (int i = 0; i < unformattedPhoneNumber.length(); i++) {
                            // Each call returns the whole number formatted so far, so only the
                            // value after the last digit is kept.
                            formatted = formatter.inputDigit(unformattedPhoneNumber.charAt(i));
                        }

                        ePhoneNumber.setText(formatted);

                        // Puts the cursor at the end, so an edit in the middle of the number still
                        // leaves the cursor after the last digit.
                        if (!TextUtils.isEmpty(formatted))
                            ePhoneNumber.setSelection(formatted.length());

                        // Without this the next pass would append its digits to this pass's
                        // digits.
                        formatter.clear();
                    }
                } catch (Exception e) {
                    Logger.d("View " + RegistrationEnterPhoneNumberView.class.getSimpleName(), e.toString());
                }

                // Resetting matters when the text holds only stripped characters: for "-" the loop
                // never runs, formatted stays null and setText(null) empties the field instead of
                // restoring an old number.
                formatted = null;
                isInAfterTextChanged = false;

            }
        };

        ePhoneNumber.addTextChangedListener(watcher);
        eCountryName=(EditText)findViewById(R.id.eEnterPhoneNumber_country_name);
        // TYPE_NULL keeps the keyboard from opening, so the name field, like the non-focusable
        // flag and code fields, only displays the country or opens the picker.
        eCountryName.setInputType(InputType.TYPE_NULL);



        eCountryFlag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(viewParent,ListCountriesActivity.class);
                // The flag and the name open the same picker with REQUEST_CODE_COUNTRY, so the result
                // cannot tell which was tapped.
                viewParent.startActivityForResult(intent, RegistrationActivity.REQUEST_CODE_COUNTRY);
            }
        });
        eCountryName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(viewParent,ListCountriesActivity.class);
                viewParent.startActivityForResult(intent, RegistrationActivity.REQUEST_CODE_COUNTRY);
            }
        });


        linearLayoutHeader=findViewById(R.id.linearLayout_header_general);
        textViewHeader=(TextView)linearLayoutHeader.findViewById(R.id.tv_header_general);
        textViewHeader.setText(viewParent.getString(R.string.registration_phone_setup_title));
        iBtnBack=(ImageButton)linearLayoutHeader.findViewById(R.id.ibtn_header_general);
        iBtnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewParent.goBack();
            }
        });

        btnConfirm=(Button)findViewById(R.id.btnEnterPhoneNumber_confirm);
        btnConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a number that passed validation reaches the dialog, which shows strPhone;
                // checkAccount runs only from its positive button.
                if (validateNumber()) {
                    AlertDialog.Builder dialog = DialogFactory.getInstance().getCustomCuestionDialog(viewParent,
                            viewParent.getString(R.string.dialog_registration_phone_number_verification),
                            viewParent.getString(R.string.confirmationphonenumber) + " " + strPhone);
                    dialog.setPositiveButton(viewParent.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            checkAccount(strPhone);
                        }
                    });
                    dialog.show();
                }
            }
        });


    }

    /**
     * Rebuilds the formatter from the current country, or does nothing when no country has been
     * set yet.
     */
    public void onInstanceRestored() {
        if(mCountry!=null){
            formatter=phoneUtil.getAsYouTypeFormatter(mCountry.getIsoCode().toUpperCase());
        }
    }

    private void setCountryDescription(String country) {
        // Names longer than 12 characters get the smaller size: a 13-character name uses
        // reg_country_little, a 12-character one uses reg_country_big.
        if (country.length() > 12) {
            eCountryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.reg_country_little));
        } else {
            eCountryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.reg_country_big));
        }
        eCountryName.setText(country);
    }

    /**
     * Returns true only when parsing succeeds and the number is possible, storing the E.164 form
     * in strPhone. An empty field gets the mandatory-number title, and any other failure,
     * including an exception, gets the invalid-number title; both failure paths show a dialog.
     */
    private boolean validateNumber() {

        if (TextUtils.isEmpty(ePhoneNumber.getText().toString().trim())) {
            titleValidation = viewParent.getString(R.string.mandatory_phone_number_dialog_title);
            messageValidation = viewParent.getString(R.string.invalid_phone_number_dialog_message);
        } else {

            try {
                // mCountry's ISO code is only the default region; input that starts with "+" is
                // parsed by its own country code.
                phoneNumberEntered = phoneUtil.parse(ePhoneNumber.getText().toString().trim(), mCountry.getIsoCode().toUpperCase());
                // The region comes from the parsed number rather than from mCountry, so "+44…"
                // typed while a US country is selected is checked against UK rules.
                boolean ispossible = phoneUtil.isPossibleNumber(String.valueOf(phoneNumberEntered.getNationalNumber()), phoneUtil.getRegionCodeForNumber(phoneNumberEntered));

                if (ispossible) {
                    strPhone = phoneUtil.format(phoneNumberEntered, PhoneNumberUtil.PhoneNumberFormat.E164);
                    return true;

                }
            } catch (Exception ex) {
            }
            titleValidation = viewParent.getString(R.string.invalid_phone_number_dialog_title);
            messageValidation = viewParent.getString(R.string.invalid_phone_number_registration_dialog_message);

        }
        DialogFactory.getInstance().showInformationDialog(viewParent, titleValidation, messageValidation);
        return false;


    }

    /**
     * Rebuilds the formatter and the country display but leaves the typed text as it is; the new
     * formatting applies from the next edit. A null country throws here, uncaught.
     */
    public void updateAferCountryChanged(CountryV2 country){

        mCountry=country;
        formatter = phoneUtil.getAsYouTypeFormatter(mCountry.getIsoCode().toUpperCase());

        setCountryDescription(mCountry.getName());

        eCountryCode.setText("+" + mCountry.getPhoneCode());

        final Drawable drawableFlagCountry = getResources().getDrawable(AppUtils.getFlagDrawableId(viewParent, mCountry.getIsoCode()));
        eCountryFlag.setCompoundDrawablesWithIntrinsicBounds(drawableFlagCountry, null, null, null);

        eCountryFlag.refreshDrawableState();

    }

    /**
     * Resets the screen to the device's country, or to "us" when that lookup returns null, and
     * pre-fills the device's number. Any exception is printed and swallowed, which can leave the
     * fields partly updated.
     */
    public void clearFields(){
        ePhoneNumber.getText().clear();

        try {
            mCountry = CountryHelperV2.getHelper(viewParent).getCountryForIsoCode(DeviceUtils.getInstance().getCountryIsoCode());
            if (mCountry == null)
                mCountry = CountryHelperV2.getHelper(viewParent).getCountryForIsoCode("us");

            if (mCountry != null) {

                // May be null, in which case the number field is left empty.
                initialPhoneNumber = DeviceUtils.getInstance().getNumber();

                formatter = phoneUtil.getAsYouTypeFormatter(mCountry.getIsoCode().toUpperCase());

                setCountryDescription(mCountry.getName());

                eCountryCode.setText("+" + mCountry.getPhoneCode());

                final Drawable drawableFlagCountry = getResources().getDrawable(AppUtils.getFlagDrawableId(viewParent, mCountry.getIsoCode()));
                eCountryFlag.setCompoundDrawablesWithIntrinsicBounds(drawableFlagCountry, null, null, null);

                eCountryFlag.refreshDrawableState();

                ePhoneNumber.setText("");

                if (initialPhoneNumber != null) {

                    // With phone code "1", both "14155550123" and "+14155550123" become
                    // "4155550123". A number starting with "+" fails the first test and is handled
                    // by the second branch.
                    if (initialPhoneNumber.startsWith(mCountry.getPhoneCode()))
                        initialPhoneNumber = initialPhoneNumber.replaceFirst(mCountry.getPhoneCode(), "");

                    else if (initialPhoneNumber.startsWith("+" + mCountry.getPhoneCode()))
                        initialPhoneNumber = initialPhoneNumber.replaceFirst("\\+" + mCountry.getPhoneCode(), "");

                    // This setText runs the watcher, so the pre-filled number is formatted with
                    // the new country's formatter.
                    ePhoneNumber.setText(initialPhoneNumber);

                }
            }
        }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Sends the number to the server and keeps a progress dialog open until one of the two
     * callbacks fires.
     */
    private void checkAccount(final String number) {

        // Drops the leading "+" of the E.164 string: "+14155550123" is sent as "14155550123".
        final String numberParam = number.substring(1);
        final Dialog dialog = DialogFactory.getInstance().showProgressDialog(viewParent, viewParent.getString(R.string.dialog_registration_phone_number_verification));

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not cover the progress dialog or the screen that follows.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);


        RegistrationRestConsumer consumer = new RegistrationRestConsumer(viewParent, new RestConsumerListener() {
            @Override
            public void responseSuccess(Object param) {
                dialog.cancel();
                viewParent.setCurrentSelectedCounty(mCountry);
                viewParent.setCurrentEnteredPhoneNumber(numberParam);
                viewParent.goToActivateAccount();
            }

            @Override
            public void responseError(RestUtils.RestError error) {
                dialog.cancel();
                // A 404 is taken to mean no account exists, so the user goes to sign-up, again
                // with the country and number stored on the activity. Any other error shows its
                // message and leaves the user on this screen.
                if (error.getErrorCode() == 404){
                    viewParent.setCurrentSelectedCounty(mCountry);
                    viewParent.setCurrentEnteredPhoneNumber(numberParam);
                    viewParent.goToSignUpFromMail();
                } else {
                    DialogFactory.getInstance().showInformationDialog(viewParent, viewParent.getString(R.string.registration_phone_setup_title),
                            error.getDisplayMessage());
                }
            }
        });

        // The request is started only after the listener is attached; its result arrives solely
        // through responseSuccess or responseError.
        consumer.checkAccount(numberParam);
    }
}
