// Stand-in for the AddLive SDK's com.addlive.service.MediaType: the media a scope connection
// publishes.
package com.addlive.service;

public enum MediaType {

    AUDIO,
    VIDEO
}
