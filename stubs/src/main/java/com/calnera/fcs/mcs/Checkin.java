/* Stand-in for the file collaboration server: confirms the uploads of a remote exec, given its receipt, in its store. */
package com.calnera.fcs.mcs;

import java.util.ArrayList;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Database;
import matrix.util.MatrixException;

public class Checkin {

	public static void doIt(Context ctx, String receipt, ArrayList<BusinessObjectProxy> bops, boolean append) throws MatrixException {
		final String store = receipt == null ? null : Exec.RECEIPTS.remove(receipt);
		if (store == null)
			throw new MatrixException("Unknown checkin receipt : " + receipt);
		for (BusinessObjectProxy bop : bops)
			Database.attachFile(ctx, bop.getOid(), bop.getFormat(), bop.getFileName(), store);
	}
}
