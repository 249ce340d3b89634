/*
 * Holds three texts given to the constructor, raw XML, an XSL file's name and the XSL content,
 * which InvocationResult carries beside its JSON result.
 */
package com.ralsalor.server.integration.api;

public class InvocationDebugInfo {

	private final String rawXml;

	private final String xslFileName;

	private final String xslContent;

	public InvocationDebugInfo(String rawXml, String xslFileName, String xslContent) {
		this.rawXml = rawXml;
		this.xslFileName = xslFileName;
		this.xslContent = xslContent;
	}

	public String getRawXml() {
		return rawXml;
	}

	public String getXslFileName() {
		return xslFileName;
	}

	public String getXslContent() {
		return xslContent;
	}
}
