package com.lanvebex.bbdenv;

public class BBDEnvUtils {

	/**
	 * A bbdenv file that cannot be read, or a property that is missing and has no default.
	 */
	public static class BBDEnvException extends Exception {
		/**
		 * Message only; callers put the cause into the text.
		 */
		public BBDEnvException(String message) {
			super(message);
		}
	}
}
