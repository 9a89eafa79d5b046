/*
 * Owns one Smack TCP connection for one user: the constructor builds the configuration and
 * connection, doConnect connects, logs in and starts pinging, and doDisconnect closes it. The
 * shared mListener ties the connection back to the app. When the connection closes it calls the
 * service callback and marks every contact offline and every chat not typing, and once
 * authentication succeeds it applies the privacy-list mode. The privacy list manager is only
 * created inside the connect path, so setConnectionMode relies on a connect attempt having run
 * first. Stanza parsers for the custom extensions are registered once, when the class loads.
 */
package com.galrerel.geeveeapp.services.xmpp;

import android.content.ContentValues;
import android.content.Context;

import com.galrerel.geeveeapp.GalreRelApplication;
import com.galrerel.geeveeapp.db.provider.ChatProvider;
import com.galrerel.geeveeapp.db.provider.ContactProvider;
import com.galrerel.geeveeapp.httpfiletransfer.GalreRelFileTransferPacketExtensionV2;
import com.galrerel.geeveeapp.utils.Logger;
import com.galrerel.geeveeapp.utils.Settings;
import com.galrerel.geeveeapp.xmpp.DelayInformationPacketExtension;
import com.galrerel.geeveeapp.xmpp.GalreRelPacketExtension;
import com.galrerel.geeveeapp.xmpp.JabberPacketExtension;
import com.galrerel.geeveeapp.xmpp.NotificationPacketExtension;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.provider.DelayInfoProvider;
import org.jivesoftware.smackx.muc.provider.MUCGVAdminProvider;
import org.jivesoftware.smackx.muc.provider.MUCGVCreateProvider;
import org.jivesoftware.smackx.muc.provider.MUCGVDestroyProvider;
import org.jivesoftware.smackx.muc.provider.MUCGVInviteProvider;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.provider.PrivacyProvider;

public class XMPPAdapter
{

  /**
   * Built once in the constructor; tryToConnect also writes the login credentials into it before
   * each login.
   */
  private final ConnectionConfiguration mXMPPConfig;
  private final XMPPConnection mXMPPConnection;
  /**
   * Bound to the connection in tryToConnect and null until then, so setConnectionMode needs a
   * prior connect attempt.
   */
  private PrivacyListManager mPrivacListManager;
  /**
   * Snapshot of the server's privacy lists from the last setConnectionMode call; only its length
   * is read.
   */
  private PrivacyList[] mPrivacyList;
  private Context mContext;
  private XMPPServiceCallback mServiceCallBack;

  private static final String TAG = "XMPPAdapter";

  /**
   * Credentials for the next login; setUser and setPass change them without touching a session
   * that is already open.
   */
  private String XMPP_USER = null;
  private String XMPP_PASS = null;

  private static final String HOST = "xmpp.chatservice.example";
  private static final int PRIMARY_PORT = 5222;
  private static final int SECONDARY_PORT = 80;
  public static final String DOMAIN_SERVICE = "chatservice.example";
  public static final String BARE_ADDRESS = "@" + DOMAIN_SERVICE;
  public static final String MUC_BARE_ADDRESS = "@muc." + DOMAIN_SERVICE;
  public static final String RESOURCE = "android";
  /**
   * Ping interval handed to PingManager after a successful login.
   */
  private static final int KEEPALIVE_TIMEOUT = 10;
  /**
   * Reply timeout in milliseconds, set as the process-wide Smack default before each connect.
   */
  private static final int PACKET_TIMEOUT = 10000;

  /**
   * Runs once on class load, so the parsers exist before any connection built here reads stanzas.
   */
  static
  {
    registerSmackProviders();
  }

  /**
   * Each call puts a parser into Smack's static registry, keyed by element name and namespace, so
   * an incoming element such as x in galrerel:event is parsed by the provider given for that pair.
   */
  static void registerSmackProviders()
  {
    ProviderManager.addExtensionProvider( "delay", "urn:xmpp:delay", new DelayInfoProvider() );
    ProviderManager.addIQProvider( "query", "jabber:iq:privacy", new PrivacyProvider() );
    ProviderManager.addExtensionProvider( "x", "galrerel:filetransfer", new GalreRelFileTransferPacketExtensionV2.Provider() );
    ProviderManager.addExtensionProvider( "x", "galrerel:event", new GalreRelPacketExtension.Provider() );
    ProviderManager.addExtensionProvider( "x", "jabber:x:event", new JabberPacketExtension.MessageEventProvider() );
    ProviderManager.addExtensionProvider( "x", "jabber:x:delay", new DelayInformationPacketExtension.DelayInformationProvider() );

    ProviderManager.addIQProvider( "query", "gv:muc:createroom", new MUCGVCreateProvider() );
    ProviderManager.addExtensionProvider( "x", "gv:muc:invite", new MUCGVInviteProvider() );
    ProviderManager.addExtensionProvider( "x", "gv:muc:admin", new MUCGVAdminProvider() );
    ProviderManager.addExtensionProvider( "x", "gv:muc:destroy", new MUCGVDestroyProvider() );
    ProviderManager.addExtensionProvider( "x", "gv:event", new NotificationPacketExtension.Provider() );
  }

  /**
   * Create a new XMPPAdapter object (does not log in, use @doConnect to do
   * a login)
   *
   * @param user      The XMPP user name
   * @param pass      The Session password
   * @param context   The application
   * @param callBacks The callback (if the service disconnects on timeout or error)
   */
  public XMPPAdapter( String user, String pass, Context context, XMPPServiceCallback callBacks )
  {

    XMPP_USER = user;
    XMPP_PASS = pass;
    mContext = context;
    mServiceCallBack = callBacks;

    // Smack's Android support is initialised before the configuration and connection are created.
    SmackAndroid.init( context );

    mXMPPConfig = new ConnectionConfiguration( HOST, PRIMARY_PORT, DOMAIN_SERVICE );
    // The same host is listed again with two more ports, after the primary port.
    mXMPPConfig.addAlternativeHost( HOST, SECONDARY_PORT );
    mXMPPConfig.addAlternativeHost( HOST, 443 );
    // With automatic reconnection off, a dropped link ends in connectionClosedOnError on
    // mListener, which leaves recovery to the service callback.
    mXMPPConfig.setReconnectionAllowed( false );
    // No presence is sent at login; setConnectionMode sends it once the privacy mode is chosen.
    mXMPPConfig.setSendPresence( false );
    mXMPPConfig.setDebuggerEnabled( Logger.DEBUG_ENABLE );
    mXMPPConfig.setDebugLogPath( GalreRelApplication.PRIVATE_FILES_DIR );
    mXMPPConfig.setSecurityMode( ConnectionConfiguration.SecurityMode.required );
    mXMPPConfig.setCompressionEnabled( true );
    mXMPPConfig.setRosterLoadedAtLogin( false );

    mXMPPConfig.setConnectionVersion( "2.0" );
    mXMPPConnection = new XMPPTCPConnection( mXMPPConfig );
  }

  public void setUser( String user )
  {
    this.XMPP_USER = user;
  }

  public void setPass( String pass )
  {
    this.XMPP_PASS = pass;
  }

  /**
   * Connects to the server and LOGIN
   *
   * @return true if connection was a success
   * @throws GalrerelXMPPException if connecting or logging in fails
   */
  public boolean doConnect() throws GalrerelXMPPException
  {
    // Any failure propagates as GalrerelXMPPException. The false result only covers a login that
    // ended without throwing but left the connection unauthenticated.
    tryToConnect();
    // Pinging starts only for an authenticated session, every KEEPALIVE_TIMEOUT seconds.
    if( isAuthenticated() )
    {
      PingManager pm = PingManager.getInstanceFor( mXMPPConnection );
      pm.setPingInterval( KEEPALIVE_TIMEOUT );
    }
    return isAuthenticated();
  }

  private void tryToConnect() throws GalrerelXMPPException
  {
    try
    {
      // A connection that is still open is closed first so connect() starts fresh; the listener is
      // removed beforehand so this close does not run connectionClosed and report a disconnect to
      // the service.
      if( mXMPPConnection.isConnected() )
      {
        try
        {
          mXMPPConnection.removeConnectionListener( mListener );
          mXMPPConnection.disconnect();
        }
        catch( Exception e )
        {
          e.printStackTrace();
        }
      }

      SmackConfiguration.setDefaultPacketReplyTimeout( PACKET_TIMEOUT );
      // Registered before connect() so the authenticated event and any later closure reach
      // mListener.
      mXMPPConnection.addConnectionListener( mListener );

      // Must be obtained before login, because the authenticated callback calls setConnectionMode,
      // which uses this manager.
      mPrivacListManager = PrivacyListManager.getInstanceFor( mXMPPConnection );

      Logger.d( TAG, "Connecting..." );
      mXMPPConnection.connect();
      Logger.d( TAG, "Connected..." );
      // A connect() that returns without an open connection is treated as a failure.
      if( !mXMPPConnection.isConnected() )
      {
        throw new GalrerelXMPPException( "SMACK connect failed without exception!" );
      }

      Logger.d( TAG, "Logging..." );
      // The credentials are stored in the configuration as well as passed to login below.
      mXMPPConfig.setLoginInfo( XMPP_USER, XMPP_PASS, RESOURCE );
      // Login is skipped when the connection is already authenticated.
      if( !mXMPPConnection.isAuthenticated() )
      {
        mXMPPConnection.login( XMPP_USER, XMPP_PASS, RESOURCE );
      }
      Logger.d( TAG, "Logged in..." );
    }
    catch( XMPPException e )
    {
      // Both catch branches log the error and rethrow it as GalrerelXMPPException, built from the
      // exception's text and its cause, so callers of doConnect see one checked type.
      Logger.e( TAG, e.getMessage() );

      throw new GalrerelXMPPException( e.toString(), e.getCause() );

    }
    catch( Exception e )
    {
      Logger.e( TAG, e.getMessage() );

      throw new GalrerelXMPPException( e.toString(), e.getCause() );
    }
  }

  /**
   * This changes the status message on the server
   *
   * @param status
   * @throws SmackException.NotConnectedException
   */
  public void setStatus( String status ) throws SmackException.NotConnectedException
  {
    // Unlike sendPresence, this presence carries a status message; both use priority 0.
    Presence presence = new Presence( Presence.Type.available );
    presence.setMode( Presence.Mode.available );
    presence.setStatus( status );
    presence.setPriority( 0 );
    mXMPPConnection.sendPacket( presence );
  }

  /**
   * Sends an available presence to the server
   *
   * @throws SmackException.NotConnectedException
   */
  public void sendPresence() throws SmackException.NotConnectedException
  {
    Presence presence = new Presence( Presence.Type.available );
    presence.setMode( Presence.Mode.available );
    presence.setPriority( 0 );
    mXMPPConnection.sendPacket( presence );
  }

  /**
   * is connected and is authenticated
   *
   * @return true if connected and authenticated
   */
  public boolean isAuthenticated()
  {
    // All three conditions must hold, so a link that is connected but not logged in counts as
    // false.
    return mXMPPConnection != null && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated();
  }

  /**
   * Disconnects from the server (if connected) and marks everything offline
   */
  public void doDisconnect()
  {
    // The listener is removed first, so an explicit disconnect does not call disconnectOnError;
    // contacts are marked offline whether or not a connection was open.
    if( mXMPPConnection.isConnected() )
    {
      try
      {
        mXMPPConnection.removeConnectionListener( mListener );
        mXMPPConnection.disconnect();
      }
      catch( SmackException.NotConnectedException e )
      {
        e.printStackTrace();
      }

    }
    setStatusOffline();
  }

  /**
   * Does the following when disconnected : set all contacts offline and reset typingIcon
   */
  private void setStatusOffline()
  {
    // A null selection updates every row: all contacts get online_status 0 and every chat gets
    // typing 0.
    ContentValues values = new ContentValues();
    values.put( "online_status", 0 );
    mContext.getContentResolver().update( ContactProvider.CONTENT_URI_CONTACTS, values, null, null );

    ContentValues cv = new ContentValues();
    cv.clear();
    cv.put( "typing", 0 );
    mContext.getContentResolver().update( ChatProvider.CONTENT_URI_CHATS, cv, null, null );
  }

  /**
   * Listeners, add as needed
   */
  private ConnectionListener mListener = new ConnectionListener()
  {
    public void reconnectionSuccessful()
    {
      debugLog( "Reconnection succefull" );
    }

    public void reconnectionFailed( Exception e )
    {
      debugLog( "Reconnection failed" );
    }

    public void reconnectingIn( int seconds )
    {
      debugLog( "Reconnecting in " + seconds );
    }

    // Called when the link drops unexpectedly; the service callback is told before local state is
    // reset.
    public void connectionClosedOnError( Exception e )
    {
      mServiceCallBack.disconnectOnError();
      setStatusOffline();
    }

    // An orderly close also reports through disconnectOnError, after clearing state; doDisconnect
    // and tryToConnect remove this listener first to avoid that.
    public void connectionClosed()
    {
      setStatusOffline();
      mServiceCallBack.disconnectOnError();
    }

    public void connected( XMPPConnection connection )
    {
    }

    // Each successful login applies the privacy mode and sends the first presence, which
    // setSendPresence(false) held back.
    public void authenticated( XMPPConnection connection )
    {
      setConnectionMode();
    }
  };

  /**
   * Debug log, generate a log if debugging is on
   *
   * @param data
   */
  private void debugLog( String data )
  {
    Logger.d( TAG, data );
  }

  public XMPPConnection getConnection()
  {
    return mXMPPConnection;
  }

  /**
   * Chooses a privacy list from the send-presence preference. Example: with the preference off and
   * the active list "default", "invisible" is activated and then presence is sent; with the
   * preference off and no lists on the server, nothing is sent. With the preference on, a
   * non-default active list is switched to "default", and presence is sent whether or not lists
   * exist.
   */
  public void setConnectionMode()
  {

    try
    {
      if( !Settings.getChatPrefs().getSendPresence() )
      {
        mPrivacyList = mPrivacListManager.getPrivacyLists();
        //Setting invisible mode
        if( mPrivacyList.length > 0 )
        {
          PrivacyList mActive = mPrivacListManager.getActiveList();
          // Also activates invisible when no list is active at all.
          if( mActive == null || !mActive.getName().equals( "invisible" ) )
          {
            mPrivacListManager.setActiveListName( "invisible" );
          }
          sendPresence();
        }
      }
      else
      {
        mPrivacyList = mPrivacListManager.getPrivacyLists();
        //Setting default mode
        if( mPrivacyList.length > 0 )
        {
          PrivacyList mActive = mPrivacListManager.getActiveList();
          // When no list is active, none is set here and only presence is sent.
          if( mActive != null )
          {
            if( !mActive.getName().equals( "default" ) )
            {
              mPrivacListManager.setActiveListName( "default" );
            }
          }
          sendPresence();
        }
        else
        {
          sendPresence();
        }
      }
    }
    catch( XMPPException e )
    {
      // Errors are logged, not thrown, so a failed privacy change does not propagate out of the
      // authenticated callback.
      Logger.e( TAG, e.toString() );
    }
    catch( SmackException.NoResponseException e )
    {
      Logger.e( TAG, e.toString() );
    }
    catch( SmackException.NotConnectedException e )
    {
      Logger.e( TAG, e.toString() );
    }
  }
}
