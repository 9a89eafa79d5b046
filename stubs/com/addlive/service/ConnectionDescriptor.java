// Stand-in for the AddLive SDK's com.addlive.service.ConnectionDescriptor: which scope (media
// session) to connect to and what to publish there at once.
package com.addlive.service;

public class ConnectionDescriptor {

    private String mScopeId;
    private boolean mAutopublishAudio = true;
    private boolean mAutopublishVideo;

    public String getScopeId() {
        return mScopeId;
    }

    public void setScopeId(String scopeId) {
        mScopeId = scopeId;
    }

    public boolean isAutopublishAudio() {
        return mAutopublishAudio;
    }

    public void setAutopublishAudio(boolean autopublishAudio) {
        mAutopublishAudio = autopublishAudio;
    }

    public boolean isAutopublishVideo() {
        return mAutopublishVideo;
    }

    public void setAutopublishVideo(boolean autopublishVideo) {
        mAutopublishVideo = autopublishVideo;
    }
}
