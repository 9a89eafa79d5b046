/*
 * Static, stateless helpers that check e-mail syntax and turn phone numbers into the dial-prefix
 * forms the app uses ("001", "011", "1", or "+" E.164). They also format numbers for display and
 * trim balance strings to two decimals. validateNumber and validateAndFormatNumber rely on
 * libphonenumber, and formatNumber on Android's PhoneNumberUtils. Several of them swallow
 * exceptions and fall back to a default value.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.galrerel.geeveeapp.db.helper.CountryHelperV2;
import com.galrerel.geeveeapp.db.model.CountryV2;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

  public static boolean validateEmail(String accountmail) {
    Pattern p;
    p = Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$");
    Matcher m = p.matcher(accountmail);
    if (m != null)
      if (m.find())
        return true;
    return false;
  }

  public static String validateAndFormatVoipNumber(String phone){
    String number = phone;
    // Ten-digit numbers starting with "555" or "1" gain the "001" prefix, e.g. "5551234567"
    // becomes "0015551234567". Anything else is returned unchanged.
    if ( (phone.startsWith("555") && phone.length() == 10) || (phone.startsWith("1") && phone.length() == 10) )
      number = "001" + phone;
    return number;
  }

  public static String validateAndFormatDialNumber(String phone){
    String number = "";
    // Numbers already carrying an international prefix ("+", "00", "001", "011") give the empty
    // string, not the number. Of the rest, only ten-digit numbers come back, as "001" plus the
    // digits; e.g. "2125550123" becomes "0012125550123".
    if (phone.startsWith("+") || phone.startsWith("001") || phone.startsWith("011") || phone.startsWith("00"))
      return number;
    
    if (phone.length() == 10)
      number = "001" + phone;
    return number;
  }
  
  /**
   * 11-digit numbers starting with "1" are returned untouched. Otherwise "+" is stripped, and a
   * leading "001" loses its "00". Ten digits get "1" prepended ("2125550123" becomes
   * "12125550123"). Any other number not starting with "011" gets "011" ("+447700900123" becomes
   * "011447700900123", "0012125550123" becomes "01112125550123").
   */
  public static String FormatNumber(String target) {
		
		if (target.length() == 11 && target.startsWith("1")) {
			return target; 
		}
		String Formatted = target.replace("+", "");
		if (Formatted.startsWith("001")){
			Formatted = Formatted.substring(2, Formatted.length());
		}
		if (!Formatted.startsWith("011")) {
			if(Formatted.length()==10)
			{
				Formatted = "1" + Formatted;
			}
			else
			{
				Formatted = "011" + Formatted;
			}
		}
		return Formatted;
	}
  
  public static String soloDosDecimales(String bal){
		
		// Truncates rather than rounds: "12.3456" becomes "12.34", while "12.3" and "12" are
		// unchanged. When the second part is cut, any further dot-separated parts are dropped. A
		// null input fails inside the try and yields "0.00".
		String retVal = bal;
		try{
			String[] arr = bal.split("\\.");
			if(arr.length>1){
				if(arr[1].length()>2){
					arr[1] = arr[1].substring(0, 2);
					retVal = arr[0] + "." + arr[1];
				}
			}
		}catch (Exception e) {
			retVal = "0.00";
		}
		return retVal;
	}
  
  public static String validateNumber(String selectedNumber, String phoneRegion) {
    String numberToTest = null;
    // Empty or null input returns null without touching libphonenumber. The region is upper-cased
    // before parsing. A number that parses and is valid comes back in E.164 form such as
    // "+12125550123"; an invalid number or any parse exception yields null.
    if (!TextUtils.isEmpty(selectedNumber)) {
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

      try {
        Phonenumber.PhoneNumber phoneNumberEntered = phoneUtil.parse(selectedNumber, phoneRegion.toUpperCase());
        boolean isValid = phoneUtil.isValidNumber(phoneNumberEntered);
        if (isValid) {
          numberToTest = phoneUtil.format(phoneNumberEntered, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
      } catch (Exception e) {
        //Just to be sure that nothing interferes in the flow of the app.
      }
    }
    return numberToTest;
  }

  public static String validateAndFormatNumber(Context context, String selectedNumber, String phoneRegion) {
    String numberToTest = selectedNumber;
    Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();

    // Parentheses, spaces and hyphens are stripped, and the remainder is parsed as a long; if that
    // throws, the input is returned unchanged. The PhoneNumber carries only a national number and
    // no country code. When libphonenumber rejects it, "+" and the phone code of the country found
    // for phoneRegion are prefixed, e.g. "(212) 555-0123" with code 1 becomes "+12125550123".
    try {
      String cleanPhone = selectedNumber.replaceAll("[() -]", "");
      long nationalNumber = Long.parseLong(cleanPhone);
      number.setNationalNumber(nationalNumber);
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      if (!phoneUtil.isValidNumber(number)) {
        CountryV2 selectedCountry = CountryHelperV2.getHelper(context).getCountryForIsoCode(phoneRegion);
        numberToTest = "+"+selectedCountry.getPhoneCode() + cleanPhone;
      }
    } catch (Exception e) {
      //Just to be sure that nothing interferes in the flow of the app.
    }
    return numberToTest;
  }

  public static String formatNumber(String number) {
    String formattedNumber="";
    // Empty or null input gives "". Otherwise parentheses, spaces and hyphens are removed,
    // PhoneNumberUtils.formatNumber regroups the digits, and its hyphens become spaces. If
    // formatting throws, the original string is returned.
    if (!TextUtils.isEmpty(number)) {
      formattedNumber=number;
      try{
        String unformattedPhoneNumber = number.replaceAll("[() -]", "");
        if (!TextUtils.isEmpty(number)) {
          formattedNumber = PhoneNumberUtils.formatNumber(unformattedPhoneNumber);
          formattedNumber = formattedNumber.replace("-", " ");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return formattedNumber;
  }
}
