/*
 * Stands in for the CRM SOAP service's reading of generic objects: the RNObjects of a create, update or
 * destroy message. An object names its type (ObjectType: Namespace, TypeName), its ID (an id attribute, or a
 * chain variable for a new object), and GenericFields: plain values (StringValue, IntegerValue, ...),
 * references (NamedIDValue, IDValue), nested objects (ObjectValue) and object lists (ObjectValueList, each
 * element with an optional add/update/upsert/remove action and ID). Values may be chain variables set by
 * objects created earlier in the same batch.
 */
package com.oracle.determinations.stubs.crmsoap;

import static com.oracle.determinations.stubs.soap.LoopbackSoapServer.child;
import static com.oracle.determinations.stubs.soap.LoopbackSoapServer.children;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Unlike the real service, this stub checks no object type or field against metadata: an unknown
 * type name gets a new table in the store, and any field name is stored as given. A misspelt name
 * that the real service would reject therefore passes here.
 */
final class GenericObjectReader
{
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** A request naming an object, field or chain variable that does not exist; reported with its code. */
    static class RequestError extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        final String code;

        RequestError(String code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private final CrmStore store;
    private final Map<String, String> variables;

    GenericObjectReader(CrmStore store, Map<String, String> variables)
    {
        this.store = store;
        this.variables = variables;
    }

    /** The table key of the object type: the type name, after its namespace unless that is a versioned URN. */
    static String tableOf(Element object)
    {
        Element type = child(object, "ObjectType");
        if (type == null)
        {
            throw new RequestError("INVALID_REQUEST", "Object has no ObjectType");
        }
        String namespace = child(type, "Namespace") != null ? child(type, "Namespace").getTextContent().trim() : "";
        String typeName = child(type, "TypeName").getTextContent().trim();
        return namespace.isEmpty() || namespace.startsWith("urn:") ? typeName : namespace + "." + typeName;
    }

    /** The ID the object names, or null for a new object. */
    static String idOf(Element object)
    {
        Element id = child(object, "ID");
        return id == null || !id.hasAttribute("id") ? null : id.getAttribute("id");
    }

    /** The chain variable a new object defines, or null. */
    static String chainSourceOf(Element object)
    {
        Element id = child(object, "ID");
        return id == null || !id.hasAttribute("variableName") ? null : id.getAttribute("variableName");
    }

    /** Creates the object in its table, sets its fields and its chain variable; returns its new ID. */
    String create(Element object)
    {
        String table = tableOf(object);
        Map<String, Object> obj = store.create(table);
        applyFields(object, obj, new HashSet<>());
        String variable = chainSourceOf(object);
        if (variable != null)
        {
            variables.put(variable, (String) obj.get(CrmStore.ID));
        }
        return (String) obj.get(CrmStore.ID);
    }

    void update(Element object)
    {
        String table = tableOf(object);
        String id = idOf(object);
        Map<String, Object> obj = id == null ? null : store.get(table, id);
        if (obj == null)
        {
            throw new RequestError("BAD_ID", table + " with ID " + id + " does not exist");
        }
        applyFields(object, obj, new HashSet<>());
        store.stamp(obj, false);
    }

    void destroy(Element object)
    {
        String table = tableOf(object);
        String id = idOf(object);
        if (id == null || !store.destroy(table, id))
        {
            throw new RequestError("BAD_ID", table + " with ID " + id + " does not exist");
        }
    }

    @SuppressWarnings("unchecked")
    private void applyFields(Element container, Map<String, Object> target, Set<String> skip)
    {
        for (Element field : children(container, "GenericFields"))
        {
            String name = field.getAttribute("name");
            if (skip.contains(name))
            {
                continue;
            }
            Element dataValue = child(field, "DataValue");
            if (dataValue == null || "1".equals(dataValue.getAttributeNS(XSI, "nil")) || "true".equals(dataValue.getAttributeNS(XSI, "nil")))
            {
                target.remove(name);
                continue;
            }
            List<Element> values = children(dataValue, null);
            if (values.isEmpty())
            {
                target.remove(name);
                continue;
            }
            Element value = values.get(0);
            switch (value.getLocalName())
            {
                case "ObjectValue":
                    Object existing = target.get(name);
                    Map<String, Object> nested = existing instanceof Map ? (Map<String, Object>) existing : new LinkedHashMap<>();
                    applyFields(value, nested, new HashSet<>());
                    target.put(name, nested);
                    break;
                case "ObjectValueList":
                    if (name.equals("GenericFields"))
                    {
                        // the custom fields wrapper: each element holds the fields of one custom field group
                        for (Element element : values)
                        {
                            applyFields(element, target, new HashSet<>());
                        }
                    }
                    else
                    {
                        Object current = target.get(name);
                        List<Map<String, Object>> list = current instanceof List ? (List<Map<String, Object>>) current : new ArrayList<>();
                        for (Element element : values)
                        {
                            applyListElement(element, list);
                        }
                        target.put(name, list);
                    }
                    break;
                case "NamedIDValue":
                case "NamedIDHierarchyValue":
                    target.put(name, idValue(child(value, "ID")));
                    break;
                case "IDValue":
                    target.put(name, idValue(value));
                    break;
                case "BooleanValue":
                    String b = scalar(value);
                    target.put(name, b.equals("1") || b.equalsIgnoreCase("true") ? "1" : "0");
                    break;
                default:
                    target.put(name, scalar(value));
                    break;
            }
        }
    }

    private void applyListElement(Element element, List<Map<String, Object>> list)
    {
        String action = null;
        String id = null;
        boolean hasFields = false;
        for (Element field : children(element, "GenericFields"))
        {
            String name = field.getAttribute("name");
            if (name.equals("action"))
            {
                Element object = child(child(field, "DataValue"), "ObjectValue");
                Element actionField = child(object, "GenericFields");
                action = scalar(child(child(actionField, "DataValue"), null));
            }
            else if (name.equals(CrmStore.ID))
            {
                Element value = child(child(field, "DataValue"), null);
                id = value.getLocalName().equals("IDValue") ? idValue(value) : scalar(value);
            }
            else
            {
                hasFields = true;
            }
        }
        Map<String, Object> existing = null;
        if (id != null)
        {
            for (Map<String, Object> e : list)
            {
                if (id.equals(e.get(CrmStore.ID)))
                {
                    existing = e;
                }
            }
        }
        Set<String> skip = new HashSet<>(Arrays.asList("action", CrmStore.ID));
        if ("remove".equals(action))
        {
            if (existing == null)
            {
                throw new RequestError("BAD_ID", "List element with ID " + id + " does not exist");
            }
            list.remove(existing);
        }
        else if ("update".equals(action) || (action == null && existing != null) || ("upsert".equals(action) && existing != null))
        {
            if (existing == null)
            {
                throw new RequestError("BAD_ID", "List element with ID " + id + " does not exist");
            }
            applyFields(element, existing, skip);
            store.stamp(existing, false);
        }
        else if ("add".equals(action) || "upsert".equals(action) || hasFields)
        {
            Map<String, Object> added = store.newListElement();
            applyFields(element, added, skip);
            list.add(added);
        }
    }

    private String idValue(Element id)
    {
        if (id.hasAttribute("variableName"))
        {
            return variable(id.getAttribute("variableName"));
        }
        return id.getAttribute("id");
    }

    private String scalar(Element value)
    {
        if (value.hasAttribute("variableName"))
        {
            return variable(value.getAttribute("variableName"));
        }
        return value.getTextContent().trim();
    }

    private String variable(String name)
    {
        String value = variables.get(name);
        if (value == null)
        {
            throw new RequestError("INVALID_REQUEST", "No chain variable named " + name);
        }
        return value;
    }
}
