/*
 * Adds maintenance to the on-disk status list. compact rewrites every entries file with only the
 * newest entry of each phyid. retryReps and retryAsms rebuild tasks from entries, send them as one
 * message to the rep or assembly queue, then append one added try per entry and action. Tries are
 * counted only after the send returned, so a failed send leaves them unchanged. compact and write
 * both lock StatusListOnDisk.class, so within one JVM a compaction never interleaves with an
 * append.
 */
package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.jms.JMSException;
import javax.naming.NamingException;

/**
 * Compaction, and resending of entries through the messaging queues, each resend counting one try.
 */
public class StatusListOnDiskManage extends StatusListOnDisk {

	/** Assemblies only get 2D thumbnails. */
	private static final Set<ConvertActions> ASM_ACTIONS = Collections.singleton(ConvertActions.TWODTHB);

	public StatusListOnDiskManage(String path) {
		super(path);
	}

	/**
	 * Rewrites every entries file with only the newest entry of each phyid.
	 */
	public void compact() throws StatusListException {
		// Listing happens before taking the lock, so a folder created meanwhile is skipped until
		// the next compaction; folders of every tenant, action and kind match.
		final File[] folders = root.listFiles(f -> f.isDirectory() && f.getName().startsWith(PREFIX));
		if (folders == null)
			return;
		synchronized (StatusListOnDisk.class) {
			for (File folder : folders) {
				final File entriesFile = new File(folder, ENTRIES_FILE);
				// Entries go to a side file first and then replace the original in one atomic
				// move, so a reader sees either the old file or the compacted one.
				final File compacted = new File(folder, ENTRIES_FILE + ".compact");
				try {
					try (OutputStream out = Files.newOutputStream(compacted.toPath())) {
						// readNewest orders phyids by their latest entry, e.g. entries A, B, A
						// compact to B, A.
						for (StatusListLowLevelEntry entry : readNewest(entriesFile).values())
							out.write(UglyBinaryStuff.encode(entry));
					}
					// If the file system cannot move atomically this throws, and the loop stops
					// there; folders already handled stay compacted.
					Files.move(compacted.toPath(), entriesFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (IOException e) {
					throw new StatusListException("Cannot compact " + entriesFile, e);
				}
			}
		}
	}

	public void retryReps(Collection<? extends StatusListLowLevelEntry> entries, String tenant, Set<ConvertActions> actions, MessagingConf.ForReps conf) throws StatusListException {
		// An empty collection sends no message and counts no tries.
		if (entries.isEmpty())
			return;
		final List<IDerivedObjectTask.Rep> reps = new ArrayList<>();
		// Every rep gets the whole actions set, whatever action its entry was read from.
		for (StatusListLowLevelEntry entry : entries)
			reps.add(new IDerivedObjectTask.Rep(entry.phyid, actions));
		try (ISender.ForReps sender = ISender.Factory.buildRepsMessagingSender(conf)) {
			sender.sendMessageToRepQueue(new MessageWrapper.ForReps(reps, tenant));
		} catch (JMSException | NamingException | ISender.SenderException e) {
			throw new StatusListException("Cannot resend the reps of tenant " + tenant, e);
		}
		// Reached only after the send succeeded; the sender is already closed by then.
		countTries(entries, tenant, actions, false);
	}

	/**
	 * The status list keeps no occurrences: each assembly is resent with its root alone.
	 */
	public void retryAsms(Collection<? extends StatusListLowLevelEntry> entries, String tenant, MessagingConf.ForAssemblies conf) throws StatusListException {
		if (entries.isEmpty())
			return;
		final List<IDerivedObjectTask.ThumbnailAssembly> assemblies = new ArrayList<>();
		for (StatusListLowLevelEntry entry : entries)
			assemblies.add(new IDerivedObjectTask.ThumbnailAssembly(entry.phyid, new ArrayList<>(), new FCSParams(FCSParams.ConversionType.CGR, ASM_ACTIONS)));
		try (ISender.ForAssemblies sender = ISender.Factory.buildAssembliesMessagingSender(conf)) {
			sender.sendMessageToAssemblyQueue(new MessageWrapper.ForAssemblies(assemblies, tenant));
		} catch (JMSException | NamingException | ISender.SenderException e) {
			throw new StatusListException("Cannot resend the assemblies of tenant " + tenant, e);
		}
		countTries(entries, tenant, ASM_ACTIONS, true);
	}

	/**
	 * Writes a null status with one added try, so each entry keeps its last status and e.g. 2
	 * tries become 3; each write rereads the whole entries file.
	 */
	private void countTries(Collection<? extends StatusListLowLevelEntry> entries, String tenant, Set<ConvertActions> actions, boolean isAsm) throws StatusListException {
		for (StatusListLowLevelEntry entry : entries)
			for (ConvertActions action : actions)
				write(tenant, action, isAsm, entry.phyid, null, 1);
	}
}
