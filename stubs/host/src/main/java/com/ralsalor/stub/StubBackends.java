/*
 * Stand-in for the Ralsalor server's integration services: procedures answer with what they were asked, and apps
 * are served from a folder, <apps>/<appId>/<appVer>/<environment>/<skin>/.
 */
package com.ralsalor.stub;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.type.DynamicProcedureType;
import com.ralsalor.common.type.Environment;
import com.ralsalor.server.integration.api.BackendTestService;
import com.ralsalor.server.integration.api.DataAccessService;
import com.ralsalor.server.integration.api.ErrorType;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;
import com.ralsalor.server.integration.api.ShellResourcesException;
import com.ralsalor.server.integration.api.ShellResourcesService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubBackends implements DataAccessService, BackendTestService, ShellResourcesService {

	private final File apps;

	public StubBackends(File apps) {
		this.apps = apps;
	}

	public InvocationResult invokeProcedure(ProcedureQName procedure, String parameters) {
		JSONObject result = success();
		result.put("adapter", procedure.getAdapter());
		result.put("procedure", procedure.getProcedure());
		try {
			result.put("parameters", JSONArray.parse(parameters));
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid parameters: " + e.getMessage(), e);
		}
		return new InvocationResult(result, null);
	}

	public InvocationResult testBackendProcedure(String adapter, DynamicProcedureType procedureType, JSONArray parameters,
			boolean connectAsEndUser, int timeoutSeconds) {
		JSONObject result = success();
		result.put("adapter", adapter);
		result.put("procedureType", procedureType.name());
		result.put("parameters", parameters);
		result.put("connectAs", connectAsEndUser ? "endUser" : "server");
		result.put("timeout", timeoutSeconds);
		return new InvocationResult(result, null);
	}

	private static JSONObject success() {
		JSONObject result = new JSONObject();
		result.put("isSuccessful", true);
		return result;
	}

	public String getSkinLoader(String appId, String appVer, Environment env) throws ShellResourcesException {
		String[] skins = environmentFolder(appId, appVer, env).list();
		Arrays.sort(skins);
		JSONArray names = new JSONArray();
		names.addAll(Arrays.asList(skins));
		JSONObject loader = new JSONObject();
		loader.put("skins", names);
		return loader.toString();
	}

	public File getSkinContent(String appId, String appVer, Environment env, String skin) throws ShellResourcesException {
		Path skinFolder = new File(environmentFolder(appId, appVer, env), skin).toPath();
		if (!Files.isDirectory(skinFolder)) {
			throw new ShellResourcesException(ErrorType.BAD_PARAMS, "Unknown skin '" + skin + "'");
		}
		try {
			File zip = File.createTempFile("skin", ".zip");
			zip.deleteOnExit();
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			try {
				for (Iterator<Path> files = Files.walk(skinFolder).filter(Files::isRegularFile).iterator(); files.hasNext();) {
					Path file = files.next();
					out.putNextEntry(new ZipEntry(skinFolder.relativize(file).toString().replace(File.separatorChar, '/')));
					Files.copy(file, out);
				}
			} finally {
				out.close();
			}
			return zip;
		} catch (IOException e) {
			throw new IllegalStateException("Zipping skin '" + skin + "' failed", e);
		}
	}

	private File environmentFolder(String appId, String appVer, Environment env) throws ShellResourcesException {
		File folder = new File(new File(new File(apps, appId), appVer), env.name().toLowerCase(Locale.ENGLISH));
		if (!folder.isDirectory()) {
			throw new ShellResourcesException(ErrorType.BAD_PARAMS, "Unknown app '" + appId + "' version '" + appVer + "' for " + env);
		}
		return folder;
	}
}
