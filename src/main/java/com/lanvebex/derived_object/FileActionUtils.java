package com.lanvebex.derived_object;

import java.util.Map;

/**
 * Names of the files uploaded to a derived object, and its id in the remote exec parameter map.
 */
public class FileActionUtils {

	public static final String PLMDERIVEDOBJ_KEY_PREFIX = "PLMDerivedObj.";

	public static String computeUploadDerivedObjFileName(String derivedObjPhyid, String format) {
		// Example: derived object p1 and format jpg give the file name p1.jpg and the upload path
		// jpg/p1.jpg.
		return derivedObjPhyid + "." + format;
	}

	public static String computeUploadDerivedObjFilePath(String derivedObjPhyid, String format) {
		return format + "/" + computeUploadDerivedObjFileName(derivedObjPhyid, format);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void putPLMDerivedObjIdInMap(Map map, String phyid, String derivedObjPhyid) {
		// The key carries the task's phyid, so one map can hold the derived objects of several
		// tasks.
		map.put(PLMDERIVEDOBJ_KEY_PREFIX + phyid, derivedObjPhyid);
	}
}
