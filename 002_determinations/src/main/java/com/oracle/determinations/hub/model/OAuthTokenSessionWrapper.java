/*
 * Serializable pairing of a token string with the time it expires.
 */
package com.oracle.determinations.hub.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class OAuthTokenSessionWrapper implements Serializable{

	private static final long serialVersionUID = 1L;
	public final String token;
	public final Date expiry;
	
    public OAuthTokenSessionWrapper(String token,  Date expiry) {
        assert token != null;
        assert expiry != null;
        this.token = token;
        this.expiry = expiry;
    }
    
    public boolean isExpired() {
   		// The token counts as expired once the current time is at or past expiry, including
   		// exactly at expiry.
   		return !Calendar.getInstance().getTime().before(expiry);
    }
}
