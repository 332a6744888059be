package com.lanvebex.derived_object.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanvebex.TestSeed;
import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;
import com.lanvebex.thbbuilderclient.statusList.IStatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListWriteOnDisk;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessagingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void anAssemblyMessageSentToTheQueueIsReceivedAndItsTasksAreInWork() throws Exception {
		final String sl = tmp.getRoot().getPath();
		final MessagingConf.ForAssemblies conf = new MessagingConf.ForAssemblies(TestSeed.BROKER, "test.messaging");
		final String root = "0C000000000000000000000000000001";
		final MessageWrapper.ForAssemblies msg = new MessageWrapper.ForAssemblies(Collections.singletonList(new IDerivedObjectTask.ThumbnailAssembly(root,
				Arrays.asList(new IDerivedObjectTask.ThumbnailOccurrence("0B000000000000000000000000000001")), new FCSParams(FCSParams.ConversionType.CGR, EnumSet.of(ConvertActions.TWODTHB)))), "T1");
		try (ISender.ForAssemblies sender = ISender.Factory.buildAssembliesMessagingSender(conf);
				IClient.ForAssemblies client = IClient.Factory.buildAssembliesMessagingClient(conf, new StatusListWriteOnDisk(sl))) {
			assertNull(client.receiveFromAssemblyQueue());
			sender.sendMessageToAssemblyQueue(msg);
			final MessageWrapper.ForAssemblies received = client.receiveFromAssemblyQueue();
			assertEquals(msg.id, received.id);
			assertEquals(msg.correlationId, received.correlationId);
			assertEquals("0B000000000000000000000000000001", received.assemblies.get(0).occs.get(0).physicalid);
		}
		final Collection<?> inWork = new StatusListReadFromDisk(sl).getObjsForAllTenantsWithGivenFilterForGivenAction(ConvertActions.TWODTHB,
				new IStatusListReadFromDisk.ReadFilter.ByStatus(ThumbnailRepStatus.IN_WORK), true).get("T1");
		assertEquals(1, inWork.size());
	}
}
