package com.calnera.search.index.config;

import com.calnera.search.index.helper.ThreedQueueConfUtils;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings kept as properties of a database page named after the type of config.
 */
public abstract class Config {

	static final Logger logger = LoggerFactory.getLogger(Config.class);

	public enum ConfigType {
		CrawlerConfig
	}

	public static Config getInstance(Context ctx, ConfigType type) {
		return new CrawlerConfig(ctx);
	}

	/**
	 * The property's value, or an empty string when the page or the property is missing.
	 */
	protected static String read(Context ctx, ConfigType type, String property) {
		try {
			final String value = ThreedQueueConfUtils.getPageProperty(ctx, type.name(), property);
			// A null from the page reads as empty and the value is trimmed, so callers treat
			// missing, blank and absent the same way.
			return value == null ? "" : value.trim();
		} catch (Exception e) {
			// Any failure, including a missing page, is logged at debug level only and read as an
			// empty value.
			logger.debug("No property {} on page {} : {}", property, type, e.getMessage());
			return "";
		}
	}
}
