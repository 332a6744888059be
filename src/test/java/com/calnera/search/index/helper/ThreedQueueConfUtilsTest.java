/*
 * Tests ThreedQueueConfUtils two ways. The first runs ForTasklist as separate Java processes on a
 * seeded database file and checks that a URL written by one run is read by a later one, and that a
 * run without arguments prints its usage. The second dispatches one rep message before and after
 * storing a task-list URL, checking that it reaches the task list only once the URL is set and
 * that the status list then holds IN_WORK for its action.
 */
package com.calnera.search.index.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvebex.TestSeed;
import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.statusList.StatusListOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListWriteOnDisk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.EnumSet;

import com.sun.net.httpserver.HttpServer;

import matrix.db.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

import tasklistservlet.TaskListServlet;

public class ThreedQueueConfUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String forTasklist(File db, String... args) throws Exception {
		// Five fixed slots: the java binary, the database file property, -cp, the class path and
		// the main class; the arguments follow.
		final String[] cmd = new String[5 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-Dmatrix.db.file=" + db;
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		cmd[4] = ThreedQueueConfUtils.ForTasklist.class.getName();
		System.arraycopy(args, 0, cmd, 5, args.length);
		// Merging stderr into stdout lets the assertions see all output; reading it fully before
		// waitFor keeps the child from blocking on a full pipe.
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test
	public void forTasklistWritesTheUrlThenALaterRunReadsIt() throws Exception {
		// seed gives this test queues of its own; the child learns the database file only through
		// the -D option.
		final File db = TestSeed.seed(tmp.getRoot());
		final File bbdenv = tmp.newFile("bbdenv");
		Files.writeString(bbdenv.toPath(), "USER=u\nPASSWORD=p\n");

		// Mode "0" reads the stored URL and mode "1" stores the URL given as third argument, as
		// the later runs show.
		assertTrue(forTasklist(db, "0", bbdenv.getPath()).contains("No tasklist URL set at the moment."));
		assertTrue(forTasklist(db, "1", bbdenv.getPath(), "http://127.0.0.1:9/tasklist").endsWith("NEW TASKLIST URL --------\nhttp://127.0.0.1:9/tasklist\n"));
		assertTrue(forTasklist(db, "0", bbdenv.getPath()).endsWith("CURRENT TASKLIST URL --------\nhttp://127.0.0.1:9/tasklist\n"));
		assertTrue(forTasklist(db).startsWith("This program writes or reads the tasklist URL"));
	}

	@Test
	public void dispatchPostsToTheTaskListOnlyWhenAUrlIsStored() throws Exception {
		TestSeed.seed(tmp.getRoot());
		final File taskList = tmp.newFolder("tasklist");
		final String slPath = tmp.newFolder("sl").getPath();
		final StatusListWriteOnDisk statusList = new StatusListWriteOnDisk(slPath);
		// Port 0 lets the system choose a free port, read back when the URL is built.
		final HttpServer servlet = TaskListServlet.start(0, taskList);
		// 32 hex digits, as the status list's 16-byte encoding requires.
		final String phyid = "0A000000000000000000000000000009";
		final MessageWrapper.ForReps msg = new MessageWrapper.ForReps(Collections.singletonList(new IDerivedObjectTask.Rep(phyid, EnumSet.of(ConvertActions.OCTREE))), "T1");
		try (Context ctx = IndexingFilesActionXLUtils.connectToTenant("T1"); IClient.ForReps client = IClient.Factory.buildRepsTaskListClient(taskList.getPath(), statusList)) {
			ThreedQueueConfUtils.dispatchRepMessageBetweenTasklistAndMessagingQueue(msg, ctx, LoggerFactory.getLogger("test"));
			// With no URL stored the message is not sent to the task list, so nothing can be
			// received.
			assertNull(client.receiveFromRepQueue());

			ThreedQueueConfUtils.ForTasklist.setTaskListURL(ctx, "http://127.0.0.1:" + servlet.getAddress().getPort() + "/tasklist");
			ThreedQueueConfUtils.dispatchRepMessageBetweenTasklistAndMessagingQueue(msg, ctx, LoggerFactory.getLogger("test"));
			final MessageWrapper.ForReps received = client.receiveFromRepQueue();
			// Equal ids show the received object is the sent message after serialization.
			assertEquals(msg.id, received.id);
			assertEquals(phyid, received.reps.get(0).physicalid);
			// A fresh reader on the same folder sees what the dispatch wrote.
			assertEquals(ThumbnailRepStatus.IN_WORK, ((StatusListOnDisk.StatusListLowLevelEntry) new StatusListReadFromDisk(slPath)
					.getEntriesForObj(phyid, false).get("T1").get(ConvertActions.OCTREE)).status);
		} finally {
			// Stops the server even when an assertion failed.
			servlet.stop(0);
		}
	}
}
