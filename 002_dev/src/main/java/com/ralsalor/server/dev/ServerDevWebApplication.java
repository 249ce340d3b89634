/*
 * Registers the dev servlets under /dev once a DevServiceManager has been supplied. It pulls the
 * data access, backend test and shell resources consumers from that manager and hands them to the
 * invoke, XSLT and app data servlets. setServiceManager therefore has to be called before the
 * servlets are registered.
 */
package com.ralsalor.server.dev;

import com.ralsalor.server.bundle.api.ServiceConsumer;
import com.ralsalor.server.bundle.api.WebApplication;
import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.ShellResourcesService;

public class ServerDevWebApplication extends WebApplication {

	private DevServiceManager   serviceManager;
	
	
	/**
	 * Guards against registering the servlets a second time. Together with the synchronized
	 * method, this makes repeated or concurrent calls register each path exactly once.
	 */
	private boolean registered = false;
	
	public ServerDevWebApplication() {
		super("/dev", "/none", null);
	}
	
	public void setServiceManager(DevServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected synchronized void registerFiltersAndServlets() {
		if (!registered) {
			ServiceConsumer<DataAccessService> dataAccessServiceConsumer = serviceManager.getServiceConsumer(DataAccessService.class); 
			ServiceConsumer<BackendTestService> backendTestServiceConsumer = serviceManager.getServiceConsumer(BackendTestService.class);
			ServiceConsumer<ShellResourcesService> shellResourcesServiceConsumer = serviceManager.getServiceConsumer(ShellResourcesService.class);

			InvokeProcedureServlet ips = new InvokeProcedureServlet(dataAccessServiceConsumer, backendTestServiceConsumer);

			registerServlet(ips, "/dev/invoke", null);
			registerServlet(new XSLTServlet(), "/dev/xslt", null);
            registerServlet(new ShellWebResourcesServlet(shellResourcesServiceConsumer), "/dev/appdata", null);
 			
			registered = true;
		}
	}

}
