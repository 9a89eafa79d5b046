/*
 * Client-side wrapper over the chat service's binder interface, with one method per remote
 * operation. Each method forwards its arguments unchanged and catches RemoteException. Send, file
 * and auto-destroy calls log it through Logger with the class-name tag, while receipt,
 * authentication and callback calls print the stack trace. The void methods give no sign of
 * failure, and isServiceAuthenticated reports false. Only the two callback methods also catch
 * NullPointerException, so the others pass it to the caller if the stub is null.
 */
package com.galrerel.geeveeapp.services.xmpp;

import android.os.RemoteException;

import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChat;
import com.galrerel.geeveeapp.services.xmpp.aidl.IXMPPChatCallback;
import com.galrerel.geeveeapp.utils.Logger;

public class XMPPChatAdapter
{

  /**
   * The log tag is the simple class name.
   */
  private static final String TAG = XMPPChatAdapter.class.getSimpleName();

  private IXMPPChat xmppChatStub;

  public XMPPChatAdapter( IXMPPChat xmppServiceStub )
  {
    this.xmppChatStub = xmppServiceStub;
  }

  /**
   * Hands a UI callback to the service; a RemoteException or a null stub is printed and ignored,
   * and the callback is then not registered.
   */
  public void registerUICallback( IXMPPChatCallback uiCallback )
  {
    try
    {
      xmppChatStub.registerChatCallback( uiCallback );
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

  /*
   * Unregister a UI callback
   */
  public void unregisterUICallback( IXMPPChatCallback uiCallback )
  {
    try
    {
      xmppChatStub.unregisterChatCallback( uiCallback );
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
   * ttl and isprivate are passed to the service without any check here.
   */
  public void sendMessage( String jid, String message, int ttl, boolean isprivate )
  {
    try
    {
      xmppChatStub.sendMessage( jid, message, ttl, isprivate );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void sendLocationMessage( String jid, String location, String imagePreview, int ttl, boolean isprivate )
  {
    try
    {
      xmppChatStub.sendLocationMessage( jid, location, imagePreview, ttl, isprivate );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void sendNudgeMessage( String jid, boolean isprivate )
  {
    try
    {
      xmppChatStub.sendNudgeMessage( jid, isprivate );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void sendComposingMessage( String jid )
  {
    try
    {
      xmppChatStub.sendComposingMessage( jid );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void sendCancelComposingMessage( String jid )
  {
    try
    {
      xmppChatStub.sendCancelComposingMessage( jid );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void sendDeletedNotification( String jid, String sid )
  {
    try
    {
      xmppChatStub.sendDeletedNotification( jid, sid );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  /**
   * Same arguments as sendMessage plus the packetID of the earlier message.
   */
  public void resendMessage( String jid, String packetID, String message, int ttl, boolean isprivate )
  {
    try
    {
      xmppChatStub.resendMessage( jid, packetID, message, ttl, isprivate );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void addAutodestroyMessage( String jid, String id, int ttl, boolean isFile )
  {
    try
    {
      xmppChatStub.addAutodestroyMessage( jid, id, ttl, isFile );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void setActiveJID( String jid, boolean isprivatemode, boolean isRoom )
  {
    try
    {
      xmppChatStub.setActiveJID( jid, isprivatemode, isRoom );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  /**
   * Unlike the send methods, failures here are printed rather than logged through Logger.
   */
  public void sendReceiptNotification( String jid, String messageID )
  {
    try
    {
      xmppChatStub.sendReceiptNotification( jid, messageID );
    }
    catch( RemoteException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Forwards to the stub's plural method, sendAllReceiptNotifications.
   */
  public void sendAllReceiptNotification( String jid )
  {
    try
    {
      xmppChatStub.sendAllReceiptNotifications( jid );
    }
    catch( RemoteException e )
    {
      e.printStackTrace();
    }
  }

  public boolean isServiceAuthenticated()
  {
    // False both when the service is not authenticated and when the remote call fails.
    boolean authenticationState = false;
    try
    {
      authenticationState = xmppChatStub.isAuthenticated();
    }
    catch( RemoteException e )
    {
      e.printStackTrace();
    }
    return authenticationState;
  }

  /**
   * content is forwarded with the file path; this class does not read the file.
   */
  public void sendFile( String to, String filepath, int ttl, boolean isprivate, String content )
  {
    try
    {
      xmppChatStub.sendFile( to, filepath, ttl, isprivate, content );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  /**
   * trimmed and compress are forwarded as flags; no video processing happens in this class.
   */
  public void sendVideoFile( String to, String filepath, int ttl, boolean isprivate, boolean trimmed, boolean compress )
  {
    try
    {
      xmppChatStub.sendVideoFile( to, filepath, ttl, isprivate, trimmed, compress );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  /**
   * resendFile and receiveFile take an xmlid, while cancelFileTransference takes a sid.
   */
  public void resendFile( String xmlid )
  {
    try
    {
      xmppChatStub.resendFile( xmlid );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void receiveFile( String xmlid )
  {
    try
    {
      xmppChatStub.receiveFile( xmlid );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }

  public void cancelFileTransference( String sid )
  {
    try
    {
      xmppChatStub.cancelFileTransference( sid );
    }
    catch( RemoteException e )
    {
      Logger.e( TAG, "caught RemoteException: " + e.getMessage() );
    }
  }


}
