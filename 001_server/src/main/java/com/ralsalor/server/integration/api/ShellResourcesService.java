/*
 * Serves an app's shell resources by app id, version and environment: the skin loader as text and
 * a skin's content as a file.
 */
package com.ralsalor.server.integration.api;

import com.ralsalor.common.type.Environment;

import java.io.File;

public interface ShellResourcesService {

	String getSkinLoader(String appId, String appVer, Environment env) throws ShellResourcesException;

	File getSkinContent(String appId, String appVer, Environment env, String skin) throws ShellResourcesException;
}
