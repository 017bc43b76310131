/*
 * Stand-in for the interview engine host: what a compiled policy model holds besides its rulebase's name,
 * read when the rulebase is loaded. Its rulebase.xml may declare the global attributes and the interview
 * screens of the plain engine (stubs/runtime-host loads its policy models through this too):
 *
 *   <rulebase name="Store Visit" [locales="en-US fr-FR"]>  (the locales it supports, the first its default; en-US when none)
 *     <attribute name="store_name" type="text" text="the store's name" [seedable="true"] [value="..."]/>
 *     <entity name="__ORACO__OrderDSD_c">  (contained in the global entity, with attributes as above)
 *       <attribute name="__ORACO__Tax_c" type="currency" text="the order's tax" value="8.25"/>
 *       <entity name="...">  (contained in the entity around it, likewise)
 *     </entity>
 *     <screen id="s1" title="Store" [showScreenState="show"] [screenAction="submit"]>
 *       <control type="input" id="c1" text="Store name" attribute="store_name" [mandatory="true"]/>
 *     </screen>
 *   </rulebase>
 *
 * Attribute types are boolean, text, number, currency, date, datetime, timeofday; control types the
 * ControlType names in lower case; any other attribute of a control is set as a control property
 * ("true"/"false" as booleans). A value fixes the attribute's value in every instance (written as the typed
 * values of session data, e.g. 2025-01-31 for a date). Every other entry of the archive (appearance.json,
 * messages, styles) becomes a file of the policy model.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class PolicyModelDeclarations
{
    private PolicyModelDeclarations()
    {
    }

    /** Adds the attributes, screens and files the compiled policy model holds to the rulebase. */
    static void declare(InterviewRulebase rulebase, byte[] data) throws IOException
    {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null)
        {
            if (entry.isDirectory())
            {
                continue;
            }
            byte[] content = readEntry(zip);
            if (Rulebase.RULEBASE_FILE_NAME.equals(entry.getName()))
            {
                declareInterview(rulebase, content);
            }
            else
            {
                rulebase.addResource(entry.getName(), content);
            }
        }
    }

    private static byte[] readEntry(ZipInputStream zip) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = zip.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void declareInterview(InterviewRulebase rulebase, byte[] xml) throws IOException
    {
        Element root;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IOException("Cannot read " + Rulebase.RULEBASE_FILE_NAME, e);
        }
        Rulebase rb = rulebase.getRulebase();
        if (root.hasAttribute("locales"))
        {
            rulebase.setLocales(root.getAttribute("locales").trim().split("\\s+"));
        }
        declareAttributes(rb.getGlobalEntity(), root);
        for (Element scr : children(root, "screen"))
        {
            ScreenTemplate screen = rulebase.addScreen(new ScreenTemplate(scr.getAttribute("id"), scr.getAttribute("title")));
            if (scr.hasAttribute("showScreenState"))
            {
                screen.setProperty("showScreenState", ShowScreenState.valueOf(scr.getAttribute("showScreenState").toUpperCase(Locale.ROOT)));
            }
            if (scr.hasAttribute("screenAction"))
            {
                screen.setProperty("screenAction", ScreenAction.fromString(scr.getAttribute("screenAction")));
            }
            for (Element ctl : children(scr, "control"))
            {
                String attributeName = ctl.getAttribute("attribute");
                Attribute attribute = attributeName.length() > 0 ? rb.getGlobalEntity().getAttribute(attributeName) : null;
                ControlTemplate control = screen.addControl(new ControlTemplate(
                    ControlType.valueOf(ctl.getAttribute("type").toUpperCase(Locale.ROOT)), ctl.getAttribute("id"),
                    ctl.getAttribute("text"), attribute, null));
                NamedNodeMap props = ctl.getAttributes();
                for (int i = 0; i < props.getLength(); i++)
                {
                    String name = props.item(i).getNodeName();
                    String value = props.item(i).getNodeValue();
                    if (!name.equals("type") && !name.equals("id") && !name.equals("text") && !name.equals("attribute"))
                    {
                        control.setControlProperty(name, "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value);
                    }
                }
            }
        }
    }

    private static void declareAttributes(Entity entity, Element parent) throws IOException
    {
        for (Element attr : children(parent, "attribute"))
        {
            Attribute attribute = new Attribute(entity, attr.getAttribute("name"), attributeType(attr.getAttribute("type")),
                attr.getAttribute("text"));
            attribute.setSeedableByQueryParameter("true".equals(attr.getAttribute("seedable")));
            if (attr.hasAttribute("value"))
            {
                attribute.setDeclaredValue(AttributeValueXmlUtils.fromXmlString(attribute.getValueType(), attr.getAttribute("value"),
                    entity.getRulebase().getTimeZone()));
            }
        }
        for (Element ent : children(parent, "entity"))
        {
            declareAttributes(new Entity(entity, ent.getAttribute("name"), ent.getAttribute("name")), ent);
        }
    }

    private static byte attributeType(String type) throws IOException
    {
        for (byte t : new byte[] { AttributeType.BOOLEAN, AttributeType.TEXT, AttributeType.NUMBER, AttributeType.CURRENCY,
            AttributeType.DATE, AttributeType.DATETIME, AttributeType.TIMEOFDAY })
        {
            if (AttributeType.toString(t).equals(type))
            {
                return t;
            }
        }
        throw new IOException("Unknown attribute type " + type);
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName()))
            {
                result.add((Element) node);
            }
        }
        return result;
    }
}
