/*
 * Stand-in for the JSON runtime of the Ralsalor server's host: the serializer that indents, which the API jar calls.
 */
package com.ibm.json.java.internal;

import java.io.Writer;

public class SerializerVerbose extends Serializer {

	public SerializerVerbose(Writer writer) {
		super(writer, "   ");
	}
}
