/*
 * Builds two Spring bean factories, each with a Manager and one bean, and checks
 * getServiceConsumer: it finds a bean of the asked interface in another factory, returns null when
 * no factory has one, and throws when two beans implement it. Manager returns empty arrays from
 * the OSGi registration and consumer hooks, since no BundleContext exists here.
 */
package com.ralsalor.server.bundle.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * ServiceManager outside OSGi: each Spring bean factory holds a manager, which finds beans in the other factories.
 */
public class ServiceManagerTest {

	/**
	 * Both overridden hooks return empty arrays, so the manager registers no service and creates
	 * no consumer of its own.
	 */
	public static class Manager extends ServiceManager {
		@Override
		protected ServiceRegistration[] registerServices(BundleContext context) {
			return new ServiceRegistration[0];
		}

		@Override
		protected ServiceConsumer[] createServiceConsumers(BundleContext context) {
			return new ServiceConsumer[0];
		}
	}

	public interface Greeter {
	}

	public interface Unknown {
	}

	public interface Twice {
	}

	public static class Both implements Greeter, Twice {
	}

	public static class AnotherTwice implements Twice {
	}

	/**
	 * JUnit makes a new test instance for each test method, so every test gets fresh factories,
	 * which destroy() tears down afterwards.
	 */
	private final DefaultListableBeanFactory first = factory(Both.class);

	private final DefaultListableBeanFactory second = factory(AnotherTwice.class);

	private static DefaultListableBeanFactory factory(Class<?> beanClass) {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		factory.registerBeanDefinition("manager", new RootBeanDefinition(Manager.class));
		factory.registerBeanDefinition("bean", new RootBeanDefinition(beanClass));
		// Creating the singletons now builds each factory's manager and bean before any test looks
		// them up.
		factory.preInstantiateSingletons();
		return factory;
	}

	@After
	public void destroy() {
		first.destroySingletons();
		second.destroySingletons();
	}

	@Test
	public void findsTheOneBeanOfAnInterfaceInTheOtherContexts() {
		// Asked from the second factory, Greeter is found in Both, which only the first factory
		// holds.
		ServiceConsumer<Greeter> consumer = second.getBean(Manager.class).getServiceConsumer(Greeter.class);
		assertTrue(consumer.isServiceAvailable());
		assertSame(first.getBean("bean"), consumer.getService());
		// No bean in either factory implements Unknown, so no consumer is returned.
		assertNull(first.getBean(Manager.class).getServiceConsumer(Unknown.class));
	}

	@Test
	public void twoBeansOfAnInterfaceAreRefused() {
		DefaultListableBeanFactory third = factory(Both.class);
		try {
			// From the third factory, the other factories hold two Twice beans, Both in the first
			// and AnotherTwice in the second, hence the count 2 in the message.
			third.getBean(Manager.class).getServiceConsumer(Twice.class);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unique constrain: found 2 beans"));
		} finally {
			// The extra factory is destroyed even when the assertion fails, since destroy() only
			// knows first and second.
			third.destroySingletons();
		}
	}
}
