// Stand-in for Google Play services' com.google.android.gms.plus.PlusShare: builds the Google+
// share intent, which the stand-in's ShareActivity records in the PlusStore.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {

    public static final String ACTION_SHARE = "com.google.android.gms.plus.action.SHARE_GOOGLE";
    public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
    public static final String EXTRA_CONTENT_DEEP_LINK_ID = "com.google.android.apps.plus.CONTENT_DEEP_LINK_ID";
    public static final String EXTRA_CONTENT_DEEP_LINK_METADATA = "com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA";
    public static final String EXTRA_SENDER_ID = "com.google.android.apps.plus.SENDER_ID";
    public static final String EXTRA_RECIPIENT_IDS = "com.google.android.apps.plus.RECIPIENT_IDS";
    public static final String EXTRA_RECIPIENT_DISPLAY_NAMES = "com.google.android.apps.plus.RECIPIENT_DISPLAY_NAMES";

    private PlusShare() {
    }

    public static Person createPerson(String id, String displayName) {
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("MinimalPerson ID must not be empty.");
        }
        return new PlusStore.StoredPerson(id, displayName);
    }

    public static class Builder {

        private final Intent mIntent;

        public Builder(Activity launchingActivity) {
            mIntent = new Intent(launchingActivity, ShareActivity.class).setAction(ACTION_SHARE);
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra(EXTRA_CONTENT_URL, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            mIntent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, deepLinkId);
            android.os.Bundle metadata = new android.os.Bundle();
            metadata.putString("title", title);
            metadata.putString("description", description);
            metadata.putString("thumbnailUrl", thumbnailUri == null ? null : thumbnailUri.toString());
            mIntent.putExtra(EXTRA_CONTENT_DEEP_LINK_METADATA, metadata);
            return this;
        }

        public Builder setRecipients(Person user, List<Person> recipientList) {
            mIntent.putExtra(EXTRA_SENDER_ID, user == null ? "0" : user.getId());
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            if (recipientList != null) {
                for (Person person : recipientList) {
                    ids.add(person.getId());
                    names.add(person.getDisplayName());
                }
            }
            mIntent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
            mIntent.putStringArrayListExtra(EXTRA_RECIPIENT_DISPLAY_NAMES, names);
            return this;
        }

        public Intent getIntent() {
            if (!mIntent.hasExtra(Intent.EXTRA_TEXT) && !mIntent.hasExtra(EXTRA_CONTENT_URL)
                    && !mIntent.hasExtra(EXTRA_CONTENT_DEEP_LINK_ID)) {
                throw new IllegalStateException("Must set text, a content URL or a deep link to share.");
            }
            return new Intent(mIntent);
        }
    }
}
