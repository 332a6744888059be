package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.FCSParams;
import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One task of a message: an object, by physicalid, and what to do for it.
 */
public interface IDerivedObjectTask extends Serializable {

	/**
	 * For an assembly this is the root physicalid, not an occurrence's.
	 */
	String getPhyid();

	FCSParams getFCSParams();

	/**
	 * A 3D representation; by default its thumbnails are built from its CGR stream.
	 */
	class Rep implements IDerivedObjectTask {
		public final String physicalid;
		public final FCSParams fcsParams;

		public Rep(String physicalid, Set<ConvertActions> actions) {
			this(physicalid, new FCSParams(FCSParams.ConversionType.CGR, actions));
		}

		public Rep(String physicalid, FCSParams fcsParams) {
			this.physicalid = physicalid;
			this.fcsParams = fcsParams;
		}

		@Override
		public String getPhyid() {
			return physicalid;
		}

		@Override
		public FCSParams getFCSParams() {
			return fcsParams;
		}
	}

	/**
	 * An assembly: its root, whose derived object gets the thumbnail, and the occurrences it is drawn from.
	 */
	class ThumbnailAssembly implements IDerivedObjectTask {
		public final String rootPhysicalid;
		/**
		 * Stored as given, not copied, so later changes to the caller's list show here.
		 */
		public final List<ThumbnailOccurrence> occs;
		public final FCSParams fcsParams;

		public ThumbnailAssembly(String rootPhysicalid, List<ThumbnailOccurrence> occs, FCSParams fcsParams) {
			this.rootPhysicalid = rootPhysicalid;
			this.occs = occs;
			this.fcsParams = fcsParams;
		}

		@Override
		public String getPhyid() {
			return rootPhysicalid;
		}

		@Override
		public FCSParams getFCSParams() {
			return fcsParams;
		}
	}

	/**
	 * A representation drawn in an assembly; it has no actions of its own. Two occurrences of the
	 * same physicalid are equal.
	 */
	class ThumbnailOccurrence extends IHasConvertActions.CompleteRep {

		public ThumbnailOccurrence(String physicalid) {
			// The stream infos and message id stay null here; they are set only through the
			// protected constructor.
			super(null, new Rep(physicalid, Collections.emptySet()), null);
		}

		protected ThumbnailOccurrence(IHasConvertActions.CompleteRep.StreamInfos streamInfos, ThumbnailOccurrence occ, String messageId) {
			super(streamInfos, occ, messageId);
		}

		@Override
		public boolean equals(Object o) {
			// Stream infos, message id and stream size are ignored, so a plain occurrence and its
			// completed form are equal and count once in a set.
			return o instanceof ThumbnailOccurrence && physicalid.equals(((ThumbnailOccurrence) o).physicalid);
		}

		@Override
		public int hashCode() {
			// Kept consistent with equals: the same physicalid gives the same hash.
			return physicalid.hashCode();
		}
	}
}
