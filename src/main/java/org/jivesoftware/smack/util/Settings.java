/*
 * Stores XMPP session values in the private "xmpp" SharedPreferences file. getInstance(Context)
 * must run before anything else, because its constructor fills the static preferences handle and
 * the ChatPrefs object that getChatPrefs returns. Every ChatPrefs getter and setter reads or
 * writes through that handle.
 */
package org.jivesoftware.smack.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {
    private static final String PREFS_NAME = "xmpp";
    private static ChatPrefs _xmppprefs;
    private static Settings _settings = null;
    private static SharedPreferences m_settingPrefs;

    /**
     * The fields are static, so any later instance would replace them for every caller.
     */
    private Settings(Context ctx) {
        _xmppprefs = new ChatPrefs();
        m_settingPrefs = ctx.getSharedPreferences("xmpp", Context.MODE_PRIVATE);
    }

    public static Settings getInstance(Context context) {
        if (_settings == null) {
            _settings = new Settings(context);
        }
        return _settings;
    }

    public static ChatPrefs getChatPrefs() {
        // Returns null until getInstance has created the singleton.
        return _xmppprefs;
    }

    /**
     * It is an inner class, so it is built inside the Settings constructor, where an enclosing
     * instance exists.
     */
    public class ChatPrefs {
        private static final String PREF_KEY_XMPP_LAST_SESSION_DATE = "XMPP_LAST_SESSION_DATE";
        private static final String PREF_KEY_XMPP_LAST_STANZA_COUNT = "XMPP_LAST_STANZA_COUNT";
        private static final String PREF_KEY_XMPP_SESSION_EXPIRES = "XMPP_SESSION_EXPIRES";
        private static final String PREF_KEY_XMPP_SESSION_ID = "XMPP_SESSION_ID";

        public ChatPrefs() {
        }

        public void setXMPPLastSessionDate(long date) {
            // commit() writes to storage synchronously before returning, so each setter blocks on
            // disk.
            Settings.m_settingPrefs.edit().putLong(PREF_KEY_XMPP_LAST_SESSION_DATE, date).commit();
        }

        public Long getXMPPLastSessionDate() {
            // Reads 0 when no date has been stored.
            return Long.valueOf(Settings.m_settingPrefs.getLong(PREF_KEY_XMPP_LAST_SESSION_DATE, 0));
        }

        public void setXMPPSessionId(String session_id) {
            Settings.m_settingPrefs.edit().putString(PREF_KEY_XMPP_SESSION_ID, session_id).commit();
        }

        public String getXMPPSessionId() {
            // Returns null when no session id has been stored.
            return Settings.m_settingPrefs.getString(PREF_KEY_XMPP_SESSION_ID, null);
        }

        public void setXMPPSessionExpires(int expire) {
            Settings.m_settingPrefs.edit().putInt(PREF_KEY_XMPP_SESSION_EXPIRES, expire).commit();
        }

        public int getXMPPSessionEpires() {
            return Settings.m_settingPrefs.getInt(PREF_KEY_XMPP_SESSION_EXPIRES, 0);
        }

        public void setXMPPLastStanzaCount(int count) {
            Settings.m_settingPrefs.edit().putInt(PREF_KEY_XMPP_LAST_STANZA_COUNT, count).commit();
        }

        public int getXMPPLastStanzaCount() {
            // Defaults to -1 rather than 0, so a count that was never stored differs from a stored
            // count of zero.
            return Settings.m_settingPrefs.getInt(PREF_KEY_XMPP_LAST_STANZA_COUNT, -1);
        }
    }
}
