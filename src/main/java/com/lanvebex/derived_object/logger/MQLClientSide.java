package com.lanvebex.derived_object.logger;

import org.slf4j.LoggerFactory;

/**
 * The log of the derived object client.
 */
public class MQLClientSide {
	/**
	 * Shared by every class of the client, so all their lines go under the logger name
	 * "MQLClientSide".
	 */
	public static final Log log = new Log(LoggerFactory.getLogger("MQLClientSide"));
}
