/*
 * Invokes the procedure a ProcedureQName names, with its parameters as text.
 */
package com.ralsalor.server.integration.api;

public interface DataAccessService {

	InvocationResult invokeProcedure(ProcedureQName procedure, String parameters);
}
