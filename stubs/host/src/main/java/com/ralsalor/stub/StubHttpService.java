/*
 * Stand-in for the Ralsalor server's ExtendedHttpService: decorates Felix HTTP's HttpService and registers filters
 * as Http Whiteboard filter services over the HttpService's context.
 */
package com.ralsalor.stub;

import com.ralsalor.server.bundle.api.ExtendedHttpServiceBase;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

public class StubHttpService extends ExtendedHttpServiceBase<HttpService> {

	private final BundleContext context;

	private final Map<Filter, ServiceRegistration<Filter>> filterRegistrations = new HashMap<Filter, ServiceRegistration<Filter>>();

	public StubHttpService(BundleContext context) {
		super(HttpService.class, context);
		this.context = context;
	}

	/**
	 * The service and httpContext arguments are ignored; the filter joins every HttpService
	 * context the whiteboard selects.
	 */
	@Override
	protected void registerFilterWithDelegate(Filter filter, String alias, Properties params, HttpService service, HttpContext httpContext) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("osgi.http.whiteboard.filter.pattern", new String[] { alias, alias.endsWith("/") ? alias + "*" : alias + "/*" });
		properties.put("osgi.http.whiteboard.context.select", "(osgi.http.whiteboard.context.httpservice=*)");
		if (params != null) {
			for (String name : params.stringPropertyNames()) {
				properties.put("filter.init." + name, params.getProperty(name));
			}
		}
		filterRegistrations.put(filter, context.registerService(Filter.class, filter, properties));
	}

	@Override
	protected void unregisterFilterWithDelegate(Filter filter, HttpService service) {
		ServiceRegistration<Filter> registration = filterRegistrations.remove(filter);
		if (registration != null) {
			registration.unregister();
		}
	}
}
