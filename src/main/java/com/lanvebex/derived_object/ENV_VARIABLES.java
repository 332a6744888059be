package com.lanvebex.derived_object;

/**
 * Switches and settings read once from the process environment: a variable is enabled when it is set and not
 * empty, and its value is then the variable's text.
 */
public enum ENV_VARIABLES {
	USE_DEV_SEMX, IGNORE_UPTODATE_PLMDERIVEDOBJS, USER_AGENT_PASSWORD;

	public final String value;
	public final boolean isEnabled;

	ENV_VARIABLES() {
		// Read in the enum constructor, so environment changes made after the class loads are
		// never seen.
		value = System.getenv(name());
		isEnabled = value != null && !value.isEmpty();
	}
}
