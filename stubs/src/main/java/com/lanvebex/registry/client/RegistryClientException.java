/* Stand-in for the service registry client: the error it raises. See RegistryClient. */
package com.lanvebex.registry.client;

public class RegistryClientException extends Exception {
	public RegistryClientException(String message) {
		super(message);
	}
}
