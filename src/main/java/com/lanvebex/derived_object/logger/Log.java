/*
 * Wraps an SLF4J logger and adds step timers, a running count of FCS statuses and a warning line
 * for a task that is not OK. The timers live in a concurrent map and the count in an atomic
 * counter, so several threads can share one Log.
 */
package com.lanvebex.derived_object.logger;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class Log {

	public enum PerfoSteps {
		GROUPEDSELECTQUERY, CREATETHBREPS, GROUPEDSELECTQUERYASM, CREATETHBREPSASM, CREATEPLMDERIVEDOBJSANDBOPS, TICKETS,
		CALLREMOTEEXEC, STATUSLISTUPDATEAFTERREMOTEEXEC, CHECKINCONFIRMATION, READAMW, LOGANDSDUPDATE
	}

	public final Logger logger;
	/**
	 * Start times keyed as step|id, for example CALLREMOTEEXEC|msg42, each held from the first
	 * perfo call to the second.
	 */
	private final Map<String, Long> perfoStarts = new ConcurrentHashMap<>();
	private final AtomicLong statusesReceived = new AtomicLong();

	public Log(Logger logger) {
		this.logger = logger;
	}

	/**
	 * The first call for a step and id starts its clock, the second stops it and logs the time.
	 */
	public void perfo(PerfoSteps step, String id) {
		perfo(step, "", id);
	}

	public void perfo(PerfoSteps step, String details, String id) {
		final String key = step + "|" + id;
		// remove both reads and clears the start, so a third call begins a new timing. details
		// changes only the log line, not the key.
		final Long start = perfoStarts.remove(key);
		if (start == null)
			perfoStarts.put(key, System.currentTimeMillis());
		else
			logger.info("[PERFO] {}{} for id {} took {} ms.", step, details, id, System.currentTimeMillis() - start);
	}

	public void statusReceived(int n) {
		// addAndGet returns the new total, so with 3 received earlier a call with 2 logs 2 and 5.
		logger.debug("{} statuses received from FCS, {} in all.", n, statusesReceived.addAndGet(n));
	}

	public void log(AnswerMessageWrapper amw, String phyid) {
		logger.warn("For messageid {}, phyid {} is not OK : {}", amw.messageid, phyid, amw.answers.get(phyid));
	}

	public static String getDefaultCrossPlatformOutputDirectory(boolean create) {
		final File dir = new File(System.getProperty("java.io.tmpdir"), "fcslogs");
		if (create)
			dir.mkdirs();
		return dir.getPath();
	}
}
