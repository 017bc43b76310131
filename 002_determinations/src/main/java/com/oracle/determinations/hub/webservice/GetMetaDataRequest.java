/*
 * Builds the SOAP request for a data service's metadata, passing the fixed GetMetadata name and a
 * caller-chosen timeout to the base request. The body is one get-metadata-request element, which
 * carries the requested language except for services at version 12.0.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

public class GetMetaDataRequest extends WebServiceConnectorRequest implements ServiceRequest  {

	private static final String SERVICE_NAME = "GetMetadata";

	private final String m_Language;

	public GetMetaDataRequest(DataService service, String language, int metadataReqTimeout){
		super(service, SERVICE_NAME, metadataReqTimeout);
		m_Language = language;
	};

	void writeSOAPBody(XMLStringBufferWriter xw, String typPrefix){
		// Compared by identity, so only the exact VERSION_12_0 value drops the language attribute;
		// a null version takes the language branch.
		if ( m_Service.getVersion() == WebDataServiceVersion.VERSION_12_0){
			// Version 12.0 requests carry no language attribute.
			xw.writeElement(typPrefix + ":get-metadata-request");
		} else {
			xw.writeElement(typPrefix + ":get-metadata-request", 
					new String[] {"language"},
					new String[] {m_Language});
		}
	}
}
