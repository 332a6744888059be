package com.lanvebex.thbbuilderclient.statusList.cloudops;

import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.derived_object.messaging.MessagingConf;
import com.lanvebex.thbbuilderclient.ConnectedMain;
import com.lanvebex.thbbuilderclient.statusList.IStatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.lanvebex.thbbuilderclient.statusList.StatusListOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListOnDiskManage;
import com.lanvebex.thbbuilderclient.statusList.StatusListReadFromDisk;
import com.calnera.search.index.helper.ThreedQueueConfUtils;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;

/**
 * Scheduled job that finds status-list entries needing a retry and resends them through the
 * messaging queues. main connects to the cloud and reads the reps messaging configuration. It runs
 * retryAction for OCTREE and then TWODTHB, and adds retryActionAsm for TWODTHB only when any
 * argument was passed. Each pass reads the matching entries of every tenant through
 * RetryReadFilter and hands each tenant's collection to a StatusListOnDiskManage for resending. A
 * failure in an earlier pass stops the later ones, since all share one try block. After an
 * exception the cause is logged and the process exits with status 0.
 */
public class RetryForCron {

    /**
     * Keeps an entry if its status is one with automatic retry and its ntss value is below 4, or
     * if it has stayed IN_WORK for more than three hours.
     */
    public static class RetryReadFilter extends IStatusListReadFromDisk.ReadFilter {

        /**
         * Built once at class load from the statuses whose retryPolicy is RETRY_AUTO.
         */
        public final static List<AnswerMessageWrapper.ThumbnailRepStatus> retriedStatuses =
                Arrays.asList(AnswerMessageWrapper.ThumbnailRepStatus.values()).stream().
                        filter(stat -> stat.retryPolicy == AnswerMessageWrapper.ThumbnailRepStatus.RetryPolicy.RETRY_AUTO).collect(Collectors.toList());

        /**
         * Taken when the filter is built, so every entry in one read is compared with the same
         * moment; each read gets a new filter.
         */
        public final Long retryTime = Instant.now().getEpochSecond();

        @Override
        public boolean filter(StatusListOnDisk.StatusListLowLevelEntry entry) {
            // The comparison treats timestamp as epoch seconds: an IN_WORK entry 10800 seconds
            // older than retryTime is skipped, one 10801 seconds older is picked. A RETRY_AUTO
            // entry with ntss 3 is picked, with 4 it is not.
            return (retriedStatuses.contains(entry.status) && entry.getNtssAsInt() < 4) ||
                    (entry.status == AnswerMessageWrapper.ThumbnailRepStatus.IN_WORK && retryTime - entry.timestamp > 60 * 60 * 3);
        }
    }

    public static void main(String[] args) {

        // Any argument turns on the assembly pass, whatever its value.
        boolean withAsm = false;
        if (args.length > 0) {
            withAsm = true;
        }
        try (Context context = ConnectedMain.connectToCloud()) {
            MessagingConf.ForReps messagingConfForReps = ThreedQueueConfUtils.ForMessaging.getMessagingConfForReps(context);
            retryAction(AnswerMessageWrapper.ConvertActions.OCTREE, messagingConfForReps);
            retryAction(AnswerMessageWrapper.ConvertActions.TWODTHB, messagingConfForReps);

            if (withAsm) {
                MessagingConf.ForAssemblies messagingConfForAssemblies = ThreedQueueConfUtils.ForMessaging.getMessagingConfForAssemblies(context);
                retryActionAsm(AnswerMessageWrapper.ConvertActions.TWODTHB, messagingConfForAssemblies);
            }
        } catch (Exception e) {
            // StatusListException comes from the disk reads or resends; anything else is reported
            // as a configuration problem.
            if (!(e instanceof StatusListException)) {
                MQLClientSide.log.logger.error("Aborting retry. There were problems retrieving the messaging client configuration from the database : ", e);
            } else {
                MQLClientSide.log.logger.error("Statuslist exception : ", e);
            }
        }

        System.exit(0);
    }

    private static void retryAction(AnswerMessageWrapper.ConvertActions action, MessagingConf.ForReps messagingConfForReps) throws StatusListException {

        IStatusListReadFromDisk slrfd = new StatusListReadFromDisk("/opt/data/statuslist");

        // The last argument false selects rep entries; retryActionAsm passes true for assemblies.
        Map<String, Collection<? extends StatusListOnDisk.StatusListLowLevelEntry>> entriesForAllTenantsWithGivenFilterForGivenAction = slrfd.getObjsForAllTenantsWithGivenFilterForGivenAction(action, new RetryReadFilter(), false);

        for (Map.Entry<String, Collection<? extends StatusListOnDisk.StatusListLowLevelEntry>> currentTenantEntry : entriesForAllTenantsWithGivenFilterForGivenAction.entrySet()) {

            StatusListOnDiskManage statusListOnDiskManage = new StatusListOnDiskManage("/opt/data/statuslist");
            // Each tenant's entries are resent with a set holding only the action of this pass.
            statusListOnDiskManage.retryReps(currentTenantEntry.getValue(), currentTenantEntry.getKey(), new HashSet<>(Arrays.asList(action)), messagingConfForReps);
        }
    }

    private static void retryActionAsm(AnswerMessageWrapper.ConvertActions action, MessagingConf.ForAssemblies messagingConfForAssemblies) throws StatusListException {

        StatusListReadFromDisk slrfd = new StatusListReadFromDisk("/opt/data/statuslist");

        Map<String, Collection<? extends StatusListOnDisk.StatusListLowLevelEntry>> entriesForAllTenantsWithGivenFilterForGivenAction = slrfd.getObjsForAllTenantsWithGivenFilterForGivenAction(action, new RetryReadFilter(), true);

        for (Map.Entry<String, Collection<? extends StatusListOnDisk.StatusListLowLevelEntry>> currentTenantEntry : entriesForAllTenantsWithGivenFilterForGivenAction.entrySet()) {

            StatusListOnDiskManage statusListOnDiskManage = new StatusListOnDiskManage("/opt/data/statuslist");
            // Unlike retryReps, retryAsms receives no action set.
            statusListOnDiskManage.retryAsms(currentTenantEntry.getValue(), currentTenantEntry.getKey(), messagingConfForAssemblies);
        }
    }
}
