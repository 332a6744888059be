/*
 * Entry point that compacts the on-disk status list under /opt/data/statuslist with one compact
 * call, taking no arguments.
 */
package com.lanvebex.thbbuilderclient.statusList.cloudops;

import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.lanvebex.thbbuilderclient.statusList.StatusListOnDiskManage;

public class CompactForCron {

    public static void main(String[] args) throws StatusListException {
        StatusListOnDiskManage statusListOnDiskManage = new StatusListOnDiskManage("/opt/data/statuslist");
        statusListOnDiskManage.compact();
    }
}
