package com.ralsalor.common.type;

import java.util.Locale;

public enum DynamicProcedureType {
	JAVASCRIPT, HTTP, SQL_STATEMENT, SQL_STORED_PROCEDURE;

	/**
	 * @param pathInfo the request's path info: none for a JavaScript procedure, else "/" and a type's name
	 * @return the type the path names
	 * @throws IllegalArgumentException when the path names no type
	 */
	public static DynamicProcedureType fromRequestPath(String pathInfo) {
		if (pathInfo == null || pathInfo.isEmpty() || pathInfo.equals("/")) {
			return JAVASCRIPT;
		}
		if (!pathInfo.startsWith("/")) {
			throw new IllegalArgumentException("Unknown procedure type path: " + pathInfo);
		}
		// Locale.ENGLISH maps "/sql_statement" to SQL_STATEMENT under any default locale; an
		// unknown name makes valueOf throw IllegalArgumentException too.
		return valueOf(pathInfo.substring(1).toUpperCase(Locale.ENGLISH));
	}
}
