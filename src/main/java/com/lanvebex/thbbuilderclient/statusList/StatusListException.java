/*
 * Checked failure of a status-list read, write or resend, keeping its cause.
 */
package com.lanvebex.thbbuilderclient.statusList;

public class StatusListException extends Exception {
	public StatusListException(String message, Throwable cause) {
		super(message, cause);
	}
}
