/*
 * Kinds of error a ShellResourcesException carries; getName() returns the constant's name.
 */
package com.ralsalor.server.integration.api;

public enum ErrorType {
	BAD_PARAMS;

	public String getName() {
		return name();
	}
}
