/*
 * JAXB model of one gateway element: id, hostname, port and programName come from attributes, and
 * each parameter child becomes a Parameter in the list. An absent attribute leaves its field null;
 * port is an Integer, so it is null then, not 0.
 */
package com.ralsalor.server.notification.sms.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Gateway {

	protected List<Parameter> parameter = new ArrayList<Parameter>();
	@XmlAttribute
	protected String id;
	@XmlAttribute
	protected String hostname;
	@XmlAttribute
	protected Integer port;
	@XmlAttribute
	protected String programName;

	public List<Parameter> getParameter() {
		return parameter;
	}

	public String getId() {
		return id;
	}

	public String getHostname() {
		return hostname;
	}

	public Integer getPort() {
		return port;
	}

	public String getProgramName() {
		return programName;
	}
}
