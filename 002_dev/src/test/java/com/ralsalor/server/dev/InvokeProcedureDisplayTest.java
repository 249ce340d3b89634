/*
 * Checks the HTML that InvokeProcedureDisplay.getMarkup builds for a result with debug info: raw
 * XML and XSL HTML-escaped in textareas, the XSL file name in a label, a button calling
 * run_xslt(), and the result JSON indented by three spaces with escaped quotes.
 */
package com.ralsalor.server.dev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ralsalor.server.integration.api.InvocationDebugInfo;
import com.ralsalor.server.integration.api.InvocationResult;

import org.junit.Test;

public class InvokeProcedureDisplayTest {

	@Test
	public void debugInfoShowsRawXmlXslAndTheXsltButton() {
		JSONObject json = new JSONObject();
		json.put("isSuccessful", true);
		InvocationDebugInfo debugInfo = new InvocationDebugInfo("<r a=\"1\"/>", "news.xsl", "<xsl:stylesheet/>");
		String page = InvokeProcedureDisplay.getMarkup(new InvocationResult(json, debugInfo), "getStories");
		assertTrue(page, page.contains("<textarea rows=\"20\" id=\"originalXML\" >&lt;r a=&quot;1&quot;/&gt;</textarea>"));
		assertTrue(page, page.contains("<div>XSL (news.xsl):</div>"));
		assertTrue(page, page.contains("id=\"originalXSL\">&lt;xsl:stylesheet/&gt;</textarea>"));
		assertTrue(page, page.contains("onclick=\"run_xslt();\""));
		assertTrue(page, page.contains("<textarea rows=\"50\">{\n   &quot;isSuccessful&quot;: true\n}</textarea>"));

		// With null debug info and a null second argument the markup still builds, but without the
		// XSLT button.
		assertFalse(InvokeProcedureDisplay.getMarkup(new InvocationResult(json, null), null).contains("run_xslt();\""));
	}
}
