/*
 * Reads a SOAP response to a metadata request and builds a MetaDataEndPoint model from it:
 * enumerations first, then tables with their fields and links. parseResponse walks Envelope, Body
 * and get-metadata-response with one XMLWalker, and each static helper reads the element the
 * walker is currently inside, leaving the caller to call leaveElement. Fields that name an
 * enum-type look it up on the endpoint, so enumerations must be added before any table is parsed.
 * parseError instead reads a SOAP Fault into faultCode and faultString, which getErrorText joins.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPoint;
import com.oracle.determinations.hub.model.MetaDataEnumValue;
import com.oracle.determinations.hub.model.MetaDataEnumeration;
import com.oracle.determinations.hub.model.MetaDataField;
import com.oracle.determinations.hub.model.MetaDataFieldType;
import com.oracle.determinations.hub.model.MetaDataLink;
import com.oracle.determinations.hub.model.MetaDataLinkCardinality;
import com.oracle.determinations.hub.model.MetaDataTable;
import com.oracle.determinations.hub.model.OPAFieldTypeCompatibility;
import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Parses the XML response to the GetMetaData call.
 *
 */
public class GetMetaDataResponseParser1222 implements GetMetaDataResponseParser {

  /**
   * Supplies the name, type and version given to the endpoint built by parseResponse.
   */
  private final DataService service;

  /**
   * Stays null until parseResponse gets into the metadata body, and is reset to null if parsing
   * fails there.
   */
  private MetaDataEndPoint endPoint = null;

  // error information
  private boolean isError = false;
  /**
   * Set only by parseError; if it was never called, getErrorText yields "null: null".
   */
  private String faultCode = null;
  private String faultString = null;

  GetMetaDataResponseParser1222(DataService service) {
    this.service = service;
  }

  @Override
  public XMLObject getXmlObject() {
    // Null either before parseResponse has run or after it failed inside the metadata body.
    if (endPoint == null) {
      throw new RuntimeException("GetMetaDataResponse was invalid");
    }
    return endPoint;
  }


  @Override
  public void parseResponse(final InputStream response) throws Exception {
    final XMLWalker xr = new XMLWalker(response);

    // <Envelope>
    xr.enterRequiredElement("Envelope");

    // <Header/>?
    if (xr.enterElement("Header")) {
      // Header contents are not used, so the whole element is skipped.
      xr.skip();
      xr.leaveElement();
    }

    // <Body>
    xr.enterRequiredElement("Body");
    // <get-metadata-response>
    xr.enterRequiredElement("get-metadata-response");

    // Failures while entering Envelope, Body or get-metadata-response happen before this try, so
    // they leave endPoint as it was.
    try {
      // we've now exposed the metadata, let's start parsing it

      // create an endpoint object to start with
      endPoint = new MetaDataEndPoint(
          service.getName(),
          service.getType(),
          true,
          service.getVersion().getVersion());

      // The attribute defaults to "false" and is compared case-insensitively, so "TRUE" gives true
      // and any other text gives false.
      endPoint.setSupportsCheckpoints(
        xr.getAttribute("supports-checkpoints", "false").toLowerCase().equals("true"));

      // Enumerations
      if (xr.enterElement("MetadataEnumerations")) {
        // Enumerations are read before tables because parseField resolves enum-type through
        // endPoint.getEnumeration.
        final Collection<MetaDataEnumeration> enums = parseEnumerations(xr);
        for (MetaDataEnumeration e : enums) {
          endPoint.addEnumeration(e);
        }
        xr.leaveElement();
      }

      // Tables
      while (xr.enterElement("Table")) {
        // parseTable reads child elements until none are left; this leaveElement then closes the
        // Table.
        endPoint.addTable(parseTable(xr, endPoint));
        xr.leaveElement();
      }

      // Leaving the response element inside the try means a failure here also clears the partial
      // endpoint.
      xr.leaveElement(); // get-metadata-response
    } catch (Exception ex) {
      // clear the partially-parsed bits we might have got right now
      endPoint = null;
      // The original exception is rethrown unchanged after the partial endpoint is dropped.
      throw ex;
    }

    xr.leaveElement(); // Body
    xr.leaveElement(); // Envelope
  }

  @Override
  public void parseError(final InputStream errorStream, final int code) throws Exception {
    // Set before parsing, so it stays true even when the fault itself cannot be parsed.
    isError = true;

    try {
      // parse SOAP data
      XMLWalker walker = new XMLWalker(errorStream);

      walker.enterRequiredElement("Envelope");

      // <Header/>?
      if (walker.enterElement("Header")) {
        walker.skip();
        walker.leaveElement();
      }

      // <Body>
      walker.enterRequiredElement("Body");
      // Only faultcode and faultstring are read; nothing after faultstring is consumed.
      walker.enterRequiredElement("Fault");

      walker.enterRequiredElement("faultcode");
      faultCode = walker.getString();
      walker.leaveElement();

      walker.enterRequiredElement("faultstring");
      faultString = walker.getString();
    } catch (XMLWalkerException e) {
      // Fallback text is stored before rethrowing so getErrorText still yields "SOAPENV:Client:
      // Error parsing fault from SOAP response"; only XMLWalkerException is caught here.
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
    // For example, faultcode "soap:Server" and faultstring "Timeout" give "soap:Server: Timeout".
    return faultCode + ": " + faultString;
  }

  /**
   * Expects the walker to be inside a Table element; reads its attributes, then each Field or Link
   * child, and returns the table without leaving the Table element.
   */
  static MetaDataTable parseTable(final XMLWalker xr, MetaDataEndPoint endPoint) throws Exception {
    final MetaDataTable table = new MetaDataTable(xr.getAttribute("name"));

    // the type name is the table name
    table.setTypeName(table.getName());

    // determine if table is dual input and/or output
    final boolean canBeInput = (Boolean)AttributeValueXmlUtils.fromXmlString((byte) 1, xr.getAttribute("can-be-input"), null);
    // Both flags go through fromXmlString with type code 1 and are cast to Boolean; a true flag
    // sets the root user byte to 7, false sets 0.
    final boolean canBeOutput = (Boolean)AttributeValueXmlUtils.fromXmlString((byte) 1, xr.getAttribute("can-be-output"), null);
    table.setRootInputUser(canBeInput ? (byte) 7 : (byte) 0);
    table.setRootOutputUser(canBeOutput ? (byte) 7 : (byte) 0);

    // Description is optional and stays null when absent.
    table.setDescription(xr.getAttribute("description", null));

    // see if table accepts attachments
    if (AttributeValueXmlUtils.fromXmlString((byte) 1, xr.getAttribute("accepts-attachments"), null).equals(Boolean.TRUE)) {
      // add "FileAttachments" link
      MetaDataLink link = new MetaDataLink();
      // This link is added through addAttachmentsLink, not addLink, and has no cardinality, source
      // or target set.
      link.setName("FileAttachments");
      table.addAttachmentsLink(link);
    }
    String fieldOrLinkEl;
    // Unnamed enterElement returns the next child's name, or null when the Table has no more
    // children.
    while ((fieldOrLinkEl = xr.enterElement()) != null) {
      if (fieldOrLinkEl.equals("Field")) {
        parseField(xr, endPoint, table);
      } else if (fieldOrLinkEl.equals("Link")) {
        parseLink(xr, table);
      } else {
        // Any other child name fails the whole table and, through parseResponse, the whole
        // endpoint.
        throw new DataServiceAccessException("Unexpected element in Table: " + fieldOrLinkEl);
      }
      // parseField and parseLink read only attributes, so the Field or Link element is left here.
      xr.leaveElement();
    }

    return table;
  }

  /**
   * The link is added to the table before its attributes are read, so a failing attribute leaves a
   * partly filled link in the table while the exception propagates.
   */
  static void parseLink(final XMLWalker xr, MetaDataTable table) throws Exception {
    final MetaDataLink link = new MetaDataLink();
    table.addLink(link);
    link.setName(xr.getAttribute("name"));
    link.setCardinality(parseLinkCardinality(xr.getAttribute("cardinality")));
    link.setDescription(xr.getAttribute("description", null));
    // Source is always the owning table's name; target is taken as given and is not checked
    // against known tables.
    link.setSource(table.getName());
    link.setTarget(xr.getAttribute("target"));
    // assume links are output-able
    link.setCanBeOutput(true);
  }

  /**
   * Builds one field from the current Field element, typed either by a base type or by an
   * enumeration already on the endpoint, and adds it to the owning table.
   */
  static void parseField(final XMLWalker xr, MetaDataEndPoint endPoint, MetaDataTable owningTable) throws Exception {

    // Parse field type or enum
    final String name = xr.getAttribute("name");
    final String type = xr.getAttribute("type", null);
    final String enumType = xr.getAttribute("enum-type", null);

    // Exactly one of type and enum-type is allowed: a field with both, or with neither, is
    // rejected.
    if ( (type == null && enumType == null) || (type != null && enumType != null) ) {
      throw new DataServiceAccessException ("Field \""+name+"\" must specify " +
      		"either the type or enum-type attributes");
    }

    MetaDataField field;
    if (type != null) {
      field = new MetaDataField(name, parseFieldType(type));
      // Only base-typed fields get compatibility types; enumeration-typed fields skip this call.
      field.setOPACompatibiltyTypes( getOPAFieldType(field.getType()) );
    }
    else {
      MetaDataEnumeration metaEnum = endPoint.getEnumeration(enumType);
      if (metaEnum == null) {
        throw new DataServiceAccessException ("The specified enumeration \""+enumType+"\" for field \""+name+"\" does not exist.");
      }
      field = new MetaDataField(name, metaEnum);
    }
    // The field joins the table before its flags are read, so a later failure leaves it there
    // while the exception propagates.
    owningTable.addField(field);

    field.setCanBeInput((Boolean)AttributeValueXmlUtils.fromXmlString((byte) 1, xr.getAttribute("can-be-input"), null));
    field.setCanBeOutput((Boolean)AttributeValueXmlUtils.fromXmlString((byte) 1, xr.getAttribute("can-be-output"), null));
    // is-required defaults to "false", while can-be-input and can-be-output have no default.
    field.setIsRequired((Boolean)AttributeValueXmlUtils.fromXmlString((byte) 1, xr.getAttribute("is-required", "false"), null));
    field.setDescription(xr.getAttribute("description", null));
  }

  /**
   * Convert a given input field type into a list of compatible OPA field types.
   *
   * @param type the field type
   * @return the compatible OPA field types
   * @throws DataServiceAccessException if the field type is not supported
   */
  public static List<OPAFieldTypeCompatibility> getOPAFieldType (MetaDataFieldType type)
      throws Exception {

    // Capacity 2 matches the most entries any case adds, which is DECIMAL.
    ArrayList<OPAFieldTypeCompatibility> types = new ArrayList<OPAFieldTypeCompatibility>(2);
    switch (type) {
      case DATE:
        types.add(OPAFieldTypeCompatibility.Date);
        break;
      case DATETIME:
        types.add(OPAFieldTypeCompatibility.DateTime);
        break;
      case TIMEOFDAY:
        types.add(OPAFieldTypeCompatibility.TimeOfDay);
        break;
      // A decimal field is compatible with two types, so its list holds Number then Currency.
      case DECIMAL:
        types.add(OPAFieldTypeCompatibility.Number);
        types.add(OPAFieldTypeCompatibility.Currency);
        break;
      case BOOLEAN:
        types.add(OPAFieldTypeCompatibility.Boolean);
        break;
      case STRING:
        types.add(OPAFieldTypeCompatibility.Text);
        break;
      // Any constant not listed above is rejected.
      default:
        throw new DataServiceAccessException("Invalid field type: " + type);
      }

      return types;
  }

  /**
   * Matching is exact and case-sensitive, so "string" or " STRING" throws.
   */
  public final static MetaDataFieldType parseFieldType(final String type) throws Exception {
    if (type.equals("STRING")) {
      return MetaDataFieldType.STRING;
    } else if (type.equals("DATETIME")) {
      return MetaDataFieldType.DATETIME;
    } else if (type.equals("BOOLEAN")) {
      return MetaDataFieldType.BOOLEAN;
    } else if (type.equals("DATE")) {
      return MetaDataFieldType.DATE;
    } else if (type.equals("DECIMAL")) {
      return MetaDataFieldType.DECIMAL;
    } else if (type.equals("TIMEOFDAY")) {
      return MetaDataFieldType.TIMEOFDAY;
    }
    throw new DataServiceAccessException("Invalid field type: " + type);
  }

  /**
   * Codes map as C_11 one-to-one, C_1M one-to-many, C_M1 many-to-one and C_MN many-to-many;
   * anything else, including lower case, throws.
   */
  public final static MetaDataLinkCardinality parseLinkCardinality(final String type) throws Exception {
    if (type.equals("C_11")) {
      return MetaDataLinkCardinality.ONE_TO_ONE;
    } else if (type.equals("C_1M")) {
      return MetaDataLinkCardinality.ONE_TO_MANY;
    } else if (type.equals("C_M1")) {
      return MetaDataLinkCardinality.MANY_TO_ONE;
    } else if (type.equals("C_MN")) {
      return MetaDataLinkCardinality.MANY_TO_MANY;
    }
    throw new DataServiceAccessException("Invalid link cardinality: " + type);
  }

  /**
   * First pass reads every enumeration with its values and records child-enum ids and per-value
   * child lists; later passes resolve children, reject cycles and make duplicate names distinct.
   */
  static Collection<MetaDataEnumeration> parseEnumerations(final XMLWalker xr) throws Exception {
    // enumsById gives id lookup for child resolution, enumsByName groups enumerations for
    // renaming, and the other two hold unresolved child links until every enumeration has been
    // read.
    final HashMap<String, MetaDataEnumeration> enumsById = new HashMap<>();
    final HashMap<String, ArrayList<MetaDataEnumeration>> enumsByName = new HashMap<>();
    final HashMap<MetaDataEnumeration, String> childEnumIds = new HashMap<>();
    final HashMap<MetaDataEnumeration, HashMap<MetaDataEnumValue, ArrayList<Object>>> childValsByEnum = new HashMap<>();

    String enumEl;
    while ((enumEl = xr.enterElement()) != null) {
      if (!enumEl.equals("StringEnumeration") && !enumEl.equals("NumberEnumeration")) {
        throw new DataServiceAccessException("Unexpected element: " + enumEl);
      }
      // The element name alone decides the value type: StringEnumeration gives STRING,
      // NumberEnumeration gives DECIMAL.
      MetaDataFieldType enumType = (enumEl.equals("StringEnumeration")) ?
          MetaDataFieldType.STRING : MetaDataFieldType.DECIMAL;
      String id = xr.getAttribute("id");
      if (enumsById.containsKey(id)) {
        throw new DataServiceAccessException("Multiple enumerations defined with the same ID: " + id);
      }
      // The display name comes from description, falling back to the id.
      MetaDataEnumeration metaEnum = new MetaDataEnumeration(id, xr.getAttribute("description", id), enumType);
      enumsById.put(id, metaEnum);

      ArrayList<MetaDataEnumeration> nameEnums = enumsByName.get(metaEnum.getName());
      if (nameEnums == null) {
        nameEnums = new ArrayList<>();
        enumsByName.put(metaEnum.getName(), nameEnums);
      }
      nameEnums.add(metaEnum);

      String childId = xr.getAttribute("child-enum-id", null);
      if (childId != null) {
        childEnumIds.put(metaEnum, childId);
        // Child value lists are kept only for enumerations that declare child-enum-id.
        childValsByEnum.put(metaEnum, new HashMap<MetaDataEnumValue, ArrayList<Object>>());
      }

      String valEl;
      while ((valEl = xr.enterElement()) != null) {
        if (valEl.equals("UncertainValue")) {
          // UncertainValue adds the shared Uncertain instance with an optional description and has
          // no Value element.
          metaEnum.addValue(Uncertain.INSTANCE, xr.getAttribute("description", null));
        } else if (valEl.equals("EnumValue")) {
          String display = xr.getAttribute("description", null);
          // The Value element must come before the optional ChildValues element.
          xr.enterRequiredElement("Value");
          String strVal = xr.getString();
          xr.leaveElement();
          Object val = parseEnumValue(strVal, enumType);
          MetaDataEnumValue enumVal;
          try {
            // A repeated value makes addValue throw IllegalArgumentException, which is reported
            // with the raw text and enumeration id.
            enumVal = metaEnum.addValue(val, display);
          } catch (IllegalArgumentException ex) {
            throw new DataServiceAccessException("Duplicate value \"" + strVal + "\" defined in enumeration \"" + id + "\"");
          }
          if (xr.enterElement("ChildValues")) {
            HashSet<Object> alreadySeen = new HashSet<>();
            ArrayList<Object> childVals = new ArrayList<>();
            String childValEl;
            while ((childValEl = xr.enterElement()) != null) {
              Object v;
              if (childValEl.equals("StringValue")) {
                v = xr.getString();
              } else if (childValEl.equals("NumberValue")) {
                // StringValue keeps the raw text; NumberValue is parsed the same way as decimal
                // enumeration values.
                v = parseEnumValue(xr.getString(), MetaDataFieldType.DECIMAL);
              } else {
                throw new DataServiceAccessException("Unexpected ChildValues child element: " + childValEl);
              }
              xr.leaveElement();
              // A child value repeated within one ChildValues list is rejected here, before any
              // child enumeration is resolved.
              if (alreadySeen.contains(v)) {
                throw new DataServiceAccessException("Child value appears multiple times: " + v.toString());
              }
              childVals.add(v);
              alreadySeen.add(v);
            }
            childValsByEnum.get(metaEnum).put(enumVal, childVals);
            xr.leaveElement();
          }
        } else {
          throw new DataServiceAccessException("Unexpected " + enumEl + " child element: " + valEl);
        }
        xr.leaveElement();
      }
      xr.leaveElement();
    }

    // Do a second pass to initialize enums and values
    for (Map.Entry<MetaDataEnumeration, String> entry : childEnumIds.entrySet()) {
      final MetaDataEnumeration parentEnum = entry.getKey();
      final MetaDataEnumeration childEnum = enumsById.get(entry.getValue());
      if (childEnum == null) {
        throw new DataServiceAccessException("Child enumeration \"" + entry.getValue() + "\" of \"" + parentEnum.getId() + "\" does not exist.");
      }
      parentEnum.setChildEnum(childEnum);
      HashMap<MetaDataEnumValue, ArrayList<Object>> childVals = childValsByEnum.get(parentEnum);
      for (Map.Entry<MetaDataEnumValue, ArrayList<Object>> valEntry : childVals.entrySet()) {
        HashSet<Object> vals = new HashSet<>(valEntry.getValue().size());
        MetaDataEnumValue parentEv = valEntry.getKey();
        for (Object val : valEntry.getValue()) {
          if (vals.contains(val)) {
            throw new DataServiceAccessException("Child value \"" + val + "\" of \"" +
                parentEv.getValue() + "\" is defined multiple times.");
          }
          // Lookup is by parsed value, so a NumberValue listed for a string child enumeration is
          // not found and throws.
          MetaDataEnumValue childEv = childEnum.getByValue(val);
          if (childEv == null) {
            throw new DataServiceAccessException("Child value \"" + val + "\" of \"" +
                parentEv.getValue() + "\" does not exist in enumeration \"" + childEnum.getId() + "\".");
          }
          parentEv.addChildValue(childEv);
        }
      }
    }

    // detect loops in paths
    HashSet<MetaDataEnumeration> checkedEnums = new HashSet<>(enumsById.size());
    // Follows each chain of child enumerations; for A with child B whose child is A, loop becomes
    // {A, B} and meeting A again throws, listing both ids in HashSet order.
    for (MetaDataEnumeration metaEnum : enumsById.values()) {
      if (checkedEnums.contains(metaEnum)) {
        continue;
      }
      HashSet<MetaDataEnumeration> loop = new HashSet<>();
      loop.add(metaEnum);
      MetaDataEnumeration childEnum = metaEnum.getChildEnum();
      while (childEnum != null) {
        if (loop.contains(childEnum)) {
          String participants = "";
          for (MetaDataEnumeration e : loop) {
            if (participants.length() > 0) {
              participants += ", ";
            }
            participants += e.getId();
          }
          throw new DataServiceAccessException("Loop detected involving the following enumerations: " + participants);
        }
        loop.add(childEnum);
        childEnum = childEnum.getChildEnum();
      }
      // Every enumeration on a finished chain is marked, so later outer iterations skip it.
      checkedEnums.addAll(loop);
    }

    for (Map.Entry<String,ArrayList<MetaDataEnumeration>> entry : enumsByName.entrySet()) {
      // Two enumerations both described "Colour" with ids c1 and c2 become "Colour (c1)" and
      // "Colour (c2)"; unique names stay unchanged.
      if (entry.getValue().size() > 1) {
        // append enum id to name for enums with same name
        for (MetaDataEnumeration e : entry.getValue()) {
          e.setName(entry.getKey() + " (" + e.getId() + ")");
        }
      }
    }

    // Returns the HashMap's values view, so enumerations come back in no defined order.
    return enumsById.values();
  }

  /**
   * STRING values are returned as given; DECIMAL values go through fromXmlString with type code 4,
   * and any failure becomes a DataServiceAccessException carrying only the message.
   */
  static Object parseEnumValue(final String valString, final MetaDataFieldType type) throws Exception {
    try {
      if (type == MetaDataFieldType.STRING) {
        return valString;
      } else if (type == MetaDataFieldType.DECIMAL) {
        return AttributeValueXmlUtils.fromXmlString((byte) 4, valString, null);
      }
    } catch (Exception ex) {
      throw new DataServiceAccessException(ex.getMessage());
    }
    throw new DataServiceAccessException("Enumeration value type not supported: " + type.toString());
  }

}
