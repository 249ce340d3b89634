/*
 * Unmarshals the XML from the reader factory into a ConfigDescriptor, optionally validating it
 * against sms-config.xsd found beside this class, and records JAXB or schema failures as errors of
 * the returned Status. The model is reset to null at the start of each parse, so after a failure
 * getModel() returns null.
 */
package com.ralsalor.schema.notification.sms;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;
import com.ralsalor.server.notification.sms.jaxb.ConfigDescriptor;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Parses an SMS gateway configuration into its JAXB model, validating it against sms-config.xsd when asked to.
 */
public class SMSConfigParser {

	private Object model;

	public Status parse(StringReaderFactory readerFactory, boolean validate) {
		Status status = new Status();
		model = null;
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(ConfigDescriptor.class).createUnmarshaller();
			if (validate) {
				unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
						.newSchema(SMSConfigParser.class.getResource("sms-config.xsd")));
			}
			model = unmarshaller.unmarshal(readerFactory.createReader());
		} catch (JAXBException e) {
			// When the JAXBException links a cause, that cause's message is recorded instead of
			// the wrapper's.
			status.addError(e.getLinkedException() != null ? e.getLinkedException().getMessage() : e.getMessage());
		} catch (SAXException e) {
			status.addError(e.getMessage());
		}
		return status;
	}

	public Object getModel() {
		return model;
	}
}
