/*
 * Models one metadata table, with its primary keys, list fields, fields, links, attachments links,
 * outgoing links and member objects, and writes it as a nested "Table" XML element. Adding a
 * primary key, list field or field appends it to its own list and also puts it into one shared
 * name map. getField can therefore find any of the three by name, and a later addition under the
 * same name replaces the map entry while both list entries remain. writeXML writes the table
 * attributes and then, in a fixed order, one wrapper element for each non-empty collection,
 * letting each item write itself.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.xml.XMLObject;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.booleanToString;
import static com.oracle.determinations.hub.model.MetaDataXmlUtilities.stringToXmlString;

public class MetaDataTable implements XMLObject {
    /**
     * Bit flags for root users. ALL is 7, the OR of ANON (1), CONTACT (2) and ACCOUNT (4), and
     * NONE is zero.
     */
    public static final byte ROOT_USER_NONE = (byte) 0;
    public static final byte ROOT_USER_ANON = (byte) 1;
    public static final byte ROOT_USER_CONTACT = (byte) 2;
    public static final byte ROOT_USER_ACCOUNT = (byte) 4;
    public static final byte ROOT_USER_ALL = (byte) 7;
    /**
     * Names of the wrapper elements writeXML places around each collection.
     */
    private static String PRIMARY_KEYS_ELEMENT = "PrimaryKeys",
            LIST_FIELDS_ELEMENT = "ListFields",
            FIELDS_ELEMENT = "Fields",
            LINKS_ELEMENT = "Links",
            ATTACHMENTS_LINKS_ELEMENT = "AttachmentsLinks",
            OBJECTS_ELEMENT = "Objects";
    private List<MetaDataField> m_PrimaryKeys = new ArrayList<MetaDataField>();
    private List<MetaDataField> m_Fields = new ArrayList<MetaDataField>();
    /**
     * Shared by primary keys, list fields and fields, so names must be unique across all three
     * kinds for lookups to return the intended field.
     */
    private HashMap<String, MetaDataField> m_FieldsMap = new HashMap<String, MetaDataField>();
    private List<MetaDataField> m_ListFields = new ArrayList<MetaDataField>();
    private List<MetaDataLink> m_Links = new ArrayList<MetaDataLink>();
    private List<MetaDataLink> m_AttachmentsLinks = new ArrayList<MetaDataLink>(2);
    /**
     * Keyed by member name. Because it is a HashMap, the order in which objects are written is not
     * the order in which they were added.
     */
    private HashMap<String, MetaDataObject> m_ObjectsMap = new HashMap<String, MetaDataObject>();
    /**
     * Kept for callers through getOutgoingLinks; writeXML does not write these links.
     */
    private List<MetaDataLink> m_OutgoingLinks = new ArrayList<MetaDataLink>();
    private boolean isCustom;
    private String nameSpace;
    private byte rootInputUser = ROOT_USER_NONE;
    private byte rootOutputUser = ROOT_USER_NONE;
    private boolean canQuery = false;
    private String name;
    private String typeName;
    private String description = null;
    private Object context;

    /**
     * Both constructors replace the list and map made by the field initialisers. The second
     * constructor presizes only the fields list and the name map with knownFieldCount.
     */
    public MetaDataTable(String name) {
        this.name = name;
        m_Fields = new ArrayList<MetaDataField>();
        m_FieldsMap = new HashMap<String, MetaDataField>();
    }

    public MetaDataTable(String name, int knownFieldCount) {
        this.name = name;
        this.m_Fields = new ArrayList<MetaDataField>(knownFieldCount);
        m_FieldsMap = new HashMap<String, MetaDataField>(knownFieldCount);
    }

    /**
     * Returns "None" for zero. Otherwise it joins the names of the set bits in the fixed order
     * Contact, Account, Anon, whatever the bit values. For example, 5 (ANON|ACCOUNT) gives
     * "Account,Anon" and 7 gives "Contact,Account,Anon". A nonzero mask with none of the three
     * bits, such as 8, gives an empty string.
     */
    public static String rootUserToString(byte userMask) {
        String result = "";
        if (userMask == MetaDataTable.ROOT_USER_NONE) result = "None";
        else {
            if ((userMask & MetaDataTable.ROOT_USER_CONTACT) > 0)
                result += ((result.length() > 0) ? "," : "") + "Contact";
            if ((userMask & MetaDataTable.ROOT_USER_ACCOUNT) > 0)
                result += ((result.length() > 0) ? "," : "") + "Account";
            if ((userMask & MetaDataTable.ROOT_USER_ANON) > 0)
                result += ((result.length() > 0) ? "," : "") + "Anon";
        }
        return result;
    }

    /**
     * Shared by the primary-key, list-field and field sections; only the wrapper element name
     * differs.
     */
    private static void writeFields(XMLWriter writer, String elementName, List<MetaDataField> fields)
            throws IOException {

        writer.openElement(elementName);
        for (MetaDataField field : fields) field.writeXML(writer);
        writer.closeElement(elementName);
    }

    private static void writeLinks(XMLWriter writer, List<MetaDataLink> links) throws IOException {

        writer.openElement(LINKS_ELEMENT);
        for (MetaDataLink link : links) link.writeXML(writer);
        writer.closeElement(LINKS_ELEMENT);
    }

    private static void writeAttachmentsLinks(XMLWriter writer, List<MetaDataLink> attachmentsLinks) throws IOException {
        writer.openElement(ATTACHMENTS_LINKS_ELEMENT);
        for (int i = 0; i < attachmentsLinks.size(); i++) {
            MetaDataLink link = attachmentsLinks.get(i);
            link.writeXML(writer);
        }
        writer.closeElement(ATTACHMENTS_LINKS_ELEMENT);
    }

    private static void writeObjects(XMLWriter writer, HashMap<String, MetaDataObject> objectsMap)
            throws IOException {

        writer.openElement(OBJECTS_ELEMENT);
        // Iterates the keys and looks each one up again, so the objects come out in hash order.
        Iterator<String> keyIterator = objectsMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            MetaDataObject object = objectsMap.get(key);
            object.writeXML(writer);
        }
        writer.closeElement(OBJECTS_ELEMENT);
    }

    public List<MetaDataField> getPrimaryKeys() {
        return m_PrimaryKeys;
    }

    /**
     * Adds to the primary-key list and the shared name map, but not to the plain fields list.
     */
    public void addPrimaryKey(MetaDataField primaryKey) {
        m_PrimaryKeys.add(primaryKey);
        m_FieldsMap.put(primaryKey.getName(), primaryKey);
    }

    public List<MetaDataLink> getLinks() {
        return (this.m_Links);
    }

    public void addLink(MetaDataLink link) {
        m_Links.add(link);
    }

    public List<MetaDataLink> getOutgoingLinks() {
        return m_OutgoingLinks;
    }

    public void addOutgoingLink(MetaDataLink outgoingLink) {
        this.m_OutgoingLinks.add(outgoingLink);
    }

    public List<MetaDataLink> getAttachmentsLinks() {
        return m_AttachmentsLinks;
    }

    public void addAttachmentsLink(MetaDataLink attachmentsLink) {
        this.m_AttachmentsLinks.add(attachmentsLink);
    }

    public List<MetaDataField> getFields() {
        return (this.m_Fields);
    }

    public void addField(MetaDataField field) {
        m_Fields.add(field);
        m_FieldsMap.put(field.getName(), field);
    }

    public MetaDataField getField(String fieldName) {
        return m_FieldsMap.get(fieldName);
    }

    public HashMap<String, MetaDataField> getFieldsMap() {
        return m_FieldsMap;
    }

    /**
     * Checks the field's own isList flag rather than membership in the list-field list. A field
     * added with addField is returned here if its flag is set, and a field from addListField whose
     * flag is false gives null.
     */
    public MetaDataField getListField(String fieldName) {
        MetaDataField field = getField(fieldName);
        return ((field != null) && field.getIsList()) ? field : null;
    }

    public List<MetaDataField> getListFields() {
        return m_ListFields;
    }

    public void addListField(MetaDataField listField) {
        m_ListFields.add(listField);
        m_FieldsMap.put(listField.getName(), listField);
    }

    public MetaDataObject getObject(String name) {
        return m_ObjectsMap.get(name);
    }

    /**
     * Returns the map's live values view, so objects added later appear through an Iterable
     * obtained earlier.
     */
    public Iterable<MetaDataObject> getObjects() {

        return (Iterable<MetaDataObject>) m_ObjectsMap.values();
    }

    /**
     * The first object for a member name wins; later objects with the same name are dropped
     * without notice. The field map behaves the other way and replaces its entry.
     */
    public void addObject(MetaDataObject object) {
        if (!m_ObjectsMap.containsKey(object.getMemberName()))
            m_ObjectsMap.put(object.getMemberName(), object);
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Object getContext() {
        return this.context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public String getName() {
        return this.name;
    }

    public boolean getIsCustom() {
        return this.isCustom;
    }

    public void setIsCustom(boolean isCustom) {
        this.isCustom = isCustom;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public byte getRootInputUser() {
        return rootInputUser;
    }

    public void setRootInputUser(byte rootInputUser) {
        this.rootInputUser = rootInputUser;
    }

    public byte getRootOutputUser() {
        return rootOutputUser;
    }

    public void setRootOutputUser(byte rootOutputUser) {
        this.rootOutputUser = rootOutputUser;
    }

    public void setCanQuery(boolean canQuery) { this.canQuery = canQuery; }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) { this.description = description; }

    @Override
	public void writeXML(XMLWriter writer) throws IOException {

        // Root-user masks are written as text by rootUserToString. The description value is null
        // when unset, and can-query is the literal "true" or "false".
        writer.openElement(
                "Table",
                new String[]{"name", "is-custom", "name-space", "input-root-users", "output-root-users", "type-name", "description","can-query"},
                new String[]{
                        stringToXmlString(this.name),
                        booleanToString(this.isCustom),
                        stringToXmlString(this.nameSpace),
                        rootUserToString(this.rootInputUser),
                        rootUserToString(this.rootOutputUser),
                        stringToXmlString(this.typeName),
                        ((this.description == null) ? null : stringToXmlString(this.description)),
                        ((this.canQuery) ? "true" : "false")}
        );

        // Empty collections produce no wrapper element at all. The sections always appear in the
        // order PrimaryKeys, ListFields, Fields, Links, AttachmentsLinks, Objects.
        if (m_PrimaryKeys.size() > 0) writeFields(writer, PRIMARY_KEYS_ELEMENT, m_PrimaryKeys);
        if (m_ListFields.size() > 0) writeFields(writer, LIST_FIELDS_ELEMENT, m_ListFields);
        if (m_Fields.size() > 0) writeFields(writer, FIELDS_ELEMENT, m_Fields);
        if (m_Links.size() > 0) writeLinks(writer, m_Links);
        if (m_AttachmentsLinks.size() > 0) writeAttachmentsLinks(writer, m_AttachmentsLinks);

        if (m_ObjectsMap.size() > 0) writeObjects(writer, m_ObjectsMap);

        writer.closeElement("Table");
    }
}
