/*
 * Wraps a namespace-aware SAX reader in a filter that passes each character-data chunk and every
 * attribute value through escape() before the downstream handler sees them. escape()
 * backslash-escapes backslash, both quote kinds, newline, carriage return and tab, and writes any
 * other character below 0x20 as a four-digit hex escape.
 */
package com.ralsalor.server.integration.mapping;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Builds an XML reader that escapes, in character data and attribute values, what would break a JavaScript or JSON
 * string literal, so that a stylesheet writing JSON text from XML values gives valid output.
 */
public class EscapeFilterBuilder {

	public XMLReader build() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// Escaping works one character at a time, so text split over several characters()
				// calls comes out the same as one piece.
				String escaped = escape(new String(ch, start, length));
				super.characters(escaped.toCharArray(), 0, escaped.length());
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				// The Attributes handed to startElement are read-only, so an editable copy is
				// escaped and passed on instead.
				AttributesImpl escaped = new AttributesImpl(atts);
				for (int i = 0; i < escaped.getLength(); i++) {
					escaped.setValue(i, escape(escaped.getValue(i)));
				}
				super.startElement(uri, localName, qName, escaped);
			}
		};
	}

	static String escape(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '\'': out.append("\\'"); break;
			case '"': out.append("\\\""); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\t': out.append("\\t"); break;
			default:
				if (c < 0x20) {
					// For example, char 1 becomes backslash, u, then 0001, and form feed, 0x0c,
					// becomes backslash, u, then 000c.
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}
}
