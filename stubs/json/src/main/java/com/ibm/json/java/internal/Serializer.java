/*
 * Stand-in for the JSON runtime of the Ralsalor server's host: com.ibm.json.java (the API jar) calls this serializer,
 * which the API jar does not hold. Writes maps as objects, lists as arrays, strings, numbers, booleans and null.
 */
package com.ibm.json.java.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Serializer {

	private final Writer writer;

	private final String indent;

	private int depth;

	public Serializer(Writer writer) {
		this(writer, null);
	}

	protected Serializer(Writer writer, String indent) {
		this.writer = writer;
		this.indent = indent;
	}

	public Serializer writeObject(JSONObject object) throws IOException {
		writeValue(object);
		return this;
	}

	public Serializer writeArray(JSONArray array) throws IOException {
		writeValue(array);
		return this;
	}

	public void flush() throws IOException {
		writer.flush();
	}

	private void writeValue(Object value) throws IOException {
		if (value instanceof Map) {
			writer.write('{');
			depth++;
			for (Iterator<?> i = ((Map<?, ?>) value).entrySet().iterator(); i.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) i.next();
				newLine();
				writeString(String.valueOf(entry.getKey()));
				writer.write(indent == null ? ":" : ": ");
				writeValue(entry.getValue());
				if (i.hasNext()) {
					writer.write(',');
				}
			}
			depth--;
			newLine();
			writer.write('}');
		} else if (value instanceof List) {
			writer.write('[');
			depth++;
			for (Iterator<?> i = ((List<?>) value).iterator(); i.hasNext();) {
				newLine();
				writeValue(i.next());
				if (i.hasNext()) {
					writer.write(',');
				}
			}
			depth--;
			newLine();
			writer.write(']');
		} else if (value == null || value instanceof Boolean || value instanceof Number) {
			writer.write(String.valueOf(value));
		} else {
			writeString(value.toString());
		}
	}

	private void writeString(String s) throws IOException {
		writer.write('"');
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': writer.write("\\\""); break;
			case '\\': writer.write("\\\\"); break;
			case '\n': writer.write("\\n"); break;
			case '\r': writer.write("\\r"); break;
			case '\t': writer.write("\\t"); break;
			default:
				writer.write(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		writer.write('"');
	}

	private void newLine() throws IOException {
		if (indent != null) {
			writer.write('\n');
			for (int i = 0; i < depth; i++) {
				writer.write(indent);
			}
		}
	}
}
