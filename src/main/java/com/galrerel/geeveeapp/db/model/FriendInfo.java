package com.galrerel.geeveeapp.db.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class representing a Friend.
 * <p>
 * pictures    Map of Pictures    Returns the pictures of the user.
 * email    String    Returns the email of this user.
 * last_location    String    Returns the last location of this user.
 * social_networks    Array of String    Get a list of linked social networks.
 * personal_info    String    Get a personal info for this user.
 * galrerel_id    String    Returns the galrerel id of this user.
 * in_common    Array of String    Returns the list of common friends.
 * last_name    String    Returns the last name of the user.
 * date_created    String    Returns the date on which the user joined galrerel.
 * account_id    String    get the unique id that will later identify this user in our system.
 * nickname    String    Returns the nickname of the user.
 * pin    String    Get a personal info for this user.
 * first_name    String    Returns the first name of the user.
 * ani    String    Get a personal info for this user.
 * lang    String    Returns the lang of the user.
 * has_picture    boolean    check to see if the user has a profile picture.
 * dob    String    Returns the date of birth of the user.
 * gender    String    Returns the gender of the user.
 * country    String    Returns the country of the user by two letter abbreviation (e.g. US).
 * subscription_status    Int    Returns the subscription status of this user.
 * mobile_device    Map of MobileDevice    Gets the latest device info about this user.
 * invited    Bool    boolean whether the user accept the invitation.
 * inviteme    Bool    boolean whether the user send the invitation.
 * friend    Bool    boolean whether the is friend.
 */
public class FriendInfo {
    private String first_name;
    private String last_name;
    private String email;
    private String galrerel_id;
    private String nickname;
    private String pin;
    private String ani;
    private String user_id;
    private String country;
    private String gender;
    private String dob;
    private String lang;
    private String user_hash_id;
    private String account_id;
    private String last_location;
    private String personal_info;
    private String date_created;
    /**
     * Both arrays stay null until parseJson finds a JSON array under their key. parseJson never
     * clears them, so when the key is absent, a reused object keeps its earlier arrays.
     */
    private String[] social_networks;
    private MobileDevice mobile_device;
    /*
    "mobile_device":{
    "app_version":"2.0.14",
    "os_version":"4.0.3",
    "app_name":"M2M",
    "os_name":"Android",
    "device_model":"GT-S5830M",
    "device_type":"Mobile Phone"
    },
    */
    private Pictures pictures;
    /**
     * parseJson reads has_picture but never subscription_status, invited, inviteme or friend.
     * Those keep 0/false unless a caller sets them.
     */
    private boolean has_picture;
    private String[] in_common;
    private int subscription_status;
    private boolean invited;
    private boolean inviteme;
    private boolean friend;

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGalrerel_id() {
        return galrerel_id;
    }

    public void setGalrerel_id(String galrerel_id) {
        this.galrerel_id = galrerel_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getAni() {
        return ani;
    }

    public void setAni(String ani) {
        this.ani = ani;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getUser_hash_id() {
        return user_hash_id;
    }

    public void setUser_hash_id(String user_hash_id) {
        this.user_hash_id = user_hash_id;
    }

    public String getAccount_id() {
        return account_id;
    }

    public void setAccount_id(String account_id) {
        this.account_id = account_id;
    }

    public String getLast_location() {
        return last_location;
    }

    public void setLast_location(String last_location) {
        this.last_location = last_location;
    }

    public String getPersonal_info() {
        return personal_info;
    }

    public void setPersonal_info(String personal_info) {
        this.personal_info = personal_info;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String[] getSocial_networks() {
        return social_networks;
    }

    public void setSocial_networks(String[] social_networks) {
        this.social_networks = social_networks;
    }

    public MobileDevice getMobile_device() {
        return mobile_device;
    }

    public void setMobile_device(MobileDevice mobile_device) {
        this.mobile_device = mobile_device;
    }

    public boolean isHas_picture() {
        return has_picture;
    }

    public void setHas_picture(boolean has_picture) {
        this.has_picture = has_picture;
    }

    public Pictures getPictures() {
        return pictures;
    }

    public void setPictures(Pictures pictures) {
        this.pictures = pictures;
    }

    public String[] getIn_common() {
        return in_common;
    }

    public void setIn_common(String[] in_common) {
        this.in_common = in_common;
    }

    /**
     * Fills this object from one server record. optString returns "" for a missing key, so after
     * parsing, every top-level string field is non-null. Absent booleans become false.
     */
    public void parseJson(JSONObject data) {
        this.setFirst_name(data.optString("first_name"));
        this.setLast_name(data.optString("last_name"));
        this.setEmail(data.optString("email"));
        this.setGalrerel_id(data.optString("galrerel_id"));
        this.setNickname(data.optString("nickname"));
        this.setPin(data.optString("pin"));
        this.setAni(data.optString("ani"));
        this.setUser_id(data.optString("user_id"));
        this.setCountry(data.optString("country"));
        this.setGender(data.optString("gender"));
        this.setDob(data.optString("dob"));
        this.setLang(data.optString("lang"));
        this.setUser_hash_id(data.optString("user_hash_id"));
        this.setAccount_id(data.optString("account_id"));
        this.setLast_location(data.optString("last_location"));
        this.setPersonal_info(data.optString("personal_info"));
        this.setDate_created(data.optString("date_created"));

        // Copied element by element into a fresh array. optString turns non-string elements into
        // their text form and gives "" for a null element. An empty JSON array yields a
        // zero-length array, not null.
        JSONArray sna = data.optJSONArray("social_networks");
        if (sna != null) {
            int snal = sna.length();
            this.social_networks = new String[snal];
            for (int i = 0; i < snal; i++) {
                this.social_networks[i] = sna.optString(i);
            }
        }
        // A missing or non-boolean has_picture yields false.
        this.setHas_picture(data.optBoolean("has_picture"));
        // mobile_device is always non-null after parsing. When the key is absent, it is an empty
        // MobileDevice whose fields stay null, not "", because its parseJson is never called.
        MobileDevice mobileDevice = new MobileDevice();
        JSONObject mp = data.optJSONObject("mobile_device");
        if (mp != null) {
            mobileDevice.parseJson(mp);
        }
        this.setMobile_device(mobileDevice);

        // The same rule applies to pictures: always set, with null small/large when the key is
        // missing.
        Pictures pictures = new Pictures();
        JSONObject pj = data.optJSONObject("pictures");
        if (pj != null) {
            pictures.parseJson(pj);
        }
        this.setPictures(pictures);
        // Follows the same copy rules as social_networks.
        JSONArray in_commonArray = data.optJSONArray("in_common");
        if (in_commonArray != null) {
            int sinco = in_commonArray.length();
            this.in_common = new String[sinco];
            for (int i = 0; i < sinco; i++) {
                this.in_common[i] = in_commonArray.optString(i);
            }
        }
    }

    public boolean isInvited() {
        return invited;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public int getSubscription_status() {
        return subscription_status;
    }

    public void setSubscription_status(int subscription_status) {
        this.subscription_status = subscription_status;
    }

    public boolean isInviteme() {
        return inviteme;
    }

    public void setInviteme(boolean inviteme) {
        this.inviteme = inviteme;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    /**
     * Inner, non-static class: instances need an enclosing FriendInfo (friend.new Pictures()).
     */
    public class Pictures {

        private String small;
        private String large;

        public String getSmall() {
            return small;
        }

        public void setSmall(String small) {
            this.small = small;
        }

        public String getLarge() {
            return large;
        }

        public void setLarge(String large) {
            this.large = large;
        }

        /**
         * Missing keys give "", so only this path turns null fields into empty strings.
         */
        public void parseJson(JSONObject data) {
            this.setSmall(data.optString("small"));
            this.setLarge(data.optString("large"));
        }
    }

    /**
     * Inner, non-static class like Pictures. The example above shows the expected JSON keys.
     */
    public class MobileDevice {
        /*
        "mobile_device":{
        "app_version":"2.0.14",
        "os_version":"4.0.3",
        "app_name":"M2M",
        "os_name":"Android",
        "device_model":"GT-S5830M",
        "device_type":"Mobile Phone"
        },
        */
        private String app_name;
        private String app_version;
        private String os_name;
        private String os_version;
        private String device_type;
        private String device_model;

        public String getApp_name() {
            return app_name;
        }

        public void setApp_name(String app_name) {
            this.app_name = app_name;
        }

        public String getApp_version() {
            return app_version;
        }

        public void setApp_version(String app_version) {
            this.app_version = app_version;
        }

        public String getOs_name() {
            return os_name;
        }

        public void setOs_name(String os_name) {
            this.os_name = os_name;
        }

        public String getOs_version() {
            return os_version;
        }

        public void setOs_version(String os_version) {
            this.os_version = os_version;
        }

        public String getDevice_type() {
            return device_type;
        }

        public void setDevice_type(String device_type) {
            this.device_type = device_type;
        }

        public String getDevice_model() {
            return device_model;
        }

        public void setDevice_model(String device_model) {
            this.device_model = device_model;
        }

        /**
         * Every field becomes a non-null string; absent keys give "".
         */
        public void parseJson(JSONObject data) {
            this.setApp_name(data.optString("app_name"));
            this.setApp_version(data.optString("app_version"));
            this.setOs_name(data.optString("os_name"));
            this.setOs_version(data.optString("os_version"));
            this.setDevice_type(data.optString("device_type"));
            this.setDevice_model(data.optString("device_model"));
        }
    }
}
