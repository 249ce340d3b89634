/*
 * JAXB model of a parameter element: name and value come from its attributes and stay null when
 * one is absent.
 */
package com.ralsalor.server.notification.sms.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Parameter {

	@XmlAttribute
	protected String name;
	@XmlAttribute
	protected String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
