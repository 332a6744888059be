package com.lanvebex.derived_object.messaging.exception;

/**
 * A received message that cannot be read.
 */
public class MessagingException extends Exception {
	/**
	 * Keeps the cause, so the underlying read failure stays in the stack trace.
	 */
	public MessagingException(String message, Throwable cause) {
		super(message, cause);
	}
}
