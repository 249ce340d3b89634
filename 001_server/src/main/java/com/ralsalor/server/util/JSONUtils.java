package com.ralsalor.server.util;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class JSONUtils {

	/**
	 * Writes the JSON text as application/json in UTF-8, keeping the status that the caller set.
	 */
	public static void sendJSON(HttpServletResponse resp, String json) throws IOException {
		// Must come before getWriter(), or the writer keeps the default encoding.
		resp.setContentType("application/json; charset=UTF-8");
		resp.getWriter().write(json);
	}

	public static void sendJSONObject(HttpServletResponse resp, JSONObject json) throws IOException {
		sendJSON(resp, json.serialize());
	}
}
