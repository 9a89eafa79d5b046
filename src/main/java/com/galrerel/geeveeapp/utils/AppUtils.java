/*
 * Static helpers built on the package manager, intents, preferences and resources. They check
 * whether packages are installed or can be launched, steer a call intent to the system phone app,
 * build a share chooser that leaves out this app, copy a bundled rates database into place once,
 * and compare the installed version name with a stored market version. The invitation counter
 * methods read and write a count in Settings preferences only while isInvitationsEnable returns
 * true; because it returns false, each of them returns true without touching the count. Several
 * helpers use GalreRelApplication.appContext, so that context must be set before they are called.
 */
package com.galrerel.geeveeapp.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Stack;

public class AppUtils {
	public static final String GV_INROW_PACKAGE_NAME = "com.galrerel.games.connect4";
    public static final String GV_GAMMON_PACKAGE_NAME = "com.galrerel.games.backgammon";	
    public static final String GV_NUMBERS_PACKAGE_NAME = "com.galrerel.geeveenumbers";	

    /**
     * Returns true when getPackageInfo finds the package; only NameNotFoundException is turned
     * into false.
     */
    public static boolean packageExists(String pkgname){    	
    	PackageManager pm = GalreRelApplication.appContext.getPackageManager();
    	boolean b = false;
		try {
			pm.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES);
			b = true;
		} catch (PackageManager.NameNotFoundException e) {
			b = false;
		}
		return b;
    }
    
	
    /**
     * If a resolved activity belongs to com.android.phone or com.android.server.telecom (compared
     * case-insensitively), the intent is pinned to that activity's class. Otherwise it goes back
     * without a component, and the system resolves it when it is started.
     */
    public static Intent getDefaultDialerComponent(Uri dialqueryUri) {        	
    	Intent i = new Intent();  
    	i.setAction(Intent.ACTION_CALL);  
    	i.setData(dialqueryUri);
    	
    	PackageManager pm = GalreRelApplication.appContext.getPackageManager();
    	List<ResolveInfo> list = pm.queryIntentActivities(i, 0 );
    	String pkgnam;
    	String classnam;
    	for(ResolveInfo info : list)
    	{
    		pkgnam = info.activityInfo.packageName;
    		Logger.d("Dialer Intent Localized", "Package name: "+ pkgnam);
    		// Only the first match is taken, in the order that queryIntentActivities returned.
    		if( pkgnam.toLowerCase().equals("com.android.phone") || pkgnam.toLowerCase().equals("com.android.server.telecom") )
    		{
    			classnam = info.activityInfo.name;
    			i.setClassName(pkgnam, classnam);
    			break;//stop after first instance
    		}
    	}    	    	
    	return i;
    }
    
	/**
	 * Returns false when Play services reports anything other than SUCCESS or the check throws;
	 * only after that passes is the device's GL ES version checked.
	 */
	public static boolean detectGL20SupportAndGoogleMaps_V2( final Context context ) {
	    try{            
	    	int resultCode =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    	if (resultCode != ConnectionResult.SUCCESS ) {
	            return false;
	        }
	    }catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    	return false;
	    }
	        
	    ActivityManager activityManager = ( ActivityManager )context.getSystemService( Context.ACTIVITY_SERVICE );
	    
	    ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	    // OpenGL ES 2.0 or newer
	    return (configurationInfo.reqGlEsVersion >= 0x20000);
	}
	
	/**
	 * Scans every installed application for an exact package-name match and keeps its launch
	 * intent. A true result means a launch intent was found, so an installed package with no
	 * launchable activity counts as absent. With startApp set, the method starts the app if found
	 * and otherwise opens the store page for appPackage; no FLAG_ACTIVITY_NEW_TASK is added here,
	 * unlike in openGlooglePlay.
	 */
	public static boolean checkForInstalledApplication(Context context, String appPackage, boolean startApp) {
		Intent toStart = null;
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> ai = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (int i = 0; i < ai.size(); i++) {
			ApplicationInfo curr = ai.get(i);
			if (curr.packageName.equals(appPackage)){
				toStart = pm.getLaunchIntentForPackage(curr.packageName);
			}
		}
		
		if(toStart != null){
			if(startApp){
				context.startActivity(toStart);
			}
			return true;
		}
		else{
			if(startApp){
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
			}
			return false;
		}

	}
	
	/**
	 * Copies the bundled asset only when the file is missing; an existing file is never replaced.
	 * An IOException is printed and the copy abandoned. A file left behind by a partial copy is
	 * deleted so a later call copies again.
	 */
	public static void copyRatesDbToSystem(Context context){
		// The destination is a fixed absolute path. If its databases directory does not exist yet,
		// FileOutputStream throws FileNotFoundException, the catch below handles it, and nothing
		// is copied on this call.
		final String path = "/data/data/com.galrerel.geeveeapp/databases/rates.db";
		boolean db_exists = (new File(path)).exists();
		if(!db_exists){
			
			Logger.d("started copy db..");
			try {
				InputStream is = context.getAssets().open("call_rates.sqlite");
				OutputStream os = new FileOutputStream(path);
				byte[] buffer = new byte[1024];
				int length;
				// read returns -1 at the end of the asset, which ends the loop.
				while ((length = is.read(buffer)) > 0){
					os.write(buffer, 0, length);
				}

				os.flush();
				os.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				new File(path).delete();
			}
			Logger.d("end copy db..");
		}
	}
	
	/**
	 * True while invitations are disabled. When they are enabled, the result is false once the
	 * stored count reaches getInvitationsAmount: a count of 10 gives false and 9 gives true.
	 */
	public static boolean hasInvitationsAvailable(){
		boolean result = true;
		if(isInvitationsEnable()){
			int c = Settings.getAppPrefs().getInvitationCounts();
			if(c >= getInvitationsAmount()){
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * When enabled, raises the stored count by one and returns true only if it was below 10; at 10
	 * the count stays as it is and false is returned.
	 */
	public static boolean increaseInvitation(){
		boolean result = true;
		if(isInvitationsEnable()){
			int c = Settings.getAppPrefs().getInvitationCounts();
			if(c < getInvitationsAmount()){
				c++;
				Settings.getAppPrefs().setInvitationCounts(c);
			}
			else{
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * When enabled, lowers the count only while it is above zero; at 0 it stays at 0 and false is
	 * returned, so the count never goes negative.
	 */
	public static boolean decreaseInvitation(){
		boolean result = true;
		if(isInvitationsEnable()){
			int c = Settings.getAppPrefs().getInvitationCounts();
			if(c > 0){
				c--;
				Settings.getAppPrefs().setInvitationCounts(c);
			}
			else{
				result = false;
			}
		}
		return result;
	}
	
	public static int getInvitationsAmount(){
		return 10;
	}
	
	private static boolean isInvitationsEnable(){
		return false;
	}
	
	/**
	 * Collects one copy of source per activity outside this package, each pinned by setPackage.
	 * The first becomes the chooser target and the rest go in as EXTRA_INITIAL_INTENTS, which the
	 * chooser lists ahead of its own matches.
	 */
	public static Intent createSpecificChooserIntentWithoutGalreRel(Context context, Intent source, CharSequence chooserTitle) {
		Intent intent;
	    Stack<Intent> intents = new Stack<Intent>();
	    List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(source, 0);

	    for (ResolveInfo ri : activities) {
	    	if (!ri.activityInfo.packageName.equals(context.getPackageName())) {
	            final Intent target = new Intent(source);
	            target.setPackage(ri.activityInfo.packageName);
	            intents.add(target);
	        }
	    }

	    if (!intents.isEmpty()) {
	    	// Stack extends Vector, so remove(0) takes the first intent added, not the top of the
	    	// stack; the rest keep the query order.
	    	intent = Intent.createChooser(intents.remove(0), chooserTitle);	    	
	    	intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
	    }else{
	        // Reached when only this app handles source; the plain chooser over source is not
	        // filtered.
	        intent = Intent.createChooser(source, chooserTitle);
	    }    
	    return intent;
	}
	
	/**
	 * Opens this app's store listing through the market scheme and falls back to the web URL when
	 * no activity handles that scheme. NEW_TASK is needed because the application context, not an
	 * activity, starts it.
	 */
	public static void openGlooglePlay(){
	
	final String appPackageName = GalreRelApplication.appContext.getPackageName();
	try {
	    GalreRelApplication.appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	} catch (ActivityNotFoundException anfe) {
	    GalreRelApplication.appContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	}
	
	/**
	 * Builds a resource name from "flag_" plus the lower-cased code, so "DE" gives flag_de.
	 * getIdentifier returns 0 when no such drawable exists, and flag_us is used instead; isocode
	 * must not be null.
	 */
	public static int getFlagDrawableId(Context context, String isocode){
		int ret;
		Resources rr = context.getResources();
		ret = rr.getIdentifier(new StringBuilder().append("flag_").append(isocode.toLowerCase()).toString(), "drawable", context.getPackageName());
		if(ret == 0){
			ret = R.drawable.flag_us;
		}
		return ret;
	}
	
	/**
	 * For each signing certificate of the package, logs its SHA-1 digest in Base64; a missing
	 * package or algorithm is ignored without output.
	 */
	public static void printDebugHash(Context context){
		PackageInfo info;
		
		try {
			info = context.getPackageManager().getPackageInfo("com.galrerel.geeveeapp", PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md;
		        md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        String KeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Logger.i("KeyHash:" , KeyHash);
		    }
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		}
	}
	
	/**
	 * False when either version is empty or the lookup failed. The versions are compared part by
	 * part between the dots, numerically where both parts are digits, so "1.10" is newer than
	 * "1.9"; a missing part counts as "0".
	 */
	public static boolean isUpdateNeeded(Context context){
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		
		boolean result = false;
		if(!TextUtils.isEmpty(Settings.getAppPrefs().getMarketVersion()) && !TextUtils.isEmpty(versionName)){
			String[] market = Settings.getAppPrefs().getMarketVersion().split("\\.");
			String[] installed = versionName.split("\\.");
			int res = 0;
			// The loop stops at the first part that differs. For market "2.0.1" against installed
			// "2.0", parts 0 and 1 are equal, the missing third part becomes "0", and 1 > 0 means
			// an update is needed. BigInteger keeps long digit runs from overflowing, and any part
			// that is not all digits is compared as a string.
			for (int i = 0; res == 0 && i < Math.max(market.length, installed.length); i++) {
				String m = i < market.length ? market[i] : "0";
				String v = i < installed.length ? installed[i] : "0";
				res = m.matches("\\d+") && v.matches("\\d+") ? new BigInteger(m).compareTo(new BigInteger(v)) : m.compareTo(v);
			}
			if(res > 0){
				result = true;
			}
		}
		
		return result;
	}
	
	public static void notifyApplicationBlocked(){
		if(Settings.getAppPrefs().isAppBlocked()){	
		}
	}
	
	/**
	 * True when any one of A2DP, SCO or wired-headset routing reports on.
	 */
	public static boolean isHeadsetConnected(AudioManager mAudiomanager){
		return mAudiomanager.isBluetoothA2dpOn() || mAudiomanager.isBluetoothScoOn() || mAudiomanager.isWiredHeadsetOn();
	}
	
}
