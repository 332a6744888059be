package com.lanvebex.thbbuilderclient;

import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.thbbuilderclient.runnablesteps.DerivedObjectsCallable;

import java.util.Collection;
import java.util.Comparator;

/**
 * There is no real reason for StepCallableWrappers to be compared between them or
 * anything. But a priorityqueue allows priorities, and putting the last step in first
 * is a priority.
 */
public class StepCallableWrapper implements Runnable {
    public final DerivedObjectsCallable realCallable;
    //this is the queue load balancer whose queue holds this wrapper.
    private final QueueLoadBalancer qlb;
    public final boolean isAssembly;

    public StepCallableWrapper(DerivedObjectsCallable realCallable, QueueLoadBalancer qlb, boolean isAssembly) {
        this.realCallable = realCallable;
        this.qlb = qlb;
        this.isAssembly = isAssembly;
    }

    /**
     * One thread from the threadpool will eventually and inevitably run this method.
     */
    @Override
    public void run() {
        try {
            // Called inside the try so that jobDone in finally always balances it, even if
            // jobTaken throws.
            qlb.jobTaken(this);
            StepResult sr = realCallable.call();

            // The callback runs on this worker and may block it while the next balancer's queue is
            // full.
            qlb.callback(sr);

        } catch (Exception e) {
            MQLClientSide.log.logger.error("Exception received during call of {} : ", realCallable.getClass(), e);
        } catch (Throwable e) {
            MQLClientSide.log.logger.error("Throwable received during call of {} : ", realCallable.getClass(), e);
        } finally {
            // Frees the thread and the first step or location slot even when the call failed.
            qlb.jobDone(this);
        }
    }

    public boolean isFirstStep() {
        return realCallable.step == StepCallableWrapper.Steps.FIRST;
    }

    public static class StepResult {

        public final Collection<DerivedObjectsCallable> callables;
        public final Steps step;

        public StepResult(Collection<DerivedObjectsCallable> callables, Steps step) {
            this.callables = callables;
            this.step = step;
        }

        public boolean isNothingToDoNext() {
            // Also true when the finished step is LAST, whose next step is IDLE.
            return callables == null || callables.isEmpty() || this.step.next == null || this.step.next == Steps.IDLE;
        }

    }

    public enum Steps {

        /**
         * Declared so later steps have smaller ordinals: LAST is 1, SECOND 2, FIRST 3.
         */
        IDLE(null), LAST(IDLE), SECOND(LAST), FIRST(SECOND);

        public final Steps next;

        Steps(Steps next) {
            this.next = next;
        }

    }

    /**
     * Orders wrappers by step ordinal, so that later steps are taken first.
     */
    public static class SCWComparator implements Comparator<Runnable> {
        @Override
        public int compare(Runnable o1, Runnable o2) {
            //o1 and o2 should be stepcallablewrappers
            return Integer.compare(((StepCallableWrapper) o1).realCallable.step.ordinal(), ((StepCallableWrapper) o2).realCallable.step.ordinal());
        }
    }

}
