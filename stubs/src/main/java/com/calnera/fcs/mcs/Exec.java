/*
 * Stand-in for the file collaboration server's remote exec, which runs the conversion on a remote
 * file server. It renders nothing: for every task of the packed parameter map (arguments 5 and 6)
 * and every action of it, it answers XCV_OK in the map format that
 * IndexingFilesXLBlockingForThumnbails.convertStrToRemoteExecAnswer reads, with a receipt for Checkin.
 */
package com.calnera.fcs.mcs;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.calnera.search.index.file.IndexingFilesXLBlockingForThumnbails;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

public class Exec {

	static final Map<String, String> RECEIPTS = new ConcurrentHashMap<>();

	public static Object doIt(Context ctx, String fcsUrl, String store, String location, JPOInvocationParams jpo) throws MatrixException {
		final Map<?, ?> params = (Map<?, ?>) JPO.unpackArgs(new String[] { jpo.args[5], jpo.args[6] })[0];
		final HashMap<String, String> answer = new HashMap<>();
		for (Map.Entry<?, ?> task : params.entrySet()) {
			if (task.getValue() instanceof FCSParams) {
				for (AnswerMessageWrapper.ConvertActions action : ((FCSParams) task.getValue()).actions)
					answer.put(task.getKey() + IndexingFilesXLBlockingForThumnbails.SEPARATOR + action, AnswerMessageWrapper.ThumbnailRepStatus.XCV_OK.name());
			}
		}
		final String receipt = "receipt:" + UUID.randomUUID();
		RECEIPTS.put(receipt, store);
		answer.put(IndexingFilesXLBlockingForThumnbails.MESSAGE_ID_KEY, jpo.args[4]);
		answer.put(IndexingFilesXLBlockingForThumnbails.RECEIPT_KEY, receipt);
		return answer;
	}
}
