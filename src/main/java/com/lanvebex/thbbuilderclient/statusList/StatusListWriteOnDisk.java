/*
 * Records statuses by appending entries through write with zero added tries, so an entry carries
 * over the try count of the phyid's last one. All three overloads end in the map form, which
 * appends one entry per action.
 */
package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;

import java.util.Collections;
import java.util.Map;

public class StatusListWriteOnDisk extends StatusListOnDisk implements IStatusListWriteOnDisk {

	public StatusListWriteOnDisk(String path) {
		super(path);
	}

	@Override
	public void update(String phyid, ConvertActions action, ThumbnailRepStatus status, String tenant, boolean isAsm) throws StatusListException {
		// A one-entry map reuses the per-action loop below.
		update(phyid, Collections.singletonMap(action, status), tenant, isAsm);
	}

	@Override
	public void update(String phyid, Map<ConvertActions, ThumbnailRepStatus> statuses, String tenant, boolean isAsm) throws StatusListException {
		for (Map.Entry<ConvertActions, ThumbnailRepStatus> status : statuses.entrySet())
			write(tenant, status.getKey(), isAsm, phyid, status.getValue(), 0);
	}

	@Override
	public void update(AnswerMessageWrapper amw, String tenant, boolean isAsm) throws StatusListException {
		// Each answer is keyed by its correlation id, which serves as the phyid.
		for (Map.Entry<String, Map<ConvertActions, ThumbnailRepStatus>> answer : amw.answers.entrySet())
			update(answer.getKey(), answer.getValue(), tenant, isAsm);
	}
}
