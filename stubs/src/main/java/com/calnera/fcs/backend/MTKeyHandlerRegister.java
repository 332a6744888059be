/* Stand-in for the file collaboration server's backend: the stand-in server needs no key handlers. */
package com.calnera.fcs.backend;

import matrix.db.Context;

public class MTKeyHandlerRegister {

	public static void register(Context ctx) throws ReflectiveOperationException {
	}
}
