package com.ralsalor.server.bundle.api;

import java.util.Properties;

import javax.servlet.Filter;

import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * The HttpService with filters and a default resource.
 */
public interface ExtendedHttpService extends HttpService {

	void registerFilter(Filter filter, String alias, Properties params, HttpContext context);

	/**
	 * Takes the same instance given to registerFilter; there is no alias to unregister by.
	 */
	void unregisterFilter(Filter filter);

	/**
	 * Registers the default resource again, if one has been set.
	 */
	void registerDefaultResource() throws NamespaceException;
}
