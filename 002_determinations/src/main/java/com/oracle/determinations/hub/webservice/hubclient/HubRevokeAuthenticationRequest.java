/*
 * Builds the SOAP request that revokes a hub security token and supplies the sender that delivers
 * it. The constructor stores a service URL and a token. getRequest puts the escaped token into a
 * fixed envelope template. getSender returns a sender aimed at the stored URL. The reply is read
 * by HubRevokeAuthenticationResponseParser.
 */
package com.oracle.determinations.hub.webservice.hubclient;

import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.security.KeyStore;

/**
 * @see HubRevokeAuthenticationResponseParser
 */

public final class HubRevokeAuthenticationRequest implements ServiceRequest {

    /**
     * Fixed envelope with one __TOKEN__ placeholder inside the KeyIdentifier header element; the
     * body holds an empty RevokeTokenRequest, so the token in the header is the only data that
     * changes from call to call.
     */
    private static final String SOAP_PACKET = 
                                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                                    "<soapenv:Header>\n" +
                                    "   <wsse:Security xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2002/07/secext\">\n" +
                                    "      http://schemas.xmlsoap.org/ws/2002/07/secext\n" +
                                    "      <wsse:SecurityTokenReference>\n" +
                                    "          <wsse:KeyIdentifier>__TOKEN__</wsse:KeyIdentifier>\n" +
                                    "      </wsse:SecurityTokenReference>\n" +
                                    "   </wsse:Security>\n" +
                                    "</soapenv:Header>\n" +                                       
                                    "<soapenv:Body>\n" +    
                                    "<hub:RevokeTokenRequest xmlns:hub=\"http://oracle.com/determinations/opahub/\">\n" +
                                    "</hub:RevokeTokenRequest>\n" +    
                                    "</soapenv:Body>\n" +    
                                    "</soapenv:Envelope>\n";
    
    private final String m_ServiceURL;
    private final String m_Token;


    /**
     * Both values are stored exactly as given and are not checked here, so a bad token or URL only
     * shows up later, when getRequest or the sender uses it.
     */
    public HubRevokeAuthenticationRequest(String serviceURL, String token) {
        m_ServiceURL = serviceURL;
        m_Token = token;
    }
    
    @Override
    public String getRequest() {
        // The token goes through XMLStringUtils.escapeXML before it replaces the placeholder;
        // String.replace swaps every match, and the template has exactly one.
        return SOAP_PACKET.replace("__TOKEN__", XMLStringUtils.escapeXML(m_Token));
    }
    
    @Override
    public String getServiceName() {
        // Constant service name for the revoke operation; it is the same for every instance,
        // whatever URL or token was given.
        return "http://oracle.com/determinations/opahub/revoke";
    }

    @Override
    public boolean isAllowed() {
        // Constant answers that do not depend on the stored URL or token.
        return false;
    }

    @Override
    public KeyStore getTrustStore() {
        return null;
    }

    @Override
    public SOAPServiceRequestSender getSender() {
        // A new sender is built on each call, always bound to the URL fixed in the constructor.
        return new SOAPServiceRequestSender(m_ServiceURL);
    }

}
