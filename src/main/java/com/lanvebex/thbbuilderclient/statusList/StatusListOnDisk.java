package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The status list on disk: under its root, one folder per tenant, action and kind, named
 * statuslist.TENANT_ACTION_REP or statuslist.TENANT_ACTION_ASM, holding a file "tenantfile" that
 * names the tenant and the entries appended to the file "0". The newest entry of a phyid wins.
 */
public class StatusListOnDisk {

	/**
	 * Folder names start with this prefix; entriesFiles and compact only look at folders that
	 * carry it.
	 */
	public static final String PREFIX = "statuslist.";
	public static final String TENANT_FILE = "tenantfile";
	public static final String ENTRIES_FILE = "0";

	protected final File root;

	public StatusListOnDisk(String path) {
		root = new File(path);
	}

	/**
	 * For example, action TWODTHB of an assembly gives "_TWODTHB_ASM", so tenant T1 gets the
	 * folder statuslist.T1_TWODTHB_ASM.
	 */
	private static String suffix(ConvertActions action, boolean isAsm) {
		return "_" + action + (isAsm ? "_ASM" : "_REP");
	}

	/**
	 * The entries files of the given action and kind, by tenant.
	 */
	protected Map<String, File> entriesFiles(ConvertActions action, boolean isAsm) throws StatusListException {
		// Keyed by the tenant read from each folder's tenant file, not parsed from the folder
		// name; tenants come out sorted.
		final Map<String, File> result = new TreeMap<>();
		// listFiles returns null when root is missing or not a directory, which gives an empty
		// result.
		final File[] folders = root.listFiles(f -> f.isDirectory() && f.getName().startsWith(PREFIX) && f.getName().endsWith(suffix(action, isAsm)));
		if (folders != null) {
			for (File folder : folders) {
				try {
					// A single folder whose tenant file cannot be read makes the whole read fail.
					result.put(Files.readString(new File(folder, TENANT_FILE).toPath(), StandardCharsets.UTF_8).trim(), new File(folder, ENTRIES_FILE));
				} catch (IOException e) {
					throw new StatusListException("Cannot read the tenant of " + folder, e);
				}
			}
		}
		return result;
	}

	/**
	 * The newest entry of each phyid of an entries file, by phyid.
	 */
	protected static Map<String, StatusListLowLevelEntry> readNewest(File entriesFile) throws StatusListException {
		final Map<String, StatusListLowLevelEntry> result = new LinkedHashMap<>();
		if (!entriesFile.isFile())
			return result;
		try {
			final byte[] bytes = Files.readAllBytes(entriesFile.toPath());
			// A trailing partial entry shorter than ENTRY_SIZE is not read; for example, 60 bytes
			// give 2 entries with 8 bytes left over.
			for (int i = 0; i + UglyBinaryStuff.ENTRY_SIZE <= bytes.length; i += UglyBinaryStuff.ENTRY_SIZE) {
				final StatusListLowLevelEntry entry = UglyBinaryStuff.decodeInternal(bytes, i);
				// Removing first moves the phyid to the end, since put on an existing key keeps
				// its old position; the map is then ordered by each phyid's newest entry.
				result.remove(entry.phyid);
				result.put(entry.phyid, entry);
			}
		} catch (IOException e) {
			throw new StatusListException("Cannot read " + entriesFile, e);
		}
		return result;
	}

	/**
	 * Appends an entry for the phyid, now. A null status keeps the phyid's last one; the tries are
	 * the last entry's plus addedTries.
	 */
	protected void write(String tenant, ConvertActions action, boolean isAsm, String phyid, ThumbnailRepStatus status, int addedTries) throws StatusListException {
		// Locks on the class, not the instance, so writes and compact in the same JVM never
		// interleave, whichever instance they use.
		synchronized (StatusListOnDisk.class) {
			final File folder = new File(root, PREFIX + tenant + suffix(action, isAsm));
			final File entriesFile = new File(folder, ENTRIES_FILE);
			try {
				// The tenant file is written only when the folder is created, so it keeps the
				// tenant that created the folder.
				if (!folder.isDirectory()) {
					Files.createDirectories(folder.toPath());
					Files.writeString(new File(folder, TENANT_FILE).toPath(), tenant, StandardCharsets.UTF_8);
				}
				// Phyids are stored upper case, as decoding yields them, so the key is upper-cased
				// to find the last entry.
				final StatusListLowLevelEntry last = readNewest(entriesFile).get(phyid.toUpperCase());
				// Tries add up: a last entry with 2 tries and addedTries 1 give 3.
				final StatusListLowLevelEntry entry = new StatusListLowLevelEntry(phyid.toUpperCase(), Instant.now().getEpochSecond(),
						status != null ? status : last.status, (last == null ? 0 : last.getNtssAsInt()) + addedTries);
				// The entries file is created on the first append; existing entries are never
				// rewritten here.
				Files.write(entriesFile.toPath(), UglyBinaryStuff.encode(entry), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				throw new StatusListException("Cannot write to " + entriesFile, e);
			}
		}
	}

	public static class StatusListLowLevelEntry implements IStatusListReadFromDisk.ObjReadResult {
		public final String phyid;
		/** epoch seconds */
		public final long timestamp;
		public final ThumbnailRepStatus status;
		/**
		 * Stored on disk as one byte, so values above 255 are written as 255.
		 */
		private final int tries;

		public StatusListLowLevelEntry(String phyid, long timestamp, ThumbnailRepStatus status, int tries) {
			this.phyid = phyid;
			this.timestamp = timestamp;
			this.status = status;
			this.tries = tries;
		}

		/**
		 * The number of tries so far.
		 */
		public int getNtssAsInt() {
			return tries;
		}

		@Override
		public String toString() {
			return phyid + " " + status + " at " + Instant.ofEpochSecond(timestamp) + ", tries " + tries;
		}
	}
}
