package com.lanvebex.thbbuilderclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.bbdenv.BBD;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.statusList.StatusListWriteOnDisk;

import java.util.ArrayList;
import java.util.Optional;

import org.junit.Test;

public class QueueLoadBalancerTest {

	@Test
	public void firstStepsOfAKindWaitPastTheKindsShareWhileTheOtherKindHasSome() throws Exception {
		final BBD.Env env = new BBD.Env(true, "/nonexistent", "", "u", "p", Optional.empty());
		final QueueLoadBalancer.ForLocalSteps lb = new QueueLoadBalancer.ForLocalSteps(5, new QueueLoadBalancerManager(env, new StatusListWriteOnDisk("/nonexistent")));
		final MessageWrapper.ForReps reps = new MessageWrapper.ForReps(new ArrayList<>(), "T1");

		// a pool of 5: 4 rep first steps and 1 assembly first step
		for (int i = 0; i < 4; i++)
			lb.processRepMessage(reps);
		lb.processAssemblyMessage(new MessageWrapper.ForAssemblies(new ArrayList<>(), "T1"));
		final StepCallableWrapper assembly = lb.CALLABLE_QUEUE.stream().filter(scw -> scw.isAssembly).findFirst().get();

		final Thread fifthRep = new Thread(() -> lb.processRepMessage(reps));
		fifthRep.start();
		fifthRep.join(500);
		assertTrue(fifthRep.isAlive());
		assertEquals(5, lb.CALLABLE_QUEUE.size());

		// once no assembly first step is left, reps may take the whole pool
		lb.jobDone(assembly);
		fifthRep.join(2000);
		assertFalse(fifthRep.isAlive());
		assertEquals(6, lb.CALLABLE_QUEUE.size());
	}
}
