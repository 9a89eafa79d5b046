// The Facebook stand-in's own store (no Graph API here): the signed-in user, their friends and
// what the dialogs published. A run or a test fills it; when no user was set, the first sign-in
// makes a stand-in user with a made-up id and no name.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class GraphStore {

    private static JSONObject sMe;
    private static final List<JSONObject> sFriends = new ArrayList<JSONObject>();
    private static final List<Bundle> sPosts = new ArrayList<Bundle>();

    private GraphStore() {
    }

    /** The user who signs in: Graph fields such as id, first_name, last_name, email. */
    public static synchronized void setMe(JSONObject user) {
        sMe = copy(user);
    }

    /** A friend of the signed-in user who also uses the app (me/friends). */
    public static synchronized void addFriend(JSONObject friend) {
        sFriends.add(copy(friend));
    }

    /**
     * What was published or handed to a dialog, oldest first: the dialog's parameters plus
     * "dialog" (feed or share), "from" (the user's id) and, for the feed, "post_id".
     */
    public static synchronized List<Bundle> getPosts() {
        return new ArrayList<Bundle>(sPosts);
    }

    public static synchronized void clear() {
        sMe = null;
        sFriends.clear();
        sPosts.clear();
    }

    static synchronized JSONObject me() {
        if (sMe == null) {
            StringBuilder id = new StringBuilder("1000");
            Random random = new Random();
            while (id.length() < 15) {
                id.append(random.nextInt(10));
            }
            sMe = new JSONObject();
            try {
                sMe.put("id", id.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return sMe;
    }

    static synchronized List<JSONObject> friends() {
        return new ArrayList<JSONObject>(sFriends);
    }

    /** Records what the signed-in user published through a dialog and returns its post id. */
    public static synchronized String publish(String dialog, Bundle params) {
        String fromId = me().optString("id");
        Bundle post = new Bundle(params);
        post.putString("dialog", dialog);
        post.putString("from", fromId);
        String postId = fromId + "_" + (sPosts.size() + 1);
        if ("feed".equals(dialog)) {
            post.putString("post_id", postId);
        }
        sPosts.add(post);
        return postId;
    }

    /** The user with only the asked fields (a comma-separated list) and its id; all when none asked. */
    static GraphUser userWithFields(JSONObject user, String fields) {
        if (fields == null || fields.trim().length() == 0) {
            return new StoredUser(copy(user));
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("id", user.opt("id"));
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (name.length() > 0 && user.has(name)) {
                    answer.put(name, user.get(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new StoredUser(answer);
    }

    private static JSONObject copy(JSONObject source) {
        JSONObject copy = new JSONObject();
        try {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, source.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return copy;
    }

    private static final class StoredUser implements GraphUser {

        private final JSONObject mJson;

        StoredUser(JSONObject json) {
            mJson = json;
        }

        @Override
        public String getId() {
            return text("id");
        }

        @Override
        public String getFirstName() {
            return text("first_name");
        }

        @Override
        public String getLastName() {
            return text("last_name");
        }

        private String text(String propertyName) {
            Object value = getProperty(propertyName);
            return value == null ? null : value.toString();
        }

        @Override
        public Object getProperty(String propertyName) {
            Object value = mJson.opt(propertyName);
            return value == JSONObject.NULL ? null : value;
        }

        @Override
        public String toString() {
            return "GraphUser" + mJson;
        }
    }
}
