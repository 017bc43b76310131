/*
 * Reads the SOAP reply to a check-alive request. parseResponse only checks the envelope shape and
 * the first element inside Body, and it throws on any other root element. parseError pulls the
 * fault string out of a SOAP fault and records the status code, which isError and getErrorText
 * then report.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;

/**
 * parse the response from the server..
 */
public class CheckAliveResponseParser implements ServiceResponseParser {

	private static final String RESPONSE_ROOT_ELEMENT = "check-alive-response";
	/**
	 * -1 means no fault was recorded; parseError replaces it with the given status code.
	 */
	private int    errorCode = -1;
	private String errorText = null;


	@Override
	public void parseResponse(InputStream response) throws Exception {
		
		String currentElement;
		
		try{
			XMLWalker walker = new XMLWalker(response);
			walker.enterRequiredElement("Envelope");

			if (walker.enterElement("Header")){
				// The header is not used.
				walker.skip();
				walker.leaveElement();
			}

			walker.enterRequiredElement("Body");

			// should be root of check alive response
			currentElement = walker.enterElement();
			// Either a check-alive or a get-metadata root is accepted, and an empty Body (null
			// here) also passes; nothing below the root is read.
			if (currentElement != null && !currentElement.equals(RESPONSE_ROOT_ELEMENT) && !currentElement.equals("get-metadata-response")) {
				throw new HubRuntimeException(String.format("Unexpected root element '%s' in CheckAlive response. Expected '%s'.", currentElement, RESPONSE_ROOT_ELEMENT));
			}
			
		}catch (XMLWalkerException ex){
			// Parser did not expect to reach this point. Something went wrong
			throw new HubRuntimeException("Error parsing, expected CheckAlive response not received. ", ex);
		}
	}

	@Override
	public void parseError(InputStream errorStream, int code) throws Exception {

		try{
			XMLWalker walker = new XMLWalker(errorStream);
			walker.enterRequiredElement("Envelope");

			if (walker.enterElement("Header")){
				// The header is not used.
				walker.skip();
				walker.leaveElement();
			}

			walker.enterRequiredElement("Body");
			walker.enterRequiredElement("Fault");

			// The fault code is optional and ignored; only the fault string is kept.
			if (walker.enterElement("faultcode")) {
				walker.skip();
				walker.leaveElement();
			}

			walker.enterRequiredElement("faultstring");
			errorText = walker.getString();

		} catch (XMLWalkerException ex) {
			throw new HubRuntimeException("Error parsing, expected CheckAlive fault response not received. ", ex);
		}
			
		// Set only after the fault parsed, so a malformed fault throws and leaves isError false; a
		// code of -1 would also read as no error, while e.g. 500 makes isError true.
		errorCode = code;
	}

	@Override
	public boolean isError(){
		return errorCode != -1;
	}

	@Override
	public String getErrorText(){
		return errorText;
	}
}
