/*
 * Stand-in for the Ralsalor server, which is not part of this code: embeds Apache Felix with Felix HTTP Jetty,
 * registers the services that the server would, installs the bundles of a folder and creates their Spring beans.
 */
package com.ralsalor.stub;

import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.ShellResourcesService;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleWiring;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.UrlResource;

public class RalsalorServerStub {

	/** What the bundles import from the class path. */
	static final String SYSTEM_PACKAGES = "javax.servlet;version=3.1.0, javax.servlet.http;version=3.1.0,"
			+ " javax.servlet.annotation;version=3.1.0, javax.servlet.descriptor;version=3.1.0,"
			+ " org.osgi.service.http;version=1.2.2, com.ibm.json.java;version=1.0.0,"
			+ " org.apache.commons.codec.binary;version=1.17.1, org.apache.commons.io;version=1.4.9999,"
			+ " org.apache.commons.lang;version=2.6.0, com.ralsalor.common.log, com.ralsalor.common.type,"
			+ " com.ralsalor.server.auth.impl, com.ralsalor.server.bundle.api, com.ralsalor.server.integration.api,"
			+ " com.ralsalor.server.integration.mapping, com.ralsalor.server.util";

	Framework framework;

	private File storage;

	StubHttpService httpService;

	final List<DefaultListableBeanFactory> beanFactories = new ArrayList<DefaultListableBeanFactory>();

	/**
	 * Starts the server: HTTP on loopback at the port of the system property org.osgi.service.http.port (8080 by
	 * default), the apps of the folder that ralsalor.apps names, and the bundles of the given folder.
	 */
	public void start(File bundlesFolder) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES);
		config.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA, "osgi.contract;osgi.contract=JavaServlet;version:Version=3.1");
		storage = Files.createTempDirectory("felix").toFile();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		config.put("org.apache.felix.http.host", "127.0.0.1");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();

		BundleContext context = framework.getBundleContext();
		httpService = new StubHttpService(context);
		httpService.start();
		context.registerService(new String[] { DataAccessService.class.getName(), BackendTestService.class.getName(),
				ShellResourcesService.class.getName() }, new StubBackends(new File(System.getProperty("ralsalor.apps", "apps"))), null);

		List<Bundle> bundles = new ArrayList<Bundle>();
		File[] jars = bundlesFolder.listFiles();
		Arrays.sort(jars);
		for (File jar : jars) {
			bundles.add(context.installBundle(jar.toURI().toString()));
		}
		for (Bundle bundle : bundles) {
			bundle.start();
		}
		for (Bundle bundle : bundles) {
			createBeans(bundle);
		}
	}

	/**
	 * What the server's Spring extender does: a bean factory from the bundle's META-INF/spring/*.xml, its singletons
	 * created with the bundle's class loader.
	 */
	private void createBeans(Bundle bundle) {
		Enumeration<URL> xmls = bundle.findEntries("META-INF/spring", "*.xml", false);
		if (xmls == null) {
			return;
		}
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		factory.setBeanClassLoader(bundle.adapt(BundleWiring.class).getClassLoader());
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(factory);
		while (xmls.hasMoreElements()) {
			reader.loadBeanDefinitions(new UrlResource(xmls.nextElement()));
		}
		factory.preInstantiateSingletons();
		beanFactories.add(factory);
	}

	public void stop() throws Exception {
		for (DefaultListableBeanFactory factory : beanFactories) {
			factory.destroySingletons();
		}
		beanFactories.clear();
		httpService.stop();
		framework.stop();
		framework.waitForStop(10000);
		FileUtils.deleteQuietly(storage);
	}

	public static void main(String[] args) throws Exception {
		final RalsalorServerStub server = new RalsalorServerStub();
		server.start(new File(System.getProperty("ralsalor.bundles", "stubs/host/target/bundles")));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					server.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		server.framework.waitForStop(0);
	}
}
