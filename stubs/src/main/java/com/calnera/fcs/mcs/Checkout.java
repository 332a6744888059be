/* Stand-in for the file collaboration server: the ticket that lets a remote exec read the given files. */
package com.calnera.fcs.mcs;

import java.util.List;
import java.util.UUID;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.TicketWrapper;

public class Checkout {

	public static TicketWrapper doIt(Context ctx, boolean lock, String server, String fcsUrl, String location, List<BusinessObjectProxy> bops,
			boolean relative, boolean checkAccess) {
		return new TicketWrapper("checkout:" + location + ":" + bops.size() + ":" + UUID.randomUUID());
	}
}
