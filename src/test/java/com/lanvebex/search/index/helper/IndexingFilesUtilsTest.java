/*
 * Tests two static helpers of IndexingFilesUtils: getPreferredLocation, which picks a location
 * from an ordered list given an ignore set, a key and a fixed key-to-location map, and
 * computePartFile, which renames a path with the main file's extension.
 */
package com.lanvebex.search.index.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import matrix.util.StringList;

import org.junit.Test;

public class IndexingFilesUtilsTest {

	/**
	 * Copies the varargs locations into a StringList, the type getPreferredLocation takes, keeping
	 * their order.
	 */
	private static String preferred(Set<String> ignored, String key, Map<String, String> preferred, String... locations) {
		final StringList sl = new StringList();
		sl.addAll(Arrays.asList(locations));
		return IndexingFilesUtils.getPreferredLocation(sl, ignored, key, preferred);
	}

	@Test
	public void preferredLocationTakesTheStaticEntryThenTheKeyThenTheLastLocation() {
		final Map<String, String> map = Collections.singletonMap("OLD", "US");
		assertEquals("US", preferred(Collections.emptySet(), "OLD", map, "EU", "US", "AS"));
		assertEquals("EU", preferred(Collections.emptySet(), "EU", map, "AS", "EU", "US"));
		// ignored entries are never chosen, by a match or as the fallback
		assertEquals("EU", preferred(Collections.singleton("US"), "OLD", map, "EU", "US"));
		assertEquals("AS", preferred(Collections.singleton("EU"), "EU", map, "EU", "AS"));
		// With no locations at all the result is the empty string, not null.
		assertEquals("", preferred(Collections.emptySet(), "EU", map));
	}

	@Test
	public void partFileTakesTheMainFileExtension() {
		// The directory part is dropped and the .tmp extension is replaced by the main file's; a
		// name without an extension gets none.
		assertEquals("part.CATPart", IndexingFilesUtils.computePartFile("a/b/part.tmp", "m.CATPart"));
		assertEquals("part", IndexingFilesUtils.computePartFile("a/b/part", "m.CATPart"));
		assertEquals("part.x", IndexingFilesUtils.computePartFile("part.tmp", "m.x"));
	}
}
