/*
 * Stand-in for the JSON runtime of the Ralsalor server's host: com.ibm.json.java (the API jar) calls this parser,
 * which the API jar does not hold. Reads one JSON object: objects, arrays, strings, numbers, booleans and null.
 */
package com.ibm.json.java.internal;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class Parser {

	private final PushbackReader in;

	public Parser(Reader reader) {
		in = new PushbackReader(reader);
	}

	public JSONObject parse() throws IOException {
		if (next() != '{') {
			throw new IOException("A JSON object must start with '{'");
		}
		return readObject();
	}

	private Object readValue(int c) throws IOException {
		switch (c) {
		case '{': return readObject();
		case '[': return readArray();
		case '"': return readString();
		case 't': return readWord("rue", Boolean.TRUE);
		case 'f': return readWord("alse", Boolean.FALSE);
		case 'n': return readWord("ull", null);
		default:
			if (c == '-' || Character.isDigit(c)) {
				return readNumber(c);
			}
			throw new IOException("Unexpected character in JSON text: " + (c < 0 ? "end of text" : (char) c));
		}
	}

	private JSONObject readObject() throws IOException {
		JSONObject object = new JSONObject();
		int c = next();
		while (c != '}') {
			if (c != '"') {
				throw new IOException("Expected a quoted key in JSON object");
			}
			String key = readString();
			expect(':');
			object.put(key, readValue(next()));
			c = next();
			if (c == ',') {
				c = next();
			} else if (c != '}') {
				throw new IOException("Expected ',' or '}' in JSON object");
			}
		}
		return object;
	}

	private JSONArray readArray() throws IOException {
		JSONArray array = new JSONArray();
		int c = next();
		while (c != ']') {
			array.add(readValue(c));
			c = next();
			if (c == ',') {
				c = next();
			} else if (c != ']') {
				throw new IOException("Expected ',' or ']' in JSON array");
			}
		}
		return array;
	}

	private String readString() throws IOException {
		StringBuilder s = new StringBuilder();
		for (int c = in.read(); c != '"'; c = in.read()) {
			if (c < 0) {
				throw new IOException("Unterminated JSON string");
			}
			if (c == '\\') {
				c = in.read();
				switch (c) {
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case 'n': c = '\n'; break;
				case 'r': c = '\r'; break;
				case 't': c = '\t'; break;
				case 'u':
					char[] hex = new char[4];
					for (int i = 0; i < 4; i++) {
						hex[i] = (char) in.read();
					}
					c = Integer.parseInt(new String(hex), 16);
					break;
				default:
				}
			}
			s.append((char) c);
		}
		return s.toString();
	}

	private Object readWord(String rest, Object value) throws IOException {
		for (char expected : rest.toCharArray()) {
			if (in.read() != expected) {
				throw new IOException("Unexpected word in JSON text");
			}
		}
		return value;
	}

	private Number readNumber(int c) throws IOException {
		StringBuilder s = new StringBuilder();
		while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || Character.isDigit(c)) {
			s.append((char) c);
			c = in.read();
		}
		if (c >= 0) {
			in.unread(c);
		}
		String number = s.toString();
		try {
			return number.matches("-?\\d+") ? (Number) Long.valueOf(number) : (Number) Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw new IOException("Invalid JSON number: " + number);
		}
	}

	private void expect(char expected) throws IOException {
		if (next() != expected) {
			throw new IOException("Expected '" + expected + "' in JSON text");
		}
	}

	private int next() throws IOException {
		int c = in.read();
		while (c >= 0 && Character.isWhitespace(c)) {
			c = in.read();
		}
		return c;
	}
}
