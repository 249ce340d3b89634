package com.ralsalor.common.log;

public abstract class RalsalorLogger {

	/**
	 * The message files; each constant names a properties file, found through the logging class's class loader.
	 */
	public enum MessagesBundles {
		/**
		 * Base names are given without the .properties suffix, as ResourceBundle.getBundle
		 * expects.
		 */
		SHARED_RUNTIME("com.ralsalor.common.log.SharedRuntimeMessages"),
		SERVER_DEV("com.ralsalor.server.dev.ServerDevMessages");

		private final String baseName;

		MessagesBundles(String baseName) {
			this.baseName = baseName;
		}

		public String getBaseName() {
			return baseName;
		}
	}
}
