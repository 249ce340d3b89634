package com.ralsalor.common.status;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * The errors that an operation, such as a parse, ended with.
 */
public class Status {

	private final JSONArray errors = new JSONArray();

	public void addError(String error) {
		errors.add(error);
	}

	/**
	 * With errors "a" and "b" this gives {"errors":["a","b"]}; with none, {"errors":[]}.
	 */
	public String toJSON() {
		JSONObject json = new JSONObject();
		json.put("errors", errors);
		return json.toString();
	}
}
