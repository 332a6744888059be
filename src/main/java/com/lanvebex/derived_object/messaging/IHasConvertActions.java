package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A task completed with what the database told about it, on its way through the steps. Its
 * correlation id, which keys it in the FCS parameters and answer, is its physicalid.
 */
public interface IHasConvertActions extends IDerivedObjectTask {

	String getMessageId();

	String getCGRWMS();

	String getPLMDerivedObjPhysicalid();

	void setPLMDerivedObjPhysicalid(String physicalid);

	default String getCorrelationId() {
		return getPhyid();
	}

	default Set<ConvertActions> getConvertActions() {
		return getFCSParams().actions;
	}

	/**
	 * Every action uploads a file to the derived object.
	 */
	default List<ConvertActions> getUploadActions() {
		// A new list on each call, so callers may change it without touching the task's actions.
		// Its order follows the set's iteration.
		return new ArrayList<>(getConvertActions());
	}

	/**
	 * Every action's upload is stamped with the watermark of the stream it was made from.
	 */
	default List<ConvertActions> getConvertActionsWithWMSMecanism() {
		return getUploadActions();
	}

	/**
	 * A rep completed with its stream infos and message id. It keeps the physicalid and FCS params
	 * of the rep it is built from.
	 */
	class CompleteRep extends IDerivedObjectTask.Rep implements IHasConvertActions {

		/**
		 * The stream a rep's results are built from: its format, file name and watermark stamp.
		 */
		public static class StreamInfos implements Serializable {
			public final String format;
			public final String filename;
			public final String cgrwms;

			public StreamInfos(String format, String filename, String cgrwms) {
				this.format = format;
				this.filename = filename;
				this.cgrwms = cgrwms;
			}
		}

		public final StreamInfos streamInfos;
		private final String messageId;
		/**
		 * Null until setPLMDerivedObjPhysicalid is called; the constructor never sets it.
		 */
		private String plmDerivedObjPhysicalid;

		public CompleteRep(StreamInfos streamInfos, IDerivedObjectTask.Rep rep, String messageId) {
			super(rep.physicalid, rep.fcsParams);
			this.streamInfos = streamInfos;
			this.messageId = messageId;
		}

		@Override
		public String getMessageId() {
			return messageId;
		}

		@Override
		public String getCGRWMS() {
			return streamInfos.cgrwms;
		}

		@Override
		public String getPLMDerivedObjPhysicalid() {
			return plmDerivedObjPhysicalid;
		}

		@Override
		public void setPLMDerivedObjPhysicalid(String physicalid) {
			plmDerivedObjPhysicalid = physicalid;
		}
	}

	class CompleteOcc extends IDerivedObjectTask.ThumbnailOccurrence {
		/**
		 * Not part of equals, so two occurrences with different sizes are still equal.
		 */
		public final long streamSize;

		public CompleteOcc(CompleteRep.StreamInfos streamInfos, IDerivedObjectTask.ThumbnailOccurrence occ, String messageId, long streamSize) {
			super(streamInfos, occ, messageId);
			this.streamSize = streamSize;
		}
	}

	class CompleteAssembly extends IDerivedObjectTask.ThumbnailAssembly implements IHasConvertActions {
		private final String messageId;
		private String plmDerivedObjPhysicalid;

		public CompleteAssembly(IDerivedObjectTask.ThumbnailAssembly assembly, List<CompleteOcc> occs, String messageId) {
			// The occurrences are copied into a new list, so later changes to the given list do
			// not reach the assembly.
			super(assembly.rootPhysicalid, new ArrayList<>(occs), assembly.fcsParams);
			this.messageId = messageId;
		}

		@Override
		public String getMessageId() {
			return messageId;
		}

		/**
		 * An assembly is drawn from many streams; it has no watermark of its own.
		 */
		@Override
		public String getCGRWMS() {
			return "";
		}

		@Override
		public String getPLMDerivedObjPhysicalid() {
			return plmDerivedObjPhysicalid;
		}

		@Override
		public void setPLMDerivedObjPhysicalid(String physicalid) {
			plmDerivedObjPhysicalid = physicalid;
		}
	}
}
