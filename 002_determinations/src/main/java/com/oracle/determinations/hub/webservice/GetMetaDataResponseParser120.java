/*
 * Turns a get-metadata SOAP reply into an EndPointMetaData XML document. parseResponse walks
 * Envelope, Body and the get-metadata-response root with an XMLWalker, and for each Table child it
 * buffers the Field and Link children as string rows before writing them, so all Fields come
 * before all Links whatever their order in the reply. The finished document is read through
 * getXmlObject after parseResponse. parseError instead reads a SOAP fault and sets the state
 * behind isError and getErrorText.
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
public class GetMetaDataResponseParser120 implements GetMetaDataResponseParser {

	public static final String RESPONSE_ROOT_ELEMENT = "get-metadata-response";
	/**
	 * Replaced on each parseResponse call and null until the first one; if parsing fails midway it
	 * keeps the partly written document.
	 */
	private XMLObjectWriter xmlObject;
	
	private final DataService service;

	/**
	 * Set only by parseError and never reset, so one fault keeps isError true for the life of the
	 * parser.
	 */
	private boolean error      = false;
	private String  faultCode  = null;
	private String  faultString = null;

	public GetMetaDataResponseParser120(DataService service){
		this.service = service;
	}

	@Override
	public void parseResponse(InputStream response) throws Exception{
		
		String timestamp;
		String tableEl;	
		String fieldOrLinkEl;
		
		xmlObject = new XMLObjectWriter();
		
		// One timestamp per parse, stamped on the root element.
		timestamp = SOAPUtil.getCurrentDateTime();
		
		// Walker errors anywhere below become a HubRuntimeException; XMLObjectWriter IOExceptions
		// are wrapped by the inner catch.
		try {
			XMLWalker walker = new XMLWalker(response);
			walker.enterRequiredElement("Envelope");

			if (walker.enterElement("Header")) {
				// Header is not used
				walker.skip();
				walker.leaveElement();	
			}
			
			walker.enterRequiredElement("Body");
			walker.enterRequiredElement(RESPONSE_ROOT_ELEMENT);
			
			try {
				// A service with no version is treated as 12.0, which also turns audit support
				// off; every other version reports support-audit-out as true, and checkpoints are
				// always reported as unsupported.
				WebDataServiceVersion version = (service.getVersion() != null) ? service.getVersion() : WebDataServiceVersion.VERSION_12_0;
				boolean supportsAuditReports = (version != WebDataServiceVersion.VERSION_12_0);
				xmlObject.openElement("EndPointMetaData", 
						new String [] {"timestamp", "type", "endpoint", "support-audit-out", "supports-checkpoints", "api-version" }, 
						new String [] {timestamp, DataServiceType.WEB_SERVICE.toString(), service.getName(), supportsAuditReports ? "true" : "false", "false" , version.getVersion() });
				
				// The no-argument enterElement returns the next child's name, or null when none is
				// left; if the first child isn't a Table, no Tables element is written and the
				// rest of the body is not read.
				tableEl = walker.enterElement();
				
				if ( "Table".equals(tableEl) ) {
					
					xmlObject.openElement("Tables");

					do {
						String tableName             = walker.getAttribute("name");
						String canBeInput            = walker.getAttribute("can-be-input").toLowerCase();
						String canBeOutput           = walker.getAttribute("can-be-output").toLowerCase();
						String tableDescription      = walker.getAttribute("description", null);
						
						// The flags were lowercased, so TRUE or True still count; a table that can
						// be input or output gets root-user value 7, otherwise 0, formatted by
						// MetaDataTable.rootUserToString.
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
								
								// The service's type string is mapped with the static helpers of
								// GetMetaDataResponseParser1222, and the matching OPA types fill
								// the row's last column.
								MetaDataFieldType fieldType = GetMetaDataResponseParser1222.parseFieldType(type);
								String opaType = MetaDataField.serialiseCompatTypes(GetMetaDataResponseParser1222.getOPAFieldType(fieldType));
								// Row order must match the attribute names given to writeElement
								// for Field below; the same holds for Link rows.
								fields.add(new String[] {name, type, fieldInput, fieldOutput, isRequired, description, opaType });

							} else if ( "Link".equals(fieldOrLinkEl) ) {
								String name  = walker.getAttribute("name");
								String target = walker.getAttribute("target");
								String cardinality = walker.getAttribute("cardinality");
								String description = walker.getAttribute("description", null);

								links.add(new String[] {name, target, cardinality, description });

							} else {
								// Unknown child elements are skipped whole, so the shared
								// leaveElement below closes the right element.
								walker.skip();
							}

							walker.leaveElement();

							fieldOrLinkEl = walker.enterElement();
						}

						// An empty list writes no Fields or Links wrapper at all.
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
					
						// Every table gets a FileAttachments link here, with no attachment flag
						// read from the reply.
						xmlObject.openElement("AttachmentsLinks");
					
						xmlObject.writeElement("AttachmentsLink",
									 new String [] {"name"},
							         new String [] {"FileAttachments"}, null);
					
						xmlObject.closeElement("AttachmentsLinks");
					
						// Leaves the Table element before looking for the next sibling; the loop
						// ends at the first sibling that isn't a Table, or at the end of the root.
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
		// Marked as an error before parsing, so even a malformed fault leaves isError true and
		// getErrorText returning the fallback text set in the catch.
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
			
			// Unlike in the check-alive parser, both faultcode and faultstring are required here,
			// and the status code is not stored.
			walker.enterRequiredElement("faultcode");
			faultCode = walker.getString();

			// Leaves faultcode so faultstring can be entered as its sibling.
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
		// Joins code and string, e.g. Server and Timeout give "Server: Timeout"; before any
		// parseError both are null and this yields "null: null".
		return faultCode + ": " + faultString;
	}
}
