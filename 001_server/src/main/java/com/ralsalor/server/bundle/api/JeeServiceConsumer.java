package com.ralsalor.server.bundle.api;

/**
 * Hands out a Spring bean found outside OSGi as the consumed service.
 *
 * @param <T> the service interface
 */
public class JeeServiceConsumer<T> extends ServiceConsumer<T> {

	@SuppressWarnings("unchecked")
	public JeeServiceConsumer(T bean) {
		super((Class<T>) bean.getClass(), null);
		// Set after super(), so the consumer is available at once; getServiceName() gives the
		// bean's class, not the interface.
		service = bean;
	}
}
