/*
 * Wraps one DOM element and gives name, attribute and text access plus child lookup. Selection
 * goes either by local name and namespace, through matches, or by XPath, through
 * XmlDocument.select. Every returned element is a new wrapper over the same DOM node, so two
 * wrappers can stand for one node.
 */
package com.oracle.determinations.util.xml.dom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of an {@link XmlDocument}. Missing attributes read as the empty string.
 */
public class XmlElement
{
	private final Element element;

	XmlElement(Element element)
	{
		this.element = element;
	}

	/**
	 * @return the value of the attribute without namespace, or "" when it is absent
	 */
	public String getAttribute(String name)
	{
		// Under the DOM contract an absent attribute reads as "" here rather than null.
		return element.getAttribute(name);
	}

	/**
	 * @return the value of the attribute in the namespace, or "" when it is absent
	 */
	public String getAttribute(String localName, String namespaceURI)
	{
		String value = element.getAttributeNS(namespaceURI, localName);
		// Turns a null from the DOM into "" so both overloads report a missing attribute the same
		// way.
		return value == null ? "" : value;
	}

	public boolean hasAttribute(String name)
	{
		return element.hasAttribute(name);
	}

	public String getLocalName()
	{
		// The local name is null for elements that were not built namespace aware; the tag name is
		// used then.
		return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
	}

	public String getNamespaceURI()
	{
		return element.getNamespaceURI();
	}

	/**
	 * @return the text of all text nodes below this element, in document order
	 */
	public String getInnerText()
	{
		return element.getTextContent();
	}

	/**
	 * @return the child elements, in document order
	 */
	public List<XmlElement> getChildElements()
	{
		List<XmlElement> children = new ArrayList<>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				children.add(new XmlElement((Element) n));
			}
		}
		return children;
	}

	/**
	 * @return the first child element with the local name in the namespace, or null
	 */
	public XmlElement selectSingleElementByName(String localName, String namespaceURI)
	{
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && matches((Element) n, localName, namespaceURI))
			{
				return new XmlElement((Element) n);
			}
		}
		return null;
	}

	/**
	 * Selects descendants by a path of local names separated by '/', all in the given namespace, starting
	 * with the children of this element.
	 */
	public List<XmlElement> selectElementsBySimplePath(String path, String namespaceURI)
	{
		// Walks one level per name; each step replaces current with the matching children of all
		// current elements. So "a/b" gives every b under every a child, grouped by parent in
		// document order, and a step with no match ends in an empty list.
		List<Element> current = new ArrayList<>();
		current.add(element);
		for (String name : path.split("/"))
		{
			List<Element> next = new ArrayList<>();
			for (Element parent : current)
			{
				for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				{
					if (n instanceof Element && matches((Element) n, name, namespaceURI))
					{
						next.add((Element) n);
					}
				}
			}
			current = next;
		}
		List<XmlElement> result = new ArrayList<>(current.size());
		for (Element e : current)
		{
			result.add(new XmlElement(e));
		}
		return result;
	}

	/**
	 * Selects the elements an XPath expression finds from this element.
	 */
	public List<XmlElement> selectElements(String xpath, XmlNamespaceManager namespaceManager)
	{
		return XmlDocument.select(element, xpath, namespaceManager);
	}

	/**
	 * Shared with XmlDocument so both simple-path selections apply the same name and namespace
	 * rule.
	 */
	static boolean matches(Element e, String localName, String namespaceURI)
	{
		String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
		String ns = e.getNamespaceURI();
		// A null or empty namespace asks for elements in no namespace, and elements whose
		// namespace is null or empty both qualify.
		boolean noNamespace = namespaceURI == null || namespaceURI.isEmpty();
		return name.equals(localName) && (noNamespace ? (ns == null || ns.isEmpty()) : Objects.equals(ns, namespaceURI));
	}
}
