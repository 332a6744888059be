package com.lanvebex.thbbuilderclient;

import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.runnablesteps.DerivedObjectsCallable;
import com.lanvebex.thbbuilderclient.runnablesteps.IndexingFilesActionXLForAssemblies;
import com.lanvebex.thbbuilderclient.runnablesteps.IndexingFilesActionXLForReps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for balancing the work between the different handlers.
 * for local and remote steps it will have a different behavior. @see #ForLocalSteps and @see #ForRemoteSteps
 * <p>
 * The class consumes messages comes from the QueueReadingRunnables by the @see StepCallableWrapper.
 * The jobs are ran in the threadpool. The results are kept and the loadbalancer decides when to enqueue
 * other jobs.
 */
public abstract class QueueLoadBalancer implements Runnable {

    /**
     * Threadpool running the jobs taken from the queue
     */
    private final CustomDynamicThreadPool GIANT_THREADPOOL;

    /**
     * Different implementations of the QueueLoadBalancer have different behaviors on the queue,
     * so let's make the queue itself protected and it up to the implementation to decide how to handle it.
     *
     * @see QueueLoadBalancer.ForLocalSteps
     * @see QueueLoadBalancer.ForRemoteSteps
     */
    protected final PriorityBlockingQueue<StepCallableWrapper> CALLABLE_QUEUE;

    /**
     * Number of threads currently running each step; IDLE counts the free threads
     */
    private final Map<StepCallableWrapper.Steps, AtomicInteger> threadTable = new ConcurrentHashMap<>();

    /**
     * Size of this balancer's threadpool and starting IDLE count in the thread table.
     */
    public final int poolsize;

    private final QueueLoadBalancerManager manager;

    private QueueLoadBalancer(
            int poolsize, QueueLoadBalancerManager manager) {
        this.poolsize = poolsize;
        this.manager = manager;

        // Each balancer owns its own pool, so local and remote steps never compete for threads.
        this.GIANT_THREADPOOL = new CustomDynamicThreadPool(poolsize);

        // 11 is the initial capacity only; the queue is unbounded and ordered by step ordinal.
        this.CALLABLE_QUEUE = new PriorityBlockingQueue<>(11, new StepCallableWrapper.SCWComparator());

        // IDLE starts at poolsize and every other step at 0, so the counts always sum to poolsize.
        for (StepCallableWrapper.Steps step : StepCallableWrapper.Steps.values()) {
            if (step == StepCallableWrapper.Steps.IDLE)
                threadTable.put(step, new AtomicInteger(poolsize));
            else
                threadTable.put(step, new AtomicInteger(0));
        }
    }

    /**
     * Common job calls everywhere
     */
    protected void jobTaken(StepCallableWrapper scw) {
        // Called by the worker thread at the start of the job, not when the job is queued.
        updateThreadTableOnStepStart(scw.realCallable.step);
    }

    /**
     * Common job calls everywhere
     */
    protected void jobDone(StepCallableWrapper scw) {
        updateThreadTableOnStepEnd(scw.realCallable.step);
    }

    abstract protected void putJobInQueueBlockingIfNecessary(StepCallableWrapper stepCallableWrapper);

    /**
     * When a step has finished, the callables of its result are put in the queue of the load balancer
     * handling their step, unless the result has nothing to do next.
     */
    public void callback(StepCallableWrapper.StepResult finishedStepResult) {
        // Nothing is forwarded when the result is empty or the finished step has no step after it.
        if (!finishedStepResult.isNothingToDoNext()) {
            // Each new callable goes to the balancer mapped to its own step, which may block that
            // worker until the target queue admits it.
            for (DerivedObjectsCallable newCallable : finishedStepResult.callables)
                manager.qlbMap.get(newCallable.step).putJobInQueueBlockingIfNecessary(new StepCallableWrapper(newCallable, manager.qlbMap.get(newCallable.step),
                        newCallable.isAssembly));
        }
    }

    private void updateThreadTableOnStepStart(StepCallableWrapper.Steps step) {
        // IDLE goes down before the step goes up, so a reader may briefly see one thread missing
        // from the total.
        threadTable.get(StepCallableWrapper.Steps.IDLE).decrementAndGet();
        threadTable.get(step).incrementAndGet();
    }

    private void updateThreadTableOnStepEnd(StepCallableWrapper.Steps step) {
        threadTable.get(step).decrementAndGet();
        threadTable.get(StepCallableWrapper.Steps.IDLE).incrementAndGet();
    }

    /**
     * Takes jobs from the queue and hands them to the threadpool, forever.
     */
    @Override
    public void run() {
        while (true) {
            try {
                // Blocks until a job exists; the comparator makes LAST jobs leave before SECOND
                // before FIRST.
                StepCallableWrapper stepCallableWrapper = CALLABLE_QUEUE.take();

                GIANT_THREADPOOL.executeCallable(stepCallableWrapper);

            } catch (InterruptedException e) {
                // The interrupt is logged and the loop keeps taking jobs; this thread never ends
                // on its own.
                MQLClientSide.log.logger.error("Will start again startBusyWaitingForJobs even though I got interrupted while calling startBusyWaitingForJobs : ", e);

            }
        }
    }

    /**
     * Limits how many first step jobs for reps and for assemblies are accepted in the queue at once.
     */
    public static class ForLocalSteps extends QueueLoadBalancer {

        /**
         * Number of accepted first step jobs, keyed by isAssembly
         */
        private final Map<Boolean, AtomicInteger> acceptedFirstStepJobs = new HashMap<>();
        /**
         * Maximum first step jobs per kind: assemblies get a fifth of the pool, reps the rest; for
         * a pool of 10 that is 2 and 8.
         */
        private final Map<Boolean, Integer> MAX_ACCEPTED_FIRST_STEP_JOBS = new HashMap<>();

        protected ForLocalSteps(int poolSize, QueueLoadBalancerManager manager) {
            super(poolSize, manager);

            acceptedFirstStepJobs.put(true, new AtomicInteger(0));
            acceptedFirstStepJobs.put(false, new AtomicInteger(0));

            MAX_ACCEPTED_FIRST_STEP_JOBS.put(true, poolSize / 5);
            // With a pool under 5, poolSize / 5 is 0, so assemblies get in only while no rep first
            // steps are accepted.
            MAX_ACCEPTED_FIRST_STEP_JOBS.put(false, poolSize - poolSize / 5);
        }

        public void processRepMessage(MessageWrapper.ForReps message) {
            IndexingFilesActionXLForReps step = new IndexingFilesActionXLForReps(message, super.manager.islw, super.manager.bbdenv);

            putJobInQueueBlockingIfNecessary(new StepCallableWrapper(step, this, false));
        }

        public void processAssemblyMessage(MessageWrapper.ForAssemblies message) {
            IndexingFilesActionXLForAssemblies step = new IndexingFilesActionXLForAssemblies(message, super.manager.islw, super.manager.bbdenv);

            putJobInQueueBlockingIfNecessary(new StepCallableWrapper(step, this, true));
        }

        @Override
        protected void jobDone(StepCallableWrapper scw) {
            super.jobDone(scw);

            // Only first step jobs were counted on entry, so only they release a slot here.
            if (scw.isFirstStep()) {
                acceptedFirstStepJobs.get(scw.isAssembly).decrementAndGet();
            }
        }

        private boolean doWeAllowTheJobToGetIntoTheQueue(StepCallableWrapper stepCallableWrapper) {

            //we got enough first step jobs of this kind?
            boolean firstStepsFull = acceptedFirstStepJobs.get(stepCallableWrapper.isAssembly).get() >= MAX_ACCEPTED_FIRST_STEP_JOBS.get(stepCallableWrapper.isAssembly);

            //right now, are there no first step jobs of the other kind?
            boolean otherKindIdle = acceptedFirstStepJobs.get(!stepCallableWrapper.isAssembly).get() == 0;

            // Over the kind's maximum, a job is still accepted while the other kind has none, up
            // to poolsize jobs of this kind.
            boolean underPoolsize = acceptedFirstStepJobs.get(stepCallableWrapper.isAssembly).get() < poolsize;

            return !firstStepsFull || (otherKindIdle && underPoolsize);
        }

        @Override
        protected void putJobInQueueBlockingIfNecessary(StepCallableWrapper stepCallableWrapper) {
            if (!stepCallableWrapper.isFirstStep())
                CALLABLE_QUEUE.put(stepCallableWrapper);
            else {
                // Lock on the class, so all instances share it and the check and increment are
                // done as one step; waiting releases it, so the other kind's jobs still get in.
                synchronized (QueueLoadBalancer.ForLocalSteps.class) {
                    //are there too many threads already and 0 threads for the other steps?
                    while (!doWeAllowTheJobToGetIntoTheQueue(stepCallableWrapper)) {
                        try {
                            QueueLoadBalancer.ForLocalSteps.class.wait(QueueLoadBalancerManager.WAIT_WHEN_QUEUE_FULL_MS);
                        } catch (InterruptedException e) {
                        }
                    }

                    CALLABLE_QUEUE.put(stepCallableWrapper);

                    // Released in jobDone once this first step job has finished, even if it
                    // failed.
                    acceptedFirstStepJobs.get(stepCallableWrapper.isAssembly).incrementAndGet();
                }

            }
        }

    }

    /**
     * Limits how many jobs for the same execution location are in the queue or running at once.
     */
    public static class ForRemoteSteps extends QueueLoadBalancer {

        private final int maxThreadsForSameLocation;
        private final Map<String, AtomicInteger> locationThreadTable = new ConcurrentHashMap<>();

        protected ForRemoteSteps(int poolSize, int maxThreadsForSameLocation, QueueLoadBalancerManager manager) {
            super(poolSize, manager);
            this.maxThreadsForSameLocation = maxThreadsForSameLocation;
        }


        //in job done we just remove 1 to the slot so that we can request more jobs for this location.
        @Override
        protected void jobDone(StepCallableWrapper scw) {
            super.jobDone(scw);
            // A job counts against its location from queueing until it finishes, not only while it
            // runs.
            locationThreadTable.get(scw.realCallable.getExecLocation()).decrementAndGet();
        }

        //when putting a job in the queue the balance becomes delicate, we have to make sure we honor the maxThreadsPerLocation.
        @Override
        protected synchronized void putJobInQueueBlockingIfNecessary(StepCallableWrapper stepCallableWrapper) {
            String execLoc = stepCallableWrapper.realCallable.getExecLocation();
            if (!locationThreadTable.containsKey(execLoc))
                locationThreadTable.put(execLoc, new AtomicInteger(0));

            //wait until this location has a free slot, releasing the lock so jobs for other locations get in.
            while (locationThreadTable.get(execLoc).get() >= maxThreadsForSameLocation) {
                try {
                    wait(QueueLoadBalancerManager.WAIT_WHEN_QUEUE_FULL_MS);
                } catch (InterruptedException e) {
                }
            }

            CALLABLE_QUEUE.put(stepCallableWrapper);
            locationThreadTable.get(execLoc).incrementAndGet();
        }
    }

}
