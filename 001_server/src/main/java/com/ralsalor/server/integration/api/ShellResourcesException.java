/*
 * Checked exception of ShellResourcesService that carries an ErrorType, such as BAD_PARAMS, beside
 * its message.
 */
package com.ralsalor.server.integration.api;

public class ShellResourcesException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorType errorType;

	public ShellResourcesException(ErrorType errorType, String message) {
		super(message);
		this.errorType = errorType;
	}

	public ErrorType getErrorType() {
		return errorType;
	}
}
