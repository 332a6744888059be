/*
 * Tests the admission rules of the load balancers without running any step. ForLocalSteps limits
 * each kind of first step, reps or assemblies, to a share of its pool while the other kind has
 * steps, and ForRemoteSteps limits the steps per execution location. A job that must wait blocks
 * the calling thread, so each blocking call is made on its own thread, which is checked to be
 * still alive after a join with a time limit. Queue sizes then show which jobs got in.
 */
package com.lanvebex.thbbuilderclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvebex.bbdenv.BBD;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.runnablesteps.DerivedObjectsCallable;
import com.lanvebex.thbbuilderclient.statusList.StatusListWriteOnDisk;

import java.util.ArrayList;
import java.util.Optional;

import org.junit.Test;

public class QueueLoadBalancerTest {

	/**
	 * Paths that don't exist and no optional folder: the manager is only a constructor argument,
	 * and the test starts none of its threads.
	 */
	private static QueueLoadBalancerManager manager() throws Exception {
		return new QueueLoadBalancerManager(new BBD.Env(true, "/nonexistent", "", "u", "p", Optional.empty()), new StatusListWriteOnDisk("/nonexistent"));
	}

	@Test
	public void firstStepsOfAKindWaitPastTheKindsShareWhileTheOtherKindHasSome() throws Exception {
		final QueueLoadBalancer.ForLocalSteps lb = new QueueLoadBalancer.ForLocalSteps(5, manager());
		final MessageWrapper.ForReps reps = new MessageWrapper.ForReps(new ArrayList<>(), "T1");

		// a pool of 5: 4 rep first steps and 1 assembly first step
		for (int i = 0; i < 4; i++)
			lb.processRepMessage(reps);
		lb.processAssemblyMessage(new MessageWrapper.ForAssemblies(new ArrayList<>(), "T1"));
		// Kept so that this assembly's first step can later be marked done.
		final StepCallableWrapper assembly = lb.CALLABLE_QUEUE.stream().filter(scw -> scw.isAssembly).findFirst().get();

		final Thread fifthRep = new Thread(() -> lb.processRepMessage(reps));
		fifthRep.start();
		fifthRep.join(500);
		// Still blocked after 500 ms, with the 5 admitted jobs in the queue.
		assertTrue(fifthRep.isAlive());
		assertEquals(5, lb.CALLABLE_QUEUE.size());

		// once no assembly first step is left, reps may take the whole pool
		lb.jobDone(assembly);
		fifthRep.join(2000);
		assertFalse(fifthRep.isAlive());
		assertEquals(6, lb.CALLABLE_QUEUE.size());
	}

	/**
	 * Starts job on a daemon thread and asserts that it is still blocked after 300 ms; the thread
	 * is left waiting, and being a daemon it can't keep the JVM running.
	 */
	private static void waiting(Runnable job) throws InterruptedException {
		final Thread t = new Thread(job);
		t.setDaemon(true);
		t.start();
		t.join(300);
		assertTrue(t.isAlive());
	}

	/**
	 * A second step whose only behaviour is its execution location; call returns null because the
	 * test never runs it.
	 */
	private static StepCallableWrapper remoteStep(QueueLoadBalancer lb, String location) {
		return new StepCallableWrapper(new DerivedObjectsCallable(StepCallableWrapper.Steps.SECOND, false, null) {
			@Override
			public String getExecLocation() {
				return location;
			}

			@Override
			public StepCallableWrapper.StepResult call() {
				return null;
			}
		}, lb, false);
	}

	/**
	 * The time limit fails the test instead of hanging it if a call that should get in blocks.
	 */
	@Test(timeout = 10000)
	public void aJobWaitingForItsKindOrLocationHoldsBackNoOther() throws Exception {
		// with no assembly first step, reps take the whole pool of 5 and a sixth waits; an assembly still gets in
		final QueueLoadBalancer.ForLocalSteps local = new QueueLoadBalancer.ForLocalSteps(5, manager());
		final MessageWrapper.ForReps reps = new MessageWrapper.ForReps(new ArrayList<>(), "T1");
		for (int i = 0; i < 5; i++)
			local.processRepMessage(reps);
		waiting(() -> local.processRepMessage(reps));
		// Gets in although a rep is waiting, so a blocked job of one kind holds back no other
		// kind.
		local.processAssemblyMessage(new MessageWrapper.ForAssemblies(new ArrayList<>(), "T1"));
		assertEquals(6, local.CALLABLE_QUEUE.size());

		// one remote step a location: a second one for LOC_A waits, one for LOC_B gets in
		final QueueLoadBalancer.ForRemoteSteps remote = new QueueLoadBalancer.ForRemoteSteps(5, 1, manager());
		remote.putJobInQueueBlockingIfNecessary(remoteStep(remote, "LOC_A"));
		waiting(() -> remote.putJobInQueueBlockingIfNecessary(remoteStep(remote, "LOC_A")));
		remote.putJobInQueueBlockingIfNecessary(remoteStep(remote, "LOC_B"));
		assertEquals(2, remote.CALLABLE_QUEUE.size());
	}
}
