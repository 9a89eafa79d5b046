/*
 * Receives a compression outcome as a success flag and a message.
 */
package com.galrerel.geeveeapp.utils.gvideo;

public abstract class GVideoCallback
{
   public abstract void onComplete(boolean success, String msg);
}
