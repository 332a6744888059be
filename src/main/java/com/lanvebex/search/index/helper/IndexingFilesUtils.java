package com.lanvebex.search.index.helper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import matrix.util.StringList;

public class IndexingFilesUtils {
	
	/**
	 * convenience method, looks for three d preferred location
	 * @param sl all three d repositories
	 * @param ignorenames locations to skip
	 * @param mapKey key looked up in staticPreferredLocations, also matched directly against the locations
	 * @param staticPreferredLocations static entries
	 * @return the preferred location, else the last location looked at that is not ignored, else an empty string
	 */
    public static final String getPreferredLocation(final StringList sl, final Set<String> ignorenames, final String mapKey,
    		final Map<String, String> staticPreferredLocations) {
    	String match = "";
    	
		// looking for first match
		for (final Iterator<String> i = sl.iterator(); i.hasNext();) {
			final String location = i.next();
			// The map lookup is repeated for each location; a missing mapKey yields null, which
			// equals no location, so this loop then finds nothing.
			if (!ignorenames.contains(location) && location.equals(staticPreferredLocations.get(mapKey))) {
				return location;
			}
		}
		// no full match found, looking for unit match if any
		for (final Iterator<String> i = sl.iterator(); i.hasNext();) {
			final String location = i.next();
			if (!ignorenames.contains(location) && location.equals(mapKey))
			{
				return location;
			}
			// Every non-matching location that is not ignored overwrites match, so the fallback is
			// the last usable element of sl; with none, "" is returned.
			if (!ignorenames.contains(location))
				match = location;
		}

    	return match;
	}
	
	
	/**
	 * Example: storagePath "a/b/part.tmp" with mainFileName "m.CATPart" gives "part.CATPart";
	 * "a/b/part" gives "part".
	 */
	public static final String computePartFile(final String storagePath, final String mainFileName) {
			int startIndex = storagePath.lastIndexOf('/');
			if (startIndex == -1)  /* local fs path without any slash */
				startIndex = 0;
			String partFile = storagePath.substring(startIndex);
			/*
			here, the "." is considered to start the extension,
			so if "." is included in the part file, it gets the main file's extension
			*/
			if (partFile.indexOf('.') != -1) {
				// A mainFileName without '.' has no extension to give.
				final String ext = mainFileName.lastIndexOf('.') == -1 ? "" : mainFileName.substring(mainFileName.lastIndexOf('.'));
				partFile = partFile.substring(0, partFile.indexOf('.')) + ext;
			}
			

			// substring(lastIndexOf('/')) keeps the slash itself; it is dropped here, after the
			// extension swap.
			if (partFile.startsWith("/"))
				partFile = partFile.substring(1);

			return partFile;
	}

}
