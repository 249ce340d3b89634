package com.ralsalor.server.bundle.api;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * This class is a decorator of the HttpService interface (provides additional functionality).
 * It buffers all filter and alias registrations so it can undo them when it is stopped.
 *
 * @param <T> the type of HttpService this one extends/decorates
 */
public abstract class ExtendedHttpServiceBase<T extends HttpService> implements ExtendedHttpService{
	
	/**
	 * Message key passed to the logger when stop() cannot undo a filter or alias registration.
	 */
	private static final String LOGGER_UNREGISTER_FILTER_OR_ALIAES = "logger.unregisterFilterOrAliaes";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ExtendedHttpServiceBase.class, RalsalorLogger.MessagesBundles.SHARED_RUNTIME);

	private ServiceConsumer<T> serviceConsumer;
	
	// remembering registrations of filters and servlets to unregister them on stop
	
	private BundleContext context;
	private ServiceRegistration registration;
	
	/**
	 * Path aliases registered with the delegate HttpService.
	 */
	private Set<String> aliases = new HashSet<String>();
		
	/**
	 * Filters registered with the delegate HttpService to dispose of them properly when needed.
	 */
	private List<Filter> filters = new ArrayList<Filter>();
	
	/**
	 * Default context, prefix and welcome file to be registered in Servlet Container if all other servlets/filtes are unregistered. 
	 * Samples are "/page", "/META-INF/resources/page" and "index.htm".
	 */
	private HttpContext defaultContext;
	private String defaultAlias;
	private String defaultName; 
	
	/**
	 * Nothing is tracked until start(). This object is published as ExtendedHttpService only while
	 * a delegate of delegateClass is available, and withdrawn when it goes away.
	 */
	protected ExtendedHttpServiceBase(Class<T> delegateClass, BundleContext context){
		this.context = context;		
		serviceConsumer = new ServiceConsumer<T>(delegateClass, context) {
			@Override
			protected void serviceAvailable(T service)  {
				registerService();
			}

			@Override
			protected void serviceUnavailable() {
				unregisterService();
			}
		
		};
	}
	
	/**
	 * This method should register the filter with the given delegate HttpService.
	 *
	 * @param filter The Filter object to be registered at the specified alias.
	 * @param alias The alias name of the Filter object to be registered
	 * @param params An array of initialization properties to be passed to the
	 *        Filter object
	 * @param service The delegate HttpService
	 * @param context The HttpContext for this registration. If
	 *        <code>null</code> is passed, a new default HttpContext is created
	 *        (see the <code>createDefaultHttpContext</code> method of the
	 *        {@link HttpService}).
	 */
	protected abstract void registerFilterWithDelegate(Filter filter, String alias, Properties params, T service, HttpContext context);
	
	/**
	 * this method should un-register the filter from the given delegate HttpService
	 * 
	 * @param filter the filter to un-register
	 * @param service the delegate HttpService
	 */
	protected abstract void unregisterFilterWithDelegate(Filter filter, T service);
	
	

	@Override
	public void registerFilter(Filter filter, String alias, Properties params, HttpContext context) {
		try {
			// The filter is recorded only after the delegate accepts it, so stop() never
			// unregisters a filter that failed to register. Every failure is rethrown unchecked.
			registerFilterWithDelegate(filter, alias, params, serviceConsumer.getService(), context);
			filters.add(filter);
		} catch (Exception e) {
			throw new RuntimeException("Filter registration failed: " + e, e);
		}
	}

	@Override
	public void unregisterFilter(Filter filter) {
		// Dropped from the list before calling the delegate, so stop() will not try it again even
		// if this call throws.
		filters.remove(filter);
		unregisterFilterWithDelegate(filter, serviceConsumer.getService());
	}


	@Override
	public void registerServlet(String alias, Servlet servlet, Dictionary initparams, HttpContext context)
		throws ServletException, NamespaceException {
		
		serviceConsumer.getService().registerServlet(alias, servlet, initparams, context);
		
		// Recorded only after a successful registration, so stop() can undo it later.
		aliases.add(alias);
	}
	
	@Override
	public void registerResources(String alias, String name, HttpContext context) throws NamespaceException
	{
		// An alias this service already holds is replaced. It is unregistered first, ignoring
		// errors, because OSGi HttpService rejects an alias that is still registered with a
		// NamespaceException.
		if (aliases.contains(alias))
		{
			aliases.remove(alias);

			try
			{
				serviceConsumer.getService().unregister(alias);
			}
			catch (Exception e)
			{
			}			
		}
		serviceConsumer.getService().registerResources(alias, name, context);
		aliases.add(alias);
	}
	
	/**
	 * This method is called by an application using this service, and it registers the default web resources in OSGi Container.
	 * The following example demonstrates if an application Web page path is located as "/META-INF/resources/page/index.html"
	 * @param alias : "/page", This is the URI, which is mapped to this resource.
	 * @param name : "/META-INF/resources/page", This is the OSGi bundle resource path.
	 * @param welcomeFile : "index.htm" This is the resource to be dispatched in case alias parameter is referred.
	 * @throws NamespaceException 
	 */
	public void setAndRegisterDefaultResource(String alias, String name, String welcomeFile) throws NamespaceException {
		//Saving the default Context, alias and name
		defaultContext = new WebApplicationHttpContext(FrameworkUtil.getBundle(ExtendedHttpServiceBase.class), this.getClass().getClassLoader(), alias, welcomeFile);
		// Kept so registerDefaultResource() can restore this resource later, for example after
		// WebApplication.destroy() frees the alias.
		defaultAlias = alias;
		defaultName = name;
		
		registerDefaultResource();
	}
	
	/**
	 * Re-registers the default resource, if one has been set.
	 */
	@Override
	public void registerDefaultResource() throws NamespaceException {
		// Does nothing until setAndRegisterDefaultResource() has been called.
		if (defaultAlias !=null){
			registerResources(defaultAlias, defaultName, defaultContext);
		}
	}
	
	@Override
	public void unregister(String alias)
	{
		// Forgotten before calling the delegate, so stop() will not unregister it again if this
		// call throws.
		aliases.remove(alias);
		
		serviceConsumer.getService().unregister(alias);
	}

	@Override
	public HttpContext createDefaultHttpContext()
	{
		return serviceConsumer.getService().createDefaultHttpContext();
	}

	private void registerService()
	{
		// Registered without service properties. Only the latest registration is kept for
		// unregisterService() and stop().
		registration = context.registerService 
				(ExtendedHttpService.class.getName(), this, null);
	}
	
	public void unregisterService()
	{
		if (registration != null)
		{
			registration.unregister();
			registration = null;
		}
	}
	
	public void start()
	{
		serviceConsumer.start();
	}
	
	public void stop()
	{
		// Filters and aliases are undone only if this service is currently published. One
		// exception ends the cleanup loops and is logged. The lists are still cleared afterwards.
		if(registration!=null){
			//unregistering myself from OSGI.
			registration.unregister();
			
			//Cleaning registered filters and aliases
			try{
				T httpService = serviceConsumer.getService();
				for (Filter f : filters) {
					unregisterFilterWithDelegate(f, httpService);
				}
				
				for(String alias : aliases){
					httpService.unregister(alias);
				}
				
			} catch (Exception e){
				logger.error(e, "stop", LOGGER_UNREGISTER_FILTER_OR_ALIAES, e.getLocalizedMessage());
			}
			
			//Cleaning local lists and resetting registration.
			filters.clear();
			aliases.clear();
			registration = null;
		}
		// The consumer is stopped last because the cleanup above still needs its delegate.
		serviceConsumer.stop();
	}
	
	
}
