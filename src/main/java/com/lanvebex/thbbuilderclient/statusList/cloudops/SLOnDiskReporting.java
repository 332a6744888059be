/*
 * Command-line report over the on-disk status list. An optional first argument naming a directory
 * replaces the default /opt/data/statuslist, and the next argument is a numeric mode. Modes 0 to 2
 * query through StatusListReadFromDisk: counts per action and status, the entries with one status,
 * or the entries for one phyid. Modes 3 and 4 skip the reader and decode raw files with
 * decodeGivenSL, mode 4 gathering them recursively with listf. A missing argument, an unparsable
 * mode or an unknown mode ends in writeHelp.
 */
package com.lanvebex.thbbuilderclient.statusList.cloudops;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;
import com.lanvebex.thbbuilderclient.statusList.IStatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.lanvebex.thbbuilderclient.statusList.StatusListOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListReadFromDisk;
import com.lanvebex.thbbuilderclient.statusList.UglyBinaryStuff;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SLOnDiskReporting {

    /**
     * Prints usage and always exits with -1, so callers never continue past it.
     */
    private static void writeHelp() {
        System.out.println("Usage: java -cp $classpath com.lanvebex.filebasedstatuslist.SLOnDiskReporting path(OPTIONAL) mode. For availables modes and syntax for each see below.");
        System.out.println("\tmode 0 : summary (false for rep, true for asm) - example : SLOnDiskReporting 0 false");
        System.out.println("\tmode 1 : investigate objects with given status (false for rep, true for asm) - example : SLOnDiskReporting 1 XCV_OK false");
        System.out.println("\tmode 2 : get status for phyid (false for rep, true for asm) - example : SLOnDiskReporting 2 B00BB00BB00BB00BB00BB00BB00BB00B false");
        System.out.println("\tmode 3 : decode given sl - example : SLOnDiskReporting 3 /opt/data/statuslist/statuslist.DSQAL020_NAVREP/0");
        System.out.println("\tmode 4 : dump all decoded SL of a directory - example : SLOnDiskReporting 4 /opt/data/statuslist");

        System.exit(-1);
    }

    public static void main(String[] args) throws StatusListException, FileNotFoundException, IOException {

        if (args.length == 0) {
            writeHelp();
        }
        String path;
        boolean containsPath = false;
        // A first argument that is an existing directory is taken as the path; otherwise it is
        // read as the mode. For example, "/data 0 false" gives incr 1 and reads the mode from
        // args[1].
        if (new File(args[0]).isDirectory()) {
            containsPath = true;
        }
        if (containsPath) {
            path = args[0];
        } else {
            path = "/opt/data/statuslist";
        }

        IStatusListReadFromDisk statusListReadFromDisk = new StatusListReadFromDisk(path);
        int incr = 0;
        if (containsPath) {
            incr = 1;
        }
        // Only guarantees a mode plus one more argument; modes 1 and 2 read one more, checked
        // once the mode is known.
        if (args.length < (2 + incr)) {
            writeHelp();
        }
        // The -1 never reaches the switch, because a parse failure ends in writeHelp, which exits.
        short mode = -1;
        try {
            mode = Short.parseShort(args[incr]);
        } catch (NumberFormatException ex) {
            writeHelp();
        }
        if ((mode == 1 || mode == 2) && args.length < (3 + incr)) {
            writeHelp();
        }

        switch (mode) {
            case 0:
                System.out.println("---------------- Status list summary :  ----------------");
                for (AnswerMessageWrapper.ConvertActions action : AnswerMessageWrapper.ConvertActions.values()) {
                    System.out.println("\tFor action : " + action);
                    for (AnswerMessageWrapper.ThumbnailRepStatus status : AnswerMessageWrapper.ThumbnailRepStatus.values()) {
                        // Counts are summed over all tenants. Only the exact string "true" selects
                        // assemblies; any other value reads reps.
                        Long count = statusListReadFromDisk.getObjsForAllTenantsWithGivenFilterForGivenAction(action, new IStatusListReadFromDisk.ReadFilter.ByStatus(status), args[1 + incr].equals("true")).values().stream().map(Collection::size).reduce(0, (a, b) -> a + b).longValue();
                        if (count != 0) {
                            System.out.println("\t\tFor status : " + status + ", found : " + count);
                        }
                    }
                }
                break;
            case 1:
                // An unknown status name makes valueOf throw IllegalArgumentException, which ends
                // main without the help text.
                AnswerMessageWrapper.ThumbnailRepStatus status = AnswerMessageWrapper.ThumbnailRepStatus.valueOf(args[1 + incr]);
                System.out.println("---------------- " + status + " objects :  ----------------");
                for (AnswerMessageWrapper.ConvertActions action : AnswerMessageWrapper.ConvertActions.values()) {
                    System.out.println("\tFor action : " + action);
                    Map<String, Collection<? extends StatusListOnDisk.StatusListLowLevelEntry>> objsForAllTenantsWithGivenFilterForGivenAction = statusListReadFromDisk.getObjsForAllTenantsWithGivenFilterForGivenAction(action, new IStatusListReadFromDisk.ReadFilter.ByStatus(status), args[2 + incr].equals("true"));
                    for (Map.Entry<String, Collection<? extends StatusListOnDisk.StatusListLowLevelEntry>> entry : objsForAllTenantsWithGivenFilterForGivenAction.entrySet()) {
                        // Tenants with no entries of this status are left out of the listing.
                        if (entry.getValue().isEmpty()) {
                            continue;
                        }
                        System.out.println("\t\tFor tenant : " + entry.getKey());
                        for (StatusListOnDisk.StatusListLowLevelEntry iterEntry : entry.getValue()) {
                            System.out.println("\t\t\t" + iterEntry);
                        }
                    }
                }
                break;
            case 2:
                System.out.println("---------------- Phyid " + args[1 + incr] + " :  ----------------");
                // The result is grouped by tenant, then by action.
                Map<String, Map<AnswerMessageWrapper.ConvertActions, IStatusListReadFromDisk.ObjReadResult>> entriesForObj = statusListReadFromDisk.getEntriesForObj(args[1 + incr], args[2 + incr].equals("true"));
                for (Map.Entry<String, Map<AnswerMessageWrapper.ConvertActions, IStatusListReadFromDisk.ObjReadResult>> iter : entriesForObj.entrySet()) {
                    System.out.println("\tFor tenant " + iter.getKey() + " : ");
                    for (Map.Entry<AnswerMessageWrapper.ConvertActions, IStatusListReadFromDisk.ObjReadResult> iterEntry : iter.getValue().entrySet()) {
                        System.out.println("\t\tFor action " + iterEntry.getKey() + " : " + iterEntry.getValue());
                    }
                }
                break;
            case 3:
                System.out.println("---------------- Dumping content of file " + args[1 + incr] + " :  ----------------");
                decodeGivenSL(args[1 + incr]);
                break;
            case 4:
                System.out.println("---------------- Dumping all decoded sl of directory " + args[1 + incr] + " :  ----------------");
                List<File> allSl = new ArrayList<>();
                // Files under the directory are decoded in the order listf found them.
                listf(args[1 + incr], allSl);
                for (File iterF : allSl) {
                    decodeGivenSL(iterF.getPath());
                }
                break;
            default:
                writeHelp();
                break;
        }

    }

    /**
     * Prints the path, then decodes every whole entry in the file, reading full 2600-byte blocks
     * first and the remaining entries one by one.
     */
    public static void decodeGivenSL(String fpath) throws FileNotFoundException, IOException {
        System.out.println(fpath);
        try (RandomAccessFile raf = new RandomAccessFile(new File(fpath), "r")) {
            // entries are 26 bytes on disk, read by blocks of 100 entries
            byte[] buffer = new byte[2600];
            long nbBlocks = raf.length() / 2600;
            byte[] bufferEnd = new byte[UglyBinaryStuff.ENTRY_SIZE];
            // Counts the whole entries left after the full blocks. With 26-byte entries, a
            // 5300-byte file gives 2 blocks (5200 bytes) and 100 remaining bytes, so 3 more
            // entries are read and the last 22 bytes are skipped.
            long endNbBlocks = raf.length() % 2600 / UglyBinaryStuff.ENTRY_SIZE;
            for (long b = 0; b < nbBlocks; b++) {
                raf.readFully(buffer);
                for (int i = 0; i < buffer.length; i += UglyBinaryStuff.ENTRY_SIZE) {
                    System.out.println(UglyBinaryStuff.decodeInternal(buffer, i));
                }
            }
            for (long b = 0; b < endNbBlocks; b++) {
                raf.readFully(bufferEnd);
                for (int i = 0; i < bufferEnd.length; i += UglyBinaryStuff.ENTRY_SIZE) {
                    System.out.println(UglyBinaryStuff.decodeInternal(bufferEnd, i));
                }
            }
        }
    }

    /**
     * Walks the tree depth-first and appends every regular file to files. Files named tenantfile
     * are skipped at any depth. A path that is not a readable directory makes listFiles return
     * null, and nothing is added.
     */
    public static void listf(String directoryName, List<File> files) {


        File directory = new File(directoryName);

        // get all the files from a directory
        File[] fList = directory.listFiles();
        if (fList != null) {
            for (File file : fList) {
                if (file.isFile() && !file.getName().equals("tenantfile")) {
                    files.add(file);
                } else if (file.isDirectory()) {
                    // Recursion uses the absolute path, so the collected files carry absolute
                    // paths below the top level.
                    listf(file.getAbsolutePath(), files);
                }
            }
        }
    }
}
