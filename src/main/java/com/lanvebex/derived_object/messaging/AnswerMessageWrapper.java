/*
 * Holds one remote exec answer as a map from correlation id to the status of each action, together
 * with the checks callers make on it. okFor and allOK use allMatch, so a task with an empty action
 * map counts as OK and an answer with no tasks is allOK.
 */
package com.lanvebex.derived_object.messaging;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The FCS answer to a remote exec: for each task, by correlation id, the status of each action.
 */
public class AnswerMessageWrapper {

	public enum ConvertActions {
		OCTREE("octree"), TWODTHB("thumbnail");

		/** the format of the file that the action uploads to the derived object */
		public final String format;

		ConvertActions(String format) {
			this.format = format;
		}
	}

	public enum ThumbnailRepStatus {
		/**
		 * Only the two database failures and E_KO_FCS_DOWN carry RETRY_AUTO, while IN_WORK and
		 * every other status carry NO_RETRY.
		 */
		XCV_OK(RetryPolicy.NO_RETRY), IN_WORK(RetryPolicy.NO_RETRY), E_KO_UNSUITABLE_STREAMDESC(RetryPolicy.NO_RETRY),
		E_KO_PHYID_NOT_IN_DB(RetryPolicy.NO_RETRY), E_KO_ASSEMBLY_TOO_BIG(RetryPolicy.NO_RETRY),
		E_KO_DB_CALL_FAILED(RetryPolicy.RETRY_AUTO), E_KO_DB_CONNECTION_FAILED(RetryPolicy.RETRY_AUTO), E_KO_FCS_DOWN(RetryPolicy.RETRY_AUTO);

		public enum RetryPolicy {
			RETRY_AUTO, NO_RETRY
		}

		public final RetryPolicy retryPolicy;

		ThumbnailRepStatus(RetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
		}

		public boolean isOK() {
			return this == XCV_OK;
		}
	}

	/**
	 * An answer with an empty id and no tasks: allOK is true and both hasAtLeastOne checks are
	 * false.
	 */
	public static final AnswerMessageWrapper EMPTY_AMW = new AnswerMessageWrapper("", Collections.emptyMap());

	public final String messageid;
	public final Map<String, Map<ConvertActions, ThumbnailRepStatus>> answers;

	public AnswerMessageWrapper(String messageid, Map<String, Map<ConvertActions, ThumbnailRepStatus>> answers) {
		this.messageid = messageid;
		this.answers = answers;
	}

	public boolean allOK() {
		return answers.values().stream().allMatch(m -> m.values().stream().allMatch(ThumbnailRepStatus::isOK));
	}

	public boolean okFor(String correlationId, String messageid) {
		return answers.containsKey(correlationId) && answers.get(correlationId).values().stream().allMatch(ThumbnailRepStatus::isOK);
	}

	public boolean isKO(String correlationId, ConvertActions action) {
		// KO covers three cases: the task is absent, the action is absent, or its status is not
		// XCV_OK. For example, IN_WORK counts as KO.
		return !answers.containsKey(correlationId) || answers.get(correlationId).get(action) == null || !answers.get(correlationId).get(action).isOK();
	}

	public boolean hasAtLeastOneOK() {
		return answers.values().stream().anyMatch(m -> m.values().stream().anyMatch(ThumbnailRepStatus::isOK));
	}

	/**
	 * Every action uploads its result through the FCS, so an OK action is an FCS upload to confirm.
	 */
	public boolean hasAtLeastOneFCSOK() {
		return hasAtLeastOneOK();
	}

	public static Map<ConvertActions, ThumbnailRepStatus> getAndFillStatusMapForActions(ThumbnailRepStatus status, Iterable<ConvertActions> actions) {
		// An EnumMap keeps actions in enum order, OCTREE before TWODTHB, and stores a repeated
		// action once.
		final Map<ConvertActions, ThumbnailRepStatus> map = new EnumMap<>(ConvertActions.class);
		for (ConvertActions action : actions)
			map.put(action, status);
		return map;
	}
}
