package com.lanvebex.search.index.processor;

import com.lanvebex.derived_object.StreamDescriptorForThumbnails;
import com.lanvebex.search.indexing.FileDesc;

public class StructureFormat {

	public static final String CGR_FORMAT = "CGR";

	/**
	 * The first CGR stream with a file name in the StreamDescriptors value, or null if there is none.
	 */
	public static FileDesc getCgrFileDesc(String physicalid, String streamDescriptors) {
		for (StreamDescriptorForThumbnails sd : StreamDescriptorForThumbnails.fromAttributeValue(streamDescriptors)) {
			// The format matches regardless of case, so "cgr" also matches. Streams with an empty
			// name are skipped, and the first match in the attribute's order wins.
			if (CGR_FORMAT.equalsIgnoreCase(sd.format) && !sd.name.isEmpty())
				return new FileDesc(sd.format, sd.name, sd.watermarkstamp);
		}
		return null;
	}
}
