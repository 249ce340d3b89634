package com.ralsalor.server.auth.impl;

/**
 * Thrown when a request must authenticate first; request handlers pass it on.
 */
public class RalsaLorAuthenticationException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
