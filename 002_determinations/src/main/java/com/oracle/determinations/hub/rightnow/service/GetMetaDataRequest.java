/*
 * Builds a SOAP GetMetaData request that carries WS-Security username and password credentials,
 * and turns the reply into metadata class objects. On the request side it supplies the envelope, a
 * sender with the configured timeout, and an optional trust store. parseResponse walks the reply
 * with a StAX cursor and passes control down nested helpers (class, attributes, attribute, name,
 * relationship, other class name), each of which returns at its own closing tag. The helpers share
 * the reader, a one-event pushback flag and the current class, attribute and relationship fields,
 * so each instance holds state for one parse at a time. Fault replies go through parseError
 * instead, which fills the text that getErrorText returns.
 */
package com.oracle.determinations.hub.rightnow.service;

import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.model.TrustStoreCache;
import com.oracle.determinations.hub.rightnow.MetaDataAttribute;
import com.oracle.determinations.hub.rightnow.MetaDataClass;
import com.oracle.determinations.hub.rightnow.MetaDataRelationship;
import com.oracle.determinations.hub.service.SOAPServiceRequestSender;
import com.oracle.determinations.hub.service.ServiceRequest;
import com.oracle.determinations.hub.service.ServiceResponseParser;
import com.oracle.determinations.util.xml.XMLStringUtils;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.LinkedHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Creates the SOAP request for getting the metadata of a RightNow endpoint and
 * parses the response using the Java streaming XML parser javax.xml.stream.*.
 * The resulting metadata classes are stored in a map, keyed by their metadata link.
 *
 */
public class GetMetaDataRequest implements ServiceRequest, ServiceResponseParser {

    public static String SERVICE_NAME = "GetMetaData";

    private final String userName;
    private final String password;
    private final String url;
    private final String apiVersion;
    private final boolean useTrustStore;
    private final int reqTimeoutSeconds;

    /**
     * Set only by parseError and never reset, so once a fault has been parsed this instance keeps
     * reporting an error.
     */
    private boolean isError;
    private String error; // Error text
    private String faultCode; // Fault code

    /**
     * These are matched against getLocalName(), so namespace prefixes in the reply do not affect
     * matching.
     */
    private static String META_DATA_CLASS_ELEMENT = "MetaDataClass";
    private static String ATTRIBUTES_ELEMENT = "Attributes";
    private static String RELATIONSHIPS_ELEMENT = "Relationships";
    private static String OTHER_CLASSNAME_ELEMENT = "OtherClassName";
    private static String NAME_ELEMENT = "Name";
    private static String METADATA_ATTRIBUTE_LIST_ELEMENT = "MetaDataAttributeList";

    /**
     * Document order is kept, keyed by each class's MetaDataLink text; a repeated link replaces
     * the earlier class but keeps its first position, and a class without a link is stored under a
     * null key. The map is never cleared, so parsing twice with one instance accumulates entries.
     */
    private LinkedHashMap<String, MetaDataClass> metaDataClassesMap = new LinkedHashMap<String, MetaDataClass>();

    /**
     * When pushBack is true, the next call to next() returns currentEvent again instead of
     * advancing the reader.
     */
    private XMLStreamReader reader;
    private boolean pushBack;
    private int currentEvent;

    /**
     * Objects being filled by whichever helper is running; each is replaced when its start tag is
     * met.
     */
    private MetaDataClass currentMetaDataClass;
    private MetaDataAttribute currentMetaDataAttribute;
    private MetaDataRelationship currentMetaDataRelationship;

    /**
     * Error code that the factory uses to label connection failures in the log.
     */
    public static final String METADATA_DOWNLOAD_ERROR = "OPA-RN-4";

    public GetMetaDataRequest(String userName, String password, String url, boolean useTrustStore, String apiVersion, int reqTimeoutSeconds) {

        this.userName = userName;
        this.password = password;
        this.url = url;
        this.useTrustStore = useTrustStore;
        this.apiVersion = apiVersion;
        this.reqTimeoutSeconds = reqTimeoutSeconds;
    }

    /**
     * Returns the live map, not a copy; it is empty until parseResponse has run.
     */
    public LinkedHashMap<String, MetaDataClass> getMetaDataClassesMap(){

        return metaDataClassesMap;
    }

    /**
     * Positional arguments: %1$s is the API version and is used in both message namespace URIs,
     * %2$s is the application ID, %3$s the user name and %4$s the password.
     */
    private static final String TEMPLATE =

            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" + 
            "<soapenv:Header><ns7:ClientInfoHeader soapenv:mustUnderstand=\"0\" xmlns:ns7=\"urn:messages.ws.rightnow.com/%1$s\">" + 
            "<ns7:AppID>%2$s</ns7:AppID></ns7:ClientInfoHeader><wsse:Security mustUnderstand=\"1\" " +  
            "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" + 
            "<wsse:UsernameToken><wsse:Username>%3$s</wsse:Username>" + 
            "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">%4$s</wsse:Password>" + 
            "</wsse:UsernameToken></wsse:Security></soapenv:Header><soapenv:Body><ns7:GetMetaData xmlns:ns7=\"urn:messages.ws.rightnow.com/%1$s\"/>" + 
            "</soapenv:Body>" + 
            "</soapenv:Envelope>";

    @Override
    public String getRequest(){

        // The app name, user name and password are XML-escaped, so a password such as a<b&c cannot
        // break the envelope; apiVersion goes in unescaped.
        return String.format(TEMPLATE, apiVersion, XMLStringUtils.escapeXML(RightNowMetaDataFactory.APP_NAME), XMLStringUtils.escapeXML(userName), XMLStringUtils.escapeXML(password));
    }

    @Override
    public String getServiceName(){

        return SERVICE_NAME;
    }

    @Override
    public boolean isAllowed(){

        return true;
    }

    @Override
    public KeyStore getTrustStore(){

        // Returns null when the trust store flag is off; otherwise the shared cached store.
        return useTrustStore ? TrustStoreCache.getCache().getTrustStore() : null;
    }

    @Override
    public SOAPServiceRequestSender getSender(){

        // Each call creates a new sender bound to this request's URL and timeout.
        SOAPServiceRequestSender sender = new SOAPServiceRequestSender(url, reqTimeoutSeconds);
        sender.setLogRequestOnError(false); // keep the request XML out of the error log
        return sender;
    }

    @Override
    public void parseResponse(InputStream response) throws XMLStreamException, DataServiceAccessException{

        XMLInputFactory factory = XMLInputFactory.newInstance();

        // Disable XML External Entity (XXE) processing
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        // Cleared first so the finally block never closes a reader left over from an earlier parse
        // if creating the new one fails.
        reader = null;
        try{
            reader = factory.createXMLStreamReader(response);
            int event;

            // The top level ignores everything except MetaDataClass start tags; parseClass
            // consumes each class up to its end tag, so scanning resumes after it.
            while((event = next()) != END_DOCUMENT){
                switch(event){

                case START_ELEMENT:
                    String elementName = reader.getLocalName();
                    if(elementName.equals(META_DATA_CLASS_ELEMENT)){

                        currentMetaDataClass = new MetaDataClass();
                        parseClass();
                        // The put happens after parseClass because the key, MetaDataLink, is only
                        // known once the class body has been read.
                        metaDataClassesMap.put(currentMetaDataClass.getMetaDataLink(), currentMetaDataClass);
                    }
                }
            }
        }
        catch(XMLStreamException e){

            // Any stream error, including a reply that is not XML at all, becomes this message;
            // the parser's own message is not included.
            throw new DataServiceAccessException("A SOAP response was not received, please verify that '" + url + "' is the correct service URL.");
        }
        finally{
            // Just to make sure..
            if(reader != null){
                // Closing the reader frees parser resources but does not close the underlying
                // input stream.
                reader.close();
            }
        }
    }

    /**
     * Fills currentMetaDataClass until </MetaDataClass>. Child elements with nested structure are
     * handed to helpers that consume their whole subtree, so a Name or MetaDataLink inside an
     * attribute or relationship never reaches the class-level branches here.
     */
    private void parseClass() throws XMLStreamException{

        int event = 0;
        while((event = next()) != END_DOCUMENT){

            switch(event){

            case START_ELEMENT:
                String elementName = reader.getLocalName();
                if(elementName.equals(ATTRIBUTES_ELEMENT)){
                    parseAttributes();
                }
                else if(elementName.equals("CanCreate")){
                    // An empty element gives "", which toBoolean maps to false.
                    String canCreate = getString();
                    currentMetaDataClass.setCanCreate(toBoolean(canCreate));
                }
                else if(elementName.equals("CanDestroy")){
                    String canDestroy = getString();
                    currentMetaDataClass.setCanDestroy(toBoolean(canDestroy));
                }
                else if(elementName.equals("CanGet")){
                    String canGet = getString();
                    currentMetaDataClass.setCanGet(toBoolean(canGet));
                }
                else if(elementName.equals("CanUpdate")){
                    String canUpdate = getString();
                    currentMetaDataClass.setCanUpdate(toBoolean(canUpdate));
                }
                else if(elementName.equals("MetaDataLink")){
                    currentMetaDataClass.setMetaDataLink(getString());
                }
                else if(elementName.equals(NAME_ELEMENT)){
                    parseName();
                }
                else if(elementName.equals(RELATIONSHIPS_ELEMENT)){

                    // Each Relationships element becomes one relationship, added to the class
                    // before its fields are parsed.
                    currentMetaDataRelationship = new MetaDataRelationship();
                    currentMetaDataClass.addRelationship(currentMetaDataRelationship);
                    parseRelationship();
                }
                break;

            case END_ELEMENT:
                String elementName1 = reader.getLocalName();
                if(elementName1.equals(META_DATA_CLASS_ELEMENT)){
                    return;
                }
                break;
            }
        }
    }

    // Parse the Attributes > MetaDataAttributeList sections of a class..
    private void parseAttributes() throws XMLStreamException{

        // Each MetaDataAttributeList child creates one attribute; an empty Attributes element
        // returns at its own end tag with none added.
        int event = 0;
        while((event = next()) != END_DOCUMENT){

            switch(event){

            case START_ELEMENT:
                String elementName = reader.getLocalName();
                if(elementName.equals(METADATA_ATTRIBUTE_LIST_ELEMENT)){

                    // The attribute is attached before parsing, so it stays on the class even if
                    // some fields are missing.
                    currentMetaDataAttribute = new MetaDataAttribute();
                    currentMetaDataClass.addAttribute(currentMetaDataAttribute);
                    parseAttribute();
                }
                break;

            case END_ELEMENT:
                String elementName1 = reader.getLocalName();
                if(elementName1.equals(ATTRIBUTES_ELEMENT)){
                    return;
                }
            }
        }
    }

    // Parse a single MetaDataAttributeList entry in a class attribute list..
    private void parseAttribute() throws XMLStreamException{

        int event = 0;
        while((event = next()) != END_DOCUMENT){

            switch(event){

            case START_ELEMENT:
                String elementName = reader.getLocalName();
                // Unlisted child elements and the text events between them fall through the switch
                // and are skipped.
                if(elementName.equals("DataType")){

                    String dataType = getString();
                    currentMetaDataAttribute.setDataType(dataType);
                }
                else if(elementName.equals("DataTypeName")){

                    currentMetaDataAttribute.setDataTypeName(getString());
                }
                else if(elementName.equals("IsDeprecated")){

                    // Only the exact text "true" sets the flag; "TRUE" or "1" leave it false.
                    currentMetaDataAttribute.setDeprecated(toBoolean(getString()));
                }
                else if(elementName.equals("Description")){

                    currentMetaDataAttribute.setDescription(getString());
                }
                else if(elementName.equals("Label")){

                    currentMetaDataAttribute.setLabel(getString());
                }
                else if(elementName.equals("MaxValue")){

                    // NO-OP
                }
                else if(elementName.equals("MaxLength")){

                    // Numeric text is parsed as is, for example "255" gives 255; empty or
                    // non-numeric text gives -1.
                    currentMetaDataAttribute.setMaxLength(toPositiveInteger(getString()));
                }
                else if(elementName.equals("MetaDataLink")){

                    currentMetaDataAttribute.setDataTypeName(getString());
                }
                else if(elementName.equals("MinValue")){

                    // NO-OP
                }
                else if(elementName.equals(NAME_ELEMENT)){

                    currentMetaDataAttribute.setName(getString());
                }
                else if(elementName.equals("Nullable")){

                    currentMetaDataAttribute.setNullable(toBoolean(getString()));
                }
                else if(elementName.equals("UsageOnCreate")){

                    // The text is read once because getString consumes it and it feeds two flags:
                    // "REQUIRED" gives canCreate true and required true, "ALLOWED" gives canCreate
                    // true and required false, and any unlisted value gives false for both.
                    final String canCreateText = getString();

                    currentMetaDataAttribute.setCanCreate(usageToBoolean(canCreateText));
                    currentMetaDataAttribute.setIsRequired(isRequired(canCreateText));
                }
                else if(elementName.equals("UsageOnDestroy")){

                    currentMetaDataAttribute.setCanDestroy(usageToBoolean(getString()));
                }
                else if(elementName.equals("UsageOnGet")){

                    currentMetaDataAttribute.setCanGet(usageToBoolean(getString()));
                }
                else if(elementName.equals("UsageOnUpdate")){

                    currentMetaDataAttribute.setCanUpdate(usageToBoolean(getString()));
                }
                else if(elementName.equals("UsedAsName")){

                    currentMetaDataAttribute.setUsedAsName(toBoolean(getString()));
                }
                break;

            case END_ELEMENT:
                String elementName1 = reader.getLocalName();
                if(elementName1.equals(METADATA_ATTRIBUTE_LIST_ELEMENT)){
                    return;
                }
            }
        }
    }

    // Parses a <Name> element in a MetaDataClass
    private void parseName() throws XMLStreamException{

        // The Namespace and TypeName children fill the class's namespace and name; the loop
        // returns at </Name>.
        int event = 0;
        while((event = next()) != END_DOCUMENT){

            switch(event){

            case START_ELEMENT:
                String elementName = reader.getLocalName();
                if(elementName.equals("Namespace")){

                    currentMetaDataClass.setNameSpace(getString());
                    // Runs right after the namespace is stored, so a class whose Name has no
                    // Namespace child never has its custom flag set here.
                    setIsCustomInClass(currentMetaDataClass);
                }
                else if(elementName.equals("TypeName")){

                    String typeName = getString();
                    currentMetaDataClass.setName(typeName);
                }
                break;

            case END_ELEMENT:
                String elementName1 = reader.getLocalName();
                if(elementName1.equals(NAME_ELEMENT)){
                    return;
                }
            }
        }
    }

    /**
     * Fills currentMetaDataRelationship until </Relationships>; a Name here names the
     * relationship, not the class.
     */
    private void parseRelationship() throws XMLStreamException{

        int event = 0;
        while((event = next()) != END_DOCUMENT){

            switch(event){

            case START_ELEMENT:
                String elementName = reader.getLocalName();
                if(elementName.equals("MyCardinality")){

                    currentMetaDataRelationship.setCardinality(getString());
                }
                else if(elementName.equals("MyKeyAttributes")){

                    currentMetaDataRelationship.setKeyAttrbutes(getString());
                }
                else if(elementName.equals("MyKeyType")){

                    currentMetaDataRelationship.setKeyType(getString());
                }
                else if(elementName.equals(NAME_ELEMENT)){

                    currentMetaDataRelationship.setName(getString());
                }
                else if(elementName.equals("Navigability")){

                    currentMetaDataRelationship.setNavigability(getString());
                }
                else if(elementName.equals("OtherClassCardinality")){

                    currentMetaDataRelationship.setOtherCardinality(getString());
                }
                else if(elementName.equals("OtherClassKeyAttributes")){

                    currentMetaDataRelationship.setOtherKeyAttributes(getString());
                }
                else if(elementName.equals("OtherClassKeyType")){

                    currentMetaDataRelationship.setOtherkeyType(getString());
                }
                else if(elementName.equals(OTHER_CLASSNAME_ELEMENT)){

                    // Delegated so that the TypeName and Namespace inside OtherClassName land on
                    // the relationship instead of being ignored.
                    parseOtherClassName();
                }
                break;

            case END_ELEMENT:
                String elementName1 = reader.getLocalName();
                if(elementName1.equals(RELATIONSHIPS_ELEMENT)){
                    return;
                }
                break;
            }
        }
    }

    /**
     * Returns at </OtherClassName>, leaving parseRelationship to continue with the next sibling.
     */
    private void parseOtherClassName() throws XMLStreamException{

        int event = 0;
        while((event = next()) != END_DOCUMENT){

            switch(event){

            case START_ELEMENT:
                String elementName = reader.getLocalName();
                if(elementName.equals("TypeName")){

                    currentMetaDataRelationship.setOtherClassName(getString());
                }
                else if(elementName.equals("Namespace")){

                    currentMetaDataRelationship.setNamespace(getString());
                }
                break;

            case END_ELEMENT:
                String elementName1 = reader.getLocalName();
                if(elementName1.equals(OTHER_CLASSNAME_ELEMENT)){
                    return;
                }
            }
        }
    }

    // This method looks ahead to see if the current element has any text content.
    // If there is, its consecutive chunks are joined and returned, otherwise an empty string
    // is returned. The first event after the text is pushed back so the next call to next() returns it again.
    private String getString() throws XMLStreamException{

        // Always returns a non-null string; an empty element such as <Label/> returns "".
        String text = "";
        int event = next();

        while(event == CHARACTERS){
            // Text can arrive in several CHARACTERS events, for example around an entity
            // reference, so the chunks are concatenated.
            text += reader.getText();
            event = next();
        }
        // The event after the text is usually the element's own end tag, or a child's start tag if
        // the element has children; the calling loop still sees it instead of losing it.
        pushBack = true;

        return text;
    }

    /**
     * Only one event can be held back: getString always calls next() first, which clears the flag
     * before it can be set again.
     */
    private int next() throws XMLStreamException{

        if(pushBack){

            pushBack = false;
        }
        else{
            currentEvent = reader.next();
        }

        return currentEvent;
    }

    private boolean toBoolean(String text){

        return (text != null && text.equals("true"));
    }

    private boolean usageToBoolean(String text){

        // Only these four usage values count as allowed; any other text, or null, gives false.
        return (text != null && (text.equals("ALLOWED") || text.equals("SPECIFIED") || text.equals("IGNORED") || text.equals("REQUIRED")));
    }

    private boolean isRequired(String text){

        // Callers pass getString() output, which is never null.
        return (text.equals("REQUIRED"));
    }

    private int toPositiveInteger(String text){

        try{
            return Integer.parseInt(text);
        }
        catch(Exception e){

            return -1;
        }
    }

    /**
     * Marks a class as custom unless its namespace contains the standard service path followed by
     * apiVersion. With apiVersion v1_3, a namespace containing that path plus /v1_3 gives isCustom
     * false; a namespace without it, or for another version, gives true.
     */
    private void setIsCustomInClass(MetaDataClass classDef){

        String nameSpace = classDef.getNameSpace();

        boolean value;

        // if the nameSpace was never populated we have to assume that it is a non-custom object.
        if(nameSpace == null){

            // A missing namespace counts as standard, so isCustom becomes false.
            value = true;
        }
        else{

            value = nameSpace.contains("ws.rightnow.com/"+apiVersion);
        }

        classDef.setIsCustom(!value);
    }

    @Override
    public void parseError (InputStream errorStream, int code) throws Exception {

        // Set before parsing, so even a fault body that cannot be read, or one that throws
        // partway, leaves isError true with this default text.
        isError = true;
        error = "Fault response was not well formed.";

        XMLInputFactory xif = XMLInputFactory.newInstance();

        // Disable XML External Entity (XXE) processing
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        // This local reader is separate from the field used by parseResponse.
        XMLStreamReader reader = null;

        try {

            // The fault stream is decoded explicitly as UTF-8, unlike parseResponse, which lets
            // the parser detect the encoding.
            reader = xif.createXMLStreamReader(errorStream, "UTF-8");

            while (reader.hasNext()) {
                int event = reader.next();

                switch(event) {

                case XMLEvent.START_ELEMENT:
                    final String elementName = reader.getLocalName();
                    // The tag names are compared case-insensitively; getElementText reads the
                    // element's text and leaves the reader on its end tag.
                    if (elementName.equalsIgnoreCase("faultcode")) {
                        faultCode = reader.getElementText();
                    } else if (elementName.equalsIgnoreCase("faultstring")) {
                        error = reader.getElementText();
                        // Example: a fault string "Access Denied" becomes "Access Denied. Ensure
                        // the password is correct, the account is not locked and https is used."
                        if (error.equalsIgnoreCase("access denied")) {
                            error = error + ". Ensure the password is correct, the account is not locked and https is used.";
                        }
                    }
                    break;
                }

            }

        } finally {

            if (reader != null) {

                reader.close();
            }
        }
    }

    @Override
    public boolean isError(){

        return isError;
    }

    @Override
    public String getErrorText(){

        // Example: faultCode "F1" and error "Bad" give "F1: Bad"; without a fault code only the
        // error text is returned, which is null if parseError never ran.
        return (faultCode != null ? faultCode + ": " + error : error);
    }
}
