/*
 * Reads a connector mapping XML document from a stream into a ConnectorMapping, walking it with
 * one XMLWalker from the root opa-connector-mapping element through allowed user types, connection
 * property mappings, adapter mappings, the hub data model and audit mappings. getProjectApiVersion
 * reads only the root's api-version attribute, while importMapping takes that version as an
 * argument and builds the full model. Each method closes the stream it is given, so a caller needs
 * one stream per call. Hub data model parsing hands each section to a field or relationship reader
 * that attaches its objects to the HubTable being built, and RightNow namespaces on tables are
 * rewritten to carry the given api version.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectionPropertyMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.EnumMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.servicecloud.mapping.exceptions.MappingException;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;

/**
 * Parser for Integrator mapping files.
 */
public class MappingReader {
	/**
	 * Namespace prefixes recognised by versionNamespace; each ends in a slash, so the api version
	 * is appended directly after it.
	 */
	protected static final String RN_NS_MESSAGES = "urn:messages.ws.rightnow.com/";
	protected static final String RN_NS_GENERIC = "urn:generic.ws.rightnow.com/";
	protected static final String RN_NS_BASE = "urn:base.ws.rightnow.com/";
	protected static final String RN_NS_OBJECTS = "urn:objects.ws.rightnow.com/";
	
    /**
     * Selects which HubTable collection parseHubFields adds each field to, one value per hub-*
     * field section of a table.
     */
    private enum XmlMappingFieldType {
    	PrimaryKey,
    	List,
    	Field
    }
    
    /**
     * Returns the root element's api-version attribute, or "v1_2" when that attribute is absent;
     * walker errors and parser factory failures both surface as MappingException. The stream is
     * closed in the finally block whatever the outcome, so it cannot be passed on to importMapping
     * afterwards.
     */
    public static String getProjectApiVersion(InputStream mappingFileStr) throws MappingException {
    	XMLWalker xr = null;
        try {
        	// The whole stream is decoded as UTF-8 into memory before parsing, which lets the byte
        	// order mark check below work on the string.
        	String xmlMappingString = StreamUtils.toUTF8String(mappingFileStr);
        	
			// First character in the file is the byte order mark '\ufeff'. If this exists then get rid of it as
			// otherwise it causes parsing errors.
			if (xmlMappingString.startsWith("\ufeff")) {
				xmlMappingString = xmlMappingString.substring(1);
			}
	        
	        StringReader strReader = new StringReader(xmlMappingString);
	        xr = new XMLWalker(strReader);
            xr.enterRequiredElement("opa-connector-mapping");
            
            // Only the root element is entered; nothing below it is read.
            return xr.getAttribute("api-version", "v1_2");
    	} catch (XMLWalkerException e) {
    		throw new MappingException(e.getMessage(), e);
		} catch (FactoryConfigurationError e) {
			throw new MappingException(e.getMessage());
		} finally {
    		// Close failures are swallowed so they cannot replace the value being returned or the
    		// exception already being thrown.
    		try {
    			if (mappingFileStr != null) mappingFileStr.close();
    			if (xr != null) xr.close();
    		} catch (Exception e) {}
    	}
    }
    
    /**
     * Sections are entered in a fixed sequence, and each is left before the next is entered, so
     * the walker is back inside the root element before the final leaveElement. apiVersion is used
     * only to rewrite RightNow namespaces on hub tables.
     */
    public static ConnectorMapping importMapping( 	InputStream mappingFileStr, 
    												Rulebase rb,
    												String apiVersion ) throws MappingException {
    	XMLWalker xr = null;
    	try {
	        String xmlMappingString = StreamUtils.toUTF8String(mappingFileStr);
	        	
	        // First character in the file is the byte order mark '\ufeff'. If this exists then get rid of it as
	        // otherwise it causes parsing errors.
	        if (xmlMappingString.startsWith("\ufeff")) {
	        	xmlMappingString = xmlMappingString.substring(1);
	        }
	        	
	        StringReader strReader = new StringReader(xmlMappingString);
	        xr = new XMLWalker(strReader);
            xr.enterRequiredElement("opa-connector-mapping");
           
            String dsType = xr.getAttribute("endpoint-type");

            // Only an endpoint-type of exactly "RightNow" is accepted; any other value raises
            // InvalidMappingTypeException carrying the type that was found.
            if (!dsType.equals("RightNow")) {
                throw new InvalidMappingTypeException(dsType);
            }
            
            ConnectorMapping mapping = new ConnectorMapping();
            mapping.setDataSourceName( xr.getAttribute("data-source-name") );

            // Check if the connector supports contact checkpoints
            boolean supportsContactCheckpoints = xr.getAttribute("supports-contact-checkpoints", "false").equals("true");
            // The flag is true only for the exact string "true". A missing attribute defaults to
            // "false", and "TRUE" also gives false, unlike the Boolean.valueOf parsing used for
            // hub table and field attributes.
            mapping.setSupportsContactCheckpoints(supportsContactCheckpoints);
            
            // Check if the connector supports agent checkpoints
            boolean supportsAgentCheckpoints = xr.getAttribute("supports-agent-checkpoints", "false").equals("true");
            mapping.setSupportsAgentCheckpoints(supportsAgentCheckpoints);

            // Check if the project should delete the workflow checkpoint after submit
            boolean deleteCheckpointAfterSubmit = xr.getAttribute("delete-checkpoint-after-submit", "false").equals("true");
            mapping.setDeleteCheckpointAfterSubmit(deleteCheckpointAfterSubmit);
            
            // parseAllowedUsers expects the walker to be inside allowed-user-types, and the
            // leaveElement after it closes that element.
            xr.enterRequiredElement("allowed-user-types");            
            parseAllowedUsers(xr, mapping);
            xr.leaveElement();

            // Check that the connection-property-mappings element exists
            if (xr.enterElement("connection-property-mappings"))
            {
                // connection-property-mappings is optional; when it is absent no property mapping
                // is added, and getConnectionPropertyMapping returns null for every name.
                parseConnectionPropertyMappings(xr, mapping);

                xr.leaveElement();
            }

            // Adapter mappings are read from the current walker position; ConnectorMapping stores
            // each one under its mapping type text, so a later mapping of the same type replaces
            // an earlier one.
            List<AdapterMapping> adapterMappings = RulebaseMappingReader.parseAdapterMapping(xr);
            for (AdapterMapping m : adapterMappings) {
            	mapping.addAdapterMappping(m);
            }
            
            xr.enterRequiredElement("opa-hub-data-model");           
            parseHubDataModel(xr, mapping, apiVersion);           
            xr.leaveElement();
            
            // Audit attributes are resolved against the given Rulebase, and the returned list
            // replaces the empty default list held by the mapping.
            mapping.setAuditAttrs(RulebaseMappingReader.parseAuditMappings(xr,rb));           
            // Leaves the root opa-connector-mapping element entered at the start.
            xr.leaveElement();
            
            return mapping;
        } catch (XMLWalkerException e) {
        	throw new MappingException(e.getMessage(), e);
        } catch (FactoryConfigurationError e) {
        	throw new MappingException(e.getMessage());
        } finally {
        	try {
        		if (mappingFileStr != null) mappingFileStr.close();
        		if (xr != null) xr.close();
        	} catch (Exception e) {}
        }
    }
    
    /**
     * Parse the list of user types which are enabled for the project.
     * @param xr the xml walker, should be positioned just after the 'allowed-user-types' tag.
     * @param mapping the mapping to update.
     */
    private static void parseAllowedUsers(XMLWalker xr, ConnectorMapping mapping) {
        // All four flags start false, so an empty allowed-user-types element disallows every user
        // type.
        boolean allowAnonymous = false;
        boolean allowContact = false;
        boolean allowAccount = false;
        boolean allowMobile = false;
        // Type names are matched case-sensitively; unrecognised types are ignored, and a repeated
        // type only sets the same flag again.
        while (xr.enterElement("user")) {
        	String type = xr.getAttribute("type");
        	if ( type.equals("Anonymous") ) {
        		allowAnonymous = true;
        	} else if ( type.equals("Contact") ) {
        		allowContact = true;
        	} else if ( type.equals("Account") ) {
        		allowAccount = true;
        	} else if ( type.equals("Mobile") ) {
        		allowMobile = true;
        	}
            xr.leaveElement();
        }
        mapping.setAllowedUsers(allowAnonymous, allowContact, allowAccount, allowMobile);
    }

    /**
     * Parse and generate a mapping of connection property to attributes
     * mapped.
     * @param xr XML walker, must be positioned just after 'connection-property-mappings' element
     * @param mapping Mapping object to update
     */
    private static void parseConnectionPropertyMappings(XMLWalker xr, ConnectorMapping mapping)
    {
        // Each property-mappings element becomes one ConnectionPropertyMapping, and one with no
        // opm-id children keeps an empty attribute list. ConnectorMapping keys mappings by
        // property name, so a repeated property-name replaces the earlier mapping instead of
        // merging its ids.
        while (xr.enterElement("property-mappings"))
        {
            // get the property name
            String propertyName = xr.getAttribute("property-name");

            ConnectionPropertyMapping propMapping = new ConnectionPropertyMapping(propertyName);

            // get all attribute mappings
            while(xr.enterElement("opm-id"))
            {
                // The text content of each opm-id element is the attribute id bound to the
                // property.
                String attrId = xr.getString();
                propMapping.addAttributeMapping(attrId);
                xr.leaveElement();
            }

            // add the connection property mapping for this attribute
            mapping.addConnectionPropertyMapping(propMapping);

            xr.leaveElement();
        }
    }

    /**
     * Reads enumeration-maps and then hub-tables, in that order, inside opa-hub-data-model. Fields
     * refer to enum maps only by id, taken from their ENUM: type prefix.
     */
    private static void parseHubDataModel(XMLWalker xr, ConnectorMapping connectorMapping, String apiVersion) throws XMLWalkerException, MappingException {
    	xr.enterRequiredElement("enumeration-maps");
    	while (xr.enterElement("enum-map")) {
    		// Each val-map pairs an attribute enum value with a data source id, and
    		// EnumMapping.add records both directions.
    		EnumMapping em = new EnumMapping( xr.getAttribute("id") );
    		while (xr.enterElement("val-map")) {
    			em.add(xr.getAttribute("value"), xr.getAttribute("datasource-id") );
    			xr.leaveElement();
    		}
    		
    		connectorMapping.addEnumMapping(em);
    		xr.leaveElement();
    	}
    	xr.leaveElement();

    	xr.enterRequiredElement("hub-tables");
       	// Each hub-table is built fully, with all its child sections, before addHubTable registers
       	// it under its type-name rather than its name attribute.
       	while (xr.enterElement("hub-table")) {
       		HubTable table = new HubTable( connectorMapping );
           	table.setName( xr.getAttribute("name") );
           	// Boolean.valueOf yields true only for "true" in any letter case; any other value
           	// gives false.
           	table.setRootMappable( Boolean.valueOf( xr.getAttribute("is-root-mappable") ) );
           	table.setCustom( Boolean.valueOf( xr.getAttribute("is-custom") ) );
           	table.setTypeName( xr.getAttribute("type-name") );
           	
           	// Append the api-version to the namespace.
           	String namespace = xr.getAttribute("name-space");
           	// Example: a name-space of "urn:objects.ws.rightnow.com/v1_1" with apiVersion "v1_4"
           	// becomes "urn:objects.ws.rightnow.com/v1_4".
           	table.setNamespace( versionNamespace(namespace, apiVersion) );
           	
       		String el = null;
       		// Child sections may appear in any order and any number of times. Each handler reads
       		// the section's contents, and the leaveElement below closes the section.
       		while ((el=xr.enterElement())!=null) {
       			if (el.equals("hub-primary-keys")) {
       				parseHubFields( xr, table, XmlMappingFieldType.PrimaryKey );
       			} else if (el.equals("hub-list-fields")) {
       				parseHubFields( xr, table, XmlMappingFieldType.List );
       			} else if (el.equals("hub-fields")) {
       				parseHubFields( xr, table, XmlMappingFieldType.Field );
       			} else if (el.equals("hub-relationships")) {
       				parseHubRelationships(xr, table);
       			} else if (el.equals("hub-attachments-links")) {
       				// Attachment links and hub objects are accepted, but their contents are
       				// skipped and nothing from them enters the model.
       				xr.skip();
       			} else if (el.equals("hub-objects")) {
       				// Skip the <hub-objects> element.
       				xr.skip();
       			} else {
       				// Any other child element aborts the whole import with a MappingException.
       				throw new MappingException( "Unexpected element in entity: " + el );
       			}
       			
       			xr.leaveElement();
       		}
       		
            connectorMapping.addHubTable(table);

           	xr.leaveElement();
       	}

       	xr.leaveElement();
    }
    
    /**
     *  Replaces everything after a RightNow namespace prefix with the given api version.
     *  Namespaces that are not RightNow ones are returned unchanged.
     */
    private static String versionNamespace(String ns, String apiVersion)
    {
        // The version replaces everything after the matched prefix:
        // "urn:base.ws.rightnow.com/v1_2" with "v1_4" gives "urn:base.ws.rightnow.com/v1_4", and a
        // bare prefix just gets the version appended.
        if (ns.startsWith(RN_NS_BASE))
        {
            return RN_NS_BASE + apiVersion;
        }
        if (ns.startsWith(RN_NS_GENERIC))
        {
            return RN_NS_GENERIC + apiVersion;
        }
        if (ns.startsWith(RN_NS_MESSAGES))
        {
            return RN_NS_MESSAGES + apiVersion;
        }
        if (ns.startsWith(RN_NS_OBJECTS))
        {
            return RN_NS_OBJECTS + apiVersion;
        }

        // otherwise assume it is not versioned by rn
        return ns;
    }

    /**
     * Reads every hub-field in the current section, adds each to the table collection chosen by
     * fieldType, then reads its optional flattened child and finalises it. finaliseField must run
     * after the flattened attributes are set, because the flattened query aliases are built from
     * them.
     */
    private static void parseHubFields(XMLWalker xr, HubTable table, XmlMappingFieldType fieldType) throws XMLWalkerException, MappingException {
        while (xr.enterElement("hub-field")) {
            HubField field = new HubField( table );
            
            field.setName( xr.getAttribute("name") );

            String typeStr = xr.getAttribute("type");

            // Note that for an enumeration field the type is of the form <keyword>:<field-name> e.g. 'ENUM:PROD'
            if (typeStr.startsWith("ENUM:")) {
                // Example: "ENUM:PROD" gives enumMappingId "PROD", and the field is typed as
                // "string".
                String enumMappingId = typeStr.substring("ENUM:".length());
                
                field.setRnFieldType("string");
                field.setEnumMappingId( enumMappingId );
            } else {
                field.setRnFieldType(typeStr);
            }

            field.setRequired( Boolean.valueOf( xr.getAttribute("is-required") ) );
            field.setCanBeInput( Boolean.valueOf( xr.getAttribute("can-be-input") ) );
            field.setCanBeOutput( Boolean.valueOf( xr.getAttribute("can-be-output") ) );
            field.setOnCreateOnly( Boolean.valueOf( xr.getAttribute("on-create-only") ) );
            field.setPrimaryKey( Boolean.valueOf( xr.getAttribute("is-primary-key") ) );
            // Only is-flattened has a default, "false". The other flags pass the raw attribute to
            // Boolean.valueOf, so anything but "true" in any letter case is false.
            field.setFlattened( Boolean.valueOf( xr.getAttribute("is-flattened","false") ) );
            field.setTypeName( xr.getAttribute("type-name") );
            	
            // The field is added to the table before its children are read; the later setters and
            // finaliseField change that same object.
            switch (fieldType) {
            case PrimaryKey:
            	table.addPrimaryKey(field);
            	break;
            case List:
            	table.addListField(field);
            	break;
            case Field:
            	table.addField(field);
            	break;
            }
            
       		String el = null;
       		while ((el=xr.enterElement())!=null) {
       			// Only a flattened child is read, and any other child is entered and left without
       			// effect. The flattened details are stored even when is-flattened is false, but
       			// only a field flagged as flattened gets flattened aliases in finaliseField.
       			if (el.equals("flattened")) {
       				field.setFlattenedObj( xr.getAttribute("obj") );
       				field.setFlattenedReln( xr.getAttribute("reln") );
       				field.setFlattenedType( xr.getAttribute("type") );
       				field.setFlattenedValueField( xr.getAttribute("value-field") );
       				field.setFlattenedValue( xr.getAttribute("value") );
       			}
       			xr.leaveElement();
       		}
       		
       		field.finaliseField();
            xr.leaveElement();
        }
    }
    
    private static void parseHubRelationships(XMLWalker xr, HubTable table) throws XMLWalkerException {
        // Each relationship is attached to its table as soon as it is read; source, target and key
        // fields are stored as the attribute strings given.
        while (xr.enterElement("hub-relationship")) {
            HubRelationship reln = new HubRelationship( table );
        	reln.setName( xr.getAttribute("name") );
        	reln.setSourceTable( xr.getAttribute("source") );
        	reln.setTargetTable( xr.getAttribute("target") );
        	reln.setPrimaryKeyField( xr.getAttribute("source-key") );
        	reln.setForeignKeyField( xr.getAttribute("target-key") );
        	reln.setDirect( Boolean.valueOf( xr.getAttribute("is-direct") ) );
           	table.addRel( reln );
           	xr.leaveElement();
        }
    }
}
