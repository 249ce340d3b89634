package com.ralsalor.server.bundle.api;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Consumes an OSGi service of the given interface for a bundle: follows the service registry from start() to stop()
 * and tells subclasses when the service becomes available and when it goes away.
 *
 * @param <T> the service interface
 */
public class ServiceConsumer<T> {

	private final Class<T> serviceClass;

	private final BundleContext context;

	private ServiceTracker<T, T> tracker;

	/**
	 * Volatile because the registry's event thread writes it and any caller reads it;
	 * package-private so JeeServiceConsumer can set it.
	 */
	volatile T service;

	public ServiceConsumer(Class<T> serviceClass, BundleContext context) {
		this.serviceClass = serviceClass;
		this.context = context;
	}

	public void start() {
		tracker = new ServiceTracker<T, T>(context, serviceClass, null) {
			@Override
			public T addingService(ServiceReference<T> reference) {
				// Null when the service could not be got; returning null keeps the tracker from
				// tracking that reference.
				T added = super.addingService(reference);
				// Only the first instance is handed out; later ones are tracked as spares.
				if (service == null && added != null) {
					service = added;
					serviceAvailable(added);
				}
				return added;
			}

			@Override
			public void removedService(ServiceReference<T> reference, T removed) {
				// Removing a spare changes nothing; only the instance handed out causes a switch.
				if (removed == service) {
					service = null;
					serviceUnavailable();
					// the tracker's getService(): another tracked instance, if one remains
					T next = getService();
					if (next != null) {
						service = next;
						serviceAvailable(next);
					}
				}
				// Called last, so the removed service is released only after subclasses have heard
				// of its removal.
				super.removedService(reference, removed);
			}
		};
		tracker.open();
	}

	public void stop() {
		if (tracker != null) {
			tracker.close();
			// Cleared, so a second stop() does nothing.
			tracker = null;
		}
	}

	/**
	 * @return the service, or null while none is available
	 */
	public T getService() {
		return service;
	}

	public boolean isServiceAvailable() {
		return service != null;
	}

	public String getServiceName() {
		return serviceClass.getName();
	}

	/**
	 * Called when the service becomes available; getService() already returns it.
	 */
	protected void serviceAvailable(T service) {
	}

	/**
	 * Called when the consumed service goes away.
	 */
	protected void serviceUnavailable() {
	}
}
