package com.ralsalor.common.type;

public enum Environment {
	IPHONE, IPAD, ANDROID;

	/**
	 * @return the environment of that name in any case, or null
	 */
	public static Environment get(String name) {
		for (Environment env : values()) {
			// A null name matches nothing and gives null; "iPad" gives IPAD.
			if (env.name().equalsIgnoreCase(name)) {
				return env;
			}
		}
		return null;
	}
}
