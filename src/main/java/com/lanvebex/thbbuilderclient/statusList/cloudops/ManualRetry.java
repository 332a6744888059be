/*
 * Command-line tool that sends a single retry request to the reps queue for one phyid and tenant
 * given as arguments. It connects to the cloud and builds a reps messaging sender from the
 * configuration read through that connection. It then sends one message holding one rep with the
 * fixed action set. Both the connection and the sender are closed by try-with-resources. Any
 * exception is logged and the process still exits with status 0.
 */
package com.lanvebex.thbbuilderclient.statusList.cloudops;

import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.IDerivedObjectTask;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.thbbuilderclient.ConnectedMain;
import com.calnera.search.index.helper.ThreedQueueConfUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

/**
 * Retry the given phyid, for the given ctx
 */
public class ManualRetry {

    /**
     * Actions requested for every manual retry; the static block fills this set once.
     */
    private final static Set<AnswerMessageWrapper.ConvertActions> hardcodedActionsForReps = new HashSet<>();

    static {
        hardcodedActionsForReps.add(AnswerMessageWrapper.ConvertActions.OCTREE);
        hardcodedActionsForReps.add(AnswerMessageWrapper.ConvertActions.TWODTHB);
    }

    public static void main(String[] args) {

        // Guarding before args[0] and args[1] are read; extra arguments are ignored.
        if (args.length < 2) {
            System.out.println("Usage : ManualRetry #PHYID# #TENANT#");
            System.exit(-1);
        }
        String phyid = args[0];
        String tenant = args[1];

        try (Context context = ConnectedMain.connectToCloud()) {
            try (final ISender.ForReps messagingReps = ISender.Factory.buildRepsMessagingSender(ThreedQueueConfUtils.ForMessaging.getMessagingConfForReps(context))) {
                List<IDerivedObjectTask.Rep> repsList;
                // The message always carries exactly one rep, so one run retries one object.
                repsList = Arrays.asList(new IDerivedObjectTask.Rep(phyid, hardcodedActionsForReps));
                messagingReps.sendMessageToRepQueue(new MessageWrapper.ForReps(repsList, tenant));
            }
        } catch (Exception e) {
            MQLClientSide.log.logger.error("Aborting manual retry. There were problems : ", e);
        }

        System.exit(0);

    }
}
