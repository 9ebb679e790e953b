/*
 * Parses an XML stream into a DOM once, at construction, and re-serializes its root element on
 * demand, optionally pretty-printed. The constructor keeps only the document element. toString
 * passes an indent width to serialize, which builds a space string of that width and walks the
 * tree recursively through writeElement. Text nodes are trimmed and CDATA is kept as is, while
 * comments and other node kinds are left out of the output.
 */
package com.core.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class XmlFormatter
{
	private Element root;

	public XmlFormatter(final InputStream is) throws SAXException
	{
		final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities where the parser supports turning them off
		try
		{
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch(final ParserConfigurationException e)
		{}
		try
		{
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch(final ParserConfigurationException e)
		{}
		// Entity references stay as their own nodes instead of being replaced by their text, and
		// writeElement skips such nodes.
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder;
		try
		{
			docBuilder = docBuilderFactory.newDocumentBuilder();
			final Document doc = docBuilder.parse(is);
			root = doc.getDocumentElement();
		}
		catch(final ParserConfigurationException e)
		{}
		catch(final IOException ex)
		{
			// IO failures are wrapped so that callers handle a single checked exception type.
			throw new SAXException(ex);
		}
	}

	@Override
	public String toString()
	{
		return toString(0);
	}

	public String toString(final int indent)
	{
		return serialize(root, indent);
	}

	private String serialize(final Element element, final int indent)
	{
		String xml = null;
		try
		{
			final XmlSerializer serializer = Xml.newSerializer();
			final StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("utf-8", null);
			String indentVal = null;
			// An indent of zero or less leaves indentVal null, which turns off all newlines and
			// indentation in writeNewlineIndent; an indent of 2 gives a two-space unit.
			if(indent > 0)
			{
				char[] c = new char[indent];
				Arrays.fill(c, ' ');
				indentVal = new String(c);
			}
			this.writeElement(root, serializer, 0, indentVal);
			serializer.endDocument();
			xml = writer.toString();
		}
		catch(final Exception e)
		{
			e.printStackTrace();
		}
		// This is null if any serializer step threw, since the exception is only printed.
		return xml;
	}

	private void writeNewlineIndent(final XmlSerializer serializer, final int indent, final String indentVal) throws IOException
	{
		if(indentVal != null)
		{
			serializer.text("\n");
			// With a depth of 3 and a two-space indentVal, this writes a newline followed by six
			// spaces.
			for(int i = 0; i < indent; i++)
			{
				serializer.text(indentVal);
			}
		}
	}

	private String readTextValue(final Node item)
	{
		String value = null;

		switch(item.getNodeType())
		{
		case Node.TEXT_NODE:
			value = item.getNodeValue();
			if(value != null)
			{
				// Trimming removes whitespace-only text between tags, so the source layout does
				// not add to the serializer's own indentation.
				value = value.trim();
			}
			break;
		case Node.CDATA_SECTION_NODE:
			value = item.getNodeValue();
			break;
		default:
			// do nothing
		}

		if(value == null)
		{
			value = "";
		}

		return value;
	}

	private void writeElement(final Element element, final XmlSerializer serializer, final int indent, final String indentVal) throws IOException
	{
		final String name = element.getTagName();
		this.writeNewlineIndent(serializer, indent, indentVal);
		serializer.startTag("", name);

		if(element.hasAttributes())
		{
			final NamedNodeMap attributes = element.getAttributes();
			for(int i = 0; i < attributes.getLength(); i++)
			{
				final Attr a = (Attr) attributes.item(i);
				serializer.attribute("", a.getName(), a.getValue());
			}
		}

		if(element.hasChildNodes())
		{
			int numElements = 0;
			final NodeList elements = element.getChildNodes();
			for(int i = 0; i < elements.getLength(); i++)
			{
				final Node item = elements.item(i);
				switch(item.getNodeType())
				{
				case Node.ELEMENT_NODE:
					this.writeElement((Element) item, serializer, indent + 1, indentVal);
					numElements += 1;
					break;
				case Node.TEXT_NODE:
					serializer.text(this.readTextValue(item));
					break;
				case Node.CDATA_SECTION_NODE:
					serializer.cdsect(this.readTextValue(item));
					break;
				default:
					// do nothing
				}
			}
			// The closing tag goes on its own indented line only when child elements were written,
			// so a text-only element such as <a>x</a> stays on one line.
			if(numElements > 0)
			{
				writeNewlineIndent(serializer, indent, indentVal);
			}
		}
		serializer.endTag("", name);
	}
}
