// Stand-in for the AddLive SDK's com.addlive.service.AudioOutputDevice: where call audio plays.
package com.addlive.service;

public enum AudioOutputDevice {

    LOUD_SPEAKER,
    PHONE_SPEAKER
}
