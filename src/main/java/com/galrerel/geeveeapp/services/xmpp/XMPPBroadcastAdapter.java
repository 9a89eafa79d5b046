/*
 * Client-side wrapper over the broadcast service's binder interface. Each method forwards one call
 * to the stub and absorbs RemoteException by printing the trace and returning a default. Callers
 * therefore get null or false when the remote call fails, the same as if the service had returned
 * that value.
 */
package com.galrerel.geeveeapp.services.xmpp;

import android.os.RemoteException;

import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcast;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPBroadcastCallback;

public class XMPPBroadcastAdapter
{

  private IXMPPBroadcast xmppBroadcastStub;

  public XMPPBroadcastAdapter( IXMPPBroadcast xmppServiceStub )
  {
    this.xmppBroadcastStub = xmppServiceStub;
  }

  /**
   * Registers a UI callback.
   */
  public void registerBroadcastUICallback( IXMPPBroadcastCallback uiCallback )
  {

    // NullPointerException is also caught, so registering through a null stub prints a trace
    // instead of throwing.
    try
    {
      xmppBroadcastStub.registerBroadcastCallback( uiCallback );
    }
    catch( RemoteException e )
    {
      e.printStackTrace();
    }
    catch( NullPointerException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Unregister a UI callback
   */
  public void unregisterBroadcastUICallback( IXMPPBroadcastCallback uiCallback )
  {
    try
    {
      xmppBroadcastStub.unregisterBroadcastCallback( uiCallback );
    }
    catch( RemoteException e )
    {
      e.printStackTrace();
    }
    catch( NullPointerException e )
    {
      e.printStackTrace();
    }
  }

  public String sendBroadcastMessageSequentially( final String jid, final String body )
  {
    // Stays null if the remote call fails.
    String concludeVal = null;
    try
    {
      concludeVal = xmppBroadcastStub.sendBroadcastMessageSequentially( jid, body );
    }
    catch( RemoteException e )
    {
      e.printStackTrace();
    }

    return concludeVal;
  }

  /**
   * Send a simple message to a JID
   */
  public void sendChatMessage( String jid, String body )
  {
    try
    {
      xmppBroadcastStub.sendChatMessage( jid, body );
    }
    catch( RemoteException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns true if the XMPP service is currently connected false if not.
   */
  public boolean isXmppConnected()
  {
    // Defaults to false, so a failed remote call reads as disconnected.
    boolean xmppConnectionState = false;
    try
    {
      xmppConnectionState = xmppBroadcastStub.isXmppConnected();
    }
    catch( RemoteException e )
    {
      e.printStackTrace();
    }
    return xmppConnectionState;
  }
}
