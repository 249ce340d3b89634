package com.ralsalor.server.bundle.api;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.xml.StringReaderFactory;
import com.ralsalor.schema.notification.sms.SMSConfigParser;
import com.ralsalor.server.notification.sms.jaxb.ConfigDescriptor;
import com.ralsalor.server.notification.sms.jaxb.Gateway;
import com.ralsalor.server.notification.sms.jaxb.Parameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Process-wide holder of the parsed SMS configuration. The first non-null stream initializes it.
 * Later streams are ignored until destroyInstance().
 */
public class SMSConfiguration {
	
	// Static object reference for the configuration
	protected static volatile SMSConfiguration configObject;
	
	private ConfigDescriptor config;
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(SMSConfiguration.class, RalsalorLogger.MessagesBundles.SHARED_RUNTIME);
	
	// Lock all the threads to synchronize to a single object. Any object can be used here.
	// If not used, multiple threads can enter the getInstance(InputStream) method if configObject is
	// null at that time. Then, the parser might throw exceptions for the thread which entered the function
	// later.
	private static Object syncObject_ = new Object();
	
	
	// Default constructor
	private SMSConfiguration(){}
	
	// Return the current instance, or null if it has not been initialized yet.
	public static SMSConfiguration getInstance(){
		return configObject;
	}
	
	// Initialize the instance of the configuration.
	// Accepts the config file as stream as parameter.
	public static SMSConfiguration getInstance(InputStream inputStream) throws IOException{
		// Check if the instance is not set and then put the thread to synchronize
		if(configObject == null){
			// configObject is volatile, so a thread that skips this lock sees a fully built
			// instance.
			synchronized (syncObject_) {
				// Check again if the instance is still not set. This might not be set if the
				// object has been initialized by some other thread while the current thread 
				// was waiting for a lock on the syncObject_ 
				if(configObject == null){
					// A null stream leaves the instance unset and returns null. A later call may
					// still initialize it.
					if(inputStream != null){
						String xmlString = IOUtils.toString(inputStream, "UTF-8");
						
						SMSConfigParser parser = new SMSConfigParser();
						Status parseStatus = parser.parse(new StringReaderFactory(xmlString), true);	
						ConfigDescriptor cd = (ConfigDescriptor) parser.getModel();
						
						if(cd == null){
							// If the parser yields no model, configObject stays null and the parse
							// status is reported as JSON.
							throw new IllegalStateException(parseStatus.toJSON());
						}
						
						SMSConfiguration instance = new SMSConfiguration();
						
						instance.config = cd;
						// Published only after config is set, so readers never see an instance
						// without its descriptor.
						configObject = instance;
					}
				}
			}	
		}
		return configObject;
	}
	
	public List<Gateway> getGateways(){
		// Instance methods read the static configObject, not this object. After destroyInstance()
		// they throw NullPointerException.
		return configObject.config.getGateway();
	}//End getGateways()
	
	public Gateway getGateway(String gatewayId){
		if(gatewayId == null){
			return null;
		}
		List<Gateway> gatewayList = configObject.config.getGateway();
		for (Gateway gateway : gatewayList) {
			if(gatewayId.equals(gateway.getId())){ 
				return gateway;
			}
		}
		return null;
	}//End getGateway(String gatewayId)
	
	/**
	 * getGatewayParamList() returns a list of all the required parameters which has to be passed to the SMSAPI
	 * @param gatewayId the id of the configured gateway
	 * @return the gateway's hostname, port, program name and configured parameters
	 */
	public HashMap<String, Object> getGatewayParamList(String gatewayId){
		// A null or unknown id makes getGateway return null, and the next line then throws
		// NullPointerException. A blank hostname is only logged, and is still put into the map.
		Gateway gateway = getGateway(gatewayId);
		String hostname = gateway.getHostname();
		if(hostname == null || hostname.trim().isEmpty()){
			logger.error("getGatewayParamList", "logger.gatewayHostnameInvalid", hostname);
		}
		String port = gateway.getPort().toString();
		String programName = gateway.getProgramName();
		
		HashMap<String, Object> paramList = new HashMap<String, Object>();
		paramList.put("hostname", hostname);
		paramList.put("port", port);
		if(programName == null){
			paramList.put("programName", "");
		}else{
			paramList.put("programName", programName);
		}
		
		//Continuing with the Parameter list from the config file
		List<Parameter> parameters = gateway.getParameter();
		for (Parameter parameter : parameters) {
			// Parameters are stored as Parameter objects keyed by name. A parameter named
			// "hostname", "port" or "programName" overwrites the entry above.
			paramList.put(parameter.getName(), parameter);
		}
		return paramList;
	}
	
	// Destroy the instance of the configuration
	public static void destroyInstance(){
		configObject = null;
	}
}
