/*
 * Parses the CrawlerConfig page's three properties once, at construction, into public collections.
 * A missing page or property gives empty collections, because read returns an empty string and
 * blank entries are skipped.
 */
package com.calnera.search.index.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Page CrawlerConfig: "locations", the 3D locations (comma separated); "ignoredlocations", those to
 * skip; "preferredlocations", pairs FILE_LOCATION=3D_LOCATION (comma separated).
 */
public class CrawlerConfig extends Config {

	public final StringList locations = new StringList();
	public final Set<String> ignoredLocations = new HashSet<>();
	public final Map<String, String> preferredLocations = new HashMap<>();

	CrawlerConfig(Context ctx) {
		for (String location : read(ctx, ConfigType.CrawlerConfig, "locations").split(","))
			if (!location.isBlank())
				locations.add(location.trim());
		for (String location : read(ctx, ConfigType.CrawlerConfig, "ignoredlocations").split(","))
			if (!location.isBlank())
				ignoredLocations.add(location.trim());
		for (String pair : read(ctx, ConfigType.CrawlerConfig, "preferredlocations").split(",")) {
			// The limit of 2 keeps any later '=' in the value, so A=B=C maps A to B=C, and an
			// entry with no '=' at all is dropped.
			final String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				preferredLocations.put(kv[0].trim(), kv[1].trim());
		}
	}
}
