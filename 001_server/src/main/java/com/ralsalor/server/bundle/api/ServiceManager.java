/*
 * Base class for a Spring bean that either ties a bundle's services into OSGi or, outside OSGi,
 * adds its Spring bean factory to a shared pool. Under OSGi, afterPropertiesSet registers the
 * subclass's services and starts its consumers, destroy stops the consumers and then unregisters
 * the services, and getServiceConsumer returns a started consumer by interface name. Outside OSGi,
 * getServiceConsumer looks in every other pooled factory for exactly one bean of the requested
 * type and caches it per interface. The pool and the cache are static, so every instance loaded by
 * the same class loader shares them.
 */
package com.ralsalor.server.bundle.api;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ListableBeanFactory;

public abstract class ServiceManager implements InitializingBean, DisposableBean, BeanFactoryAware {

	private static final String LOGGER_INTERFACE_NOT_FOUND_IN_SPRING_CONTEXTS = "logger.interfaceNotFoundInSpringContexts";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ServiceManager.class, RalsalorLogger.MessagesBundles.SHARED_RUNTIME);
	
	private Bundle bundle;
    
	private ServiceRegistration[] registrations;

	private ServiceConsumer<?>[] consumers;
	
	private BeanFactory beanFactory;
	
	//---- infra for non-osgi consumers gathering
	private static List<ListableBeanFactory> allBeanFactories = new ArrayList<ListableBeanFactory>();
	private static Map<Class, JeeServiceConsumer> jeeConsumerCache = new HashMap<Class, JeeServiceConsumer>();
	
	public ServiceManager() {
	}

	/**
	 * Spring calls setBeanFactory before this method, so beanFactory is already set when the
	 * non-OSGi branch casts it to ListableBeanFactory.
	 */
	public void afterPropertiesSet() throws Exception {
		// FrameworkUtil.getBundle returns null when this class was not loaded by an OSGi bundle,
		// and that null selects the non-OSGi branch here, in destroy and in getServiceConsumer.
		bundle = FrameworkUtil.getBundle(this.getClass());
		// --- osgi bundle context
		if (bundle != null) {
			registrations = registerServices(bundle.getBundleContext());
			consumers = createServiceConsumers(bundle.getBundleContext());
			for (ServiceConsumer<?> consumer : consumers) {
				consumer.start();
			}	
		}
		// --- jee context
		else {
			// ---- making this context's beans available for lookups
			allBeanFactories.add((ListableBeanFactory)beanFactory);
		}
	}

	public void destroy() throws Exception {
		if (bundle != null) {
			// A null context means the bundle is no longer starting, active or stopping, so
			// consumers and registrations are dropped without stop or unregister calls.
			if (bundle.getBundleContext() != null) {

				if(consumers != null) {
					// Consumers are stopped before this bundle's own services are unregistered,
					// the reverse of the start order.
					for (ServiceConsumer<?> consumer : consumers) {
						consumer.stop();
					}
				}
				
				if(registrations != null) {
					for (ServiceRegistration registration : registrations) {
						registration.unregister();
					}
					registrations = null;
				}
			}
			bundle = null;
			consumers = null;
			registrations = null;
			
		} else {
			// ---- preventing memory leaks
			allBeanFactories.remove(beanFactory);
		}
	}

	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}
	
	protected abstract ServiceRegistration[] registerServices(BundleContext context);

	protected abstract ServiceConsumer[] createServiceConsumers(BundleContext context);
	
	/**
	 * @param <T>
	 *            Interface type
	 * @param interaceClass
	 *            Interface class
	 * @return Service consumer or JeeServiceConsumer 
	 */
	public <T> ServiceConsumer<T> getServiceConsumer(Class<T> interaceClass) {
		// ---- osgi
		if (bundle != null) {
			String serviceName = interaceClass.getName();
			
			if(consumers != null) {
				for (ServiceConsumer cons : consumers) {
					// Matching is by the exact interface class name; the first consumer that
					// matches is returned.
					if(cons.getServiceName().equals(serviceName)) {
						return cons;
					}
				}
			}

			throw new RuntimeException("Consumer for service " + serviceName + " not found");
		}
		
		// ---- jee and non-osgi
		else {
			// The cache is keyed only by interface class, so the bean found by the first lookup is
			// reused by later callers in any context.
			JeeServiceConsumer consumer = jeeConsumerCache.get(interaceClass);
			if (consumer == null) {
				Set<T> beans = new HashSet<T>();
				// ---- looking for the beans in all application contexts
				for (ListableBeanFactory context : allBeanFactories) {
					// This manager's own factory is skipped, so only beans from other application
					// contexts are candidates.
					if (beanFactory != context) {
						beans.addAll(context.getBeansOfType(interaceClass).values());
					}
				}
				// When no bean is found, null is returned and nothing is cached, so a later call
				// searches again.
				if (beans.isEmpty()) {
					logger.warn("getServiceConsumer", LOGGER_INTERFACE_NOT_FOUND_IN_SPRING_CONTEXTS, interaceClass.getName(),
							allBeanFactories.size());
					consumer = null;
				} else if (beans.size() > 1) {
					throw new RuntimeException("Unique constrain: found " + beans.size() + " beans implementing inteface "
							+ interaceClass.getName() + " (in " + allBeanFactories.size() + " spring application contexts).");
				} else {
					consumer = new JeeServiceConsumer<T>(beans.iterator().next());
					jeeConsumerCache.put(interaceClass, consumer);			
				}
			}
			return consumer;
		}	
	}

}
