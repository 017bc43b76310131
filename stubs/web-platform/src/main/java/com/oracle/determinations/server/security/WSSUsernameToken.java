/*
 * Stand-in for the rule-execution server host: the UsernameToken of a WS-Security SOAP header.
 */
package com.oracle.determinations.server.security;

public class WSSUsernameToken
{
    public static final String PASSWORD_TEXT =
        "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

    private final String username;
    private final String password;
    private final String passwordType;

    public WSSUsernameToken(String username, String password, String passwordType)
    {
        this.username = username;
        this.password = password;
        this.passwordType = passwordType;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getPasswordType()
    {
        return passwordType;
    }
}
