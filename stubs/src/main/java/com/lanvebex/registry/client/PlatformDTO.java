/* Stand-in for the service registry client: one platform (tenant) and its services. See RegistryClient. */
package com.lanvebex.registry.client;

import java.util.Collections;
import java.util.List;

public class PlatformDTO {
	private final List<ServiceDTO> services;

	PlatformDTO(ServiceDTO service) {
		services = Collections.singletonList(service);
	}

	public List<ServiceDTO> getServices() {
		return services;
	}
}
