package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;

import java.util.Map;

/**
 * Records statuses, by tenant, action, phyid and kind (rep or assembly). Safe from several threads.
 */
public interface IStatusListWriteOnDisk {

	/**
	 * Same as the map form with a single action.
	 */
	void update(String phyid, ConvertActions action, ThumbnailRepStatus status, String tenant, boolean isAsm) throws StatusListException;

	/**
	 * Appends one entry per action of the map, adding no tries.
	 */
	void update(String phyid, Map<ConvertActions, ThumbnailRepStatus> statuses, String tenant, boolean isAsm) throws StatusListException;

	/**
	 * The statuses of an FCS answer, whose correlation ids are the phyids.
	 */
	void update(AnswerMessageWrapper amw, String tenant, boolean isAsm) throws StatusListException;
}
