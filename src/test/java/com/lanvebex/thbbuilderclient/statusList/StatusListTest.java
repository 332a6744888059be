/*
 * Tests the on-disk status list through its writer, its reader, the SLOnDiskReporting command
 * line, compaction and the cron retry. Before each test the writer records three updates in a
 * temporary folder: for tenant T1, P1 is set to IN_WORK for every action and then to a final
 * status for OCTREE and TWODTHB; for tenant T2, P2's octree is refused. Reports run through main
 * with System.out captured, so their exact text can be asserted.
 */
package com.lanvebex.thbbuilderclient.statusList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.TestSeed;
import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;
import com.lanvebex.thbbuilderclient.statusList.cloudops.RetryForCron;
import com.lanvebex.thbbuilderclient.statusList.cloudops.SLOnDiskReporting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatusListTest {

	/**
	 * P2 is in lower case; the report by status prints it upper-cased.
	 */
	private static final String P1 = "0A000000000000000000000000000001", P2 = "0a000000000000000000000000000002";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String sl;
	private StatusListWriteOnDisk writer;

	@Before
	public void writeAsTheServiceDoes() throws Exception {
		sl = tmp.getRoot().getPath();
		writer = new StatusListWriteOnDisk(sl);
		// Every action goes IN_WORK first, so P1's OCTREE and TWODTHB files each end with two
		// entries.
		writer.update(P1, AnswerMessageWrapper.getAndFillStatusMapForActions(ThumbnailRepStatus.IN_WORK, EnumSet.allOf(ConvertActions.class)), "T1", false);
		writer.update(new AnswerMessageWrapper("m1", Collections.singletonMap(P1, Map.of(ConvertActions.OCTREE, ThumbnailRepStatus.XCV_OK,
				ConvertActions.TWODTHB, ThumbnailRepStatus.E_KO_FCS_DOWN))), "T1", false);
		writer.update(P2, ConvertActions.OCTREE, ThumbnailRepStatus.E_KO_PHYID_NOT_IN_DB, "T2", false);
	}

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, even if main
	 * throws; the output is decoded as UTF-8, the charset it was written with.
	 */
	private static String run(String... args) throws Exception {
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			SLOnDiskReporting.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void reportsShowTheNewestStatusOfEachPhyid() throws Exception {
		// Mode 0 summarizes counts by action and status, counting only each phyid's newest entry,
		// so P1's earlier IN_WORK doesn't appear.
		final String summary = run(sl, "0", "false");
		assertTrue(summary, summary.contains("For action : OCTREE\n\t\tFor status : XCV_OK, found : 1\n\t\tFor status : E_KO_PHYID_NOT_IN_DB, found : 1\n"));
		assertTrue(summary, summary.contains("For action : TWODTHB\n\t\tFor status : E_KO_FCS_DOWN, found : 1\n"));
		assertFalse(summary, summary.contains("IN_WORK"));
		// Mode 1 lists the phyids with the given status, grouped by tenant.
		assertTrue(run(sl, "1", "E_KO_PHYID_NOT_IN_DB", "false").contains("For tenant : T2\n\t\t\t" + P2.toUpperCase() + " E_KO_PHYID_NOT_IN_DB"));
		// Mode 2 reports one phyid's status per tenant and action.
		final String phyid = run(sl, "2", P1, "false");
		assertTrue(phyid, phyid.contains("For tenant T1 : \n\t\tFor action OCTREE : " + P1 + " XCV_OK"));
		assertTrue(run(sl, "2", P1, "true").endsWith(" :  ----------------\n"));
	}

	@Test
	public void decodingAFileListsItsEntriesInOrder() throws Exception {
		// Mode 4 dumps every file under the folder; mode 3 decodes one file.
		final String dump = run(sl, "4", sl);
		final String octree = run("3", sl + "/statuslist.T1_OCTREE_REP/0");
		// Entries come oldest first: P1 IN_WORK, then XCV_OK, each with 0 tries.
		assertTrue(octree, octree.matches("(?s).*/0\n" + P1 + " IN_WORK at .*, tries 0\n" + P1 + " XCV_OK at .*, tries 0\n"));
		assertTrue(dump.contains(octree.substring(octree.indexOf('\n') + 1)));
		assertFalse(dump.contains("tenantfile"));
	}

	@Test
	public void compactKeepsTheNewestEntryOfEachPhyid() throws Exception {
		final File file = new File(sl, "statuslist.T1_TWODTHB_REP/0");
		final String before = run(sl, "0", "false");
		// Two entries before, IN_WORK and E_KO_FCS_DOWN; compaction keeps only the newest, halving
		// the file, and the summary, which already counts only newest entries, is unchanged.
		assertEquals(2 * UglyBinaryStuff.ENTRY_SIZE, file.length());
		new StatusListOnDiskManage(sl).compact();
		assertEquals(UglyBinaryStuff.ENTRY_SIZE, file.length());
		assertEquals(before, run(sl, "0", "false"));
	}

	/**
	 * An entry for P1 stamped ageSeconds before now, in epoch seconds, with the given try count.
	 */
	private static StatusListOnDisk.StatusListLowLevelEntry entry(ThumbnailRepStatus status, long ageSeconds, int tries) {
		return new StatusListOnDisk.StatusListLowLevelEntry(P1, Instant.now().getEpochSecond() - ageSeconds, status, tries);
	}

	@Test
	public void retryFilterTakesAutoRetriedStatusesUnderFourTriesAndStuckWork() {
		final RetryForCron.RetryReadFilter filter = new RetryForCron.RetryReadFilter();
		// E_KO_FCS_DOWN at 3 tries is retried; E_KO_DB_CALL_FAILED at 4 is not, so the try limit
		// is below four; E_KO_PHYID_NOT_IN_DB and an old XCV_OK are not retried.
		assertTrue(filter.filter(entry(ThumbnailRepStatus.E_KO_FCS_DOWN, 0, 3)));
		assertFalse(filter.filter(entry(ThumbnailRepStatus.E_KO_DB_CALL_FAILED, 0, 4)));
		assertFalse(filter.filter(entry(ThumbnailRepStatus.E_KO_PHYID_NOT_IN_DB, 0, 0)));
		assertFalse(filter.filter(entry(ThumbnailRepStatus.XCV_OK, 99999, 0)));
		// IN_WORK is taken, whatever its tries, once it is 10860 s (three hours and a minute) old;
		// at one hour old it is not.
		assertTrue(filter.filter(entry(ThumbnailRepStatus.IN_WORK, 3 * 3600 + 60, 9)));
		assertFalse(filter.filter(entry(ThumbnailRepStatus.IN_WORK, 3600, 0)));
	}

	@Test
	public void retryResendsWhatTheFilterSelectsAndCountsTheTry() throws Exception {
		// Retries go to the queue test.retry on the test broker, where the client below receives
		// them.
		final MessagingConf.ForReps conf = new MessagingConf.ForReps(TestSeed.BROKER, "test.retry");
		final StatusListReadFromDisk reader = new StatusListReadFromDisk(sl);
		// For each tenant, the TWODTHB entries the retry filter keeps; only T1's P1, at
		// E_KO_FCS_DOWN with 0 tries, qualifies.
		final Collection<? extends StatusListOnDisk.StatusListLowLevelEntry> selected = reader
				.getObjsForAllTenantsWithGivenFilterForGivenAction(ConvertActions.TWODTHB, new RetryForCron.RetryReadFilter(), false).get("T1");
		assertEquals(1, selected.size());
		// The client's status writer uses another folder, so anything it records leaves sl as
		// retryReps left it.
		try (IClient.ForReps client = IClient.Factory.buildRepsMessagingClient(conf, new StatusListWriteOnDisk(tmp.newFolder("other").getPath()))) {
			// Resends the selected phyids for TWODTHB only.
			new StatusListOnDiskManage(sl).retryReps(selected, "T1", EnumSet.of(ConvertActions.TWODTHB), conf);
			final MessageWrapper.ForReps resent = client.receiveFromRepQueue();
			assertEquals(P1, resent.reps.get(0).physicalid);
			assertEquals(EnumSet.of(ConvertActions.TWODTHB), resent.reps.get(0).fcsParams.actions);
		}
		// After the retry the status is still E_KO_FCS_DOWN, but the try count went from 0 to 1.
		final StatusListOnDisk.StatusListLowLevelEntry after = (StatusListOnDisk.StatusListLowLevelEntry) reader.getEntriesForObj(P1, false).get("T1").get(ConvertActions.TWODTHB);
		assertEquals(ThumbnailRepStatus.E_KO_FCS_DOWN, after.status);
		assertEquals(1, after.getNtssAsInt());
	}
}
