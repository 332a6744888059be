package com.calnera.search.index.file;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The answer of the remote exec is a string map: MESSAGE_ID, RECEIPT_KEY (for the checkin), and one
 * key CORRELATIONID#ACTION per task and action, whose value is the status name.
 */
public class IndexingFilesXLBlockingForThumnbails {

	public static final String MESSAGE_ID_KEY = "MESSAGE_ID";
	public static final String RECEIPT_KEY = "RECEIPT_KEY";
	public static final String SEPARATOR = "#";

	public static AnswerMessageWrapper convertStrToRemoteExecAnswer(Map<String, String> res) {
		final Map<String, Map<ConvertActions, ThumbnailRepStatus>> answers = new HashMap<>();
		for (Map.Entry<String, String> entry : res.entrySet()) {
			// The last '#' splits, so a correlation id may itself hold '#'. MESSAGE_ID and
			// RECEIPT_KEY have no '#' and are skipped here.
			final int sep = entry.getKey().lastIndexOf(SEPARATOR);
			if (sep < 0)
				continue;
			// An action name that is not a ConvertActions constant throws
			// IllegalArgumentException, which fails the whole conversion.
			answers.computeIfAbsent(entry.getKey().substring(0, sep), k -> new EnumMap<>(ConvertActions.class))
					.put(ConvertActions.valueOf(entry.getKey().substring(sep + 1)), ThumbnailRepStatus.valueOf(entry.getValue()));
		}
		return new AnswerMessageWrapper(res.get(MESSAGE_ID_KEY), answers);
	}
}
