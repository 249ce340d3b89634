package com.ralsalor.stub;

import static com.ralsalor.stub.DevJobsTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralsalor.server.bundle.api.ExtendedHttpService;
import com.ralsalor.server.bundle.api.ServiceConsumer;
import com.ralsalor.server.bundle.api.WebApplication;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * WebApplication, ExtendedHttpServiceBase and ServiceConsumer in the stand-in server.
 */
public class HostTest {

	private RalsalorServerStub server;

	@Before
	public void start() throws Exception {
		server = DevJobsTest.startServer();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Path("hello")
	public static class Hello {
		@GET
		public String hello() {
			return "hello from rest";
		}
	}

	public static class Rest extends Application {
		@Override
		public Set<Class<?>> getClasses() {
			return Collections.<Class<?>> singleton(Hello.class);
		}
	}

	/** A web application of the framework's own bundle, with a filter and a RESTEasy application. */
	public class TestApplication extends WebApplication {
		@Override
		protected Bundle getBundle() {
			return server.framework;
		}

		@Override
		protected void registerFiltersAndServlets() {
			registerFilter(new Filter() {
				public void init(FilterConfig config) {
				}

				public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
					((HttpServletResponse) resp).setHeader("X-Filtered", "yes");
					chain.doFilter(req, resp);
				}

				public void destroy() {
				}
			}, "/rest");
			registerResteasyApplication(Rest.class.getName(), "/rest");
		}
	}

	@Test
	public void webApplicationRegistersFilterAndRestApplicationUntilDestroyed() throws Exception {
		TestApplication application = new TestApplication();
		application.afterPropertiesSet();
		assertEquals("200\n\nhello from rest", request("/rest/hello", null));
		assertEquals("yes", new URL(DevJobsTest.base + "/rest/hello").openConnection().getHeaderField("X-Filtered"));

		application.destroy();
		assertTrue(request("/rest/hello", null).startsWith("404"));
	}

	@Test
	public void defaultResourceServesItsWelcomeFileAndComesBackAfterADestroy() throws Exception {
		server.httpService.setAndRegisterDefaultResource("/page", "/META-INF/resources/page", "index.html");
		assertEquals("200\n\n<html>welcome</html>\n", request("/page", null));
		assertEquals("200\n\n<html>welcome</html>\n", request("/page/index.html", null));

		server.httpService.unregister("/page");
		assertTrue(request("/page", null).startsWith("404"));
		TestApplication application = new TestApplication();
		application.afterPropertiesSet();
		application.destroy();
		assertEquals("200\n\n<html>welcome</html>\n", request("/page", null));
	}

	@Test
	public void stopTakesTheRegistrationsAway() throws Exception {
		server.httpService.setAndRegisterDefaultResource("/page", "/META-INF/resources/page", "index.html");
		new TestApplication().afterPropertiesSet();
		server.httpService.stop();
		for (String path : new String[] { "/page", "/dev/invoke", "/rest/hello" }) {
			assertTrue(path, request(path, null).startsWith("404"));
		}
		assertNull(server.framework.getBundleContext().getServiceReference(ExtendedHttpService.class));
	}

	@Test
	public void consumerTurnsToTheRemainingServiceWhenTheOneInUseGoesAway() {
		BundleContext context = server.framework.getBundleContext();
		Runnable first = () -> { }, second = () -> { };
		ServiceRegistration<Runnable> firstRegistration = context.registerService(Runnable.class, first, null);
		ServiceRegistration<Runnable> secondRegistration = context.registerService(Runnable.class, second, null);
		ServiceConsumer<Runnable> consumer = new ServiceConsumer<Runnable>(Runnable.class, context);
		consumer.start();
		boolean firstInUse = consumer.getService() == first;

		(firstInUse ? firstRegistration : secondRegistration).unregister();
		assertSame(firstInUse ? second : first, consumer.getService());
		consumer.stop();
	}
}
