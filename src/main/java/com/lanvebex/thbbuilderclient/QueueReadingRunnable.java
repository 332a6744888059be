/*
 * Reads messages from one client in an endless loop and passes each non-empty one to the local
 * steps load balancer, which may block the reader until it admits the first step job. ForReps and
 * ForAssemblies differ only in the client queue they read and the balancer method they call. The
 * loop ends only after too many exceptions, and ConnectedMain stops the process once a reader
 * thread has ended.
 */
package com.lanvebex.thbbuilderclient;

import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.messaging.exception.MessagingException;

import javax.jms.JMSException;

/**
 * Reads messages from a queue in a loop and hands them to the local steps load balancer.
 */
public abstract class QueueReadingRunnable implements Runnable {

    private static final long MAX_EXCEPTIONS_ON_MESSAGE_RECEIVE = 10;
    protected final QueueLoadBalancer.ForLocalSteps lb;
    /**
     * Never reset after a successful receive, so the runnable stops at the tenth exception
     * overall, not the tenth in a row.
     */
    private int nEx = 0;

    public QueueReadingRunnable(QueueLoadBalancer.ForLocalSteps lb) {
        this.lb = lb;
    }

    public abstract void receiveAndProcess() throws JMSException, MessagingException, IClient.ClientException;

    @Override
    public void run() {
        while (true) {
            try {
                receiveAndProcess();
            } catch (Exception e) {
                MQLClientSide.log.logger.error("Received Exception from receiveAndProcess : ", e);
                nEx++;
                // Returning ends the reading thread for good; its death ends the wait loop in
                // ConnectedMain.main.
                if (nEx >= MAX_EXCEPTIONS_ON_MESSAGE_RECEIVE) {
                    MQLClientSide.log.logger.error("Exception limit reached ({}), aborting runnable.", MAX_EXCEPTIONS_ON_MESSAGE_RECEIVE);
                    return;
                }
            }

        }
    }

    public static class ForReps extends QueueReadingRunnable {

        private final IClient.ForReps repClient;

        public ForReps(IClient.ForReps repClient, QueueLoadBalancer.ForLocalSteps queueLoadBalancer) {
            super(queueLoadBalancer);
            this.repClient = repClient;
        }

        @Override
        public void receiveAndProcess() throws JMSException, MessagingException, IClient.ClientException {
            MessageWrapper.ForReps reps;

            //when nothing was received, just return
            //and loop again straight away for receiving
            reps = repClient.receiveFromRepQueue();

            if (reps == null)
                return;

            // A message with an empty rep list starts no job and is only logged; processRepMessage
            // can block while reps already fill their share of first step jobs.
            if (!reps.reps.isEmpty())
                lb.processRepMessage(reps);
            else
                MQLClientSide.log.logger.info("Received rep message {} with nothing to do.", reps.id);
        }

    }

    public static class ForAssemblies extends QueueReadingRunnable {

        private final IClient.ForAssemblies assemblyClient;

        public ForAssemblies(IClient.ForAssemblies assemblyClient, QueueLoadBalancer.ForLocalSteps queueLoadBalancer) {
            super(queueLoadBalancer);
            this.assemblyClient = assemblyClient;
        }

        @Override
        public void receiveAndProcess() throws JMSException, MessagingException, IClient.ClientException {
            MessageWrapper.ForAssemblies assemblies;

            //when nothing was received, just return
            //and loop again straight away for receiving
            assemblies = assemblyClient.receiveFromAssemblyQueue();

            if (assemblies == null)
                return;

            // Assemblies are admitted against their own share of first step jobs, a fifth of the
            // pool size, or more while no rep first step job is pending.
            if (!assemblies.assemblies.isEmpty())
                lb.processAssemblyMessage(assemblies);
            else
                MQLClientSide.log.logger.info("Received assembly message {} with nothing to do.", assemblies.id);
        }
    }

}
