/*
 * Wraps one parsed DOM document and lets callers find elements in it. load and loadXml both go
 * through parse, which replaces the held document only when parsing succeeds. The other methods
 * read that document through getDocument, which fails until something has been loaded. Selection
 * works either by XPath, with prefixes taken from an XmlNamespaceManager, or by a slash-separated
 * path of local names that is matched level by level. Both kinds of result come back as XmlElement
 * wrappers, and only element nodes are kept.
 */
package com.oracle.determinations.util.xml.dom;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A small namespace aware DOM document: loads XML text or a stream and selects elements by XPath or by a
 * simple path of element names. Document type declarations are refused.
 */
public class XmlDocument
{
	/**
	 * Null until a load succeeds; a failed load leaves the previous document in place.
	 */
	private Document document;

	public XmlDocument()
	{
	}

	/**
	 * Loads the document from a stream; the stream is read to the end of the document and not closed.
	 *
	 * @throws IllegalArgumentException when the content is not well formed XML or cannot be read
	 */
	public void load(InputStream in)
	{
		// Wrapping the stream with a no-op close keeps the parser from closing the caller's stream
		// when it finishes with the input.
		parse(new InputSource(new FilterInputStream(in)
		{
			@Override
			public void close()
			{
				// the caller owns the stream
			}
		}));
	}

	/**
	 * Loads the document from XML text.
	 *
	 * @throws IllegalArgumentException when the text is not well formed XML
	 */
	public void loadXml(String xml)
	{
		parse(new InputSource(new StringReader(xml)));
	}

	private void parse(InputSource source)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Any text with a DOCTYPE declaration fails to parse and surfaces as
			// IllegalArgumentException, so no DTD or declared entity is ever read.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(null);
			// Assigned only after a successful parse, so an exception above never clears an
			// earlier document.
			document = builder.parse(source);
		}
		catch (ParserConfigurationException | SAXException | IOException ex)
		{
			throw new IllegalArgumentException("Could not load XML document: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Gives every reader one place that fails with IllegalStateException before the first
	 * successful load.
	 */
	Document getDocument()
	{
		if (document == null)
		{
			throw new IllegalStateException("No document loaded");
		}
		return document;
	}

	/**
	 * @return the root element
	 */
	public XmlElement getDocumentElement()
	{
		return new XmlElement(getDocument().getDocumentElement());
	}

	/**
	 * Selects the elements an XPath expression finds from the document node. Prefixes in the expression are
	 * resolved through the namespace manager.
	 */
	public List<XmlElement> selectElements(String xpath, XmlNamespaceManager namespaceManager)
	{
		return select(getDocument(), xpath, namespaceManager);
	}

	/**
	 * Selects elements by a path of local names separated by '/', all in the given namespace; the first name
	 * is that of the root element.
	 */
	public List<XmlElement> selectElementsBySimplePath(String path, String namespaceURI)
	{
		List<XmlElement> roots = new ArrayList<>();
		Element root = getDocument().getDocumentElement();
		// A limit of 2 keeps the rest of the path whole: "a/b/c" gives "a" for the root and "b/c"
		// for XmlElement to walk.
		String[] names = path.split("/", 2);
		if (XmlElement.matches(root, names[0], namespaceURI))
		{
			// A single name selects at most the root itself.
			if (names.length == 1)
			{
				roots.add(new XmlElement(root));
			}
			else
			{
				roots.addAll(new XmlElement(root).selectElementsBySimplePath(names[1], namespaceURI));
			}
		}
		return roots;
	}

	static List<XmlElement> select(Node context, String xpath, XmlNamespaceManager namespaceManager)
	{
		try
		{
			// A new XPath is created on every call, so no XPath state is shared between calls or
			// threads.
			XPath xp = XPathFactory.newInstance().newXPath();
			if (namespaceManager != null)
			{
				xp.setNamespaceContext(namespaceManager);
			}
			NodeList nodes = (NodeList) xp.evaluate(xpath, context, XPathConstants.NODESET);
			List<XmlElement> result = new ArrayList<>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++)
			{
				if (nodes.item(i) instanceof Element)
				{
					result.add(new XmlElement((Element) nodes.item(i)));
				}
			}
			return result;
		}
		catch (XPathExpressionException ex)
		{
			throw new IllegalArgumentException("Invalid XPath expression '" + xpath + "'", ex);
		}
	}
}
