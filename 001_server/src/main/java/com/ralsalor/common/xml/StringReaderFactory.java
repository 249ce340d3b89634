package com.ralsalor.common.xml;

import java.io.Reader;
import java.io.StringReader;

/**
 * Hands a parser readers over an XML text.
 */
public class StringReaderFactory {

	private final String xml;

	public StringReaderFactory(String xml) {
		this.xml = xml;
	}

	/**
	 * Each call gives a new reader at the start, so the same text can be parsed again.
	 */
	public Reader createReader() {
		return new StringReader(xml);
	}
}
