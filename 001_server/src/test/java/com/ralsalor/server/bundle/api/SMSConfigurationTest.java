/*
 * Checks SMSConfiguration, a singleton loaded from an XML stream: its gateways and their parameter
 * maps are read, text that fails to parse or validate throws IllegalStateException carrying the
 * Status JSON and leaves no instance, and a loaded configuration is kept until destroyInstance.
 * The @After method destroys the instance so each test loads its own.
 */
package com.ralsalor.server.bundle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.server.notification.sms.jaxb.Parameter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class SMSConfigurationTest {

	private static final String CONFIG = "<smsConfig>"
			+ "<gateway id='kannel' hostname='localhost' port='13013' programName='/cgi-bin/sendsms'>"
			+ "<parameter name='username' value='tester'/><parameter name='password' value='secret'/></gateway>"
			+ "<gateway id='other' hostname='127.0.0.1' port='8080'/>"
			+ "</smsConfig>";

	private static SMSConfiguration load(String xml) throws IOException {
		return SMSConfiguration.getInstance(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@After
	public void destroy() {
		SMSConfiguration.destroyInstance();
	}

	@Test
	public void loadsGatewaysAndBuildsTheirParameterMaps() throws IOException {
		SMSConfiguration config = load(CONFIG);
		assertEquals(2, config.getGateways().size());
		assertEquals("other", config.getGateway("other").getId());
		assertNull(config.getGateway("unknown"));

		Map<String, Object> params = config.getGatewayParamList("kannel");
		assertEquals("localhost", params.get("hostname"));
		// Port comes back as the string "13013", not an Integer.
		assertEquals("13013", params.get("port"));
		assertEquals("/cgi-bin/sendsms", params.get("programName"));
		// Parameter elements appear in the map as Parameter objects keyed by their names.
		assertEquals("secret", ((Parameter) params.get("password")).getValue());
		// Five entries for a gateway with three attributes besides id and two parameter elements.
		assertEquals(5, params.size());
		// The second gateway has no programName attribute, yet its map gives an empty string, not
		// null.
		assertEquals("", config.getGatewayParamList("other").get("programName"));
	}

	@Test
	public void textThatDoesNotParseOrValidateFailsWithTheStatus() throws IOException {
		// The first text is cut off and cannot parse; the second is well-formed, so its failure
		// can only come from validation of a gateway that has nothing but an id.
		for (String bad : new String[] { "<smsConfig><gateway", "<smsConfig><gateway id='noPort'/></smsConfig>" }) {
			try {
				load(bad);
				fail(bad);
			} catch (IllegalStateException e) {
				// The message is the Status JSON, whose errors array holds strings.
				assertTrue(e.getMessage(), e.getMessage().startsWith("{\"errors\":[\""));
			}
			// After a failed load, getInstance() without a stream returns null.
			assertNull(SMSConfiguration.getInstance());
		}
	}

	@Test
	public void destroyInstanceLetsANewConfigurationLoad() throws IOException {
		SMSConfiguration first = load(CONFIG);
		// While an instance exists, a second load returns one equal to the first, not the empty
		// configuration.
		assertEquals(first, load("<smsConfig/>"));
		SMSConfiguration.destroyInstance();
		// Only after destroyInstance does a new text load, here with no gateways.
		SMSConfiguration second = load("<smsConfig/>");
		assertNotSame(first, second);
		assertEquals(0, second.getGateways().size());
	}
}
