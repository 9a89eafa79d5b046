/*
 * Checked exception carrying a failure message and optionally its cause, used to report connection
 * and login errors.
 */
package com.galrerel.geeveeapp.services.xmpp;

public class GalrerelXMPPException extends Exception
{
  private static final long serialVersionUID = 1L;

  public GalrerelXMPPException( String detailMessage )
  {
    super( detailMessage );
  }

  public GalrerelXMPPException( String detailMessage, Throwable throwable )
  {
    super( detailMessage, throwable );
  }

}
