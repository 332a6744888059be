/* Stand-in for the service registry client: one service and its URL. See RegistryClient. */
package com.lanvebex.registry.client;

public class ServiceDTO {
	private final String url;

	ServiceDTO(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
