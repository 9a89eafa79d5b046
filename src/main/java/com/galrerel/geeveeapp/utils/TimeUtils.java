/*
 * Converts between millisecond timestamps and date strings in fixed patterns, and builds relative
 * labels such as hours ago, just now, yesterday or a weekday for lists and chat. Four static
 * SimpleDateFormat instances are shared by all callers. Several methods change the time zone of a
 * shared formatter before using it, so some results depend on the zone left by an earlier call.
 * Parse failures give 0, an empty string or null rather than an exception. Other patterns are
 * built on each call.
 */
package com.galrerel.geeveeapp.utils;

import android.text.format.DateUtils;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
	/**
	 * Its pattern matches the text of Date.toString. The zone is set to the default zone before
	 * each use below.
	 */
	private static SimpleDateFormat LocalTimeFormatter;
	private static SimpleDateFormat GMTTimeFormatter;
	private static SimpleDateFormat GMTTimeFormatter2;
	private static SimpleDateFormat LogTimeFormatter;
	
	static {
		LocalTimeFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy",Locale.getDefault());
		// 'Z' is a quoted literal, so the instant comes from the formatter's time zone, not from
		// the text. The static initializer, the constructor and some methods set that zone to GMT.
		GMTTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		GMTTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Its Z pattern reads and writes a numeric offset such as +0000. Its zone is set to GMT
		// only in the constructor, so until a TimeUtils object exists it formats in the default
		// zone.
		GMTTimeFormatter2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.getDefault());
		LogTimeFormatter = new SimpleDateFormat("dd-MM' 'HH:mm:ss.SSS", Locale.getDefault());
	}
	
	/**
	 * Changes static formatters, so creating any instance resets both of them to GMT for every
	 * caller.
	 */
	public TimeUtils(){
		GMTTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		GMTTimeFormatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	

	/**
	 * Valid only if parsing succeeds and the text has exactly 20 characters: 4 year digits, five
	 * 2-digit fields, 5 separators and the trailing Z. The length check is needed because parse
	 * ignores text after a match and accepts single-digit fields.
	 */
	public static boolean isGMTTimeFormat(String strGMTTime){
		boolean isValid = true;
		try{

			GMTTimeFormatter.parse(strGMTTime);

		}catch(ParseException e){

			isValid=false;

		}
		if(strGMTTime.length()!=20){
			isValid=false;
		}

		return isValid;
		
	}
	
	/**
	 * 
	 * @param strGMTTime
	 * @return the milliseconds in longtype
	 */
	public static long getGMTTime(String strGMTTime){
		// Returns 0 when the text can't be parsed. Empty text only logs the message, not a stack
		// trace.
		long millisecond=0;
		try {
			Date date=GMTTimeFormatter.parse(strGMTTime);
			millisecond=date.getTime();
		} catch (ParseException e) {
			if(strGMTTime.length()>0){
				e.printStackTrace();
			}
			else{
				System.err.println(e.getMessage());
			}
		}
		return millisecond;
	}
	
	/**
	 * Unlike getGMTTime, the offset is read from the text, so the formatter's zone does not change
	 * the result.
	 */
	public static long getGMTTime2(String strGMTTime){
		long millisecond=0;
		try {
			Date date=GMTTimeFormatter2.parse(strGMTTime);
			millisecond=date.getTime();
		} catch (ParseException e) {
			if(strGMTTime.length()>0){
				e.printStackTrace();
			}
			else{
				System.err.println(e.getMessage());
			}
		}
		return millisecond;
	}
	
	
	
	/**
	 * The offset written is that of GMTTimeFormatter2's current zone. Any failure gives an empty
	 * string.
	 */
	public static String getTimeToRateCall(long time ){
		String result="";
		
		try{
			Date d= new Date(time);
			result=GMTTimeFormatter2.format(d);
		}catch (Exception e){
			
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param strLocalTime
	 * @return the milliseconds in longtype
	 */
	public static long getLocalTime(String strLocalTime){
		long millisecond=0;
		try {
			LocalTimeFormatter.setTimeZone(TimeZone.getDefault());
			
		    Date date=LocalTimeFormatter.parse(strLocalTime);
																				
			millisecond=date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millisecond;
	}
	
	
	/**
	 * Input of 4 characters is read as MMdd, and longer input as yyyyMMdd. For example, 0315
	 * becomes 15/03, or 03/15 when the language is English; 8-digit input also gets the year. Null
	 * or unparseable input gives an empty string.
	 */
	public static String getBirtday(String date){
		String result="";
		if(date!=null){
			SimpleDateFormat formatter = new SimpleDateFormat("MMdd");
			Locale current = GalreRelApplication.appContext.getResources().getConfiguration().locale;
			SimpleDateFormat format = new SimpleDateFormat("dd/MM");
            if(current.getLanguage().equals(Locale.ENGLISH.getLanguage())){
            	format = new SimpleDateFormat("MM/dd");
            }
            if(date.length()>4){
            	formatter = new SimpleDateFormat("yyyyMMdd");
            	format = new SimpleDateFormat("dd/MM/yyyy");
            	if(current.getLanguage().equals(Locale.ENGLISH.getLanguage())){
                	format = new SimpleDateFormat("MM/dd/yyyy");
                }
            }
			
			try {
				long d=formatter.parse(date).getTime();
				 
				result=format.format(new  Date(d));
			} catch (ParseException e) {
				
			}
		}
		return result;
	}
	
	
	/**
	 * 
	 * @param strGMTTime
	 * @return the local time as a string
	 */
	public static String getLocalTimeString(String strGMTTime){
		String strLocalTime=null;
		try {
			GMTTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date=GMTTimeFormatter.parse(strGMTTime);
			LocalTimeFormatter.setTimeZone(TimeZone.getDefault());
			strLocalTime=LocalTimeFormatter.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return strLocalTime;
	}
	
	
	
	/**
	 * 
	 * @param timeZone
	 * @return the current time in the given GMT offset, in short format
	 */
	public static String getContactHour(String timeZone){
		
		DateFormat df  = DateFormat.getTimeInstance(DateFormat.SHORT);
		
	    // The argument is appended to GMT, so +02:00 becomes GMT+02:00. An id that TimeZone cannot
	    // read falls back to plain GMT.
	    df.setTimeZone(TimeZone.getTimeZone("GMT".concat(timeZone)));
	    
	    return df.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * 
	 * @param strGMTTime
	 * @return the milliseconds in longtype
	 */
	public static long getLocalTimeFromGMT(String strGMTTime){
		// Parses the GMT text, formats it as local time and parses that text again. It returns 0
		// on failure.
		long value=0;
		try {
			GMTTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date=GMTTimeFormatter.parse(strGMTTime);
			LocalTimeFormatter.setTimeZone(TimeZone.getDefault());
			String strLocalTime=LocalTimeFormatter.format(date);
			value=LocalTimeFormatter.parse(strLocalTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	
	/**
	 * 
	 * @param strGMTTime
	 * @return the milliseconds in longtype
	 */
	public static long getLocalTimeFromGMT_ONLY_FOR_CLIENT_CACHE(String strGMTTime){
		long value=0;
		try {
			// Same as above, but the input pattern has no seconds, so text ends in hours, minutes
			// and Z.
			SimpleDateFormat GMTTimeFormatterX = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
			GMTTimeFormatterX.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date=GMTTimeFormatterX.parse(strGMTTime);
			LocalTimeFormatter.setTimeZone(TimeZone.getDefault());
			String strLocalTime=LocalTimeFormatter.format(date);
			value=LocalTimeFormatter.parse(strLocalTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	
	/**
	 * 
	 * @param millisecond
	 * @return the local time as a string
	 */
	public static String getLocalTimeString(long millisecond){
		LocalTimeFormatter.setTimeZone(TimeZone.getDefault());
		// DateFormat.format accepts the boxed long as a Number and reads it as milliseconds.
		String strLocalTime=LocalTimeFormatter.format(millisecond);									
				
		return strLocalTime;
		
	}
	
	
	/**
	 * 
	 * @param millisecond
	 * @return the string GMT time
	 */
	public static String getGMTTimeString(long millisecond){
	    		    		
    	Calendar cal = Calendar.getInstance();
    	// Uses the offset in force at the current time, not at the given instant.
    	int zoneOffsetTime = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);    	    	
    	// Shifting by the offset and then formatting in the default zone prints the GMT clock
    	// time. For example, at an offset of 7,200,000 ms, an instant that reads 14:00 locally is
    	// written as 12:00.
    	long millisecondsUTC = millisecond - zoneOffsetTime;    	
    	// Formats with the shared GMTTimeFormatter in the default zone, then sets it back to GMT
    	// for getGMTTime and isGMTTimeFormat, which parse with whatever zone it holds.
    	GMTTimeFormatter.setTimeZone(TimeZone.getDefault());
    	String strGMTTime= GMTTimeFormatter.format(millisecondsUTC);
    	GMTTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return strGMTTime;
		
	}
	
	/**
	 * Treats the value as a duration. For example, 3,725,000 ms is 3725 s and 1 hour, so it prints
	 * 1:02:05; under an hour the pattern is mm:ss. The GMT zone keeps the local offset from being
	 * added.
	 */
	public static String getTimeString( long millisecond  ) {
		
	    int totalSeconds = (int)millisecond / 1000;
	    int hours = totalSeconds / 3600;
	    
	    String formatStr = "mm:ss";
	    if ( hours != 0 )
	    	formatStr = "h:mm:ss";

	    SimpleDateFormat format = new SimpleDateFormat(formatStr, Locale.getDefault());
	    format.setTimeZone(TimeZone.getTimeZone("GMT"));
	    
	    return format.format(new Date(millisecond));
	    
	    
	}
	
	/** Convert milliseconds to string like: 2:35  (=2min, 35sec) */
	public static String formatMinutes(long time) {
	    // 155,000 ms gives "2:35 ", including the trailing space in the pattern.
	    SimpleDateFormat minutesFormat = new SimpleDateFormat("m:ss ", Locale.getDefault());
	    minutesFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	    return minutesFormat.format(new Date(time));
	}
	
	/**
	 * Return the given date like this: MM-dd-yyyy  hh:mm a
	 * @param date
	 * @return
	 */
	public static String getDateCallFormat(final long date){
		// Uses the default zone and locale, with two spaces between date and time.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy  hh:mm a");
		return  format.format(new Date(date));
	
	}
	
	public static String hourFormatter(final long milliseconds) {
		String result = new SimpleDateFormat("hh:mm aa",Locale.getDefault()).format(new Date(milliseconds));
		
		return result;		
	}
	
	/**
	 * Return the given date like this: MONTH YEAR
	 * @param milliseconds
	 * @return
	 */
	public static CharSequence getMonthYear(long milliseconds) {
		return android.text.format.DateFormat.format("MMMM yyyy", new Date(milliseconds));
	}
	
	/**
	 * Say if the given date is today or not.
	 * @param milliseconds
	 * @return true if today
	 */
	public static boolean isToday(long milliseconds) {
		boolean result=false;
		result=DateUtils.isToday(milliseconds); 

		return result;
	}
	
	/**
	 * The name of the day of the week of the given date.
	 * @param milliseconds
	 * @return
	 */
	public static CharSequence getDayOfWeek(long milliseconds) {
		return android.text.format.DateFormat.format("EEEE", new Date(milliseconds));
	}
	
	/**
	 * Whole days first: any nonzero day difference prints the date as dd/MM/yy. Otherwise hours,
	 * then minutes. For example, 5,400,000 ms ago is 0 days and 1 hour, giving the singular hour
	 * string. 30 s ago gives 0 with the minutes string. A time of 0 gives an empty string.
	 */
	public static String timeFromNow(long lastTime) {
		String result="";
		if (lastTime != 0){
			Date d1 = new Date(lastTime);
			Date d2 = new Date(System.currentTimeMillis());
			
			//in milliseconds
			try{
				long diff = d2.getTime() - d1.getTime();
				
				long diffDays = diff / (24 * 60 * 60 * 1000);
				if(diffDays != 0 ){
					SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
					result = f.format(d1);
				}else {
					
					long diffHours = diff / (60 * 60 * 1000) % 24;
					if(diffHours != 0){
						if (diffHours==1){
							result = diffHours + " " + GalreRelApplication.appContext.getString(R.string.friends_list_item_hour_ago);
						}else{
							result = diffHours + " " + GalreRelApplication.appContext.getString(R.string.friends_list_item_hours_ago);
							
						}
					}
					else {
					
						long diffMinutes = diff / (60 * 1000) % 60;
						if (diffMinutes== 1){
							result = diffMinutes + " " + GalreRelApplication.appContext.getString(R.string.friends_list_item_minute_ago);
						}else{
							result = diffMinutes + " " + GalreRelApplication.appContext.getString(R.string.friends_list_item_minutes_ago);
						}
					}
				}
				
		        
			}catch (Exception e){
				e.printStackTrace();
			}
				
		}
			
		return result;
	}
	
	
	/**
	 * Older than a day and not today: a weekday name under 7 days, otherwise dd/MM/yy. Otherwise 0
	 * hours and at most 2 minutes gives the just-now string, for example 150 s ago. Anything
	 * later, such as 3 minutes ago or yesterday evening within 24 hours, gives the clock time.
	 */
	public static String timeFromNowForChat(long lastTime) {
		
		String result="";
		
		if (lastTime != 0){
			Date d1 = new Date(lastTime);
			Date d2 = new Date(System.currentTimeMillis());
			
			//in milliseconds
			try{
				long diff = d2.getTime() - d1.getTime();
				
				long diffDays = diff / (24 * 60 * 60 * 1000);
				if(diffDays != 0 && !isToday(lastTime)){
					if(diffDays < 7 ){
						result = getDayOfWeek(lastTime).toString();
					}			
					else{
						SimpleDateFormat f = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
						result = f.format(d1);
					}
				}else {  
					
					long diffHours = diff / (60 * 60 * 1000) % 24;
				
					long diffMinutes = diff / (60 * 1000) % 60;
					
					if (diffHours<=0 && diffMinutes<= 2)
					{
						result =GalreRelApplication.appContext.getString(R.string.chat_just_now);// "just now"; 
					}
					else{
						result= hourFormatter(lastTime);
					}
				}
				
		        
			}catch (Exception e){
				e.printStackTrace();
			}
				
		}
			
		return result;
	}
	
	/**
	 * False only when the date lies in the future. A date equal to now counts as updatable.
	 */
	public static boolean isUpdatable(long date){
		 boolean result=true;
		 
		 Date d1 = new Date(date);
		 Date d2 = new Date();
		 
		 if(d2.before(d1)){
			 result=false;
		 }
		 
		 return result;
	}
	
	/**
	 * Today as a number whose digits read year, month, day. It is 0 if parsing fails.
	 */
	public static long getLongForToDay(){
		SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd",Locale.US);		
		String datf = d.format(  new Date( System.currentTimeMillis() ));
		
		long n=0;
		try{
			n=Long.parseLong(datf);
		}catch(Exception ex){
			
		}		
		return n;		
	}
	
	public static  String getTimeForChatMessages(long date){
		String string ;
		try{
		if(isToday(date)){
			string=GalreRelApplication.appContext.getString(R.string.generic_text_today);
			
		}else {
			Date d1=new Date(date);
			Calendar now = Calendar.getInstance();
									
			// Only the hour is reset. Minutes, seconds and milliseconds stay at the current
			// values, so the reference point is within the first hour of today.
			now.set(Calendar.HOUR_OF_DAY, 0);
						
			long diff= now.getTimeInMillis()-d1.getTime();
			
			float diffDays = diff / (float)(24 * 60 * 60 * 1000);
			
			// A fraction up to 1 day before that reference counts as yesterday. Anything older
			// prints the full month name, day and year with a capital first letter.
			if(diffDays<=1){
				string= GalreRelApplication.appContext.getString(R.string.generic_text_yesterday);
			}else{
				Date d = new Date(date);
				SimpleDateFormat sdf=new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
				
				string= StringUtils.capitalizeFirstLetter(sdf.format(d));
			}
		}
		}catch(Exception ex){
			ex.printStackTrace();
			// Any failure falls back to the today label.
			string=GalreRelApplication.appContext.getString(R.string.generic_text_today);
		}
		
		return string;
		
	}
	
	
	/**
	 *Return the string form the date to send when launch events in format "yyyyMMdd"
	 * @return
	 */
	public static String getDateForTrackingInfo(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		return formatter.format(new Date());
	
	}
	
	public static String getLogTime(){
		return LogTimeFormatter.format(new Date());
	}
	/**
	 * The date is parsed, formatted again and compared with the input. This rejects values that
	 * lenient parsing rolls over, such as month 13, and forms without zero padding.
	 */
	public static boolean validateBirthdayFormat(String date){
		boolean result = false;
		  
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		    
		
		    try {
		    	Date testDate = sdf.parse(date);
		        if(sdf.format(testDate).equals(date)){
		        	result = true;        	
		           }

		        }

		     catch (ParseException e) 

		     {
		    	 
		     }
		  return result;
		
	}
	
}
