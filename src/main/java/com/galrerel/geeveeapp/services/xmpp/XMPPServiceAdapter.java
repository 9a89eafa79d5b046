/*
 * Thin client-side wrapper over the IXMPPService binder. Each method forwards one call to the stub
 * and turns a RemoteException into a log line, plus a fallback where a value is due, so callers
 * never handle binder failures.
 */
package com.galrerel.geeveeapp.services.xmpp;

import android.os.RemoteException;

import com.galrerel.geeveeapp.services.XMPPService;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPService;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPServiceCallback;
import com.galrerel.geeveeapp.utils.Logger;

/**
 * Wraps the IXMPPService binder for UI code. RemoteException is logged and swallowed, as in the
 * other adapters.
 */
public class XMPPServiceAdapter
{
  private static final String TAG = XMPPServiceAdapter.class.getSimpleName();

  private IXMPPService xmppServiceStub;

  public XMPPServiceAdapter( IXMPPService xmppServiceStub )
  {
    // The stub must be non-null: only RemoteException is caught, so calls on a null stub throw
    // NullPointerException to the caller.
    this.xmppServiceStub = xmppServiceStub;
  }

  public void registerUICallback( IXMPPServiceCallback uiCallback )
  {
    try
    {
      // Registration goes to the service's roster callback methods; unregisterUICallback passes
      // the same object to the matching unregister call.
      xmppServiceStub.registerRosterCallback( uiCallback );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void unregisterUICallback( IXMPPServiceCallback uiCallback )
  {
    try
    {
      xmppServiceStub.unregisterRosterCallback( uiCallback );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  /**
   * One of XMPPService.OFFLINE, CONNECTING or AUTHENTICATED; OFFLINE when the service cannot be
   * reached.
   */
  public int getConnectionState()
  {
    try
    {
      return xmppServiceStub.getConnectionState();
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
    // Reached only after a RemoteException, which makes an unreachable service look the same as a
    // disconnected one.
    return XMPPService.OFFLINE;
  }

  public boolean isAuthenticated()
  {
    // Makes one binder call per use; it is false both when the service reports another state and
    // when it cannot be reached.
    return getConnectionState() == XMPPService.AUTHENTICATED;
  }

  public void connect( boolean disconnectAfterSend )
  {
    try
    {
      xmppServiceStub.connect( disconnectAfterSend );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void disconnect( boolean forceDisconnect )
  {
    try
    {
      xmppServiceStub.disconnect( forceDisconnect );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void sendPushMessageReply( String jid, String message, boolean isPrivate, boolean isGroupChat )
  {
    try
    {
      xmppServiceStub.sendPushMessageReply( jid, message, isPrivate, isGroupChat );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }
}
