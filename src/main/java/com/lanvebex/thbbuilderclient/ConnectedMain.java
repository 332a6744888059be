package com.lanvebex.thbbuilderclient;

import com.lanvebex.bbdenv.BBD;
import com.lanvebex.bbdenv.BBDEnvUtils;
import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.thbbuilderclient.statusList.StatusListWriteOnDisk;
import com.calnera.fcs.backend.MTKeyHandlerRegister;
import com.calnera.search.index.helper.ThreedQueueConfUtils;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.JMSException;
import javax.naming.NamingException;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Main class using queue reading runnables and threadpools to consume, process and send
 * messages from and to the messaging service at the same time.
 */
public class ConnectedMain {

    /**
     * Number of queues to read
     */
    public static final int N_QUEUES = 2;

    /**
     * Connects to the database, builds the rep and assembly clients (messaging or task list), launches the
     * threadpool running the queue load balancers, starts one reading thread per queue and waits until one
     * of them stops. Always ends the process.
     */
    public static void main(String[] args) throws Exception {

        // With no argument a fixed default environment is used, more than one argument exits the
        // process; forCloud is not used by parseArgs.
        BBD.Env env = parseArgs(args, false);

        try {
            // Everything below needs this context; it is closed in the outer finally whether or
            // not the body throws.
            Context context = ThreedQueueConfUtils.connect(env);
            Throwable primaryException = null;
            try {
                handleFCSStuff(context);
                StatusListWriteOnDisk statusListWriteOnDisk = new StatusListWriteOnDisk(env.getStrProp(BBD.Env.Props.STATUSLIST_PATH));

                MQLClientSide.log.logger.info("Init threadpool of size {} in order to process jobs.", N_QUEUES);
                // One thread per load balancer, since each run() loops forever and keeps its
                // thread.
                ExecutorService dispatchingThreadpool = Executors.newFixedThreadPool(N_QUEUES);

                IClient.ForReps repClient = null;
                IClient.ForAssemblies assemblyClient = null;

                try {
                    // IS_MESSAGING selects between the messaging service and a task list on disk;
                    // both kinds of client share the same status list writer.
                    repClient = env.getBoolProp(BBD.Env.Props.IS_MESSAGING) ? IClient.Factory.buildRepsMessagingClient(ThreedQueueConfUtils.ForMessaging.getMessagingConfForReps(context), statusListWriteOnDisk) : IClient.Factory.buildRepsTaskListClient(env.getStrProp(BBD.Env.Props.TASKLIST_PATH), statusListWriteOnDisk);
                    assemblyClient = env.getBoolProp(BBD.Env.Props.IS_MESSAGING) ? IClient.Factory.buildAssembliesMessagingClient(ThreedQueueConfUtils.ForMessaging.getMessagingConfForAssemblies(context), statusListWriteOnDisk) : IClient.Factory.buildAssembliesTaskListClient(env.getStrProp(BBD.Env.Props.TASKLIST_PATH), statusListWriteOnDisk);

                    QueueLoadBalancerManager qlbManager = new QueueLoadBalancerManager(env, statusListWriteOnDisk);

                    //start the queue load balancers
                    dispatchingThreadpool.submit(qlbManager.forLocalSteps);
                    // The remote load balancer is fed only by callbacks from finished local steps,
                    // never directly by the reading threads.
                    dispatchingThreadpool.submit(qlbManager.forRemoteSteps);

                    // shutdown() only stops new submissions; the two endless run() loops keep
                    // going, so isTerminated() turns true only if both of them exit.
                    dispatchingThreadpool.shutdown();

                    // Both reading threads feed the local load balancer, because every message
                    // starts at the FIRST step.
                    Thread repRunnableThread = new Thread(new QueueReadingRunnable.ForReps(repClient, qlbManager.forLocalSteps));
                    Thread assemblyRunnableThread = new Thread(new QueueReadingRunnable.ForAssemblies(assemblyClient, qlbManager.forLocalSteps));


                    repRunnableThread.start();
                    assemblyRunnableThread.start();

                    //wait until a reading thread dies or the dispatching threadpool terminates
                    while (repRunnableThread.isAlive() && assemblyRunnableThread.isAlive() && !dispatchingThreadpool.isTerminated())
                        Thread.sleep(10000L);


                    // Reaching this line means a reader gave up or the balancers stopped, which
                    // the loop treats as fatal.
                    MQLClientSide.log.logger.error("Aborting messaging client. The dequeuing or dispatching threadpool terminated, which should never happen.");

                } catch (JMSException | NamingException exc) {
                    MQLClientSide.log.logger.error("Aborting messaging client. There were problems connecting to the messaging service : ", exc);
                } finally {
                    if (repClient != null)
                        repClient.close();
                    if (assemblyClient != null)
                        assemblyClient.close();

                    // Exits with 1 on every path through this block, so the outer exit and the
                    // context close below run only if client building fails before this try.
                    System.exit(1);
                }
            } catch (Throwable t) {
                //a throwable in the middle of the try block has occurred, close the context and throw again
                primaryException = t;
                throw t;
            } finally {
                if (context != null) {
                    // A failure while closing is attached to the first exception instead of
                    // replacing it.
                    if (primaryException != null) {
                        try {
                            context.close();
                        } catch (Throwable closeException) {
                            primaryException.addSuppressed(closeException);
                        }
                    } else {
                        context.close();
                    }
                }
            }
        } catch (Exception e) {
            MQLClientSide.log.logger.error("Aborting messaging client. There were problems retrieving the messaging client configuration from the database : ", e);
        }
        // Reached only when connecting or configuration fails; exits with -1.
        System.exit(-1);
    }

    /**
     * fcs backend classes need registering
     */
    private static void handleFCSStuff(Context ctx) throws Exception {
        try {
            // A ReflectiveOperationException is logged and ignored, any other exception propagates
            // to main.
            MTKeyHandlerRegister.register(ctx);
        } catch (ReflectiveOperationException e) {
            //tolerated when on premise
            MQLClientSide.log.logger.warn("MTKeyHandlerRegister failed due to ReflectiveOperationException, if we are on premise it's okay.");
        }
    }

    /**
     * Returns null only after System.exit, so callers never see it in practice.
     */
    public static BBD.Env parseArgs(String[] args, boolean forCloud) throws BBDEnvUtils.BBDEnvException {

        switch (args.length) {
            case 1:
                return BBD.load(args[0]);
            case 0:
                // The password of the built-in account comes from the environment variable USER_AGENT_PASSWORD.
                return new BBD.Env(true, "/opt/data/statuslist", "", "User Agent", Objects.toString(ENV_VARIABLES.USER_AGENT_PASSWORD.value, ""), Optional.empty());
            default:
                System.exit(-1);
                return null;
        }
    }

    public static Context connectToCloud() throws MatrixException, BBDEnvUtils.BBDEnvException {
        return ThreedQueueConfUtils.connect(parseArgs(new String[0], true));
    }

}
