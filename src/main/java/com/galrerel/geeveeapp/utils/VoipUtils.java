/*
 * Connects incoming push messages to the running-call service and the call screen, and builds the
 * JSON signalling messages exchanged about calls. notifyMessage routes a body by substring:
 * "calling" goes either to RunningCallService or to VoipActivity_v2, depending on the phone's call
 * state, and "hang_up" goes to the service only while the phone is in a call. Each getJsonStringTo
 * method builds a flat object whose "event" names the action, adds "roomId" and "userId" where
 * needed, and returns "" if building fails. getUsers and getUser read user objects back from such
 * messages.
 */
package com.galrerel.geeveeapp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.helper.CallHelper;
import com.galrerel.geeveeapp.services.RunningCallService;
import com.galrerel.geeveeapp.ui.voip.VoipActivity_v2;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoipUtils {

	/**
	 * Sends the action and display text to RunningCallService as extras. startService also reaches
	 * a service that is already running.
	 */
	public final static void putCallInBackground(Context context, RunningCallService.ServiceAction action, String displayText) {
		Intent i = new Intent(context, RunningCallService.class);
		i.putExtra("EXTRA_ACTION", action);
		i.putExtra("EXTRA_DISPLAY_TEXT", displayText);
		context.startService(i);
	}

	public final static void notifyMessage(Context context, String body, String myVoip, String xmlid) {
		// The checks are plain substring matches on the raw body, and "calling" is tested first,
		// so a body containing both words is handled as a call. The call is ignored when the call
		// screen is already in a call or CallHelper already has this xmlid, so a repeated push
		// does not ring twice.
		if (body.contains("calling")) {

			if (VoipActivity_v2.IN_CALL || CallHelper.getHelper(context).existsCall(xmlid))
				return;

			TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// While a regular phone call is off-hook or ringing, the call screen is not opened;
			// the service receives the body and xmlid instead.
			if (mgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || mgr.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				// A phone call is active: let the service handle the incoming call
				Intent i = new Intent(context, RunningCallService.class);
				i.putExtra("EXTRA_ACTION", RunningCallService.ServiceAction.calling);
				i.putExtra("EXTRA_JSON", body);
				i.putExtra("EXTRA_XMLID", xmlid);
				context.startService(i);
			} else {

				// The intent is built on the application context and needs FLAG_ACTIVITY_NEW_TASK
				// because the caller's context may not be an activity. The body is passed whole,
				// and from_push is set to true.
				Intent i = new Intent(GalreRelApplication.appContext, VoipActivity_v2.class);
				/* Flag to start an activity outside of an activity */
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("mode", VoipActivity_v2.Mode.INCOMING_CALL);
				i.putExtra("body", body);
				i.putExtra("from_push", true);
				i.putExtra("xmlid", xmlid);
				context.startActivity(i);
			}
		} else if (body.contains("hang_up")) {
			TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A hang_up reaches the service only while the phone's call state is off-hook or
			// ringing; otherwise it is dropped.
			if (mgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || mgr.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				Intent i = new Intent(context, RunningCallService.class);
				i.putExtra("EXTRA_ACTION", RunningCallService.ServiceAction.hang_up);
				context.startService(i);
			}
		}
	}

	/**
	 * The audio and video builders differ only in callType. Caller, owner and user ids are all set
	 * to myVoip, the timestamp is epoch milliseconds, and users is added only when non-null.
	 */
	public final static String getJsonStringToMakeAudioCall(String scopeid, String myVoip, JSONArray users) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "calling");
			o.put("roomId", scopeid);
			o.put("callType", "audio");
			o.put("callerId", myVoip);
			o.put("ownerId", myVoip);
			o.put("userId", myVoip);
			o.put("timestamp", new Date().getTime());
			if (users != null)
				o.put("users", users);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return o.toString();
	}

	public final static String getJsonStringToMakeVideoCall(String scopeid, String myVoip, JSONArray users) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "calling");
			o.put("roomId", scopeid);
			o.put("callType", "video");
			o.put("callerId", myVoip);
			o.put("ownerId", myVoip);
			o.put("userId", myVoip);
			o.put("timestamp", new Date().getTime());
			if (users != null)
				o.put("users", users);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return o.toString();
	}

	/**
	 * The decline, hang-up, busy, hold and kick messages share this shape: event, roomId and
	 * userId only.
	 */
	public final static String getJsonStringToDeclineCall(String scopeid, String myVoip) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "decline");
			o.put("roomId", scopeid);
			o.put("userId", myVoip);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return o.toString();
	}

	public final static String getJsonStringToHangupCall(String scopeid, String myVoip) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "hang_up");
			o.put("roomId", scopeid);
			o.put("userId", myVoip);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return o.toString();
	}

	public final static String getJsonStringToBusyCall(String scopeid, String myVoip) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "busy");
			o.put("roomId", scopeid);
			o.put("userId", myVoip);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return o.toString();
	}

	public final static String getJsonStringToHoldCall(String scopeid, String myVoip) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "hold");
			o.put("roomId", scopeid);
			o.put("userId", myVoip);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return o.toString();
	}

	public final static String getJsonStringToKickUser(String scopeid, String myVoip) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "kick");
			o.put("roomId", scopeid);
			o.put("userId", myVoip);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return o.toString();
	}

	/**
	 * The query message carries no room, only the user id.
	 */
	public final static String getJsonStringToQueryCall(String myVoip) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "query");
			o.put("userId", myVoip);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return o.toString();
	}

	/**
	 * Only the event and the users array are included. JSONObject.put with a null users value
	 * removes the key instead of storing it.
	 */
	public final static String getJsonStringToUpdateCall(JSONArray users) {
		JSONObject o = new JSONObject();
		try {
			o.put("event", "update");
			o.put("users", users);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}

		return o.toString();
	}
	
	@SuppressLint("UseSparseArrays")
	public static Map<Long, VoipActivity_v2.User> getUsers(String mMyVoip, JSONObject o) throws JSONException{
		Map<Long, VoipActivity_v2.User> users = new HashMap<Long, VoipActivity_v2.User>();
		JSONArray a = o.getJSONArray("users");
		for (int i=0; i< a.length(); i++){
			JSONObject oo = a.getJSONObject(i) ;
			long id = oo.getLong("userid");
			String name = oo.getString("name");
			//Add only users who is not me.
			if (!String.valueOf(id).equals(mMyVoip))
			    users.put(id, new VoipActivity_v2.User("", false, id, name, null));
		}
		return users;
	}

	/**
	 * Builds one User the same way as getUsers does, without filtering out the caller's own id.
	 */
	public static VoipActivity_v2.User getUser(JSONObject o) throws JSONException {
		long id = o.getLong("userid");
		String name = o.getString("name");
		VoipActivity_v2.User user = new VoipActivity_v2.User("", false, id, name, null);
		return user;
	}
}
