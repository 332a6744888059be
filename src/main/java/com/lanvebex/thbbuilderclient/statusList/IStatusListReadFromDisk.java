package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;

import java.util.Collection;
import java.util.Map;

/**
 * Reads the newest entry of each phyid.
 */
public interface IStatusListReadFromDisk {

	/**
	 * By tenant, the entries of the given action and kind that pass the filter.
	 */
	Map<String, Collection<? extends StatusListOnDisk.StatusListLowLevelEntry>> getObjsForAllTenantsWithGivenFilterForGivenAction(ConvertActions action, ReadFilter filter, boolean isAsm) throws StatusListException;

	/**
	 * By tenant and action, the entry of the given phyid.
	 */
	Map<String, Map<ConvertActions, ObjReadResult>> getEntriesForObj(String phyid, boolean isAsm) throws StatusListException;

	/**
	 * Result of a phyid lookup; the on-disk entry type implements it.
	 */
	interface ObjReadResult {
	}

	/**
	 * Decides which of the newest entries a read keeps.
	 */
	abstract class ReadFilter {

		public abstract boolean filter(StatusListOnDisk.StatusListLowLevelEntry entry);

		public static class ByStatus extends ReadFilter {
			private final ThumbnailRepStatus status;

			public ByStatus(ThumbnailRepStatus status) {
				this.status = status;
			}

			@Override
			public boolean filter(StatusListOnDisk.StatusListLowLevelEntry entry) {
				// Compared by identity, which is enough for enum constants.
				return entry.status == status;
			}
		}
	}
}
