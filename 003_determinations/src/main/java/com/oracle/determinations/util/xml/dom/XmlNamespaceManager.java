/*
 * Maps XPath prefixes to namespace URIs for the select methods. The xml and xmlns prefixes are
 * present from the start, and callers add their own through addNamespace. Lookups in either
 * direction are served from one map.
 */
package com.oracle.determinations.util.xml.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * The prefixes an XPath expression on an {@link XmlDocument} may use.
 */
public class XmlNamespaceManager implements NamespaceContext
{
	private final Map<String, String> namespaces = new HashMap<>();

	public XmlNamespaceManager(XmlDocument document)
	{
		namespaces.put(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
		namespaces.put(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
	}

	public void addNamespace(String prefix, String namespaceURI)
	{
		// Adding a prefix again replaces its earlier URI.
		namespaces.put(prefix, namespaceURI);
	}

	@Override
	public String getNamespaceURI(String prefix)
	{
		String uri = namespaces.get(prefix);
		// An unknown prefix resolves to NULL_NS_URI instead of null, as NamespaceContext requires.
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI)
	{
		// The map has no order, so when several prefixes share a URI it is unspecified which one
		// is returned.
		for (Map.Entry<String, String> e : namespaces.entrySet())
		{
			if (e.getValue().equals(namespaceURI))
			{
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI)
	{
		List<String> prefixes = new ArrayList<>();
		for (Map.Entry<String, String> e : namespaces.entrySet())
		{
			if (e.getValue().equals(namespaceURI))
			{
				prefixes.add(e.getKey());
			}
		}
		return prefixes.iterator();
	}
}
