/*
 * Database helpers for the first indexing steps. They read the selects of many derived objects in
 * one call, group values in maps of lists, wrap a transaction and pick the location a file is read
 * from. doAGroupedSelectQuery keys each row by its physicalid select, so the select list passed to
 * it should contain physicalid. endTransaction closes what startTransaction opened: it commits, or
 * aborts and rethrows.
 */
package com.calnera.search.index.helper;

import com.lanvebex.derived_object.StreamDescriptorForThumbnails;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.search.index.helper.IndexingFilesUtils;
import com.calnera.search.index.config.Config;
import com.calnera.search.index.config.CrawlerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;

/**
 * Database helpers of the first steps.
 */
public class IndexingFilesActionXLUtils {

	public static final String constVault = "vplm";
	/**
	 * The business type of derived objects, in the vault named just above.
	 */
	public static final BusinessType constPLMDerivedType = new BusinessType("PLMDerivedObjRepresentation", constVault);

	public static final StringList selectPhyid = selects("physicalid");
	public static final StringList selectStreamDesc = selects("attribute[StreamDescriptors].value");
	public static final StringList selectCGRWMSOfLastOctree = selects("attribute[PLMDerivedObjRepresentation.V_CGRWMSOfLastOctree].value");
	/**
	 * Selects for the stream descriptor together with each file's store and location, and the Size
	 * variant adds the file size. Both lists start with physicalid, the key doAGroupedSelectQuery
	 * builds its map from.
	 */
	public static final StringList selectStreamDescStoreLocation = selects("physicalid", "attribute[StreamDescriptors].value", "format2.file.store", "format2.file.location");
	public static final StringList selectStreamDescStoreLocationSize = selects("physicalid", "attribute[StreamDescriptors].value", "format2.file.store", "format2.file.location", "format2.file.size");

	public static class NoCGRStreamDescException extends Exception {
		public NoCGRStreamDescException() {
			super("No usable CGR stream.");
		}
	}

	/**
	 * Builds a StringList in argument order, so each select constant keeps the order it is written
	 * in.
	 */
	private static StringList selects(String... selects) {
		final StringList sl = new StringList();
		Collections.addAll(sl, selects);
		return sl;
	}

	public static Context connectToTenant(String tenant) throws MatrixException {
		final Context ctx = new Context("");
		ctx.connect();
		return ctx;
	}

	/**
	 * One select for all the tasks, keyed by physicalid; a physicalid the database lacks is not in the map.
	 */
	public static Map<String, BusinessObjectWithSelect> doAGroupedSelectQuery(Context ctx, Collection<? extends IDerivedObjectTask> tasks, StringList selects) throws MatrixException {
		// distinct keeps one id per object when several tasks name the same physicalid, so the
		// database is asked for each object once.
		final String[] ids = tasks.stream().map(IDerivedObjectTask::getPhyid).distinct().toArray(String[]::new);
		final Map<String, BusinessObjectWithSelect> result = new HashMap<>();
		for (BusinessObjectWithSelect bows : BusinessObject.getSelectBusinessObjectData(ctx, ids, selects))
			result.put(bows.getSelectData("physicalid"), bows);
		return result;
	}

	public static <K, V> void putInListMap(Map<K, List<V>> map, K key, V value) {
		// The list is created on the first use of a key, so a key is never mapped to a missing
		// list.
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/**
	 * Removes the current element of it2 and, when its list is left empty, the current key of it1.
	 */
	public static <K> void removeFromListMap(Map<K, ? extends List<?>> map, K key, Iterator<K> it1, Iterator<?> it2) {
		// it1 must be on key in the map's key set and it2 on an element of map.get(key), and key
		// must be present. The element is removed first so the emptiness check sees the list after
		// removal.
		it2.remove();
		if (map.get(key).isEmpty())
			it1.remove();
	}

	public static void startTransaction(Context ctx) throws MatrixException {
		ctx.start(true);
	}

	public static void endTransaction(Context ctx, Logger logger) throws MatrixException {
		try {
			// A failed commit is aborted so the context is not left inside the transaction, and
			// the original exception still reaches the caller.
			ctx.commit();
		} catch (MatrixException e) {
			logger.error("Commit failed, aborting the transaction : ", e);
			ctx.abort();
			throw e;
		}
	}

	/**
	 * The 3D location the file is read from: the one CrawlerConfig prefers for the file's own
	 * location, else the file's location when it is a 3D location.
	 */
	public static String getPreferredLocation(Context ctx, BusinessObjectWithSelect bows, String file, String format, String store, Logger logger) {
		// The select path names the format and the file, for example
		// format2[generic].file[part.cgr].location.
		final String fileLocation = bows.getSelectData("format2[" + format + "].file[" + file + "].location");
		// The config page is read again on each call, three properties each time.
		final CrawlerConfig conf = (CrawlerConfig) Config.getInstance(ctx, Config.ConfigType.CrawlerConfig);
		final String location = IndexingFilesUtils.getPreferredLocation(conf.locations, conf.ignoredLocations, fileLocation, conf.preferredLocations);
		logger.debug("File {} of store {} at location {} is read from location {}.", file, store, fileLocation, location);
		return location;
	}

	public static String[] getConstructorArgsForRemoteExec(Context ctx, String store, String location, CrawlerConfig conf) {
		return new String[] { store, location };
	}

	public static StreamDescriptorForThumbnails getStreamDesc(String cgrwms, String format) {
		// The file name is left empty, so toAttributeValue writes no file pair for this
		// descriptor.
		return new StreamDescriptorForThumbnails(format, "", cgrwms);
	}
}
