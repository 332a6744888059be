/*
 * Answers status queries by rereading the entries files at each call: by tenant for one action and
 * kind, or by tenant and action for one phyid. Results always hold the newest entry per phyid as
 * readNewest finds it.
 */
package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;

import java.io.File;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class StatusListReadFromDisk extends StatusListOnDisk implements IStatusListReadFromDisk {

	public StatusListReadFromDisk(String path) {
		super(path);
	}

	@Override
	public Map<String, Collection<? extends StatusListLowLevelEntry>> getObjsForAllTenantsWithGivenFilterForGivenAction(ConvertActions action, ReadFilter filter, boolean isAsm) throws StatusListException {
		// Keeps tenants sorted by name.
		final Map<String, Collection<? extends StatusListLowLevelEntry>> result = new TreeMap<>();
		for (Map.Entry<String, File> tenant : entriesFiles(action, isAsm).entrySet())
			result.put(tenant.getKey(), readNewest(tenant.getValue()).values().stream().filter(filter::filter).collect(Collectors.toList()));
		return result;
	}

	@Override
	public Map<String, Map<ConvertActions, ObjReadResult>> getEntriesForObj(String phyid, boolean isAsm) throws StatusListException {
		final Map<String, Map<ConvertActions, ObjReadResult>> result = new TreeMap<>();
		for (ConvertActions action : ConvertActions.values()) {
			for (Map.Entry<String, File> tenant : entriesFiles(action, isAsm).entrySet()) {
				// Phyids are stored upper-case, so a lower-case argument still matches.
				final StatusListLowLevelEntry entry = readNewest(tenant.getValue()).get(phyid.toUpperCase());
				// A tenant with no entry for the phyid under any action is left out of the result.
				if (entry != null)
					result.computeIfAbsent(tenant.getKey(), t -> new EnumMap<>(ConvertActions.class)).put(action, entry);
			}
		}
		return result;
	}
}
