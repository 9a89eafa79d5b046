// Stand-in for the Facebook SDK 3.x com.facebook.Request: the Graph requests the app makes (me,
// me/friends), answered from the stand-in's GraphStore on the main thread. The asked "fields"
// parameter limits the answer, as the Graph API does; a session that is not open gets an OAuth
// error instead.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface GraphUserCallback {

        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {

        void onCompleted(List<GraphUser> users, Response response);
    }

    private static final String ME = "me";
    private static final String MY_FRIENDS = "me/friends";

    private final Session mSession;
    private final String mGraphPath;
    private final GraphUserCallback mUserCallback;
    private final GraphUserListCallback mListCallback;
    private Bundle mParameters = new Bundle();

    private Request(Session session, String graphPath, GraphUserCallback userCallback,
                    GraphUserListCallback listCallback) {
        mSession = session;
        mGraphPath = graphPath;
        mUserCallback = userCallback;
        mListCallback = listCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, ME, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, MY_FRIENDS, null, callback);
    }

    /**
     * Returns nothing here, while the SDK's executeMeRequestAsync returns the RequestAsyncTask it
     * started.
     */
    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        newMeRequest(session, callback).executeAsync();
    }

    public String getGraphPath() {
        return mGraphPath;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters == null ? new Bundle() : parameters;
    }

    /** Answers on the main thread, through the callback given when the request was made. */
    public void executeAsync() {
        // The whole Graph lookup runs on the main thread, unlike the SDK, which runs it in a
        // background task and calls back on the main thread only at the end. No RequestAsyncTask
        // is returned either.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        FacebookRequestError error = null;
        GraphUser user = null;
        List<GraphUser> users = null;
        if (mSession == null || !mSession.isOpened()) {
            error = new FacebookRequestError(2500, "OAuthException",
                    "An active access token must be used to query information about the current user.");
        } else {
            String fields = mParameters.getString("fields");
            if (ME.equals(mGraphPath)) {
                user = GraphStore.userWithFields(GraphStore.me(), fields);
            } else {
                users = new ArrayList<GraphUser>();
                for (JSONObject friend : GraphStore.friends()) {
                    users.add(GraphStore.userWithFields(friend, fields));
                }
            }
        }
        Response response = new Response(this, error);
        if (mUserCallback != null) {
            mUserCallback.onCompleted(user, response);
        }
        if (mListCallback != null) {
            mListCallback.onCompleted(users, response);
        }
    }
}
