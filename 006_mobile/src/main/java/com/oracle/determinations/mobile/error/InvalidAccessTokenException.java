/*
 * Carries only a message, so as a HubException its internal code is always null.
 */
package com.oracle.determinations.mobile.error;

/**
 * The hub refused the access token (401), or no usable access token and no refresh token is held.
 * It extends HubException so that HubRESTClient passes it on unwrapped.
 */
public class InvalidAccessTokenException extends HubException
{
   public InvalidAccessTokenException(String message)
   {
      super(message);
   }
}
