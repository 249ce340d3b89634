/*
 * Immutable pair of an adapter name and a procedure name, the key
 * DataAccessService.invokeProcedure takes.
 */
package com.ralsalor.server.integration.api;

public class ProcedureQName {

	private final String adapter;

	private final String procedure;

	public ProcedureQName(String adapter, String procedure) {
		this.adapter = adapter;
		this.procedure = procedure;
	}

	public String getAdapter() {
		return adapter;
	}

	public String getProcedure() {
		return procedure;
	}
}
