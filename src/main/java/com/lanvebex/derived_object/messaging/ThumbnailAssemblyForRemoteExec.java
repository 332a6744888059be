package com.lanvebex.derived_object.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the file server needs of the assemblies: for each assembly, by correlation id, the streams
 * of its occurrences as phyid, format and file name.
 */
public class ThumbnailAssemblyForRemoteExec implements Serializable {

	/**
	 * A HashMap keyed by correlation id, so of two assemblies with the same root only the last one
	 * is kept.
	 */
	public final Map<String, List<String[]>> occsByAssembly = new HashMap<>();

	public ThumbnailAssemblyForRemoteExec(List<IHasConvertActions.CompleteAssembly> assemblies) {
		for (IHasConvertActions.CompleteAssembly assembly : assemblies) {
			final List<String[]> occs = new ArrayList<>();
			for (IDerivedObjectTask.ThumbnailOccurrence occ : assembly.occs)
				occs.add(new String[] { occ.physicalid, occ.streamInfos.format, occ.streamInfos.filename });
			occsByAssembly.put(assembly.getCorrelationId(), occs);
		}
	}
}
