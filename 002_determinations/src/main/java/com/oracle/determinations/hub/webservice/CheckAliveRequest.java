/*
 * Builds the SOAP request that checks whether a web data service answers: the base request gets
 * the fixed CheckAlive name, and the body is one empty check-alive-request element under the
 * caller's type prefix.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class CheckAliveRequest extends WebServiceConnectorRequest {

	private static final String SERVICE_NAME  = "CheckAlive";

	public CheckAliveRequest (DataService service){
		super(service, SERVICE_NAME);
	}
	
	@Override
	public SOAPServiceRequestSender getSender(){
		SOAPServiceRequestSender sender = new SOAPServiceRequestSender(m_Service.getUrl());
		// The sender is told not to log the request when the call fails.
		sender.setLogRequestOnError(false);
		return sender;
	}
	
	void writeSOAPBody(XMLStringBufferWriter xw, String typPrefix){
		xw.writeElement(typPrefix + ":check-alive-request");
	}

}
