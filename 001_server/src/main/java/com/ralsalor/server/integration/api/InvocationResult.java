/*
 * Pairs a procedure's JSON result with debug info that may be null; toJSON() returns the held
 * object itself, so a caller's changes show in this result.
 */
package com.ralsalor.server.integration.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class InvocationResult {

	private final JSONObject result;

	private final InvocationDebugInfo debugInfo;

	public InvocationResult(JSONObject result, InvocationDebugInfo debugInfo) {
		this.result = result;
		this.debugInfo = debugInfo;
	}

	/**
	 * @return a failed result whose only error is the exception's message
	 */
	public static InvocationResult createFromException(Exception e) {
		JSONArray errors = new JSONArray();
		// A null message still adds one element, a null.
		errors.add(e.getMessage());
		JSONObject result = new JSONObject();
		// Failure shape: isSuccessful false and an errors array.
		result.put("isSuccessful", false);
		result.put("errors", errors);
		return new InvocationResult(result, null);
	}

	public JSONObject toJSON() {
		return result;
	}

	public InvocationDebugInfo getDebugInfo() {
		return debugInfo;
	}
}
