/*
 * Invokes an adapter's procedure of a given type with JSON parameters, a connect-as-end-user flag
 * and a timeout in seconds.
 */
package com.ralsalor.server.integration.api;

import com.ibm.json.java.JSONArray;
import com.ralsalor.common.type.DynamicProcedureType;

public interface BackendTestService {

	InvocationResult testBackendProcedure(String adapter, DynamicProcedureType procedureType, JSONArray parameters,
			boolean connectAsEndUser, int timeoutSeconds);
}
