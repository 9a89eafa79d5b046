/*
 * Reformats a phone number in an EditText as the user types and reports what it finds to optional
 * listeners. After each edit it strips formatting characters, may ask for a rate lookup, adds a
 * leading "+", runs every character through libphonenumber's AsYouTypeFormatter, and writes the
 * result back. Longer input is then parsed to find the country's region code and, when there is a
 * contact listener, to search contacts by the national part. A reentrancy flag makes the setText
 * call's own callback return at once. The formatter is cleared after each pass so the next pass
 * starts from empty.
 */
package com.galrerel.geeveeapp.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.galrerel.geeveeapp.R;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class CountryValidatorTextWatcher implements TextWatcher
{

    /**
     * Added to the front so both the formatter and the parse treat the input as an international
     * number that starts with a country calling code.
     */
    private static final String PLAS = "+";

    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    /**
     * Holds the formatter's output for the current pass and is reset to null when the pass ends.
     */
    String formatted;

    boolean isInAfterTextChanged;

    AsYouTypeFormatter formatter;

    String unformattedPhoneNumber;

    EditText ePhoneNumber;

    /**
     * Set by both constructors. The contact and rate listeners are set only by the five-argument
     * one and are null-checked before use.
     */
    FindFlagListener listener;

    FindContactListener contactlistener;

    FindRateListener rateListener;

    public interface FindContactListener
    {
        public void searchContactByNumber(String contactNumber);
    }

    public interface FindFlagListener
    {
        public void foundIsoCode(String isoCode);
    }

    public interface FindRateListener
    {
        public void searchRateByNumber(String newNumber, String fieldName);
    }

    
    /**
     * Tells the rate listener which of the two known fields the number came from.
     */
    public static final String RATECALLTO = "rateCallTo";

    public static final String RATECALLAT = "rateCallAt";

    public CountryValidatorTextWatcher(AsYouTypeFormatter formatter,
            EditText ePhoneNumber, FindFlagListener listener)
    {
        this.formatter = formatter;
        this.ePhoneNumber = ePhoneNumber;
        this.listener = listener;
    }

    public CountryValidatorTextWatcher(AsYouTypeFormatter formatter,
            EditText ePhoneNumber, FindFlagListener listener, FindContactListener contactlistener, FindRateListener rateListener)
    {
        this(formatter, ePhoneNumber, listener);
        this.contactlistener = contactlistener;
        this.rateListener = rateListener;

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // protected against infinite recursion, since setText triggers this callback again
        if (isInAfterTextChanged)
        {
            return;
        };
        isInAfterTextChanged = true;

        Logger.d("AsYouTypeFormatter - source", s.toString());
        if (s.length() > 0)
        {
            try
            {
                // Removes the parentheses, spaces and hyphens that earlier formatting added, e.g.
                // "+44 (20) 7946-0958" becomes "+442079460958".
                unformattedPhoneNumber = s.toString().replaceAll("[() -]", "");

                // Drops a "+" typed at the end so it is not fed to the formatter as a digit.
                if (unformattedPhoneNumber.endsWith("+"))
                {
                    unformattedPhoneNumber = unformattedPhoneNumber.substring(0,
                            unformattedPhoneNumber.length() - 1);
                }
                
                if (rateListener != null)
                {
                    // The length is counted before the "+" is added, so it includes a "+" only if
                    // the user typed one. fieldName stays null when the EditText is neither field.
                    if (unformattedPhoneNumber.length() > 10)
                    {
                        String fieldName = null;
                        if(ePhoneNumber.getId() == R.id.txtCallTo)
                        {
                            fieldName = RATECALLTO;
                        }
                        else if (ePhoneNumber.getId() == R.id.txtCallAt)
                        {
                            fieldName = RATECALLAT;
                        }
                        rateListener.searchRateByNumber(unformattedPhoneNumber, fieldName);
                    }
                }

                if (!unformattedPhoneNumber.startsWith(PLAS))
                {
                    unformattedPhoneNumber = PLAS.concat(unformattedPhoneNumber);
                }

                // The string is at least "+", so the loop runs at least once and formatted ends up
                // holding the output for the last character.
                for (int i = 0; i < unformattedPhoneNumber.length(); i++)
                {
                    formatted = formatter.inputDigit(unformattedPhoneNumber
                            .charAt(i));
                }

                // set the text, keeping the cursor at the end
                ePhoneNumber.setText(formatted);
                // setText calls afterTextChanged again. The flag makes that call return right
                // away, and the cursor is then moved to the end of the new text.
                ePhoneNumber.setSelection(formatted.length());

                // IMPORTANT! we have to clean up the
                // formatter,
                // otherwise it RETAINS memory between calls!
                formatter.clear();

                // These thresholds use the length of s as it was passed in, formatting characters
                // included.
                if (s.length() > 5)
                {
                    int cc = 0;
                    Phonenumber.PhoneNumber numberProto;
                    try {
                        // An empty default region is accepted because formatted starts with "+".
                        // The region comes from the calling code, e.g. 44 maps to "GB".
                        numberProto = phoneUtil.parse(formatted, "");
                        cc = numberProto.getCountryCode();
                        String countryCode = phoneUtil.getRegionCodeForCountryCode(cc);
                        if (countryCode != null && countryCode.length() > 0)
                        {
                            listener.foundIsoCode(countryCode);
                        }
                        Logger.d("CountryCode - ", "Code: " + cc + "Country Code: " + countryCode);
                    } catch (NumberParseException e) {
                        // A failed parse leaves cc at 0, so the contact search below gets the
                        // whole formatted text.
                        System.err.println("NumberParseException was thrown: " + e.toString());
                    }
                    if (s.length() > 7 && contactlistener != null)
                    {
                        String numberf = formatted;
                        if (cc != 0 && numberf != null)
                        {
                            // Takes the "+cc" prefix off so contacts are searched by the national
                            // part, e.g. "+44 20 7946 0958" becomes "20 7946 0958".
                            numberf = numberf.replace("+" + cc, "").trim();
                        }
                        contactlistener.searchContactByNumber(numberf);
                    }
                }
            }
            catch (Exception e)
            {
                // formatting errors are ignored
            }
        }

        // Clearing the output and the flag after the try block lets the next edit be processed
        // even when an exception skipped the rest of the pass.
        formatted = null;

        isInAfterTextChanged = false;

    }

}
