/*
 * Builds the two queue load balancers from the environment's thread limits and maps each step to
 * the balancer whose queue takes it. The balancers read islw and bbdenv from here when they build
 * first step jobs, and callback uses qlbMap to route a finished step's next jobs.
 */
package com.lanvebex.thbbuilderclient;

import com.lanvebex.bbdenv.BBD;
import com.lanvebex.bbdenv.BBDEnvUtils;
import com.lanvebex.thbbuilderclient.statusList.IStatusListWriteOnDisk;

import java.util.HashMap;
import java.util.Map;

public class QueueLoadBalancerManager {
    /**
     * A blocked put waits at most this long before checking its admission limit again.
     */
    public static final int WAIT_WHEN_QUEUE_FULL_MS = 100;
    public static final int N_QLBS = 2;

    public final QueueLoadBalancer.ForLocalSteps forLocalSteps;
    public final QueueLoadBalancer.ForRemoteSteps forRemoteSteps;

    protected final Map<StepCallableWrapper.Steps, QueueLoadBalancer> qlbMap = new HashMap<>();
    protected final IStatusListWriteOnDisk islw;
    protected final BBD.Env bbdenv;

    public QueueLoadBalancerManager(BBD.Env env, IStatusListWriteOnDisk islw) throws BBDEnvUtils.BBDEnvException {
        this.islw = islw;
        this.bbdenv = env;

        this.forLocalSteps = new QueueLoadBalancer.ForLocalSteps(env.getIntProp(BBD.Env.Props.MAX_THREADS_IN_EACH_POOL), this);
        this.forRemoteSteps = new QueueLoadBalancer.ForRemoteSteps(env.getIntProp(BBD.Env.Props.MAX_THREADS_IN_EACH_POOL), env.getIntProp(BBD.Env.Props.MAX_THREADS_REMOTE_EXEC_SAME_LOCATION), this);

        // First and last steps share the local balancer and its pool, while only second steps go
        // to the remote one, which caps jobs per execution location.
        qlbMap.put(StepCallableWrapper.Steps.LAST, forLocalSteps);
        qlbMap.put(StepCallableWrapper.Steps.SECOND, forRemoteSteps);
        qlbMap.put(StepCallableWrapper.Steps.FIRST, forLocalSteps);
    }

}
