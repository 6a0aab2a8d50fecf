/*
 * Each switch looks up its system property on every isEnabled call, so a property set at run time
 * takes effect at once.
 */
package com.velnevel.iVMS.common.config;

/**
 * Debug switches. Each has a default; the system property "debug.NAME" (true/false) overrides it.
 */
public class DebugConfig {

	public enum Switch {
		/** Device SDK and device-search logs to files. */
		NET_SDK_LOG(false);

		private final boolean defaultEnabled;

		Switch(boolean defaultEnabled) {
			this.defaultEnabled = defaultEnabled;
		}

		public boolean isEnabled() {
			String value = System.getProperty("debug." + name());
			// Any value other than "true", ignoring case, turns the switch off; for example "yes"
			// gives false.
			return value == null ? defaultEnabled : Boolean.parseBoolean(value);
		}
	}
}
