/* Stand-in for the file collaboration server: the ticket that lets a remote exec upload files. */
package com.calnera.fcs.mcs;

import java.util.UUID;

import matrix.db.Context;
import matrix.db.TicketWrapper;

public class PreCheckin {

	public static TicketWrapper doIt(Context ctx, String store, String location, String fcsUrl, int nstreams) {
		return new TicketWrapper("checkin:" + store + ":" + location + ":" + nstreams + ":" + UUID.randomUUID());
	}
}
