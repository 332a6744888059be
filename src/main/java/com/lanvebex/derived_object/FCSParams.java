package com.lanvebex.derived_object;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ConvertActions;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * What the file server must do for one task: the conversions, and which stream they start from.
 */
public class FCSParams implements Serializable {

	public enum ConversionType {
		/** a document whose format and file are given */
		FILE,
		/** the CGR stream of the StreamDescriptors attribute */
		CGR,
		/** a CAD file whose format and file are given */
		CADFILE
	}

	public final Set<ConvertActions> actions;
	public final ConversionType conversionType;

	public FCSParams(ConversionType conversionType, Collection<ConvertActions> actions) {
		this.conversionType = conversionType;
		// The actions are copied into a set, so duplicates collapse and later changes to the
		// caller's collection do not show here. A null collection throws NullPointerException.
		this.actions = new HashSet<>(actions);
	}

	public static class ForDocuments extends FCSParams {
		public final String format;
		public final String name;

		public ForDocuments(Collection<ConvertActions> actions, String format, String name) {
			this(ConversionType.FILE, actions, format, name);
		}

		/**
		 * Lets ForXCAD reuse format and name while setting CADFILE in place of FILE.
		 */
		protected ForDocuments(ConversionType type, Collection<ConvertActions> actions, String format, String name) {
			super(type, actions);
			this.format = format;
			this.name = name;
		}
	}

	public static class ForXCAD extends ForDocuments {
		public ForXCAD(Collection<ConvertActions> actions, String format, String name) {
			super(ConversionType.CADFILE, actions, format, name);
		}
	}
}
