/*
 * Persists the app's settings and cached state in one private SharedPreferences file, split into
 * three inner groups for dialpad/calling, chat and app-wide data, which callers reach through
 * static getters. Each group is a non-static inner instance bound to the single Settings object,
 * and all of them read and write the same static preferences handle, so their keys share one
 * namespace and deleteAll wipes every group at once. Each setter writes one key and calls commit,
 * which writes synchronously before returning; each getter reads one key and returns a hard-coded
 * default when the key is absent. The two directory getters in AppPrefs differ: on first call they
 * compute a path, store it, and return the stored value from then on.
 */
package com.galrerel.geeveeapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.galrerel.geeveeapp.GalreRelApplication;

/**
 * Holds no instance state of its own; its one instance exists only to be the enclosing object for
 * the three inner group instances created below.
 */
public final class  Settings {
	/**
	 * Names the preferences file. Changing this string opens a different, empty file, so every
	 * getter would return its default until values are written again.
	 */
	private static final String PREFS_NAME = "GalreRelPrefs";
	/**
	 * Must be assigned before the three group fields that follow, because static fields initialize
	 * in textual order and each group is constructed with this instance as its enclosing object;
	 * moving it lower would make those constructions throw NullPointerException.
	 */
	private static Settings _settings = new Settings();
	/**
	 * The qualified-new syntax creates an inner instance tied to _settings; the groups keep no
	 * fields of their own and route everything through m_settingPrefs, so one instance per group
	 * is all the class needs.
	 */
	private static ChatPrefs _chatprefs  = _settings.new ChatPrefs();
	private static DialpadPrefs _dialpadPrefs = _settings.new DialpadPrefs();
	private static AppPrefs _appPrefs = _settings.new AppPrefs();
	/**
	 * This is initialized last, which works because the groups read it only inside their methods,
	 * never in their constructors. It reads GalreRelApplication.appContext when Settings is first
	 * touched, so that context must already be assigned. If this initializer throws, the class
	 * fails to initialize and every later use of Settings in the process fails too.
	 */
	private static SharedPreferences m_settingPrefs = GalreRelApplication.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

	/**
	 * _settings is assigned during class initialization, which completes before any static method
	 * runs, so this returns that same instance every call.
	 */
	public static Settings getInstance() {
		if (_settings == null) {
			_settings = new Settings();
		}
		return _settings;
	}
	
	/**
	 * Each group getter returns the same object on every call, so callers may keep the reference;
	 * the object holds no data and always reads the current stored values.
	 */
	public static DialpadPrefs getDialpadPrefs() {
        return _dialpadPrefs;
    }
	
	public static ChatPrefs getChatPrefs() {
        return _chatprefs;
    }	
	
	public static AppPrefs getAppPrefs() {
        return _appPrefs;
    }	
	
	/**
	 * Removes every key in the file, across all three groups, and commits synchronously;
	 * afterwards each getter returns its default, and the two cached directory paths in AppPrefs
	 * are recomputed on their next call.
	 */
	public static void deleteAll() {
		m_settingPrefs.edit().clear().commit();
	}
	
	/**
	 * Groups calling-related flags, call modes, the balance and the numbers and countries chosen
	 * in the dialer; every method maps to exactly one key in the shared file.
	 */
	public class DialpadPrefs {
		//prefs
	   	private final static String PREF_KEY_SHOWDIALOG_INFO_DIAL = "PREF_KEY_SHOWDIALOG_INFO_DIAL";

		/**
		 * Writes through commit, which blocks the calling thread until the file is written; the
		 * boolean result of commit is discarded, so a failed write goes unnoticed here.
		 */
		public void setShowdialogInfoDial(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_SHOWDIALOG_INFO_DIAL, enable).commit();
		}
		
		/**
		 * Defaults to true, so the dialog counts as enabled until something explicitly stores
		 * false.
		 */
		public boolean getShowdialogInfoDial() {
			return m_settingPrefs.getBoolean(PREF_KEY_SHOWDIALOG_INFO_DIAL, true);
		}
		
		/**
		 * The stored key is the string value, not the constant's name; renaming a constant is
		 * harmless, but changing its string makes values saved under the old string unreachable.
		 */
		private final static String PREF_KEY_SHOWDIALOG_INFO_DIRECTCALL = "PREF_KEY_SHOWDIALOG_INFO_DIRECTCALL";
		private final static String PREF_KEY_SHOWDIALOG_INFO_FIRST_DIRECTCALL = "PREF_KEY_SHOWDIALOG_INFO_FIRST_DIRECTCALL";
		
		public void setShowdialogInfoDirectCall(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_SHOWDIALOG_INFO_DIRECTCALL, enable).commit();
		}
		
		public boolean getShowdialogInfoDirectCall() {
			return m_settingPrefs.getBoolean(PREF_KEY_SHOWDIALOG_INFO_DIRECTCALL, true);
		}
		
		/**
		 * Uses its own key, independent of the direct-call flag above; setting one never changes
		 * the other.
		 */
		public void setShowdialogInfoFirstDirectCall(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_SHOWDIALOG_INFO_FIRST_DIRECTCALL, enable).commit();
		}
		
		public boolean getShowdialogInfoFirstDirectCall() {
			return m_settingPrefs.getBoolean(PREF_KEY_SHOWDIALOG_INFO_FIRST_DIRECTCALL, true);
		}
		
		private final static String PREF_KEY_SHOWDIALOG_INFO_CALLBACK = "PREF_KEY_SHOWDIALOG_INFO_CALLBACK";
		
		/**
		 * Reads the same key the setter below writes; both defaults here are true.
		 */
		public boolean getShowdialogInfoCallBack(){
			return m_settingPrefs.getBoolean(PREF_KEY_SHOWDIALOG_INFO_CALLBACK, true);
		}
		
		public void setShowdialogInfoCallBack(boolean enable){
			m_settingPrefs.edit().putBoolean(PREF_KEY_SHOWDIALOG_INFO_CALLBACK, enable).commit();
		}
		
		/**
		 * The auto and manual-direct modes are stored under separate keys and both default to
		 * true; these setters do not touch each other, so nothing in this class keeps the two
		 * mutually exclusive.
		 */
		private final static String PREF_KEY_MODE_AUTO = "PREF_KEY_MODE_AUTO";
		public void setPrefKeyModeAuto(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_MODE_AUTO, enable).commit();
		}
		
		public boolean getPrefKeyModeAuto() {
			return m_settingPrefs.getBoolean(PREF_KEY_MODE_AUTO, true);
		}
		
		private final static String PREF_KEY_MODE_MANUAL_DIRECT = "PREF_KEY_MODE_MANUAL_DIRECT";
		public void setPrefKeyModeManualDirect(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_MODE_MANUAL_DIRECT, enable).commit();
		}
		
		public boolean getPrefKeyModeManualDirect() {
			return m_settingPrefs.getBoolean(PREF_KEY_MODE_MANUAL_DIRECT, true);
		}
		
		/**
		 * Here the stored string lacks the PREF_KEY_ prefix that the constant's name carries;
		 * stored data is found by the string, so it must stay as written.
		 */
		private final static String PREF_KEY_SHOWDIALOG_CALLBACK_DIAL = "SHOWDIALOG_CALLBACK_DIAL";
		public void setShowdialogCallbackDial(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_SHOWDIALOG_CALLBACK_DIAL, enable).commit();
		}
		
		public boolean getShowdialogCallbackDial() {
			return m_settingPrefs.getBoolean(PREF_KEY_SHOWDIALOG_CALLBACK_DIAL, true);
		}
		
		//app data
		private final static String PREF_KEY_APP_BALANCE = "BALANCE";
		/**
		 * Stored with float precision, so a value such as 1234567.89 comes back as about
		 * 1234567.9, because floats near a million are spaced 0.125 apart.
		 */
		public void setBalance(float balance) {
			m_settingPrefs.edit().putFloat(PREF_KEY_APP_BALANCE, balance).commit();
		}
		
		public float getBalance() {
			// Returns 0 both for a stored zero balance and for a key that was never written;
			// callers cannot tell the two apart from this value.
			return m_settingPrefs.getFloat(PREF_KEY_APP_BALANCE, 0);		
		}
		
		private final static String DIRECT_TUTORIAL_SHOWN = "DIRECT_TUTORIAL_SHOWN";
		/**
		 * Tutorial flags default to false, so the tutorial is treated as not yet shown until this
		 * setter stores true.
		 */
		public void setDirectTutorialShown(boolean shown) {
			m_settingPrefs.edit().putBoolean(DIRECT_TUTORIAL_SHOWN, shown).commit();		
		}
		
		public boolean getDirectTutorialShown() {
			return m_settingPrefs.getBoolean(DIRECT_TUTORIAL_SHOWN, false);
		}
		
		private final static String CALLBACK_TUTORIAL_SHOWN = "CALLBACK_TUTORIAL_SHOWN";
		public void setCallBackTutorialShown(boolean shown) {
			m_settingPrefs.edit().putBoolean(CALLBACK_TUTORIAL_SHOWN, shown).commit();		
		}
		
		public boolean getCallBackTutorialShown() {
			return m_settingPrefs.getBoolean(CALLBACK_TUTORIAL_SHOWN, false);
			  
		}
		
		/**
		 * Permission and enablement of direct calls are two separate keys, each defaulting to
		 * true; this class never derives one from the other.
		 */
		private final static String PREF_KEY_DIRECTCALL_PERMITTED = "DIRECTCALL_PERMITTED";
		public void setDirectCallPermitted(boolean isPermitted) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_DIRECTCALL_PERMITTED, isPermitted).commit();
		}
		
		public boolean isDirectCallPermitted() {
			return m_settingPrefs.getBoolean(PREF_KEY_DIRECTCALL_PERMITTED, true);
		}
		
		private final static String PREF_KEY_DIRECTCALL_ENABLED = "DIRECTCALL_ENABLED";
		public void setDirectCallEnabled(boolean isEnabled) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_DIRECTCALL_ENABLED, isEnabled).commit();
		}
		
		public boolean isDirectCallEnabled() {
			return m_settingPrefs.getBoolean(PREF_KEY_DIRECTCALL_ENABLED, true);
		}
		
		/**
		 * VoIP, direct and callback enablement each have an independent key, all defaulting to
		 * true.
		 */
		private final static String PREF_KEY_VOIPCALL_ENABLED = "VOIPCALL_ENABLED";
		public void setVoipCallEnabled(boolean isEnabled) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_VOIPCALL_ENABLED, isEnabled).commit();
		}
		
		public boolean isVoipCallEnabled() {
			return m_settingPrefs.getBoolean(PREF_KEY_VOIPCALL_ENABLED, true);
		}
		
		
		private final static String PREF_KEY_CALLBACK_ENABLED = "CALLBACK_ENABLED";
		public void setCallbackEnabled(boolean isEnabled) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_CALLBACK_ENABLED, isEnabled).commit();
		}
		
		public boolean isCallbackEnabled() {
			return m_settingPrefs.getBoolean(PREF_KEY_CALLBACK_ENABLED, true);
		}
		
		private final static String PREF_KEY_LAST_CALL_OPTION = "LAST_CALL_OPTION";
		/**
		 * Stores the raw int; no range is checked, so any value written is returned unchanged by
		 * the getter below.
		 */
		public void setLastCallOption(int option) {
			m_settingPrefs.edit().putInt(PREF_KEY_LAST_CALL_OPTION, option).commit();
		}
		
		/**
		 * When no option has ever been stored, this returns 1 rather than 0.
		 */
		public int getLastCallOption() {
			return m_settingPrefs.getInt(PREF_KEY_LAST_CALL_OPTION, 1);
		}

		/**
		 * Defaults to false, so do-not-disturb is off until explicitly stored as true.
		 */
		private final static String DO_NOT_DISTURB = "DO_NOT_DISTURB";
		public void setDoNotDisturbEnabled(boolean doNotDisturb) {
			m_settingPrefs.edit().putBoolean(DO_NOT_DISTURB, doNotDisturb).commit();
		}
		
		public boolean isDoNotDisturbEnabled() {
			return m_settingPrefs.getBoolean(DO_NOT_DISTURB, false);
		}
		
		private final static String PREF_KEY_ACCESS_NUMBER = "PREF_KEY_ACCESS_NUMBER";
		/**
		 * Passing null to putString removes the key, as SharedPreferences.Editor documents, after
		 * which the getter returns its null default again.
		 */
		public void setDefaultAccessNumber(String accessnumber) {
			m_settingPrefs.edit().putString(PREF_KEY_ACCESS_NUMBER, accessnumber).commit();
		}
		
		public String getDefaultAccessNumber() {
			return m_settingPrefs.getString(PREF_KEY_ACCESS_NUMBER, null);
		}
		
		private final static String PREF_KEY_ISO_CODE = "PREF_KEY_ISO_CODE";
		/**
		 * Stored under the key PREF_KEY_ISO_CODE; the getter below returns null until a code is
		 * written.
		 */
		public void setFaultIsoCode(String isocode) {
			m_settingPrefs.edit().putString(PREF_KEY_ISO_CODE, isocode).commit();
		}
		
		public String getFaultIsoCode() {
			return m_settingPrefs.getString(PREF_KEY_ISO_CODE, null);
		}
		
		/**
		 * Four independent keys, a number and a country code for each of the to and at selections;
		 * the setters below write one key apiece, so the pairs are not updated together.
		 */
		private final static String PREF_KEY_NUMBER_CALL_TO_SELECTED = "PREF_KEY_NUMBER_CALL_TO_SELECTED";
		private final static String PREF_KEY_COUNTRY_CALL_TO_SELECTED = "PREF_KEY_COUNTRY_CALL_TO_SELECTED";
		
		private final static String PREF_KEY_NUMBER_CALL_AT_SELECTED = "PREF_KEY_NUMBER_CALL_AT_SELECTED";
		private final static String PREF_KEY_COUNTRY_CALL_AT_SELECTED = "PREF_KEY_COUNTRY_CALL_AT_SELECTED";
		
		/**
		 * Saving a number does not touch the matching country key; callers wanting both consistent
		 * must call both setters.
		 */
		public void setNumberCallToSelected(String number) {
			m_settingPrefs.edit().putString(PREF_KEY_NUMBER_CALL_TO_SELECTED, number).commit();
		}
		
		public String getNumberCallToSelected() {
			return m_settingPrefs.getString(PREF_KEY_NUMBER_CALL_TO_SELECTED, null);
		}
		
		public void setNumberCallAtSelected(String number) {
			m_settingPrefs.edit().putString(PREF_KEY_NUMBER_CALL_AT_SELECTED, number).commit();
		}
		
		public String getNumberCallAtSelected() {
			return m_settingPrefs.getString(PREF_KEY_NUMBER_CALL_AT_SELECTED, null);
		}
		
		public void setCountryIsoCodeCallToSelected(String isoCode) {
			m_settingPrefs.edit().putString(PREF_KEY_COUNTRY_CALL_TO_SELECTED, isoCode).commit();
		}
		
		public String getCountryIsoCodeCallToSelected() {
			return m_settingPrefs.getString(PREF_KEY_COUNTRY_CALL_TO_SELECTED, null);
		}
		
		public void setCountryIsoCodeCallAtSelected(String isoCode) {
			m_settingPrefs.edit().putString(PREF_KEY_COUNTRY_CALL_AT_SELECTED, isoCode).commit();
		}
		
		public String getCountryIsoCodeCallAtSelected() {
			return m_settingPrefs.getString(PREF_KEY_COUNTRY_CALL_AT_SELECTED, null);
		}
		
		
		/**
		 * Separate from the to and at country keys above; writing it leaves them unchanged.
		 */
		private final static String PREF_KEY_COUNTRY_SELECTED = "PREF_KEY_COUNTRY_SELECTED";
		/**
		 * @param isoCode the selected country ISO code to set
		 */
		public void setCountryIsoCodeSelected(String isoCode) {
			m_settingPrefs.edit().putString(PREF_KEY_COUNTRY_SELECTED, isoCode).commit();
		}
		/**
		 * @return the selected country ISO code
		 */
		public String getCountryIsoCodeSelected() {
			return m_settingPrefs.getString(PREF_KEY_COUNTRY_SELECTED, null);
		}
		
	}
	
	/**
	 * Groups chat options and session data such as automation flags, message time-to-live,
	 * receipts, presence and the last session's identifiers, all in the same shared file.
	 */
	public class ChatPrefs {
		//prefs
		private final static String PREF_KEY_AUTOMATION_STATUS = "CONTACT_AUTOMATION_STATUS";
		private final static String PREF_KEY_AUTOMATION_DIALOG = "CONTACT_AUTOMATION_DIALOG";
		private final static String PREF_KEY_AUTOMATION_LAST_SYNC = "CONTACT_AUTOMATION_LAST_SYNC";
		private final static String PREF_KEY_TIME_TO_LIVE = "TIME_TO_LIVE";
		/**
		 * The stored string does not match the constant's name; saved receipt settings are found
		 * only under this exact string.
		 */
		private final static String PREF_KEY_RECEIPT_ENABLED = "OJITO";
		private final static String PREF_KEY_XMPP_LAST_SESSION_DATE = "XMPP_LAST_SESSION_DATE";
		private final static String PREF_KEY_XMPP_SESSION_ID = "XMPP_SESSION_ID";
		private final static String PREF_KEY_XMPP_SESSION_EXPIRES = "XMPP_SESSION_EXPIRES";
		private final static String PREF_KEY_XMPP_LAST_STANZA_COUNT = "XMPP_LAST_STANZA_COUNT";
		private final static String PREF_KEY_SHOW_CONTACTS_TO_ADD = "SHOW_CONTACTS_TO_ADD";
	    private final static String PREF_KEY_PUSH_MESSAGE_PREVIEW = "PREF_KEY_PUSH_MESSAGE_PREVIEW";
	    private final static String PREF_KEY_PRIVACY_LOCATION = "PRIVACY_LOCATION";



	    private final static String PREF_KEY_SEND_PRESENCE = "SEND_PRESENCE";
	    
	    /**
	     * Automation status defaults to false, while the automation dialog flag below defaults to
	     * true.
	     */
	    public void setAutomationStatus(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_AUTOMATION_STATUS, enable).commit();
		}
		
		public boolean isAutomationEnabled() {
			return m_settingPrefs.getBoolean(PREF_KEY_AUTOMATION_STATUS, false);
		}
		
		public void setPushMessagePreview(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_PUSH_MESSAGE_PREVIEW, enable).commit();
		}
		
		public boolean isPushMessagePreviewEnabled() {
			return m_settingPrefs.getBoolean(PREF_KEY_PUSH_MESSAGE_PREVIEW, false);
		}
		
		public void setAutomationDialogEnabled(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_AUTOMATION_DIALOG, enable).commit();
		}
		
		public boolean isAutomationDialogEnabled() {
			return m_settingPrefs.getBoolean(PREF_KEY_AUTOMATION_DIALOG, true);
		}
		
		/**
		 * The parameter is a boxed Long, so passing null throws NullPointerException during
		 * unboxing before any value is written.
		 */
		public void setAutomationLastSync(Long date) {
			m_settingPrefs.edit().putLong(PREF_KEY_AUTOMATION_LAST_SYNC, date).commit();
		}
		
		/**
		 * getLong yields a primitive that is boxed into the returned Long; it is never null, and 0
		 * means never stored.
		 */
		public Long getAutomationLastSync() {
			return m_settingPrefs.getLong(PREF_KEY_AUTOMATION_LAST_SYNC, 0);
		}
		
		public void setTimeToLive(int ttl) {
			m_settingPrefs.edit().putInt(PREF_KEY_TIME_TO_LIVE, ttl).commit();  
		}
		
		public int getTimeToLive() {
			// Returns 5 when no time-to-live has been stored; the value's unit is not set by this
			// class.
			return m_settingPrefs.getInt(PREF_KEY_TIME_TO_LIVE, 5);
		}
		
		public void setReceiptEnabled(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_RECEIPT_ENABLED, enable).commit();
		}
		
		public boolean isReceiptEnabled() {
			return m_settingPrefs.getBoolean(PREF_KEY_RECEIPT_ENABLED, true);
		}
		
		/**
		 * Takes a primitive long, while its getter returns a boxed Long built from the stored
		 * value, defaulting to 0.
		 */
		public void setXMPPLastSessionDate(long date) {
			m_settingPrefs.edit().putLong(PREF_KEY_XMPP_LAST_SESSION_DATE, date).commit();
		}
		
		public Long getXMPPLastSessionDate() {
			return m_settingPrefs.getLong(PREF_KEY_XMPP_LAST_SESSION_DATE, 0);
			
		}
		
		/**
		 * A null id removes the key, so the getter then returns null as if no session was ever
		 * saved.
		 */
		public void setXMPPSessionId(String session_id) {
			m_settingPrefs.edit().putString(PREF_KEY_XMPP_SESSION_ID, session_id).commit();
		}
		
		public String getXMPPSessionId() {
			return m_settingPrefs.getString(PREF_KEY_XMPP_SESSION_ID, null);
		}
		
		/**
		 * Stores the int as given; the getter returns 0 when nothing has been stored.
		 */
		public void setXMPPSessionExpires(int expire) {
			m_settingPrefs.edit().putInt(PREF_KEY_XMPP_SESSION_EXPIRES, expire).commit();
		}
		
		public int getXMPPSessionEpires() {
			return m_settingPrefs.getInt(PREF_KEY_XMPP_SESSION_EXPIRES, 0);
		}
		
		public void setXMPPLastStanzaCount(int count) {
			m_settingPrefs.edit().putInt(PREF_KEY_XMPP_LAST_STANZA_COUNT, count).commit();
		}
		
		public int getXMPPLastStanzaCount() {
			// Defaults to -1 instead of 0, so a stored count of zero stays distinguishable from no
			// count at all.
			return m_settingPrefs.getInt(PREF_KEY_XMPP_LAST_STANZA_COUNT, -1);
		}
		
		public boolean getShowContactsToAdd(){
			return m_settingPrefs.getBoolean(PREF_KEY_SHOW_CONTACTS_TO_ADD, true);
		}
		
		public void setShowContactsToAdd(boolean show) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_SHOW_CONTACTS_TO_ADD, show).commit();
		}
		
		/**
		 * Presence sending defaults to true, and the contacts-to-add flag above also defaults to
		 * true.
		 */
		public boolean getSendPresence(){
			return m_settingPrefs.getBoolean(PREF_KEY_SEND_PRESENCE, true);
		}
		
		public void setSendPresence(boolean send) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_SEND_PRESENCE, send).commit();
		}
		
		/**
		 * Stored as an int with default 0; this class assigns no meaning to particular values.
		 */
		public int getPrivacyLocation(){
			return m_settingPrefs.getInt(PREF_KEY_PRIVACY_LOCATION, 0);
		}
		
		public void setPrivacyLocation(int privacy) {
			m_settingPrefs.edit().putInt(PREF_KEY_PRIVACY_LOCATION, privacy).commit();

		}
		

	}
	
	/**
	 * Groups app-wide state: first-run and tutorial flags, tokens and ids, pending payloads
	 * awaiting sending, timestamps, version strings and the cached storage directories.
	 */
	public class AppPrefs {
		/**
		 * Each constant's stored string is what identifies the data on disk, including the ones
		 * spelled SWOWN; correcting a string would make values saved under it unreadable.
		 */
		private final static String PREF_KEY_FIRST_RUN = "FIRST_RUN";
		private final static String PREF_KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
		private final static String PREF_KEY_ACCESS_TOKEN_EXPIRE_DATE = "ACCESS_TOKEN_EXPIRE_DATE";
		private final static String PREF_KEY_AUTOMATION_WAS_RUNNED = "PREF_KEY_AUTOMATION_WAS_RUNNED";
		private final static String PREF_KEY_ROSTER_WAS_RUNNED = "PREF_KEY_ROSTER_WAS_RUNNED";
		private final static String PREF_KEY_UID = "UID";
		private final static String PREF_KEY_BILLING_PENDING_TO_SEND = "PREF_KEY_BILLING_PENDING_TO_SEND";
		private final static String PREF_KEY_MUC_REQUEST_PENDING_TO_SEND = "MUC_REQUEST_PENDING_TO_SEND";
		private final static String PREF_KEY_EXCEPTION_PENDING_TO_SEND = "PREF_KEY_EXCEPTION_PENDING_TO_SEND";
		private final static String PREF_KEY_LAST_LOCATION_UPDATE = "PREF_KEY_LAST_LOCATION_UPDATE";
		private final static String PREF_KEY_ACCOUNT_BLOCKED = "PREF_KEY_ACCOUNT_BLOCKED";
		private final static String PREF_KEY_APP_BLOCKED = "PREF_KEY_APP_BLOCKED";
		private final static String PREF_KEY_BLOCKED_MESSAGE = "PREF_KEY_BLOCKED_MESSAGE";
		private final static String PREF_KEY_DEBUG_MODE = "PREF_KEY_DEBUG_MODE";
		private final static String PREF_KEY_DEBUG_CLIENT_ID = "PREF_KEY_DEBUG_CLIENT_ID";
		private final static String PREF_KEY_TELEPHONY_DATA = "PREF_KEY_TELEPHONY_DATA";
		private final static String PREF_KEY_MIN_VERSION = "PREF_KEY_MIN_VERSION";
		private final static String PREF_KEY_MARKET_VERSION = "PREF_KEY_MARKET_VERSION";
		private final static String PREF_KEY_COUNTRIES_TS = "PREF_KEY_COUNTRIES_TS";
		private final static String PREF_KEY_RATES_TS = "PREF_KEY_RATES_TS";
		private final static String PREF_KEY_ROSTER_TS = "PREF_KEY_ROSTER_TS";
		private final static String PREF_KEY_SHORTCUT_CREATED = "PREF_KEY_SHORTCUT_CREATED";
		private final static String PREF_KEY_WELCOME_MESSAGE_CHAT_SWOWN = "PREF_KEY_WELCOME_MESSAGE_CHAT_SWOWN";
		private final static String PREF_KEY_SYNC_WAS_RUNNED = "PREF_KEY_SYNC_WAS_RUNNED";
		private final static String PREF_KEY_LAST_KNOWN_COUNTRY_CODE = "LAST_KNOWN_COUNTRY_CODE";
		private final static String PREF_KEY_LAST_KNOWN_LOCATION = "PREF_KEY_LAST_KNOWN_LOCATION";
		private final static String PREF_KEY_LAST_CUSTOM_PROFILE_LOCATION = "PREF_KEY_LAST_CUSTOM_PROFILE_LOCATION";
		private final static String PREF_KEY_INSIDERS_CODE = "INSIDERS_CODE";
		private final static String PREF_KEY_LAST_SYNC = "PREF_KEY_LAST_SYNC";
		private final static String PREF_KEY_BIRTHDAY_SWOWN = "PREF_KEY_BIRTHDAY_SWOWN";
		private final static String PREF_KEY_LAST_NEWS_UPDATE = "LAST_NEWS_UPDATE";
		private final static String PREF_KEY_LEGACY_USER_SWOWN = "PREF_KEY_LEGACY_USER_SWOWN";
		private final static String PREF_KEY_SURFACING_STRATEGY_SWOWN = "PREF_KEY_SURFACING_STRATEGY_SWOWN";
		private final static String PREF_KEY_SURFACING_STRATEGY_SHOW_PROFILE = "PREF_KEY_SURFACING_STRATEGY_SHOW_PROFILE";
		private final static String MAIN_TUTORIAL_SHOWN = "MAIN_TUTORIAL_SHOWN";
		private final static String PREF_KEY_APP_VERSION = "APP_VERSION";
		private final static String PREF_KEY_APP_CACHE_FILES_DIR = "APP_CACHE_FILES_DIR";
		private final static String PREF_KEY_APP_FILES_DIR = "APP_FILES_DIR";
		private final static String PREF_KEY_APP_MUTE = "APP_MUTE";
		private final static String PREF_KEY_APP_SOUND_SETTINGS = "PREF_KEY_APP_SOUND_SETTINGS";
		private final static String PREF_KEY_APP_SHOW_NEWS = "APP_SHOW_NEWS";
		private final static String PREF_KEY_LAST_PROFILE_UPDATE = "LAST_PROFILE_UPDATE";
		private final static String PREF_KEY_CHAT_BACKGROUND_TIP = "PREF_KEY_CHAT_BACKGROUND_TIP";
		private final static String PREF_KEY_INSTALLATION_ID = "PREF_KEY_INSTALLATION_ID";
		private final static String PREF_KEY_INVITATION_COUNTS = "PREF_KEY_INVITATION_COUNTS";
		private final static String PREF_KEY_ADD_FRIENDS_INVITE_DIALOG = "PREF_KEY_ADD_FRIENDS_INVITE_DIALOG";
		private final static String PREF_KEY_CHECK_FOR_UPDATES = "PREF_KEY_CHECK_FOR_UPDATES";
		private final static String PREF_KEY_ACCESS_NUMBER_UPDATED = "PREF_KEY_ACCESS_NUMBER_UPDATED";
		private final static String PREF_KEY_POPUP_ENABLED = "PREF_KEY_POPUP_ENABLED";
		private final static String PREF_KEY_SURFACING_STRATEGY_PRIVACY_SETTINGS_SWOWN = "PREF_KEY_SURFACING_STRATEGY_PRIVACY_SETTINGS_SWOWN";
		private final static String PREF_KEY_SURFACING_STRATEGY_PROFILE_SWOWN = "PREF_KEY_SURFACING_STRATEGY_PROFILE_SWOWN";
		private final static String PREF_KEY_SURFACING_STRATEGY_RATE_SWOWN = "PREF_KEY_SURFACING_STRATEGY_RATE_SWOWN";
		private final static String PREF_KEY_SURFACING_STRATEGY_GROUP_ONE = "PREF_KEY_SURFACING_STRATEGY_GROUP_ONE";
		private final static String PREF_KEY_ONLY_ALLOWS_CALLS_OVER_WIFI = "PREF_KEY_ONLY_ALLOWS_CALLS_OVER_WIFI";
		/**
		 * Keys must stay unique across all three groups because they share one file; reading a key
		 * with a getter of a different type than was stored makes SharedPreferences throw
		 * ClassCastException.
		 */
		private final static String PREF_KEY_GOOGLE_PLUS_CONNECTED = "PREF_KEY_GOOGLE_PLUS_CONNECTED";





		/**
		 * All surfacing-strategy shown flags default to false, so each prompt counts as not yet
		 * shown until its setter stores true.
		 */
		public void setSurfacingStrategyGroupOneShown(boolean enabled){
			m_settingPrefs.edit().putBoolean(PREF_KEY_SURFACING_STRATEGY_GROUP_ONE, enabled).commit();
		}
		public boolean isSurfacingStrategyGroupOneShown(){
			return m_settingPrefs.getBoolean(PREF_KEY_SURFACING_STRATEGY_GROUP_ONE, false);
		}

		public void setSurfacingStrategyRateShown(boolean enabled){
			m_settingPrefs.edit().putBoolean(PREF_KEY_SURFACING_STRATEGY_RATE_SWOWN, enabled).commit();
		}
		public boolean isSurfacingStrategyRateShown(){
			return m_settingPrefs.getBoolean(PREF_KEY_SURFACING_STRATEGY_RATE_SWOWN, false);
		}

		public void setSurfacingStrategyProfileShown(boolean enabled){
			m_settingPrefs.edit().putBoolean(PREF_KEY_SURFACING_STRATEGY_PROFILE_SWOWN, enabled).commit();
		}
		public boolean isSurfacingStrategyProfileShown(){
			return m_settingPrefs.getBoolean(PREF_KEY_SURFACING_STRATEGY_PROFILE_SWOWN, false);
		}

		public void setSurfacingStrategyPrivacySettingsShown(boolean enabled){
			m_settingPrefs.edit().putBoolean(PREF_KEY_SURFACING_STRATEGY_PRIVACY_SETTINGS_SWOWN, enabled).commit();
		}
		public boolean isSurfacingStrategyPrivacySettingsShown(){
			return m_settingPrefs.getBoolean(PREF_KEY_SURFACING_STRATEGY_PRIVACY_SETTINGS_SWOWN, false);
		}

		/**
		 * Popups default to enabled, unlike most flags in this group, which default to false.
		 */
		public void setPopupEnabled(boolean enabled) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_POPUP_ENABLED, enabled).commit();
		}
			
		public boolean isPopupEnabled() {
			return m_settingPrefs.getBoolean(PREF_KEY_POPUP_ENABLED, true);
		}
		
		public void setAccessNumberUpdated(boolean updated) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_ACCESS_NUMBER_UPDATED, updated).commit();
		}
		
		public boolean getAccessNumberUpdated() {
			return m_settingPrefs.getBoolean(PREF_KEY_ACCESS_NUMBER_UPDATED, false);
		}
		
		/**
		 * Stores the current wall-clock time in milliseconds, so the getter returns a time
		 * comparable with System.currentTimeMillis.
		 */
		public void setLastUpdate() {
			m_settingPrefs.edit().putLong(PREF_KEY_LAST_NEWS_UPDATE, System.currentTimeMillis()).commit();
		}
		
		/**
		 * Writes 0, the same value the getter returns when the key is missing, so after a reset
		 * the timestamp looks as if it was never set.
		 */
		public void resetLastUpdate() {
			m_settingPrefs.edit().putLong(PREF_KEY_LAST_NEWS_UPDATE, 0).commit();
		}
		
		public long getLastUpdate() {
			return m_settingPrefs.getLong(PREF_KEY_LAST_NEWS_UPDATE, 0);
		}
		
		public boolean isAppMute() {
			return m_settingPrefs.getBoolean(PREF_KEY_APP_MUTE, false);
		}
		
		public void setAppMute(boolean mute) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_APP_MUTE, mute).commit();
		}

		/**
		 * Defaults to true; the setter stores its argument exactly as passed, whatever its name
		 * suggests.
		 */
		public boolean isSoundSettingsOn() {
			return m_settingPrefs.getBoolean(PREF_KEY_APP_SOUND_SETTINGS, true);
		}

		public void setSoundSettingsOn(boolean mute) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_APP_SOUND_SETTINGS, mute).commit();
		}
		public boolean isAddFriendsInviteDialogShown() {
			return m_settingPrefs.getBoolean(PREF_KEY_ADD_FRIENDS_INVITE_DIALOG, false);
		}

		public void setAddFriendsInviteDialogShown(boolean mute) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_ADD_FRIENDS_INVITE_DIALOG, mute).commit();
		}

		public boolean isGooglePlusConnected() {
			return m_settingPrefs.getBoolean(PREF_KEY_GOOGLE_PLUS_CONNECTED, false);
		}

		public void setGooglePlusConnected(boolean mute) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_GOOGLE_PLUS_CONNECTED, mute).commit();
		}
		
		public boolean isAppShowNews() {
			return m_settingPrefs.getBoolean(PREF_KEY_APP_SHOW_NEWS, false);
		}
		
		public void setAppShowNews(boolean show) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_APP_SHOW_NEWS, show).commit();
		}
		
		/**
		 * Returns 0 until a version is stored, which is lower than any positive version a caller
		 * would compare it against.
		 */
		public void setAppVersion(int app_version) {
			m_settingPrefs.edit().putInt(PREF_KEY_APP_VERSION, app_version).commit();
		}
		
		public int getAppVersion() {
			return m_settingPrefs.getInt(PREF_KEY_APP_VERSION, 0);
		}
		
		public void setChatBackgroundTip(int number) {
			m_settingPrefs.edit().putInt(PREF_KEY_CHAT_BACKGROUND_TIP, number).commit();
		}
		
		public int getChatBackgroundTip() {
			return m_settingPrefs.getInt(PREF_KEY_CHAT_BACKGROUND_TIP, 0);
		}
		
		/**
		 * Records the current time in milliseconds under the profile-update key.
		 */
		public void setLastProfileUpdate() {
			m_settingPrefs.edit().putLong(PREF_KEY_LAST_PROFILE_UPDATE, System.currentTimeMillis()).commit();
		}
		
		/**
		 * Defaults to 1 rather than 0, unlike the other timestamps in this group.
		 */
		public long getLastProfileUpdate() {
			return m_settingPrefs.getLong(PREF_KEY_LAST_PROFILE_UPDATE, 1);
		}
		
		/**
		 * Stores the long as given without checking its format; the getter returns 0 when nothing
		 * is stored.
		 */
		public void setBirthdayShown(long yyyymmdd) {
			m_settingPrefs.edit().putLong(PREF_KEY_BIRTHDAY_SWOWN, yyyymmdd).commit();
		}
		
		public long getBirthdayShown() {
			return m_settingPrefs.getLong(PREF_KEY_BIRTHDAY_SWOWN, 0);
		}
		
		public void setSurfacingDialogShownDay(long yyyymmdd) {
			m_settingPrefs.edit().putLong(PREF_KEY_SURFACING_STRATEGY_SWOWN, yyyymmdd).commit();
		}

		public long getSurfacingDialogShownDay() {
			return m_settingPrefs.getLong(PREF_KEY_SURFACING_STRATEGY_SWOWN, 0);
		}

		public void setSurfacingStrategyShowProfileDate(long millis) {
			m_settingPrefs.edit().putLong(PREF_KEY_SURFACING_STRATEGY_SHOW_PROFILE, millis).commit();
		}

		public long getSurfacingStrategyShowProfileDate() {
			return m_settingPrefs.getLong(PREF_KEY_SURFACING_STRATEGY_SHOW_PROFILE, 0);
		}

		public void setLegacyPromptShownDay(long yyyymmdd) {
			m_settingPrefs.edit().putLong(PREF_KEY_LEGACY_USER_SWOWN, yyyymmdd).commit();
		}
		
		public long getLegacyPromptShownDay() {
			return m_settingPrefs.getLong(PREF_KEY_LEGACY_USER_SWOWN, 0);
		}
		
		/**
		 * Computes a cache directory path with a trailing slash on first call, persists it, and
		 * returns the stored path afterwards, even if storage availability later changes.
		 */
		public String getAppCacheDirectory() {
			// The empty-string default marks an absent key; a stored non-empty path is returned
			// directly.
			String data = m_settingPrefs.getString(PREF_KEY_APP_CACHE_FILES_DIR, "");
			// This compares references: when the key is absent, getString hands back the very
			// literal passed as the default, so the comparison holds and the path is computed.
			if (data == "") {
				// falls back to internal storage when no external cache dir is available
				try {
					// When no external cache directory is available, getExternalCacheDir returns
					// null, the call on it throws NullPointerException, and the catch below falls
					// back to the internal files directory.
					String cpath = GalreRelApplication.appContext.getExternalCacheDir().getAbsolutePath();
					data =  cpath +  "/"; 
				} catch (Exception e) {
					String cpath = GalreRelApplication.appContext.getFilesDir().getAbsolutePath();
					data =  cpath +  "/";
				}
				// Persisting the result means later calls skip the computation; only deleteAll or
				// clearing the file forces a recompute.
				m_settingPrefs.edit().putString(PREF_KEY_APP_CACHE_FILES_DIR, data).commit();
			}
			
			return data;
		}
		
		/**
		 * This caches its path the same way as getAppCacheDirectory. The two branches return
		 * different shapes: "<external>/GalreRel" has no trailing slash, while "<files dir>/" has
		 * one. Callers appending file names must handle both forms.
		 */
		public String getAppFilesDirectory() {
			String data = m_settingPrefs.getString(PREF_KEY_APP_FILES_DIR, "");
			// Same reference comparison as in getAppCacheDirectory: true when the key is absent
			// and the default literal is returned.
			if (data == "") {
				try {
					// Any exception here falls through to the internal files directory; the path
					// from this branch is stored without a trailing slash.
					String cpath = Environment.getExternalStorageDirectory().getAbsolutePath();
					data =  cpath +  "/GalreRel"; 
				} catch (Exception e) {
					String cpath = GalreRelApplication.appContext.getFilesDir().getAbsolutePath();
					data =  cpath +  "/";

				}
				// Saved once, so later calls return the first result even if external storage
				// becomes available or unavailable.
				m_settingPrefs.edit().putString(PREF_KEY_APP_FILES_DIR, data).commit();
			}
			return data;
		}
		
		/**
		 * A null code is ignored and the previously stored code stays in place, unlike most string
		 * setters here, where null removes the key.
		 */
		public void setInsidersCode(String code) {
			if (code != null)
				m_settingPrefs.edit().putString(PREF_KEY_INSIDERS_CODE, code).commit();
		}		
		
		/**
		 * Null is ignored, so this setter cannot clear a stored installation id; the getter
		 * returns null only when none was ever saved.
		 */
		public void setInstallationId(String id) {
			if (id != null)
				m_settingPrefs.edit().putString(PREF_KEY_INSTALLATION_ID, id).commit();
		}
		
		public String getInstallationId() {
			return m_settingPrefs.getString(PREF_KEY_INSTALLATION_ID, null);
		}
		
		public void setInvitationCounts(int count) {
			m_settingPrefs.edit().putInt(PREF_KEY_INVITATION_COUNTS, count).commit();
		}
		
		public int getInvitationCounts() {
			return m_settingPrefs.getInt(PREF_KEY_INVITATION_COUNTS, 0);
		}
		
		public void setLastKnownCountryCode(String countryCode) {
			m_settingPrefs.edit().putString(PREF_KEY_LAST_KNOWN_COUNTRY_CODE, countryCode).commit();
		}
		
		public String getLastKnownCountryCode() {
			return m_settingPrefs.getString(PREF_KEY_LAST_KNOWN_COUNTRY_CODE, null);
		}
		
		public void setLastKnownLocation(String location) {
			m_settingPrefs.edit().putString(PREF_KEY_LAST_KNOWN_LOCATION, location).commit();
		}
		
		public String getLastKnownLocation() {
			return m_settingPrefs.getString(PREF_KEY_LAST_KNOWN_LOCATION, null);
		}

		public void setLastCustomProfileLocation(String location) {
			m_settingPrefs.edit().putString(PREF_KEY_LAST_CUSTOM_PROFILE_LOCATION, location).commit();
		}

		public String getLastCustomProfileLocation() {
			return m_settingPrefs.getString(PREF_KEY_LAST_CUSTOM_PROFILE_LOCATION, null);
		}
		
		/**
		 * Returns false unless a true value has been stored with setNeedUpdate.
		 */
		public boolean needUpdate() {
			return m_settingPrefs.getBoolean(PREF_KEY_CHECK_FOR_UPDATES, false);
		}
		
		public void setNeedUpdate(boolean update) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_CHECK_FOR_UPDATES, update).commit();
		}
		
		/**
		 * Returns null until a token is stored; setting null removes the key again.
		 */
		public String getAccessToken() {
			return m_settingPrefs.getString(PREF_KEY_ACCESS_TOKEN, null);
		}
		
		public void setAccessToken(String token) {
			m_settingPrefs.edit().putString(PREF_KEY_ACCESS_TOKEN, token).commit();			
		}
		
		/**
		 * Returns 0 when no expiry has been stored, so any current time in milliseconds already
		 * exceeds it.
		 */
		public long getAccessTokenExpireDate() {
			return m_settingPrefs.getLong(PREF_KEY_ACCESS_TOKEN_EXPIRE_DATE, 0);
		}
		
		public void setAccessTokenExpireDate(long expire) {
			m_settingPrefs.edit().putLong(PREF_KEY_ACCESS_TOKEN_EXPIRE_DATE, expire).commit();			
		}
		
		public void setMainTutorialShown(boolean shown) {
			m_settingPrefs.edit().putBoolean(MAIN_TUTORIAL_SHOWN, shown).commit();		
		}
		
		/**
		 * Defaults to true, unlike the dialpad tutorial flags, which default to false.
		 */
		public boolean getMainTutorialShown() {
			return m_settingPrefs.getBoolean(MAIN_TUTORIAL_SHOWN, true);
		}
		
		public void setOnlyAllowsCallsOverWifi(boolean allow) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_ONLY_ALLOWS_CALLS_OVER_WIFI, allow).commit();
		}
		
		public boolean getOnlyAllowsCallsOverWifi() {
			return m_settingPrefs.getBoolean(PREF_KEY_ONLY_ALLOWS_CALLS_OVER_WIFI, false);
		}
		
		/**
		 * Returns true until setFirstRun(false) is stored, and again after deleteAll clears the
		 * file.
		 */
		public boolean getFirstRun() {
			return m_settingPrefs.getBoolean(PREF_KEY_FIRST_RUN,true);   
		}
		
		public void setFirstRun(boolean first_run) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_FIRST_RUN, first_run).commit();
		}
		
		public boolean isShortCutCreated() {
			return m_settingPrefs.getBoolean(PREF_KEY_SHORTCUT_CREATED, false);
		}
		
		public void setShortCutCreated(boolean isCreated) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_SHORTCUT_CREATED, isCreated).commit();
		}
		
		public boolean getWelcomeMessageShown() {
			return m_settingPrefs.getBoolean(PREF_KEY_WELCOME_MESSAGE_CHAT_SWOWN, false);
		}
		
		public void setWelcomeMessageShown(boolean shown) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_WELCOME_MESSAGE_CHAT_SWOWN, shown).commit();
		}
		
		/**
		 * Sync, automation and roster run flags each default to false and are set independently.
		 */
		public void setSyncWasRunned(boolean runned) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_SYNC_WAS_RUNNED, runned).commit();
		}
		
		public boolean isSyncRunned() {
			return m_settingPrefs.getBoolean(PREF_KEY_SYNC_WAS_RUNNED, false);
		}
		
		/**
		 * Returns 0 when no sync time has been stored.
		 */
		public long getLastSync() {
			return m_settingPrefs.getLong(PREF_KEY_LAST_SYNC, 0);
		}
		
		public void setLastSync(long millis) {
			m_settingPrefs.edit().putLong(PREF_KEY_LAST_SYNC, millis).commit();
		}
		
		public void setAutomationWasRunned(boolean runned) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_AUTOMATION_WAS_RUNNED, runned).commit();
		}
		
		public boolean isAutomationRunned() {
			return m_settingPrefs.getBoolean(PREF_KEY_AUTOMATION_WAS_RUNNED, false);
		}
		
		public void setRosterRunned(boolean runned) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_ROSTER_WAS_RUNNED, runned).commit();
		}
		
		public boolean isRosterRunned() {
			return m_settingPrefs.getBoolean(PREF_KEY_ROSTER_WAS_RUNNED, false);
		}
		
		/**
		 * Pending payloads are kept as plain strings; storing null removes the key, and the getter
		 * then returns null, meaning nothing is pending.
		 */
		public String getBillingPendingToSend() {
			return m_settingPrefs.getString(PREF_KEY_BILLING_PENDING_TO_SEND, null);
		}
		
		public void setBillingPendingToSend(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_BILLING_PENDING_TO_SEND, data).commit();
		}
		
		public String getExceptionPendingToSend() {
			return m_settingPrefs.getString(PREF_KEY_EXCEPTION_PENDING_TO_SEND, null);
		}
		
		public void setExceptionPendingToSend(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_EXCEPTION_PENDING_TO_SEND, data).commit();
		}
		
		public String getMucRequestPendingToSend() {
			return m_settingPrefs.getString(PREF_KEY_MUC_REQUEST_PENDING_TO_SEND, null);
		}
		
		public void setMucRequestPendingToSend(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_MUC_REQUEST_PENDING_TO_SEND, data).commit();
		}
		
		/**
		 * Returns null until an id is stored; a null argument to the setter removes it.
		 */
		public String getUid() {
			return m_settingPrefs.getString(PREF_KEY_UID, null);
		}
		
		public void setUid(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_UID, data).commit();
		}
		
	
		
		public long getLastLocationUpdate() {
			return m_settingPrefs.getLong(PREF_KEY_LAST_LOCATION_UPDATE, 0);
		}
		
		public void setLastLocationUpdate(long millis) {
			m_settingPrefs.edit().putLong(PREF_KEY_LAST_LOCATION_UPDATE, millis).commit();
		}
		
		/**
		 * Debug mode defaults to false; the client debug id below defaults to null.
		 */
		public void setDebugMode(boolean enable) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_DEBUG_MODE, enable).commit();
		}
		
		public boolean isInDebugMode() {
			return m_settingPrefs.getBoolean(PREF_KEY_DEBUG_MODE, false);
		}
		
		public String getClientDebugId() {
			return m_settingPrefs.getString(PREF_KEY_DEBUG_CLIENT_ID, null);
		}
		
		public void setClientDebugId(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_DEBUG_CLIENT_ID, data).commit();
		}
		
		/**
		 * Account and app blocking are separate keys, both defaulting to false; the blocked
		 * message is stored separately and is not cleared by these setters.
		 */
		public void setAccountBlocked(boolean blocked) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_ACCOUNT_BLOCKED, blocked).commit();
		}
		
		public boolean isAccountBlocked() {
			return m_settingPrefs.getBoolean(PREF_KEY_ACCOUNT_BLOCKED, false);
		}
		
		public void setAppBlocked(boolean blocked) {
			m_settingPrefs.edit().putBoolean(PREF_KEY_APP_BLOCKED, blocked).commit();
		}
		
		public boolean isAppBlocked() {
			return m_settingPrefs.getBoolean(PREF_KEY_APP_BLOCKED, false);
		}
		
		public String getBlockedMessage() {
			return m_settingPrefs.getString(PREF_KEY_BLOCKED_MESSAGE, null);
		}
		
		public void setBlockedMessage(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_BLOCKED_MESSAGE, data).commit();
		}
		
		/**
		 * Countries, roster and rates timestamps each default to 0 when never stored.
		 */
		public void setCountriesTimestamp(long ts) {
			m_settingPrefs.edit().putLong(PREF_KEY_COUNTRIES_TS, ts).commit();
		}
		
		public long getCountriesTimestamp() {
			return m_settingPrefs.getLong(PREF_KEY_COUNTRIES_TS, 0);
		}
		
		public void setRosterTimestamp(long ts) {
			m_settingPrefs.edit().putLong(PREF_KEY_ROSTER_TS, ts).commit();
		}
		
		public long getRosterTimestamp() {
			return m_settingPrefs.getLong(PREF_KEY_ROSTER_TS, 0);
		}
		
		public void setRatesTimestamp(long ts) {
			m_settingPrefs.edit().putLong(PREF_KEY_RATES_TS, ts).commit();
		}
		
		public long getRatesTimestamp() {
			return m_settingPrefs.getLong(PREF_KEY_RATES_TS, 0);
		}
		
		/**
		 * Telephony data is stored and returned as an opaque string; this class does not parse it.
		 */
		public String getTelephonyData() {
			return m_settingPrefs.getString(PREF_KEY_TELEPHONY_DATA, null);
		}
		
		public void setTelephonyData(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_TELEPHONY_DATA, data).commit();
		}
		
		/**
		 * Version strings are stored as text and not compared here; both default to null.
		 */
		public String getMinVersion() {
			return m_settingPrefs.getString(PREF_KEY_MIN_VERSION, null);
		}
		
		public void setMinVersion(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_MIN_VERSION, data).commit();
		}
		
		public String getMarketVersion() {
			return m_settingPrefs.getString(PREF_KEY_MARKET_VERSION, null);
		}
		
		public void setMarketVersion(String data) {
			m_settingPrefs.edit().putString(PREF_KEY_MARKET_VERSION, data).commit();
		}
	}
	
}
