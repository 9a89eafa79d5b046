/*
 * Declares the notifications the XMPP layer sends back to its owner: connection errors, roster and
 * presence changes, incoming and composing messages, file resend, delete and download requests,
 * WebRTC payloads and acknowledgements. isBoundTo is the only method that returns a value.
 */
package com.galrerel.geeveeapp.services.xmpp;

/**
 * What the XMPP layer (XMPPAdapter, MessagesManager, PresenceManager) reports back to the service
 * that owns it.
 */
public interface XMPPServiceCallback
{
  void disconnectOnError();

  boolean isBoundTo( String jabberID );

  void rosterChanged();

  void message( String fromUser, boolean isGroupchat );

  void composingNotification( String fromUser, boolean cancelled );

  void privateMessage( String fromUser );

  void resendFile( String xmppID );

  void deleteFileFromServer( String from, String fileName, String xmlLibID );

  void autoDownloadFile( String xmlLibID, boolean version2 );

  void webRTCMessage( String from, String base64, String ID );

  void ackMessage( String xmllibid );

  void userConnected( String from, boolean is );
}
