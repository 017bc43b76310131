/*
 * Carries only a message, so as a HubException its internal code is always null.
 */
package com.oracle.determinations.mobile.error;

/**
 * The hub refused the refresh token (401) when a new access token was asked for. It extends
 * HubException so that HubRESTClient passes it on unwrapped.
 */
public class InvalidRefreshTokenException extends HubException
{
   public InvalidRefreshTokenException(String message)
   {
      super(message);
   }
}
