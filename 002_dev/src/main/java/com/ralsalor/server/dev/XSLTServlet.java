/*
 * Applies an XSL stylesheet to an XML document, both sent in a form-encoded POST body, and returns
 * the transformation output as text. This is the endpoint the invocation result page posts to when
 * its local transformation button is used. The body is decoded by hand into xml and xsl values,
 * and the stylesheet is compiled with secure processing on. The document is parsed through a
 * reader from EscapeFilterBuilder before the transform. Any failure other than an authentication
 * exception is rethrown as an IOException.
 */
package com.ralsalor.server.dev;

import com.ralsalor.server.auth.impl.RalsaLorAuthenticationException;
import com.ralsalor.server.integration.mapping.EscapeFilterBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XSLTServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)	throws ServletException, IOException {
		
	  InputStream inputStream = null;
	  
	  try {
		  inputStream = req.getInputStream();
		  StringWriter writer = new StringWriter();
		  
		  final String encoding = StringUtils.defaultString(req.getCharacterEncoding(), "UTF-8");
		  IOUtils.copy(inputStream, writer, encoding);
		  
		  String str = writer.toString();
		  // The body is split by hand on & and =, and each value is then URL-decoded; for example
		  // xml=%3Ca%2F%3E gives xml the value <a/>. Names match case-insensitively, and a later
		  // duplicate overwrites an earlier one.
		  String[] params = str.split("&");
		  String xml = null;
		  String xsl = null;
		  for (String param : params) {
			  // A pair with nothing after = has no second element, so indexing it throws. That
			  // exception is caught below and rethrown as an IOException.
			  String[] pair = param.split("=");
			  if ("xml".equalsIgnoreCase(pair[0])) {
				  xml = URLDecoder.decode(pair[1], encoding);
			  }
			  if ("xsl".equalsIgnoreCase(pair[0])) {
				  xsl = URLDecoder.decode(pair[1], encoding);
			  }		  
		  }
		  if (StringUtils.isEmpty(xml)) {
			  // These ServletExceptions are also caught below and reach the container wrapped in
			  // an IOException.
			  throw new ServletException("Missing argument: xml");
		  }
		  if (StringUtils.isEmpty(xsl)) {
			  throw new ServletException("Missing argument: xsl");
		  }
		  
		  StringReader xslReader = new StringReader(xsl);
		  
		  
		  TransformerFactory factory = TransformerFactory.newInstance();
		  // The stylesheet comes from the request; disallow extension functions and external access
		  factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		  Transformer transformer = factory.newTransformer(new StreamSource(xslReader));
		  
		  
		  StringWriter out = new StringWriter();
		  XMLReader xmlReader = new EscapeFilterBuilder().build();
		  // External entities and DTDs referenced by the document resolve to empty content
		  xmlReader.setEntityResolver(new EntityResolver() {
			  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				  return new InputSource(new StringReader(""));
			  }
		  });
		  Source xmlSource = new SAXSource(   
                  xmlReader, new InputSource(new StringReader(xml)));  
				  transformer.transform(xmlSource, new StreamResult(out));
		  
		  // The output text is sent unchanged with status 200. The calling page reads it as plain
		  // text despite the JavaScript content type.
		  String jsonStr = out.getBuffer().toString();

		  resp.setCharacterEncoding("UTF-8");
		  resp.setContentType("application/javascript");
		  resp.setStatus(HttpServletResponse.SC_OK);
		  resp.getWriter().print(jsonStr);
	  
	  } catch (RalsaLorAuthenticationException e) {
          // we should not handle this.  throw upwards.
          throw e;
      }
	  catch (Exception e) {
		  throw new IOException(e.getMessage(), e);
	  }
	  finally {
	     IOUtils.closeQuietly(inputStream);	     
	  }
	}
}
