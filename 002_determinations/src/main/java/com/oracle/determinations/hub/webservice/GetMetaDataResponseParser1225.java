/*
 * Turns a SOAP get-metadata response into a MetaDataEndPoint built from the DataService's name,
 * type and version, and records the SOAP fault from an error response. parseResponse walks
 * Envelope, an optional Header, Body and get-metadata-response, then reads enumerations through
 * parseEnumerations and tables through GetMetaDataResponseParser1222.parseTable. On any failure
 * inside that element the endpoint is cleared, so getXmlObject throws instead of returning a
 * partial result. parseEnumerations reads every enumeration first, then links child enumerations
 * and child values, rejects parent-child loops and renames enumerations that share a name.
 * parseError fills the fault fields that getErrorText joins, and sets the flag isError reports.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPoint;
import com.oracle.determinations.hub.model.MetaDataEnumValue;
import com.oracle.determinations.hub.model.MetaDataEnumeration;
import com.oracle.determinations.hub.model.MetaDataFieldType;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

public class GetMetaDataResponseParser1225 implements GetMetaDataResponseParser {

    final private DataService service;
    /**
     * Stays null until parseResponse gets past the get-metadata-response element, and is set back
     * to null when parsing inside it fails; getXmlObject relies on this.
     */
    private MetaDataEndPoint endPoint = null;
    /**
     * Only parseError sets this, and nothing resets it.
     */
    private boolean isError = false;
    /**
     * Stays null until parseError runs, so getErrorText called earlier gives "null: null".
     */
    private String faultCode = null;
    private String faultString = null;

    GetMetaDataResponseParser1225(DataService service) {
        this.service = service;
    }

    @Override
    public XMLObject getXmlObject() {
        // A null endpoint means parseResponse was not called, or it failed, so no metadata is
        // available.
        if (endPoint == null) {
            throw new RuntimeException("GetMetaDataResponse was invalid");
        }

        return endPoint;
    }

    @Override
    public void parseResponse(InputStream response) throws Exception {
        XMLWalker xr = new XMLWalker(response);

        // The Envelope is required, and a Header, if present, is skipped as a whole so that Body
        // is the next element.
        xr.enterRequiredElement("Envelope");
        if (xr.enterElement("Header")) {
            xr.skip();
            xr.leaveElement();
        }
        xr.enterRequiredElement("Body");

        /* GetMetaDataResponse message */
        xr.enterRequiredElement("get-metadata-response");
        // Only failures from here on clear the endpoint; a missing Envelope, Body or
        // get-metadata-response throws before the try.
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
                // Enumerations are added to the endpoint before any Table is read, so the endpoint
                // already holds them when it is passed to parseTable.
                Collection<MetaDataEnumeration> enums = parseEnumerations(xr);

                for (MetaDataEnumeration e : enums) {
                    endPoint.addEnumeration(e);
                }

                xr.leaveElement();
            }

            /* Tables */
            while (xr.enterElement("Table")) {
                // Each Table element is handed to the 1222 parser's parseTable along with the
                // endpoint, and is left here so the next loop test sees the following sibling.
                endPoint.addTable(GetMetaDataResponseParser1222.parseTable(xr, endPoint));
                xr.leaveElement();
            }

            xr.leaveElement(); /* get-metadata-response */
        } catch (Exception ex) {
            // Drops the half-built endpoint before rethrowing, so getXmlObject will throw rather
            // than expose partial metadata.
            endPoint = null;
            throw ex;
        }
        xr.leaveElement(); /* Body */
        xr.leaveElement(); /* Envelope */
    }

    @Override
    public void parseError(InputStream errorStream, int code) throws Exception {
        // Set before parsing so the response counts as an error even when the fault itself cannot
        // be read.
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
            // Only walker errors are caught; they leave fallback text, so getErrorText gives
            // "SOAPENV:Client: Error parsing fault from SOAP response" while the exception still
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

    /**
     * Expects the walker inside a MetadataEnumerations element and reads its children until none
     * remain. Child enumerations are linked only after every enumeration has been read, because a
     * child-enum-id may name an enumeration defined later. The result is the values of a HashMap,
     * so its order is not the document order.
     */
    static Collection<MetaDataEnumeration> parseEnumerations(XMLWalker xr) throws Exception {
        // Keyed by the id attribute; used for duplicate detection, for resolving child-enum-id and
        // for the loop check.
        HashMap<String, MetaDataEnumeration> enumsById = new HashMap<String, MetaDataEnumeration>();
        // Groups enumerations by name so that shared names can be made unique at the end.
        HashMap<String, ArrayList<MetaDataEnumeration>> enumsByName = new HashMap<String, ArrayList<MetaDataEnumeration>>();
        // Holds the raw child-enum-id of each parent enumeration until every enumeration has been
        // read.
        HashMap<MetaDataEnumeration, String> childEnumIds = new HashMap<MetaDataEnumeration, String>();
        // For each parent enumeration, maps each of its values to the raw child values listed
        // under it, resolved later against the child enumeration.
        HashMap<MetaDataEnumeration, HashMap<MetaDataEnumValue, ArrayList<Object>>> childValsByEnum
                = new HashMap<MetaDataEnumeration, HashMap<MetaDataEnumValue, ArrayList<Object>>>();

        // The element name sets the value type of the enumeration, and an element not in this list
        // aborts the whole parse.
        for (String enumEl; (enumEl = xr.enterElement()) != null;) {
            MetaDataFieldType enumType;
            switch (enumEl) {
                case "StringEnumeration":
                    enumType = MetaDataFieldType.STRING;
                    break;
                case "NumberEnumeration":
                    enumType = MetaDataFieldType.DECIMAL;
                    break;
                case "DateEnumeration":
                    enumType = MetaDataFieldType.DATE;
                    break;
                case "DateTimeEnumeration":
                    enumType = MetaDataFieldType.DATETIME;
                    break;
                case "TimeEnumeration":
                    enumType = MetaDataFieldType.TIMEOFDAY;
                    break;
                case "BooleanEnumeration":
                    enumType = MetaDataFieldType.BOOLEAN;
                    break;
                default:
                    throw new DataServiceAccessException("Unexpected element: " + enumEl);
            }

            /* Create enumeration */
            String id = xr.getAttribute("id");
            // Ids must be unique across every enumeration kind, e.g. a StringEnumeration and a
            // NumberEnumeration both with id "x" are rejected.
            if (enumsById.containsKey(id)) {
                throw new DataServiceAccessException("Multiple enumerations defined with the same ID: " + id);
            }

            // The description attribute falls back to the id when absent.
            MetaDataEnumeration metaEnum = new MetaDataEnumeration(id, xr.getAttribute("description", id), enumType);
            enumsById.put(id, metaEnum);
            /* Find or create an entry for this name in enumsByName */
            ArrayList<MetaDataEnumeration> nameEnums = enumsByName.get(metaEnum.getName());
            if (nameEnums == null) {
                nameEnums = new ArrayList<MetaDataEnumeration>();
                enumsByName.put(metaEnum.getName(), nameEnums);
            }
            /* add to the list of enumerations with this name */
            nameEnums.add(metaEnum);

            /* store childEnumId */
            String childId = xr.getAttribute("child-enum-id", null);
            // The child id is only recorded here; whether it exists is checked after the loop.
            if (childId != null) {
                childEnumIds.put(metaEnum, childId);
                childValsByEnum.put(metaEnum, new HashMap<MetaDataEnumValue, ArrayList<Object>>());
            }

            // Each child of an enumeration is one EnumValue or UncertainValue; anything else
            // throws.
            for (String valEl; (valEl = xr.enterElement()) != null;) {
                MetaDataEnumValue enumVal;
                if (valEl.equals("UncertainValue")) {
                    // An UncertainValue carries no Value element and adds the Uncertain singleton
                    // with an optional description.
                    enumVal = metaEnum.addValue(Uncertain.INSTANCE, xr.getAttribute("description", null));
                } else if (valEl.equals("EnumValue")) {
                    String display = xr.getAttribute("description", null);
                    // The Value text is converted with the enumeration's own type, e.g. "3.5" in a
                    // NumberEnumeration goes through the DECIMAL branch of parseEnumValue.
                    xr.enterRequiredElement("Value");
                    String strVal = xr.getString();
                    xr.leaveElement();
                    Object val = parseEnumValue(strVal, enumType);

                    // An IllegalArgumentException from addValue is reported as a duplicate value
                    // of this enumeration.
                    try {
                        enumVal = metaEnum.addValue(val, display);
                    } catch (IllegalArgumentException ex) {
                        throw new DataServiceAccessException("Duplicate value \"" + strVal
                                + "\" defined in enumeration \"" + id + "\"");
                    }
                } else {
                    throw new DataServiceAccessException("Unexpected " + enumEl + " child element: " + valEl);
                }

                /* get ChildValues if they exist */
                if (xr.enterElement("ChildValues")) {
                    HashSet<Object> alreadySeen = new HashSet<Object>();
                    ArrayList<Object> childVals = new ArrayList<Object>();

                    for (String childValEl; (childValEl = xr.enterElement()) != null;) {
                        Object v;
                        switch (childValEl) {
                            case "StringValue":
                                v = xr.getString();
                                break;
                            case "NumberValue":
                                v = parseEnumValue(xr.getString(), MetaDataFieldType.DECIMAL);
                                break;
                            case "DateValue":
                                v = parseEnumValue(xr.getString(), MetaDataFieldType.DATE);
                                break;
                            case "DateTimeValue":
                                v = parseEnumValue(xr.getString(), MetaDataFieldType.DATETIME);
                                break;
                            case "TimeValue":
                                v = parseEnumValue(xr.getString(), MetaDataFieldType.TIMEOFDAY);
                                break;
                            case "BooleanValue":
                                v = parseEnumValue(xr.getString(), MetaDataFieldType.BOOLEAN);
                                break;
                            default:
                                throw new DataServiceAccessException("Unexpected ChildValues child element: " + childValEl);
                        }
                        xr.leaveElement();
                        if (alreadySeen.contains(v)) {
                            throw new DataServiceAccessException("Child value appears multiple times: " + v.toString());
                        }
                        childVals.add(v);
                        alreadySeen.add(v);
                    }
                    // Raw child values are stored against this value and are matched against the
                    // child enumeration only after all enumerations are read.
                    childValsByEnum.get(metaEnum).put(enumVal, childVals);
                    xr.leaveElement();
                }

                /* unchecked image */
                if (xr.enterElement("UncheckedImageUrl")) {
                    enumVal.setUncheckedImgUrl(xr.getString());
                    xr.leaveElement();
                } else if (xr.enterElement("UncheckedImageData")) {
                    String type = xr.getAttribute("type");
                    enumVal.setUncheckedImgBase64(xr.getString(), type);
                    xr.leaveElement();
                }

                /* checked image */
                if (xr.enterElement("CheckedImageUrl")) {
                    enumVal.setCheckedImgUrl(xr.getString());
                    xr.leaveElement();
                } else if (xr.enterElement("CheckedImageData")) {
                    String type = xr.getAttribute("type");
                    enumVal.setCheckedImgBase64(xr.getString(), type);
                    xr.leaveElement();
                }

                xr.leaveElement(); /* enumEl child element (one EnumValue or UncertainValue) */
            }
            xr.leaveElement(); /* enumEl (StringEnumeration, NumberEnumeration, ...) */
        }

        /* Try to set the child enum for all enums that had one */
        for (Map.Entry<MetaDataEnumeration, String> entry : childEnumIds.entrySet()) {
            MetaDataEnumeration parentEnum = entry.getKey();
            MetaDataEnumeration childEnum = enumsById.get(entry.getValue());
            if (childEnum == null) {
                throw new DataServiceAccessException("Child enumeration \"" + entry.getValue()
                        + "\" of \"" + parentEnum.getId() + "\" does not exist.");
            }
            parentEnum.setChildEnum(childEnum);

            /* add the child values for each value */
            HashMap<MetaDataEnumValue, ArrayList<Object>> childVals = childValsByEnum.get(parentEnum);
            for (Map.Entry<MetaDataEnumValue, ArrayList<Object>> valEntry : childVals.entrySet()) {
                HashSet<Object> vals = new HashSet<Object>(valEntry.getValue().size());
                MetaDataEnumValue parentEv = valEntry.getKey();
                for (Object val : valEntry.getValue()) {
                    if (vals.contains(val)) {
                        throw new DataServiceAccessException("Child value \"" + val + "\" of \""
                                + parentEv.getValue() + "\" is defined multiple times.");
                    }
                    // Each raw child value must match a value of the child enumeration by
                    // getByValue, otherwise the parse fails naming the parent value and child
                    // enumeration.
                    MetaDataEnumValue childEv = childEnum.getByValue(val);
                    if (childEv == null) {
                        throw new DataServiceAccessException("Child value \"" + val + "\" of \""
                                + parentEv.getValue() + "\" does not exist in enumeration \"" + childEnum.getId() + "\".");
                    }
                    parentEv.addChildValue(childEv);
                }
            }
        }

        /* Check all enums for loops through relationship parent-child */
        HashSet<MetaDataEnumeration> checkedEnums = new HashSet<MetaDataEnumeration>(enumsById.size());
        for (MetaDataEnumeration metaEnum : enumsById.values()) {
            if (!checkedEnums.contains(metaEnum)) {
                HashSet<MetaDataEnumeration> loop = new HashSet<MetaDataEnumeration>();
                loop.add(metaEnum);
                for (MetaDataEnumeration childEnum = metaEnum.getChildEnum();
                        childEnum != null; childEnum = childEnum.getChildEnum()) {
                    if (loop.contains(childEnum)) {
                        String participants = "";
                        for (MetaDataEnumeration e : loop) {
                            if (participants.length() > 0) {
                                participants = participants + ", ";
                            }
                            // The ids come from a HashSet, so their order in the message is not
                            // fixed.
                            participants = participants + e.getId();
                        }
                        throw new DataServiceAccessException("Loop detected involving the following enumerations: "
                                + participants);
                    }
                    loop.add(childEnum);
                }
                // Every enumeration on a checked chain is marked, so none of them starts a walk
                // again.
                checkedEnums.addAll(loop);
            }
        }
        /* Make names unique where several enumerations share one */
        for (Map.Entry<String, ArrayList<MetaDataEnumeration>> entry : enumsByName.entrySet()) {
            // Names used by one enumeration are kept; a name shared by enumerations with ids c1
            // and c2, e.g. "Colour", becomes "Colour (c1)" and "Colour (c2)".
            if (entry.getValue().size() > 1) {
                for (MetaDataEnumeration e : entry.getValue()) {
                    e.setName(entry.getKey() + " (" + e.getId() + ")");
                }
            }
        }

        return enumsById.values();
    }

    /**
     * STRING text is returned unchanged, DATETIME is parsed by DateTimeFormatter in GMT, and the
     * other types go through AttributeValueXmlUtils.fromXmlString with a per-type code. Any
     * conversion exception inside the try, including the DATETIME one below, is rethrown as a
     * DataServiceAccessException that keeps only the message.
     */
    private static Object parseEnumValue(String valString, MetaDataFieldType type) throws Exception {
        try {
            if (type == MetaDataFieldType.STRING) {
                return valString;
            } else if (type == MetaDataFieldType.DECIMAL) {
                return AttributeValueXmlUtils.fromXmlString((byte) 4, valString, null);
            } else if (type == MetaDataFieldType.DATE) {
                return AttributeValueXmlUtils.fromXmlString((byte) 16, valString, null);
            } else if (type == MetaDataFieldType.DATETIME) {
                /* use the internal DateTimeFormatter as we don't want any timezone information within the string */
                try {
                    // The exception thrown here on bad input is caught again by the outer catch,
                    // which keeps only its message.
                    return DateTimeFormatter.parseISO(TimeZone.getTimeZone("GMT"), valString);
                } catch (Exception ex) {
                    throw new DataServiceAccessException("Invalid date time value \"" + valString + "\". "
                            + "Date time values must not contain timezone information and be in the format \""
                            + "yyyy-MM-dd'T'HH:mm:ss" + "\"");
                }
            } else if (type == MetaDataFieldType.TIMEOFDAY) {
                return AttributeValueXmlUtils.fromXmlString((byte) -128, valString, null);
            } else if (type == MetaDataFieldType.BOOLEAN) {
                return AttributeValueXmlUtils.fromXmlString((byte) 1, valString, null);
            }
        } catch (Exception ex) {
            // The original exception's type and stack are dropped, and only its message is
            // carried.
            throw new DataServiceAccessException(ex.getMessage());
        }
        // Reached only when the type matches none of the six branches, outside the try, so this
        // message is not rewrapped.
        throw new DataServiceAccessException("Enumeration value type not supported: " + type.toString());
    }
}
