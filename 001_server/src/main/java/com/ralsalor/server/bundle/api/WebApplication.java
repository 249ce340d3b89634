/*
 * Base class for a Spring bean that publishes a bundle's static resources, filters and servlets
 * through ExtendedHttpService once that service appears, and withdraws them on destroy.
 * afterPropertiesSet builds the shared HttpContext and a ServiceConsumer whose serviceAvailable
 * callback runs registerWebResources. That method registers the resource alias and then calls the
 * subclass hook registerFiltersAndServlets. The hook uses registerFilter, registerServlet and
 * registerResteasyApplication, which record each filter and alias so that destroy can unregister
 * them and restore the service's default resource. Outside OSGi, afterPropertiesSet returns early
 * and nothing is registered.
 */
package com.ralsalor.server.bundle.api;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.jboss.resteasy.plugins.providers.RegisterBuiltin;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.http.HttpContext;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class WebApplication implements InitializingBean, DisposableBean {
	
	private static final String LOGGER_UNREGISTER_WEB_RESOURCE_FAILED = "logger.unregisterWebResourceFailed";

	private static final String LOGGER_REGISTER_WEB_RESOURCE_FAILED = "logger.registerWebResourceFailed";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(WebApplication.class, RalsalorLogger.MessagesBundles.SHARED_RUNTIME);
	
	private final String resourcesAlias;
	
	private final String resourcesPath;
	
	private final String welcomeFile;

	private ServiceConsumer<ExtendedHttpService> serviceConsumer;
	
	private HttpContext httpContext;
	
	private List<Filter> filters = new ArrayList<Filter>();
	
	private List<String> servletAliases = new ArrayList<String>();
	
	protected WebApplication() {
		// With all three values null, no resource alias is registered or unregistered; only the
		// filters and servlets from the subclass hook are published.
		this(null, null, null);
	}

	protected WebApplication(String resourcesAlias, String resourcesPath, String welcomeFile) {
		this.resourcesAlias = resourcesAlias;
		this.resourcesPath = resourcesPath;
		this.welcomeFile = welcomeFile;
	}

	public void afterPropertiesSet() throws Exception {
		Bundle bundle = getBundle();
		// Returning here leaves serviceConsumer and httpContext null, so the register helpers must
		// not be called outside OSGi; destroy tolerates the null consumer.
		if(bundle == null){
			//Application is loaded in a non-OSGI environment - nothing to do here
			return;
		}
		httpContext = new WebApplicationHttpContext(bundle, this.getClass().getClassLoader(),
														resourcesAlias, welcomeFile);
		
		serviceConsumer = new ServiceConsumer<ExtendedHttpService>
			(ExtendedHttpService.class, bundle.getBundleContext()) {
			
			@Override
			protected void serviceAvailable(ExtendedHttpService service) {
				registerWebResources();
			}
		};
		serviceConsumer.start();
	}

	public void destroy() throws Exception {
		// Cleanup runs only while the service is still available; otherwise the recorded filters
		// and aliases are left as they are and only httpContext is cleared.
		if(serviceConsumer!=null && serviceConsumer.isServiceAvailable()){
			ExtendedHttpService service = serviceConsumer.getService();
			if(service != null){
				try {
					for (Filter f : filters) {
						service.unregisterFilter(f);
					}
					
					for(String alias : servletAliases){
						service.unregister(alias);
					}
					
					// The default resource is restored only after everything this application
					// registered has been removed.
					if (resourcesAlias != null) {
						service.unregister(resourcesAlias);
					}
					
					//Restoring the default resource
					service.registerDefaultResource();
				} catch (Exception e){
					// A failure skips the remaining unregistrations and the default-resource
					// restore, but the consumer is still stopped below.
					logger.error(e, "destroy", LOGGER_UNREGISTER_WEB_RESOURCE_FAILED, this.getClass().getName(), e.getLocalizedMessage());
				}
			}
			
			// The bundle context becomes null once the bundle is no longer starting, active or
			// stopping, and in that case stop is skipped.
			if (getBundle().getBundleContext() != null) {
				serviceConsumer.stop();
			}			
			serviceConsumer = null;
		}
		httpContext = null;	
	}

	/**
	 * Registers a filter at the servlet container
	 * @param filter  the filter object
	 * @param alias  the filter alias
	 */
	protected void registerFilter(Filter filter, String alias){
		ExtendedHttpService service = serviceConsumer.getService();
		service.registerFilter(filter, alias, null, httpContext);
		filters.add(filter);
	}
	
	/**
	 * Registers a servlet at the webserver
	 * @param servlet  the servlet object
	 * @param alias  the servlet alias
	 * @param params  servlet initialization parameters
	 */
	protected void registerServlet(Servlet servlet, String alias, Dictionary params){
		try{
			ExtendedHttpService service = serviceConsumer.getService();
			service.registerServlet(alias, servlet, params, httpContext);
			// A null alias is not recorded, so destroy has nothing to unregister for it.
			if(alias!=null){
				servletAliases.add(alias);
			}			
		} catch (Exception e){
			// Checked ServletException and NamespaceException are wrapped unchecked, so subclass
			// hooks need no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Registers a RestEasy resource (application) configured by the given class
	 * @param applicationClassName  the class name of the Rest application
	 * @param alias  application url prefix
	 */
	protected void registerResteasyApplication(String applicationClassName, String alias){
		// The caller's context class loader is saved and restored in finally, even when
		// registration fails.
		ClassLoader save = Thread.currentThread().getContextClassLoader();
		try{
			Properties params = new Properties();
			// For example, the class name "a.RestApp" with alias "/api" serves the application
			// under "/api", and RESTEasy strips that prefix before matching resource paths.
			params.put("javax.ws.rs.Application", applicationClassName);
			params.put("resteasy.servlet.mapping.prefix", alias);
			//enables RESTEasy's built-in providers
	        params.put("resteasy.use.builtin.providers", "true");
			
			HttpServletDispatcher httpServletDispatcher = new HttpServletDispatcher();
			// The servlet is registered first because the HttpService calls its init during
			// registration, and that call creates the dispatcher read two lines below.
			registerServlet(httpServletDispatcher, alias, params);
			
			// RESTEasy's own class loader is made current while its built-in providers are
			// registered, so they are resolved from RESTEasy's bundle.
			Thread.currentThread().setContextClassLoader(ResteasyProviderFactory.class.getClassLoader());
			ResteasyProviderFactory providerFactory = httpServletDispatcher.getDispatcher().getProviderFactory();
			RegisterBuiltin.registerProviders(providerFactory);
			
		} catch (Exception e){
			throw new RuntimeException(e);
		} finally {
			Thread.currentThread().setContextClassLoader(save);
		}
	}
	
	/**
	 * @return The OSGi <code>Bundle</code> to lookup web resources from
	 */
	protected Bundle getBundle() {	
		// The default is the bundle of the concrete subclass, which is null outside OSGi;
		// subclasses can override it to use another bundle.
		return FrameworkUtil.getBundle(this.getClass());
	}
	
	/**
	 * registers application web resources with HTTPService
	 */
	private Object registerWebResources() {
		// The service is read before the try, and it is returned even when registration fails; the
		// serviceAvailable callback discards it.
		ExtendedHttpService service = serviceConsumer.getService();
		ClassLoader save = Thread.currentThread().getContextClassLoader();
		try {
			// The subclass's class loader is current while resources and the subclass hook are
			// registered, then the previous loader is restored.
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
			// register web resources
			if (resourcesPath != null) {				
				service.registerResources(resourcesAlias, resourcesPath, httpContext);
			}
			registerFiltersAndServlets();
		} catch (Exception e){
			// Errors are logged, not thrown, so a partial registration stays in place, and
			// anything recorded before the failure is still unregistered by destroy.
			logger.error(e, "registerWebResources", LOGGER_REGISTER_WEB_RESOURCE_FAILED, this.getClass().getName(), e.getLocalizedMessage());
		} finally {
			Thread.currentThread().setContextClassLoader(save);			
		}
		return service;
	}
	
	/**
	 * Sub-classes register their filters and servlets here.
	 */
	protected abstract void registerFiltersAndServlets();	
}
