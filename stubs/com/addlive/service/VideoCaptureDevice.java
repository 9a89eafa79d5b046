// Stand-in for the AddLive SDK's com.addlive.service.VideoCaptureDevice: the device's cameras, by
// the ids AddLiveService lists them under.
package com.addlive.service;

public enum VideoCaptureDevice {

    FRONT_CAMERA("front", "Front camera"),
    BACK_CAMERA("back", "Back camera");

    private final String mId;
    private final String mLabel;

    VideoCaptureDevice(String id, String label) {
        mId = id;
        mLabel = label;
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }
}
