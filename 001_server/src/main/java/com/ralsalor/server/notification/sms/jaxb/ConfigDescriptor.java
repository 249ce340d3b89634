/*
 * JAXB root for the smsConfig element; with field access, each gateway child element is
 * unmarshalled into the gateway list in document order.
 */
package com.ralsalor.server.notification.sms.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "smsConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigDescriptor {

	protected List<Gateway> gateway = new ArrayList<Gateway>();

	public List<Gateway> getGateway() {
		return gateway;
	}
}
