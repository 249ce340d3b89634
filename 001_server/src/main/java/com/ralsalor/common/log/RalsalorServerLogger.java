/*
 * Looks up a message by key in the bundle chosen at construction, fills its placeholders with
 * MessageFormat and logs it through a java.util.logging logger named after the logging class. warn
 * and both error forms share the private log path, while errorNoExternalization logs its text as
 * given.
 */
package com.ralsalor.common.log;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs messages of a message file, looked up by key and formatted with MessageFormat, through java.util.logging.
 */
public class RalsalorServerLogger extends RalsalorLogger {

	private final Logger logger;

	private final ResourceBundle messages;

	public RalsalorServerLogger(Class<?> loggingClass, MessagesBundles bundle) {
		logger = Logger.getLogger(loggingClass.getName());
		// The bundle is resolved for the default locale with the logging class's loader, so a
		// missing bundle throws MissingResourceException here.
		messages = ResourceBundle.getBundle(bundle.getBaseName(), Locale.getDefault(), loggingClass.getClassLoader());
	}

	public void warn(String method, String key, Object... args) {
		log(Level.WARNING, null, method, key, args);
	}

	public void error(String method, String key, Object... args) {
		log(Level.SEVERE, null, method, key, args);
	}

	public void error(Throwable t, String method, String key, Object... args) {
		log(Level.SEVERE, t, method, key, args);
	}

	public void errorNoExternalization(String method, String message) {
		logger.logp(Level.SEVERE, logger.getName(), method, message);
	}

	private void log(Level level, Throwable t, String method, String key, Object[] args) {
		// The level check skips the key lookup and formatting of dropped messages; an unknown key
		// throws MissingResourceException.
		if (logger.isLoggable(level)) {
			logger.logp(level, logger.getName(), method, MessageFormat.format(messages.getString(key), args), t);
		}
	}
}
