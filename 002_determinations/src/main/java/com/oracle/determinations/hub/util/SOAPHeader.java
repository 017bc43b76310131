package com.oracle.determinations.hub.util;

/**
 * This class represents all of the potential SOAP header content that could be
 * in a request
 */
public final class SOAPHeader {

    private final String  usernameTokenUsername;
    private final String  usernameTokenPasswordText;
    private final String  securityTokenReference;
    private final boolean binarySecurityToken;

    /**
     * Constructs an empty SOAPHeader Object
     */
    public SOAPHeader() {
        this.usernameTokenUsername = null;
        this.usernameTokenPasswordText = null;
        this.securityTokenReference = null;
        this.binarySecurityToken = false;
    }

    /**
     * Constructs a SOAPHeader Object for a UsernameToken
     * 
     * @param username
     *            The Username
     * @param passwordText
     *            The password for the username
     */
    public SOAPHeader(String username, String passwordText) {
        this.usernameTokenUsername = username;
        this.usernameTokenPasswordText = passwordText;
        this.binarySecurityToken = false;
        this.securityTokenReference = null;
    }
    
    /**
     * Constructs a SOAPHeader Object for BinarySecurityTokens or SecurityTokenReference, depending on the binarySecurityToken flag
     * @param securityToken
     *          This can be a BinarySecurityToken or a KeyIndentifier, depending on boolean binarySecurityToken
     * @param binarySecurityToken
     *          Set it to <code>true</code> to indicate that securityToken is a binary security token string, or false to indicate that it is a SecurityTokenReference (KeyIdentifier)
     */
    public SOAPHeader(String securityToken, boolean binarySecurityToken) {
        this.securityTokenReference = securityToken;
        this.usernameTokenUsername = null;
        this.usernameTokenPasswordText = null;
        this.binarySecurityToken = binarySecurityToken;
    }

    /**
     * Obtains the SecurityTokenReference
     * 
     * @return The SecurityTokenReference or null if the argument passed to the
     *         SOAPHeader constructor was null
     */
    public String getSecurityTokenReference() {
        return this.securityTokenReference;
    }

    /**
     * Obtains the password for the UsernameToken
     * 
     * @return The password or null if the argument passed to the SOAPHeader
     *         constructor was null
     */
    public String getUsernameTokenPasswordText() {
        return this.usernameTokenPasswordText;
    }

    /**
     * Obtains the Username for the UsernameToken
     * 
     * @return The Username or null if the argument passed to the SOAPHeader
     *         constructor was null
     */
    public String getUsernameTokenUsername() {
        return this.usernameTokenUsername;
    }

    public boolean isBinarySecurityToken() {
        return binarySecurityToken;
    }
}
