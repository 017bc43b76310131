/*
 * Parses a SOAP get-metadata response into a MetaDataEndPoint in the same way as
 * GetMetaDataResponseParser1225, reusing its parseEnumerations, but reads tables with its own
 * parseTable and parseField. Links still go to GetMetaDataResponseParser1222.parseLink, as do
 * field-type parsing and compatibility types. parseField resolves enum-type fields against
 * enumerations already added to the endpoint, so parseResponse must add enumerations before
 * reading any Table. Fault handling, the error flag and the clearing of the endpoint on failure
 * match version 1225.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPoint;
import com.oracle.determinations.hub.model.MetaDataEnumeration;
import com.oracle.determinations.hub.model.MetaDataField;
import com.oracle.determinations.hub.model.MetaDataLink;
import com.oracle.determinations.hub.model.MetaDataTable;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.util.Collection;

public class GetMetaDataResponseParser1229 implements GetMetaDataResponseParser {

    final private DataService service;
    private MetaDataEndPoint endPoint = null;
    private boolean isError = false;
    private String faultCode = null;
    private String faultString = null;

    GetMetaDataResponseParser1229(DataService service) {
        this.service = service;
    }

    /**
     * Expects the walker on a Table element. name, can-be-input, can-be-output and
     * accepts-attachments are required attributes, while not-queryable defaults to "false" and
     * description may be absent. The returned table is not yet added to the endpoint.
     */
    static MetaDataTable parseTable(XMLWalker xr, MetaDataEndPoint endPoint) throws Exception {
        /* Make table */
        MetaDataTable table = new MetaDataTable(xr.getAttribute("name"));
        // The type name is set equal to the table name.
        table.setTypeName(table.getName());
        boolean canBeInput = ((Boolean) AttributeValueXmlUtils.fromXmlString(
                (byte) 1,
                xr.getAttribute("can-be-input"), null)).booleanValue();
        boolean canBeOutput = ((Boolean) AttributeValueXmlUtils.fromXmlString(
                (byte) 1,
                xr.getAttribute("can-be-output"), null)).booleanValue();
        boolean noQuery = ((Boolean) AttributeValueXmlUtils.fromXmlString(
                (byte) 1,
                xr.getAttribute("not-queryable", "false"), null)).booleanValue();
        // Each root user flag is set to 7 when the matching attribute is true and 0 otherwise.
        table.setRootInputUser(canBeInput ? (byte) 7 : (byte) 0);
        table.setRootOutputUser(canBeOutput ? (byte) 7 : (byte) 0);
        table.setDescription(xr.getAttribute("description", null));
        // Querying is the inverse of not-queryable, so a table without that attribute can be
        // queried.
        table.setCanQuery(!noQuery);

        /* Does this table accept attachments? */
        if (AttributeValueXmlUtils.fromXmlString(
                (byte) 1,
                xr.getAttribute("accepts-attachments"), null).equals(Boolean.TRUE)) {
            // A link named FileAttachments is added only when accepts-attachments converts to
            // Boolean.TRUE.
            MetaDataLink link = new MetaDataLink();
            link.setName("FileAttachments");
            table.addAttachmentsLink(link);
        }

        // Every child must be a Field or Link and is left after handling, so the next enterElement
        // sees the following sibling.
        for (String childEl; (childEl = xr.enterElement()) != null;) {
            if (childEl.equals("Field")) {
                parseField(xr, endPoint, table);
            } else if (childEl.equals("Link")) {
                GetMetaDataResponseParser1222.parseLink(xr, table);
            } else {
                throw new DataServiceAccessException("Unexpected element in Table: " + childEl);
            }
            xr.leaveElement();
        }

        return table;
    }

    /**
     * Reads one Field element into the table; the field is added to the table before its flags are
     * read, so a bad flag attribute leaves it in the table as the exception propagates.
     */
    static void parseField(XMLWalker xr, MetaDataEndPoint endPoint, MetaDataTable table) throws Exception {
        MetaDataField field = null;
        String name = xr.getAttribute("name");
        String type = xr.getAttribute("type", null);
        String enumType = xr.getAttribute("enum-type", null);

        // Exactly one of the two attributes must be present: a field with both, or with neither,
        // is rejected.
        if ((type == null && enumType == null) || (type != null && enumType != null)) {
            throw new DataServiceAccessException("Field \"" + name + "\" must specify either the "
                    + "type or enum-type attributes");
        }

        if (type != null) {
            // Plain-typed fields get their type and compatibility types from the 1222 parser's
            // helpers.
            field = new MetaDataField(name, GetMetaDataResponseParser1222.parseFieldType(type));
            field.setOPACompatibiltyTypes(GetMetaDataResponseParser1222.getOPAFieldType(field.getType()));
        } else {
            // Resolved through the endpoint, so this works only for enumerations parseResponse has
            // already added.
            MetaDataEnumeration metaEnum = endPoint.getEnumeration(enumType);
            if (metaEnum == null) {
                throw new DataServiceAccessException("The specified enumeration \"" + enumType + "\" "
                        + "for field \"" + name + "\" does not exist.");
            }
            field = new MetaDataField(name, metaEnum);
        }

        table.addField(field);
        field.setCanBeInput((Boolean) AttributeValueXmlUtils.fromXmlString(
                (byte) 1,
                xr.getAttribute("can-be-input"), null));
        field.setCanBeOutput((Boolean) AttributeValueXmlUtils.fromXmlString(
                (byte) 1,
                xr.getAttribute("can-be-output"), null));
        // is-required and not-queryable default to false, whereas can-be-input and can-be-output
        // have no default.
        field.setIsRequired((Boolean) AttributeValueXmlUtils.fromXmlString(
                (byte) 1,
                xr.getAttribute("is-required", "false"), null));
        Boolean noQuery = (Boolean) AttributeValueXmlUtils.fromXmlString(
                (byte) 1,
                xr.getAttribute("not-queryable", "false"), null);
        field.setCanQuery(!noQuery);
        field.setDescription(xr.getAttribute("description", null));
    }

    @Override
    public XMLObject getXmlObject() {
        // A null endpoint means parseResponse was not called, or it failed.
        if (endPoint == null) {
            throw new RuntimeException("GetMetaDataResponse was invalid");
        }

        return endPoint;
    }

    @Override
    public void parseResponse(InputStream response) throws Exception {
        XMLWalker xr = new XMLWalker(response);

        xr.enterRequiredElement("Envelope");
        if (xr.enterElement("Header")) {
            xr.skip();
            xr.leaveElement();
        }
        xr.enterRequiredElement("Body");

        /* GetMetaDataResponse message */
        xr.enterRequiredElement("get-metadata-response");
        // Only failures from here on clear the endpoint; earlier missing envelope elements throw
        // before the try.
        try {
            endPoint = new MetaDataEndPoint(
                    service.getName(),
                    service.getType(),
                    true,
                    service.getVersion().getVersion());

            /* get supportsCheckpoints attribute */
            endPoint.setSupportsCheckpoints(
                    xr.getAttribute("supports-checkpoints", "false").toLowerCase().equals("true"));

            /* MetadataEnumerations */
            if (xr.enterElement("MetadataEnumerations")) {
                // Enumerations come from the 1225 parser and are added before tables, so
                // parseField can find enum-type references.
                Collection<MetaDataEnumeration> enums = GetMetaDataResponseParser1225.parseEnumerations(xr);

                for (MetaDataEnumeration e : enums) {
                    endPoint.addEnumeration(e);
                }

                xr.leaveElement();
            }

            /* Tables */
            while (xr.enterElement("Table")) {
                endPoint.addTable(parseTable(xr, endPoint));
                xr.leaveElement();
            }

            xr.leaveElement(); /* get-metadata-response */
        } catch (Exception ex) {
            // Drops the half-built endpoint before rethrowing, so getXmlObject throws instead of
            // returning partial metadata.
            endPoint = null;
            throw ex;
        }
        xr.leaveElement(); /* Body */
        xr.leaveElement(); /* Envelope */
    }

    @Override
    public void parseError(InputStream errorStream, int code) throws Exception {
        // Set first so the response counts as an error even if the fault cannot be read.
        isError = true;
        try {
            XMLWalker walker = new XMLWalker(errorStream);

            walker.enterRequiredElement("Envelope");
            if (walker.enterElement("Header")) {
                walker.skip();
                walker.leaveElement();
            }
            walker.enterRequiredElement("Body");
            walker.enterRequiredElement("Fault");
            walker.enterRequiredElement("faultcode");
            faultCode = walker.getString();
            walker.leaveElement();
            walker.enterRequiredElement("faultstring");
            faultString = walker.getString();
        } catch (XMLWalkerException e) {
            // Fallback text keeps getErrorText meaningful while the wrapped walker exception still
            // propagates.
            faultCode = "SOAPENV:Client";
            faultString = "Error parsing fault from SOAP response";
            throw new HubRuntimeException("Error parsing soapFault", e);
        }
    }

    @Override
    public boolean isError() {
        return isError;
    }

    @Override
    public String getErrorText() {
        // For a fault with code "soap:Server" and string "boom" this returns "soap:Server: boom".
        return faultCode + ": " + faultString;
    }
}
