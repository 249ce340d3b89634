package com.ralsalor.server.bundle.api;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

/**
 * The HttpContext of a web application: lets requests through, finds resources with the application's class loader
 * or among its bundle's entries, and answers a request for the alias itself with the welcome file.
 */
public class WebApplicationHttpContext implements HttpContext {

	private final Bundle bundle;

	private final ClassLoader classLoader;

	private final String alias;

	private final String welcomeFile;

	public WebApplicationHttpContext(Bundle bundle, ClassLoader classLoader, String alias, String welcomeFile) {
		this.bundle = bundle;
		this.classLoader = classLoader;
		this.alias = alias;
		this.welcomeFile = welcomeFile;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return true;
	}

	public URL getResource(String name) {
		// With alias "/app" and welcome file "index.html", "/app" and "/app/" both become
		// "/app/index.html"; any name ending with the alias is treated so.
		if (welcomeFile != null && alias != null && (name.endsWith(alias) || name.endsWith(alias + "/"))) {
			name = (name.endsWith("/") ? name : name + "/") + welcomeFile;
		}
		// ClassLoader.getResource takes names without a leading slash; the class loader wins over
		// a bundle entry of the same path.
		String path = name.startsWith("/") ? name.substring(1) : name;
		URL url = classLoader.getResource(path);
		if (url == null && bundle != null) {
			url = bundle.getEntry(path);
		}
		return url;
	}

	public String getMimeType(String name) {
		// Null lets the Http Service choose the MIME type itself.
		return null;
	}
}
