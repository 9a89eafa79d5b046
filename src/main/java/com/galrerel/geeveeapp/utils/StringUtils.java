/*
 * Small string helpers: capitalizing the first character, and reformatting numeric text with two
 * decimals.
 */
package com.galrerel.geeveeapp.utils;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class StringUtils {

	public static String capitalizeFirstLetter(String str) {
		if (str != null && str.length() > 0) {
			StringBuilder sb = new StringBuilder(str);
			// Only the first character changes; null and empty strings are returned unchanged.
			sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
			str = sb.toString();
		}
		return str;
	}
	
    public static String convertTwoDecimal(String aux){
    	
    	if (!TextUtils.isEmpty(aux)) {
            double temp = 0;

            try {
                    temp = Double.parseDouble(aux);
                    // Example: "3.14159" becomes "3.14" and "5" becomes "5.00". The decimal
                    // separator comes from the default locale. Text that doesn't parse is caught
                    // below and returned as it was.
                    NumberFormat ourForm = new DecimalFormat("0.00");
                    aux = ourForm.format(temp);
            }
            catch (Exception ex) { } 
    	}

            return aux;

    }

}
