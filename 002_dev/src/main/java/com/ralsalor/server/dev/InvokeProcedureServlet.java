/*
 * Handles a developer's request to run a procedure and answers with an HTML page showing the
 * result. The adapter name and parameters are read first, then the path info picks the procedure
 * type. JavaScript procedures go to the data access service by adapter and procedure name. HTTP
 * and SQL types go to the backend test service with the connect-as mode and a timeout. Any failure
 * other than an authentication exception becomes an invocation result built from the exception, so
 * InvokeProcedureDisplay renders a page either way; only a failure while writing that page yields
 * HTTP 500.
 */
package com.ralsalor.server.dev;

import com.ibm.json.java.JSONArray;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.DynamicProcedureType;
import com.ralsalor.server.auth.impl.RalsaLorAuthenticationException;
import com.ralsalor.server.bundle.api.ServiceConsumer;
import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InvokeProcedureServlet extends HttpServlet  {
    /**
     * Message keys passed to the logger, not texts shown to the user.
     */
    private static final String LOGGER_WRITE_RESPONSE_FAILED = "logger.writeResponseFailed"; //$NON-NLS-1$
    private static final String LOGGER_INVOKE_PROCEDURE_FAILED = "logger.invokeProcedureFailed"; //$NON-NLS-1$

    private static final long serialVersionUID = 2153699373093914117L;
    private static final RalsalorServerLogger logger = new RalsalorServerLogger(InvokeProcedureServlet.class, RalsalorLogger.MessagesBundles.SERVER_DEV);

    /**
     * Request parameter names that callers of this servlet must use.
     */
    private static final String ADAPTER_NAME = "adapter"; //$NON-NLS-1$
    private static final String PROCEDURE_NAME = "procedure"; //$NON-NLS-1$
    private static final String PARAMETERS = "parameters"; //$NON-NLS-1$
    private static final String CONNECT_AS="connectAs"; //$NON-NLS-1$
    private static final String PROCEDURE_TIMEOUT="timeout"; //$NON-NLS-1$
    
    
    /**
     * The service is looked up through these consumers on every request rather than stored in a
     * field.
     */
    private ServiceConsumer<DataAccessService> dataAccessServiceConsumer;
    private ServiceConsumer<BackendTestService> backendTestServiceConsumer;

    public InvokeProcedureServlet(ServiceConsumer<DataAccessService> dataAccessServiceConsumer, ServiceConsumer<BackendTestService> backendTestServiceConsumer) {
        super();
        this.dataAccessServiceConsumer = dataAccessServiceConsumer;
        this.backendTestServiceConsumer = backendTestServiceConsumer;
    }
    
    /**
     * Accepted values of the connectAs parameter; SERVER is the default when the parameter is
     * absent.
     */
    private enum ConnectAs {
    	SERVER("server"), END_USER("endUser");
    	
    	private final String val;

        ConnectAs(String val){
    		this.val=val;
    	}
    	public String getVal(){
    		return this.val;
    	}
    }

    @Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException
	{
		// Stays null for the non-JavaScript types, and the display then leaves the procedure name
		// out of its heading.
		String procedureName = null;
        InvocationResult res;
        try {
            // Adapter name and parameters are checked before the type is known. A missing one
            // therefore fails every procedure type with a RuntimeException, which the catch below
            // turns into an error result.
            String adapterName = getAdapterName(req);
            String parameters = getParameters(req);
            DynamicProcedureType procedureType = DynamicProcedureType.fromRequestPath(req.getPathInfo());
            
            switch(procedureType) {
            case JAVASCRIPT:
                procedureName = getProcedureName(req);
                ProcedureQName procedureQName = new ProcedureQName(adapterName, procedureName);            	
                res = dataAccessServiceConsumer.getService().invokeProcedure(procedureQName, parameters);
            	break;
            case HTTP:
            case SQL_STATEMENT:
            case SQL_STORED_PROCEDURE:
            	// The parameters text is wrapped in brackets to form a JSON array; for example
            	// parameters=1,"a" is parsed as [1,"a"]. The connectAs and timeout parameters are
            	// read only on this branch.
            	res = backendTestServiceConsumer.getService().testBackendProcedure(adapterName, procedureType, JSONArray.parse("[" + parameters + "]"), getConnectAsActiveUser(req), getProcedureTimeout(req));
            	break;
            default:
            	// This ServletException does not leave the method, because the catch for Exception
            	// below turns it into an error result page.
            	throw new ServletException("Invalid operation.");
            }
            
        } catch (RalsaLorAuthenticationException e) {
            // we should not handle this.  throw upwards.
            throw e;
        }
        catch (Exception e) {
            //	Generate a pseudo invocation result object with just the exception
        	logger.error(e, "service", LOGGER_INVOKE_PROCEDURE_FAILED, new Object[]{e.getLocalizedMessage()}); //$NON-NLS-1$
        	res = InvocationResult.createFromException(e);
        }

        try {
            resp.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
            // A date in the past together with no-cache makes the browser fetch a fresh result for
            // every invocation instead of showing a stored page.
            resp.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT"); //$NON-NLS-1$ //$NON-NLS-2$
            resp.setHeader("Cache-Control", "no-cache, must-revalidate"); //$NON-NLS-1$ //$NON-NLS-2$

            String markup = InvokeProcedureDisplay.getMarkup(res, procedureName);
            resp.getWriter().print(markup);
            resp.flushBuffer();
        }
        catch (Exception e) {
        	logger.error(e, "service", LOGGER_WRITE_RESPONSE_FAILED, new Object[]{e.getLocalizedMessage()}); //$NON-NLS-1$
        	// Reached only when building or writing the page fails, not when the procedure itself
        	// failed.
        	resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to write the response:" + e.getLocalizedMessage()); //$NON-NLS-1$
        }
    }
    
    private String getProcedureName(HttpServletRequest req) {
        String procedureName = req.getParameter(PROCEDURE_NAME);
        if (nullOrEmpty(procedureName))
            throw new RuntimeException("Procedure name must be specified"); //$NON-NLS-1$
        return procedureName;
    }

    private String getParameters(HttpServletRequest req) {
        String parameters = req.getParameter(PARAMETERS);
        if (nullOrEmpty(parameters))
            throw new RuntimeException("Parameters must be supplied. In case there are none, supply 'parameters=[]'"); //$NON-NLS-1$
        return parameters;
    }

    private String getAdapterName(HttpServletRequest req) {
        String adapterName = req.getParameter(ADAPTER_NAME);
        if (nullOrEmpty(adapterName))
            throw new RuntimeException("Adapter name must be specified"); //$NON-NLS-1$
        return adapterName;
    } 

    /**
     * Whitespace-only values count as empty, so a parameter of "  " is treated as missing.
     */
    private boolean nullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
    
    private boolean getConnectAsActiveUser(HttpServletRequest req) {
    	String connectAs = req.getParameter(CONNECT_AS);
    	
    	// A missing connectAs falls back to server, and any value other than server or endUser is
    	// rejected. That leaves endUser as the only case that returns true.
    	if(nullOrEmpty(connectAs)) 
    		connectAs = ConnectAs.SERVER.getVal();
    	
        if(!connectAs.equals(ConnectAs.SERVER.getVal()) && !connectAs.equals(ConnectAs.END_USER.getVal())) 
        	throw new RuntimeException("parameter '" + CONNECT_AS + "' must be either '" + ConnectAs.SERVER.getVal() + "' or '" + ConnectAs.END_USER.getVal() + "'" ); //$NON-NLS-1$
        	
        return connectAs.equals(ConnectAs.END_USER.getVal());
    }

    private int getProcedureTimeout(HttpServletRequest req) {
    	String procedureTimeoutSeconds = req.getParameter(PROCEDURE_TIMEOUT);
    	
    	//	Set the default timeout to 30 seconds
    	if(nullOrEmpty(procedureTimeoutSeconds))
    		procedureTimeoutSeconds = "30";

    	// For example, 45 returns 45 and 0 is allowed. A value of -5 fails the sign check and abc
    	// fails parsing, and both throw a RuntimeException with the same message.
    	try {
    		int time = Integer.parseInt(procedureTimeoutSeconds);
    		if(time < 0)
    			throw new RuntimeException("parameter '" + PROCEDURE_TIMEOUT + "' must be a non-negative integer.");
    		
    		return time;
    	} catch (NumberFormatException e) {
			throw new RuntimeException("parameter '" + PROCEDURE_TIMEOUT + "' must be a non-negative integer.");
    	}
    }
}
