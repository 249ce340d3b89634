/*
 * Builds the complete HTML page that shows one procedure invocation result. The result is
 * serialized to JSON. When debug info is present, the raw backend XML and the XSL stylesheet are
 * shown in their own text areas above it. Every server-supplied string is HTML-escaped before it
 * goes into the markup. The page carries a small jQuery script that can post the shown XML and XSL
 * to /dev/xslt and replace the JSON area with the returned output.
 */
package com.ralsalor.server.dev;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.integration.api.InvocationDebugInfo;
import com.ralsalor.server.integration.api.InvocationResult;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;

public class InvokeProcedureDisplay {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(InvokeProcedureDisplay.class, RalsalorLogger.MessagesBundles.SERVER_DEV);

	public static String getMarkup(InvocationResult res, String procedureName) {
		String json = null;
		
		// Pretty-printed serialization is tried first. If it throws, the plain toString form of
		// the JSON is shown instead and the failure is logged, so the page is still built.
		try {
			json = res.toJSON().serialize(true);		
		} catch (IOException e) {
			json = res.toJSON().toString();
			logger.errorNoExternalization("getMarkup", e.getLocalizedMessage());
		}
		InvocationDebugInfo debugInfo = res.getDebugInfo();
		
		// Without debug info, all three values stay null. That hides the XML and XSL sections and
		// the local transformation button, and leaves the JSON area at 20 rows.
		String rawXml = (debugInfo == null) ? null : debugInfo.getRawXml();
		String xslFile = (debugInfo == null) ? null : debugInfo.getXslFileName();
		String xslContent = (debugInfo == null) ? null : debugInfo.getXslContent();
		
		//Size of the text area for JSON output
		int numRows = (xslContent == null)? 20:50;
		
		StringBuilder html = new StringBuilder("<!DOCTYPE html>");
		html.append("<html>");
		html.append("<head>");
		html.append("<meta charset=\"UTF-8\" />");
		html.append("<title>Invoke Procedure Result</title>");
		html.append("<script src=\"/console/js/jquery-1.6.min.js\"></script>");
		html.append("<style>");
		html.append("   textarea {");
		html.append("       width: 100%;");
		html.append("   }");
		html.append("   .textwrapper {");
		html.append("       margin: 5px 0;");
		html.append("       padding: 3px;");
		html.append("   }");
		html.append("</style>");
		html.append("</head>");
		html.append("<body onload=\"attachEvent();\">");
		      
		if (rawXml != null) {
			html.append("<div>Raw XML:</div>");
			html.append("<textarea rows=\"20\" id=\"originalXML\" >").append(StringEscapeUtils.escapeHtml(rawXml))
				.append("</textarea>");
			html.append("<hr />");
			
			// The XSL block is nested under the raw XML check, so a stylesheet is shown only
			// together with the XML it applies to.
			if (xslContent != null) {
				html.append("<div>XSL (").append(StringEscapeUtils.escapeHtml(xslFile))
					.append("):</div>\n");
				html.append("<textarea rows=\"20\" id=\"originalXSL\">").append(StringEscapeUtils.escapeHtml(xslContent))
					.append("</textarea>");
				html.append("<hr />");
			}
		}
		html.append("<div><span id=\"invRes\">Invocation Result ");
		if (procedureName != null) {
			html.append("of procedure: '").append(StringEscapeUtils.escapeHtml(procedureName)).append("'");
		} 
		html.append(" from the Ralsalor Server</span>: ");
		if (xslContent != null) {
			html.append("<input type=\"button\" onclick=\"run_xslt();\" value=\"Run XSL Transformation Locally\"/>");				
		}
		html.append("</div>");
		// The ids originalXML, originalXSL, target and invRes are read and rewritten by the script
		// below, so renaming one here means renaming it there as well.
		html.append("<div id=\"target\">");
		html.append("<textarea rows=\"").append(numRows).append("\">").append(StringEscapeUtils.escapeHtml(json)).append("</textarea>");
		html.append("</div>");
				
		html.append("<script>");
				
		html.append("function attachEvent() {");
		// Any failed jQuery AJAX request on the page replaces the content of the result area with
		// a fixed error text.
		html.append("$('#target').ajaxError(function(e, xhr, ajaxOptions, thrownError){");
		
		html.append("$(this).text(\"Error: Please ensure that the XML input and XSL transformation are valid and try again.\");");
		
		html.append("});");
		
		html.append("}");  
		
		html.append("function run_xslt() {");
		html.append("var xml = $('#originalXML').val();");
		html.append("var xsl = $('#originalXSL').val();");
		html.append("");
		// Sends xml and xsl as form fields and asks for the reply as plain text. On success, the
		// old result area is emptied, a new 25-row text area holding the reply is put in, and the
		// heading is relabelled.
		html.append("$.post('/dev/xslt',");
		html.append("{'xml':xml,'xsl':xsl},");
		html.append("function(data, textStatus, XMLHttpRequest){");
		
		html.append("$('#target').empty();");
		
		html.append("json = $(\"<textarea></textarea>\");");
		
		html.append("json.attr(\"rows\",25);");
		html.append("json.text(data);");
		
		html.append("$('#target').append(json);");
		html.append("$('#invRes').text('Result of Local XSL Transformation');");
		html.append("},'text');");     
		html.append("}");
		html.append("</script>");
		html.append("</body>");
		html.append("</html>");
		
		return html.toString();
	}
}
