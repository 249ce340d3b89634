/*
 * Supplies the service hooks for the dev bundle. It registers no services of its own. It creates
 * consumers for the data access, backend test and shell resources services.
 * ServerDevWebApplication later looks these consumers up by interface class and uses them to build
 * its servlets.
 */
package com.ralsalor.server.dev;

import com.ralsalor.server.bundle.api.ServiceConsumer;
import com.ralsalor.server.bundle.api.ServiceManager;
import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.ShellResourcesService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DevServiceManager extends ServiceManager {

    @Override
    protected ServiceRegistration[] registerServices(BundleContext ctx) {
        return new ServiceRegistration[0];
    }

    @Override
    protected ServiceConsumer[] createServiceConsumers(BundleContext ctx) {
        return new ServiceConsumer[] {
            new ServiceConsumer<DataAccessService>(DataAccessService.class, ctx),
            new ServiceConsumer<BackendTestService>(BackendTestService.class, ctx),
            new ServiceConsumer<ShellResourcesService>(ShellResourcesService.class, ctx)
        };
    }

}
