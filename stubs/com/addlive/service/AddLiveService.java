// Stand-in for the AddLive SDK's com.addlive.service.AddLiveService (no AddLive media cloud here):
// keeps the scopes this device is connected to and what it publishes there, lists the device's
// cameras (android.hardware.Camera), starts and stops the local video (a sink id for VideoView),
// and routes call audio to the loudspeaker or the earpiece through AudioManager. Every responder
// is answered on the main thread.
package com.addlive.service;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddLiveService {

    public static final int ERR_INVALID_ARGUMENT = 1003;
    public static final int ERR_INVALID_STATE = 1004;
    public static final int ERR_NO_VIDEO_DEVICE = 2001;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final Map<String, Set<MediaType>> mScopes = new HashMap<String, Set<MediaType>>();
    private String mVideoCaptureDevice;
    private String mLocalVideoSink;
    private int mSinkCount;

    public AddLiveService(Context context) {
        mContext = context;
    }

    /** Connects to the descriptor's scope, publishing what it asks for at once. */
    public void connect(Responder<Void> responder, ConnectionDescriptor descriptor) {
        String scopeId = descriptor.getScopeId();
        synchronized (this) {
            if (scopeId == null || scopeId.length() == 0) {
                error(responder, ERR_INVALID_ARGUMENT, "Scope id missing");
                return;
            }
            if (mScopes.containsKey(scopeId)) {
                error(responder, ERR_INVALID_STATE, "Already connected to scope " + scopeId);
                return;
            }
            Set<MediaType> published = EnumSet.noneOf(MediaType.class);
            if (descriptor.isAutopublishAudio()) {
                published.add(MediaType.AUDIO);
            }
            if (descriptor.isAutopublishVideo()) {
                published.add(MediaType.VIDEO);
            }
            mScopes.put(scopeId, published);
        }
        result(responder, null);
    }

    public void disconnect(Responder<Void> responder, String scopeId) {
        synchronized (this) {
            if (mScopes.remove(scopeId) == null) {
                error(responder, ERR_INVALID_STATE, "Not connected to scope " + scopeId);
                return;
            }
        }
        result(responder, null);
    }

    public synchronized boolean isConnected(String scopeId) {
        return mScopes.containsKey(scopeId);
    }

    public void publish(Responder<Void> responder, String scopeId, MediaType mediaType) {
        setPublished(responder, scopeId, mediaType, true);
    }

    public void unpublish(Responder<Void> responder, String scopeId, MediaType mediaType) {
        setPublished(responder, scopeId, mediaType, false);
    }

    /** Whether the media is published to the scope (false when not connected to it). */
    public synchronized boolean isPublished(String scopeId, MediaType mediaType) {
        Set<MediaType> published = mScopes.get(scopeId);
        return published != null && published.contains(mediaType);
    }

    private void setPublished(Responder<Void> responder, String scopeId, MediaType mediaType, boolean on) {
        synchronized (this) {
            Set<MediaType> published = mScopes.get(scopeId);
            if (published == null) {
                error(responder, ERR_INVALID_STATE, "Not connected to scope " + scopeId);
                return;
            }
            if (on) {
                published.add(mediaType);
            } else {
                published.remove(mediaType);
            }
        }
        result(responder, null);
    }

    /** The device's cameras, front facing as FRONT_CAMERA and back facing as BACK_CAMERA. */
    public void getVideoCaptureDeviceNames(Responder<List<Device>> responder) {
        result(responder, cameras());
    }

    public void setVideoCaptureDevice(Responder<Void> responder, String deviceId) {
        for (Device device : cameras()) {
            if (device.getId().equals(deviceId)) {
                synchronized (this) {
                    mVideoCaptureDevice = deviceId;
                }
                result(responder, null);
                return;
            }
        }
        error(responder, ERR_INVALID_ARGUMENT, "No video capture device " + deviceId);
    }

    /**
     * Starts capturing from the chosen camera (the first one when none was chosen) and answers
     * the sink id its frames are rendered under.
     */
    public void startLocalVideo(Responder<String> responder, SurfaceView preview) {
        List<Device> cameras = cameras();
        String sink;
        synchronized (this) {
            if (cameras.isEmpty()) {
                error(responder, ERR_NO_VIDEO_DEVICE, "No video capture device");
                return;
            }
            if (mVideoCaptureDevice == null) {
                mVideoCaptureDevice = cameras.get(0).getId();
            }
            if (mLocalVideoSink == null) {
                mLocalVideoSink = "local-video-" + (++mSinkCount);
            }
            sink = mLocalVideoSink;
        }
        result(responder, sink);
    }

    /** Stops the local video; it is no longer published anywhere. */
    public void stopLocalVideo(Responder<Void> responder) {
        synchronized (this) {
            mLocalVideoSink = null;
            for (Set<MediaType> published : mScopes.values()) {
                published.remove(MediaType.VIDEO);
            }
        }
        result(responder, null);
    }

    public void setAudioOutputDevice(Responder<Void> responder, AudioOutputDevice device) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(device == AudioOutputDevice.LOUD_SPEAKER);
        result(responder, null);
    }

    /** Disconnects every scope and stops the local video. */
    public synchronized void release() {
        mScopes.clear();
        mLocalVideoSink = null;
    }

    private static List<Device> cameras() {
        List<Device> devices = new ArrayList<Device>();
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            VideoCaptureDevice camera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? VideoCaptureDevice.FRONT_CAMERA : VideoCaptureDevice.BACK_CAMERA;
            devices.add(new Device(camera.getId(), camera.getLabel()));
        }
        return devices;
    }

    private <T> void result(final Responder<T> responder, final T result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                responder.resultHandler(result);
            }
        });
    }

    private void error(final Responder<?> responder, final int errCode, final String errMessage) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                responder.errHandler(errCode, errMessage);
            }
        });
    }
}
