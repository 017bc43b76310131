/*
 * Adds to the generic response parser a way to fetch the metadata document built from a reply.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLObject;

public interface GetMetaDataResponseParser extends ServiceResponseParser {
	
	public XMLObject getXmlObject();

}
