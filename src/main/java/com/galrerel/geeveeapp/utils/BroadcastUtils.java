/*
 * Builds the small JSON event messages that describe a room's lifecycle: invite, start, stop,
 * leave, delete, hold, resume and update. Each method makes a fresh JSONObject with an "event"
 * name and a "roomId", adds any extra fields for that event, and returns its string form. If
 * JSONException is thrown, the method prints it and returns an empty string. The methods share no
 * state, so they can be called in any order.
 */
package com.galrerel.geeveeapp.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastUtils
{

    /**
     * qty is put as a String, so numberOfMembers comes out as a JSON string, e.g. "3" gives
     * "numberOfMembers":"3", while getJsonStringToUpdate writes it as a number.
     */
    public static final String getJsonStringToInvite(String room, String subject, String qty)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("event", "invite");
            jobj.put("roomId", room);
            jobj.put("subject", subject);
            jobj.put("numberOfMembers", qty);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Callers get an empty string instead of an exception and must treat "" as a failed
            // message.
            return "";
        }

        // With Android's JSONObject, putting a null value removes the key, so a null room produces
        // a message without "roomId" rather than a failure.
        return jobj.toString();
    }

    public static final String getJsonStringToStart(String room)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("event", "start");
            jobj.put("roomId", room);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        return jobj.toString();
    }

    public static final String getJsonStringToStop(String room, long duration)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("event", "stop");
            jobj.put("roomId", room);
            // duration is written as the raw long value; no unit conversion is done here.
            jobj.put("duration", duration);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        return jobj.toString();
    }
    
    public static final String getJsonStringToLeave(String room)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("event", "leave");
            jobj.put("roomId", room);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        return jobj.toString();
    }
    
    
    public static final String getJsonStringToDelete(String room)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("event", "delete");
            jobj.put("roomId", room);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        return jobj.toString();
    }
    
    public static final String getJsonStringToHold(String room)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("event", "hold");
            jobj.put("roomId", room);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        return jobj.toString();
    }
    
    public static final String getJsonStringToResume(String room)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("event", "resume");
            jobj.put("roomId", room);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        return jobj.toString();
    }
    
    
    public static final String getJsonStringToUpdate(String room, int number)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put("event", "update");
            jobj.put("roomId", room);
            // number is an int, so here numberOfMembers is a JSON number, e.g. 4 gives
            // "numberOfMembers":4.
            jobj.put("numberOfMembers", number);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return "";
        }
        return jobj.toString();
    }
}
