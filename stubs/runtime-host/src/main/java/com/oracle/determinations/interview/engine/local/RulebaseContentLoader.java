/*
 * Stand-in for the interview engine host: loads a compiled policy model. The compiled data is a zip
 * archive (see Rulebase.getRulebase); besides naming the rulebase, its rulebase.xml may declare the
 * global attributes and the interview screens of the plain engine:
 *
 *   <rulebase name="Benefits">
 *     <attribute name="age" type="number" text="the age" seedable="true"/>
 *     <screen id="s1" title="About you" [showScreenState="show"] [screenAction="submit"]>
 *       <control type="input" id="ageCtrl" text="How old are you?" attribute="age" mandatory="true"/>
 *     </screen>
 *   </rulebase>
 *
 * Attribute types are boolean, text, number, currency, date, datetime, timeofday; control types are
 * the ControlType names in lower case, showScreenState a ShowScreenState name, screenAction a
 * ScreenAction name (next, submit, stop: what leaving the screen does); any other attribute
 * of a control is set as a control property ("true"/"false" as booleans). Every other entry of the
 * archive (appearance.json, messages, styles) becomes a file of the policy model.
 */
package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RulebaseContentLoader
{
    private RulebaseContentLoader()
    {
    }

    public static InterviewRulebase load(RulebaseIdentifier identifier, RulebaseInfoStream data)
    {
        byte[] bytes = StreamUtils.readAll(data.getStream());
        InterviewRulebase rulebase = new InterviewRulebase(identifier, data.getInfo().getName(), new ByteArrayInputStream(bytes),
                data.getInfo().getMetadata());
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes)))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                if (entry.isDirectory())
                {
                    continue;
                }
                byte[] content = StreamUtils.readUntilEnd(zip);
                if (Rulebase.RULEBASE_FILE_NAME.equals(entry.getName()))
                {
                    readInterview(rulebase, content);
                }
                else
                {
                    rulebase.addResource(entry.getName(), content);
                }
            }
        }
        catch (Exception ex)
        {
            throw new RulebaseLoadingException("Cannot load rulebase " + identifier.id, ex);
        }
        return rulebase;
    }

    private static void readInterview(InterviewRulebase rulebase, byte[] content) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content)).getDocumentElement();
        Rulebase rb = rulebase.getRulebase();
        for (Element attr : children(root, "attribute"))
        {
            Attribute attribute = new Attribute(rb.getGlobalEntity(), attr.getAttribute("name"), attributeType(attr.getAttribute("type")),
                    attr.getAttribute("text"));
            attribute.setSeedableByQueryParameter("true".equals(attr.getAttribute("seedable")));
        }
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

    private static byte attributeType(String type) throws IOException
    {
        for (byte t : new byte[] {AttributeType.BOOLEAN, AttributeType.TEXT, AttributeType.NUMBER, AttributeType.CURRENCY,
                AttributeType.DATE, AttributeType.DATETIME, AttributeType.TIMEOFDAY})
        {
            if (AttributeType.toString(t).equals(type))
            {
                return t;
            }
        }
        throw new IOException("Unknown attribute type " + type);
    }

    private static java.util.List<Element> children(Element parent, String name)
    {
        java.util.List<Element> result = new java.util.ArrayList<Element>();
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
