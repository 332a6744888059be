/*
 * Stand-in for the service registry client. It reads the registry document at its URL (file: or
 * http:), a properties text with one line per service of a tenant: TENANT.SERVICE = URL.
 */
package com.lanvebex.registry.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class RegistryClient {

	private static final RegistryClient INSTANCE = new RegistryClient();
	private String url;

	public static RegistryClient getInstance() {
		return INSTANCE;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public ServicesByPlatform getServicesByPlatformNoAuth(String tenant, String service) throws RegistryClientException {
		final Properties document = new Properties();
		try (InputStream in = new URL(url).openStream()) {
			document.load(in);
		} catch (IOException | RuntimeException e) {
			throw new RegistryClientException("Cannot read the registry at " + url + " : " + e);
		}
		final String serviceUrl = document.getProperty(tenant + "." + service);
		if (serviceUrl == null)
			throw new RegistryClientException("No service " + service + " for tenant " + tenant + " in the registry.");
		return new ServicesByPlatform(new PlatformDTO(new ServiceDTO(serviceUrl)));
	}

	public static class ServicesByPlatform {
		private final List<PlatformDTO> platforms;

		ServicesByPlatform(PlatformDTO platform) {
			platforms = Collections.singletonList(platform);
		}

		public List<PlatformDTO> getPlatforms() {
			return platforms;
		}
	}
}
