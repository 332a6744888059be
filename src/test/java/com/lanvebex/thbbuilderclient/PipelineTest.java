/*
 * Runs the whole conversion service in-process for end-to-end tests. Before each test it seeds a
 * fresh database file and status list folder, builds the queue load balancer manager and the reps
 * and assemblies queue readers on daemon threads, and then sends messages through the broker.
 * Results are checked by polling the status list in sl until an entry leaves IN_WORK, and by
 * reading the derived object's stream descriptors or the database file itself. The writer of the
 * service and the readers of the test share the folder sl, and every message uses tenant T1.
 */
package com.lanvebex.thbbuilderclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.TestSeed;
import com.lanvebex.bbdenv.BBD;
import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.IHasConvertActions;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.runnablesteps.RemoteExecAction;
import com.lanvebex.thbbuilderclient.statusList.StatusListOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListWriteOnDisk;
import com.calnera.search.index.helper.IndexingFilesActionXLUtils;
import com.calnera.search.index.helper.ThreedQueueConfUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.JPO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service as ConnectedMain joins it, on the embedded broker and the seeded database stand-in.
 */
public class PipelineTest {

	/**
	 * Rep physicalids; NOT_IN_DB names no object of the seeded database, so its tasks end in
	 * E_KO_PHYID_NOT_IN_DB.
	 */
	private static final String REP1 = "0A000000000000000000000000000001", REP3 = "0A000000000000000000000000000003", NOT_IN_DB = "0A0000000000000000000000000000FF";
	/**
	 * Occurrence physicalids; both assemblies of the last test contain OCC1, and only the one that
	 * also contains BIG ends E_KO_ASSEMBLY_TOO_BIG.
	 */
	private static final String OCC1 = "0B000000000000000000000000000001", OCC2 = "0B000000000000000000000000000002", BIG = "0B000000000000000000000000000003";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File db;
	private String sl;
	private Context ctx;

	@Before
	public void startTheService() throws Exception {
		// seed writes the database file under the temporary root and returns it, so tests can read
		// and rewrite it directly.
		db = TestSeed.seed(tmp.getRoot());
		sl = tmp.newFolder("statuslist").getPath();
		// One writer shared by the manager and both queue clients, so every status update lands in
		// sl, where awaitFinal reads.
		final StatusListWriteOnDisk writer = new StatusListWriteOnDisk(sl);
		final BBD.Env env = new BBD.Env(true, sl, "", "u", "p", Optional.of(tmp.getRoot().getPath()));
		ctx = ThreedQueueConfUtils.connect(env);
		final QueueLoadBalancerManager qlbManager = new QueueLoadBalancerManager(env, writer);
		// Both pools of the manager run on their own threads; the two readers hand each received
		// message to the local-steps pool.
		daemon(qlbManager.forLocalSteps);
		daemon(qlbManager.forRemoteSteps);
		daemon(new QueueReadingRunnable.ForReps(IClient.Factory.buildRepsMessagingClient(ThreedQueueConfUtils.ForMessaging.getMessagingConfForReps(ctx), writer), qlbManager.forLocalSteps));
		daemon(new QueueReadingRunnable.ForAssemblies(IClient.Factory.buildAssembliesMessagingClient(ThreedQueueConfUtils.ForMessaging.getMessagingConfForAssemblies(ctx), writer), qlbManager.forLocalSteps));
	}

	/**
	 * The test never stops these loops, and daemon threads don't keep the JVM from exiting after
	 * the tests.
	 */
	private static void daemon(Runnable r) {
		final Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Polls every 100 ms, up to 300 times (about 30 s), for tenant T1's newest entry for the phyid
	 * and action, and returns the first status other than IN_WORK, or null on time-out, which then
	 * fails the caller's assertEquals.
	 */
	private ThumbnailRepStatus awaitFinal(String phyid, ConvertActions action, boolean isAsm) throws Exception {
		for (int i = 0; i < 300; i++) {
			// A tenant not yet written gives an empty map, so a missing entry reads as null
			// instead of throwing.
			final StatusListOnDisk.StatusListLowLevelEntry e = (StatusListOnDisk.StatusListLowLevelEntry) new StatusListReadFromDisk(sl)
					.getEntriesForObj(phyid, isAsm).getOrDefault("T1", Collections.emptyMap()).get(action);
			if (e != null && e.status != ThumbnailRepStatus.IN_WORK)
				return e.status;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * The stream descriptors of the phyid's derived object, once the last step wrote as many as expected.
	 */
	private Set<String> streamDescriptors(String phyid, int expected) throws Exception {
		Set<String> sds = Collections.emptySet();
		// Sleeps in the update clause, so it waits 100 ms after each try, up to 100 tries, until
		// at least expected descriptors are found; a derived object that never appears leaves the
		// empty set.
		for (int i = 0; i < 100 && sds.size() < expected; i++, Thread.sleep(100)) {
			final BusinessObject derived = new BusinessObject("PLMDerivedObjRepresentation", phyid, "", IndexingFilesActionXLUtils.constVault);
			if (derived.exists(ctx))
				sds = new HashSet<>(Arrays.asList(derived.select(ctx, IndexingFilesActionXLUtils.selectStreamDesc).getSelectData("attribute[StreamDescriptors].value").split(";")));
		}
		return sds;
	}

	@Test
	public void repsEndConvertedOrKoAndAreNotConvertedTwice() throws Exception {
		final EnumSet<ConvertActions> both = EnumSet.of(ConvertActions.OCTREE, ConvertActions.TWODTHB);
		try (ISender.ForReps sender = ISender.Factory.buildRepsMessagingSender(ThreedQueueConfUtils.ForMessaging.getMessagingConfForReps(ctx))) {
			// One message with three reps for T1: one that converts, one whose stream descriptor
			// is unsuitable for an octree, and one absent from the database.
			sender.sendMessageToRepQueue(new MessageWrapper.ForReps(Arrays.asList(new IDerivedObjectTask.Rep(REP1, both),
					new IDerivedObjectTask.Rep(REP3, both), new IDerivedObjectTask.Rep(NOT_IN_DB, both)), "T1"));
			assertEquals(ThumbnailRepStatus.XCV_OK, awaitFinal(REP1, ConvertActions.OCTREE, false));
			assertEquals(ThumbnailRepStatus.XCV_OK, awaitFinal(REP1, ConvertActions.TWODTHB, false));
			assertEquals(ThumbnailRepStatus.E_KO_UNSUITABLE_STREAMDESC, awaitFinal(REP3, ConvertActions.OCTREE, false));
			assertEquals(ThumbnailRepStatus.E_KO_PHYID_NOT_IN_DB, awaitFinal(NOT_IN_DB, ConvertActions.TWODTHB, false));
			// REP1 gets one descriptor per action, each with wms=1001.
			assertEquals(new HashSet<>(Arrays.asList("format=octree,wms=1001", "format=thumbnail,wms=1001")), streamDescriptors(REP1, 2));
			String converted = Files.readString(db.toPath());
			// Waits for the database file to record WMS 1001 for the last octree, so the save
			// after the conversion is on disk before it is checked.
			for (int i = 0; i < 100 && !converted.contains("V_CGRWMSOfLastOctree].value = 1001"); i++, Thread.sleep(100))
				converted = Files.readString(db.toPath());
			assertTrue(converted.contains(".octree].store = STORE_EU"));

			// the second time, the derived object is up to date: it is not converted again, so its octree file taken out here stays out
			converted = converted.replaceAll("format2\\[octree\\]\\.file\\[[^]]*\\]\\.store = STORE_EU\n", "");
			Files.writeString(db.toPath(), converted);
			db.setLastModified(db.lastModified() + 1000); // the stand-in reloads a file whose time changed; a write within the last save's clock tick keeps it
			// Tenant T1's octree status file, whose length is taken before the second send.
			final File octrees = new File(sl, "statuslist.T1_OCTREE_REP/0");
			final long written = octrees.length();
			sender.sendMessageToRepQueue(new MessageWrapper.ForReps(Arrays.asList(new IDerivedObjectTask.Rep(REP1, both)), "T1"));
			// Waits until the file has grown by 2 * 26 bytes, so awaitFinal then reads the second
			// run's entry instead of the first run's XCV_OK.
			for (int i = 0; i < 100 && octrees.length() < written + 2 * 26; i++)
				Thread.sleep(100);
			assertEquals(ThumbnailRepStatus.XCV_OK, awaitFinal(REP1, ConvertActions.OCTREE, false));
			// The extra half second leaves time for a late database save before the file is
			// compared.
			Thread.sleep(500);
			assertEquals(converted, Files.readString(db.toPath()));
		}
	}

	@Test
	public void aRefusedCheckinQueuesNoStreamDescriptorUpdate() throws Exception {
		// Drives RemoteExecAction directly, without the queues, so the checkin's outcome can be
		// checked alone.
		final IDerivedObjectTask.Rep rep = new IDerivedObjectTask.Rep(REP1, EnumSet.of(ConvertActions.TWODTHB));
		final MessageWrapper.ForReps msg = new MessageWrapper.ForReps(Arrays.asList(rep), "T1");
		final IHasConvertActions.CompleteRep complete = new IHasConvertActions.CompleteRep(new IHasConvertActions.CompleteRep.StreamInfos("CGR", "rep1.cgr", "1001"), rep, msg.id);
		// packArgsRemote yields two strings; they go at positions 5 and 6, after the tenant T1 and
		// the message id.
		final String[] packed = JPO.packArgsRemote(new Object[] { Collections.singletonMap(REP1, rep.fcsParams) });
		final String[] args = { "", "", "", "T1", msg.id, packed[0], packed[1] };
		// the upload names a derived object that the database lacks, so the checkin fails
		final List<BusinessObjectProxy> bops = new ArrayList<>(Arrays.asList(new BusinessObjectProxy(NOT_IN_DB, "thumbnail", "f", "f", false, false)));
		// The call returns a result instead of throwing; the refused checkin shows only in that
		// result and in the status list.
		final StepCallableWrapper.StepResult result = new RemoteExecAction(ctx, msg, new StoreLocation("STORE_EU", "LOC_EU"), bops, args, Arrays.asList(complete), new StatusListWriteOnDisk(sl)).call();
		// No further step, such as the stream descriptor update, follows the refused checkin.
		assertTrue(result.isNothingToDoNext());
		assertEquals(ThumbnailRepStatus.E_KO_FCS_DOWN, awaitFinal(REP1, ConvertActions.TWODTHB, false));
	}

	@Test
	public void theBuiltInEnvTakesItsPasswordFromTheEnvironment() throws Exception {
		// With no arguments parseArgs builds its built-in environment; an unset
		// USER_AGENT_PASSWORD counts as the empty string.
		assertEquals(Objects.toString(System.getenv("USER_AGENT_PASSWORD"), ""), ConnectedMain.parseArgs(new String[0], false).getClearPwd());
	}

	@Test
	public void assembliesEndConvertedUnderTheirRootOrTooBig() throws Exception {
		final FCSParams thumbnail = new FCSParams(FCSParams.ConversionType.CGR, EnumSet.of(ConvertActions.TWODTHB));
		final String root = "0C000000000000000000000000000001", bigRoot = "0C000000000000000000000000000002";
		try (ISender.ForAssemblies sender = ISender.Factory.buildAssembliesMessagingSender(ThreedQueueConfUtils.ForMessaging.getMessagingConfForAssemblies(ctx))) {
			// Both assemblies share OCC1 and differ only in the second occurrence, OCC2 or BIG.
			sender.sendMessageToAssemblyQueue(new MessageWrapper.ForAssemblies(Arrays.asList(
					new IDerivedObjectTask.ThumbnailAssembly(root, Arrays.asList(new IDerivedObjectTask.ThumbnailOccurrence(OCC1), new IDerivedObjectTask.ThumbnailOccurrence(OCC2)), thumbnail),
					new IDerivedObjectTask.ThumbnailAssembly(bigRoot, Arrays.asList(new IDerivedObjectTask.ThumbnailOccurrence(OCC1), new IDerivedObjectTask.ThumbnailOccurrence(BIG)), thumbnail)), "T1"));
		}
		// The sender is already closed here; assembly statuses are read with isAsm true, keyed by
		// the root phyid.
		assertEquals(ThumbnailRepStatus.XCV_OK, awaitFinal(root, ConvertActions.TWODTHB, true));
		assertEquals(ThumbnailRepStatus.E_KO_ASSEMBLY_TOO_BIG, awaitFinal(bigRoot, ConvertActions.TWODTHB, true));
		// Only the shape of the descriptor is checked; the wms may be any number.
		assertTrue(streamDescriptors(root, 1).iterator().next().matches("format=thumbnail,wms=\\d+"));
	}
}
