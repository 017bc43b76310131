/*
 * Turns a get-metadata SOAP reply into an EndPointMetaData XML document by walking Envelope, Body
 * and the get-metadata-response root. Each Table child becomes one Table element, written with its
 * buffered Field rows first and its Link rows after. Each table's accepts-attachments flag decides
 * whether it gets the FileAttachments link, and the service's version is used as is. getXmlObject
 * returns the result after parseResponse, while parseError records a SOAP fault for isError and
 * getErrorText.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MetaDataField;
import com.oracle.determinations.hub.model.MetaDataFieldType;
import com.oracle.determinations.hub.model.MetaDataTable;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLObjectWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * parse the response from the server.
 */
public class GetMetaDataResponseParser122 implements GetMetaDataResponseParser {

	/**
	 * Rebuilt on each parseResponse call; null before the first call, and partly written if a
	 * parse fails.
	 */
	private XMLObjectWriter xmlObject;
	
	private final DataService service;

	/**
	 * Set once by parseError and never cleared.
	 */
	private boolean error      = false;
	private String  faultCode  = null;
	private String  faultString = null;

	public GetMetaDataResponseParser122(DataService service){
		this.service = service;
	}

	@Override
	public void parseResponse(InputStream response) throws Exception{
		
		String timestamp;
		String tableEl;	
		String fieldOrLinkEl;
		
		
		xmlObject = new XMLObjectWriter();
		
		timestamp = SOAPUtil.getCurrentDateTime();
		
		// Walker errors anywhere in the parse are wrapped in a HubRuntimeException; writer
		// IOExceptions are wrapped by the inner catch.
		try {
			XMLWalker walker = new XMLWalker(response);
			walker.enterRequiredElement("Envelope");

			if (walker.enterElement("Header")) {
				// Header is not used
				walker.skip();
				walker.leaveElement();	
			}
			
			walker.enterRequiredElement("Body");
			walker.enterRequiredElement("get-metadata-response");
			
			try {
				// Identity check, so only VERSION_12_0 turns audit support off; the root's
				// api-version attribute comes from the same version object.
				boolean supportsAuditReports = (service.getVersion() != WebDataServiceVersion.VERSION_12_0);
				xmlObject.openElement("EndPointMetaData", 
						new String [] {"timestamp", "type", "endpoint", "support-audit-out", "supports-checkpoints", "api-version" }, 
						new String [] {timestamp, DataServiceType.WEB_SERVICE.toString(), service.getName(), supportsAuditReports ? "true" : "false", "false" , service.getVersion().getVersion() });
				
				// enterElement returns the next child's name or null; a first child other than
				// Table means no Tables element, and nothing more is read.
				tableEl = walker.enterElement();
				
				if ( "Table".equals(tableEl) ) {
					
					xmlObject.openElement("Tables");

					do {
						String tableName             = walker.getAttribute("name");
						String canBeInput            = walker.getAttribute("can-be-input").toLowerCase();
						String canBeOutput           = walker.getAttribute("can-be-output").toLowerCase();
						String tableDescription      = walker.getAttribute("description", null);
						// Defaults to "false" when absent and is not lowercased, so only the exact
						// text "true" adds the attachments link below, while can-be-input and
						// can-be-output accept any case.
						String acceptsAttachments    = walker.getAttribute("accepts-attachments", "false");
						
						// A true input or output flag maps to root-user value 7 and a false one to
						// 0, before MetaDataTable.rootUserToString formats it.
						xmlObject.openElement("Table", 
								new String [] {"name", "description", "name-space", "input-root-users", "output-root-users" }, 
								new String [] {tableName, tableDescription, "http://oracle.com/determinations/web-data-service/", 
									           MetaDataTable.rootUserToString(canBeInput.equals("true") ? (byte) 7 : (byte) 0), 
									           MetaDataTable.rootUserToString(canBeOutput.equals("true")? (byte) 7 : (byte) 0)
									          });
						
						fieldOrLinkEl = walker.enterElement();
						List<String[]> fields = new ArrayList<String[]>();
						List<String[]> links  = new ArrayList<String[]>();
						
						while (fieldOrLinkEl != null) {
							
							if ( "Field".equals(fieldOrLinkEl) ) {
								String name = walker.getAttribute("name");
								String type = walker.getAttribute("type");
								String fieldInput = walker.getAttribute("can-be-input");
								String fieldOutput = walker.getAttribute("can-be-output");
								String isRequired = walker.getAttribute("is-required", "false");
								String description = walker.getAttribute("description", null);
								
								// Type mapping reuses the static helpers of
								// GetMetaDataResponseParser1222; the OPA types fill the row's last
								// slot.
								MetaDataFieldType fieldType = GetMetaDataResponseParser1222.parseFieldType(type);
								String opaType = MetaDataField.serialiseCompatTypes(GetMetaDataResponseParser1222.getOPAFieldType(fieldType));
								// The order of each row must line up with the attribute names
								// given to writeElement for Field, and the same holds for Link.
								fields.add(new String[] {name, type, fieldInput, fieldOutput, isRequired, description, opaType });

							} else if ( "Link".equals(fieldOrLinkEl) ) {
								String name  = walker.getAttribute("name");
								String target = walker.getAttribute("target");
								String cardinality = walker.getAttribute("cardinality");
								String description = walker.getAttribute("description", null);

								links.add(new String[] {name, target, cardinality, description });

							} else {
								// Other child elements are skipped whole before the common
								// leaveElement.
								walker.skip();
							}

							walker.leaveElement();

							fieldOrLinkEl = walker.enterElement();
						}

						// No wrapper element is written when a table has no fields, and the same
						// holds for links.
						if (fields.size() > 0) {
							
							xmlObject.openElement("Fields");
							
							for ( String[] field : fields ) {
								xmlObject.writeElement("Field",
										new String [] {"name", "type", "can-be-input", "can-be-output", "is-required", "description", "opa-types" },
										field, null);
							}
							
							xmlObject.closeElement("Fields");
						}

						if ( links.size() > 0 ) {
							
							xmlObject.openElement("Links");
							
							for ( String[] link : links ) {
								xmlObject.writeElement("Link",
										new String [] {"name", "target", "cardinality", "description"},
										link, null);
							}
							
							xmlObject.closeElement("Links");
						}   

						
					
						// For example, accepts-attachments="True" writes no AttachmentsLinks,
						// since this comparison is case-sensitive.
						if ( acceptsAttachments.equals("true") ) {
							xmlObject.openElement("AttachmentsLinks");
						
							xmlObject.writeElement("AttachmentsLink",
										 new String [] {"name"},
								         new String [] {"FileAttachments"}, null);
						
							xmlObject.closeElement("AttachmentsLinks");
						}
					
						// Leaves the Table before reading its next sibling; the do-while stops at
						// the first sibling that isn't a Table.
						walker.leaveElement();

						xmlObject.closeElement("Table");
						
						tableEl = walker.enterElement();
						
					} while ("Table".equals(tableEl));

					xmlObject.closeElement("Tables");
				}
				
				xmlObject.closeElement("EndPointMetaData");
				
			} catch(IOException ex) {
				throw new HubRuntimeException("Cannot write XML output - IOException", ex);
			}
		

		} catch (XMLWalkerException ex) {
			// Parser did not expect exception to be thrown. Something went wrong
			throw new HubRuntimeException("Error parsing", ex);
		}
	}
	
	@Override
	public XMLObject getXmlObject() {
		
		return xmlObject;
	}
	

	@Override
	public void parseError(InputStream errorStream, int code) throws Exception {
		// Flagged first, so a malformed fault still reports isError true, with the fallback code
		// and text set in the catch.
		error = true;
		try {
			XMLWalker walker = new XMLWalker(errorStream);

			walker.enterRequiredElement("Envelope");

			if (walker.enterElement("Header")) {
				// Header is not used
				walker.skip();
				walker.leaveElement();
			}

			walker.enterRequiredElement("Body");
			walker.enterRequiredElement("Fault");
			
			// faultcode is required and must come before faultstring; leaveElement closes it so
			// that its sibling can be entered.
			walker.enterRequiredElement("faultcode");
			faultCode = walker.getString();

			walker.leaveElement();
			
			walker.enterRequiredElement("faultstring");
			faultString = walker.getString();

		} catch (XMLWalkerException ex) {
			faultCode = "SOAPENV:Client";
			faultString = "Error parsing fault from SOAP response";
			// Parser did not expect exception to be thrown. Something went wrong
			throw new HubRuntimeException("Error parsing soapFault", ex);
		}
	}

	@Override
	public boolean isError() {
		return this.error;
	}

	@Override
	public String getErrorText() {
		// Gives "code: string", e.g. "Server: Timeout", or "null: null" if no fault was parsed.
		return faultCode + ": " + faultString;
	}
}
