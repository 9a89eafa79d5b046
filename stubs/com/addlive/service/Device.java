// Stand-in for the AddLive SDK's com.addlive.service.Device: a media device (camera) by id and
// label.
package com.addlive.service;

public class Device {

    private final String mId;
    private final String mLabel;

    public Device(String id, String label) {
        mId = id;
        mLabel = label;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return mLabel + " (" + mId + ")";
    }
}
