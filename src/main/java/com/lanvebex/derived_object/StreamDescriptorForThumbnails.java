/*
 * Parses and writes the StreamDescriptors attribute text as a list of stream descriptors.
 * fromAttributeValue and toAttributeValue share the same ';' and ',' separators and key=value
 * pairs.
 */
package com.lanvebex.derived_object;

import java.util.ArrayList;
import java.util.List;

/**
 * One stream of the StreamDescriptors attribute. The attribute holds the streams separated by ';',
 * each as comma separated key=value pairs: format=CGR,file=part.cgr,wms=1001.
 */
public class StreamDescriptorForThumbnails {

	public final String format;
	public final String name;
	public final String watermarkstamp;

	public StreamDescriptorForThumbnails(String format, String name, String watermarkstamp) {
		this.format = format;
		this.name = name;
		this.watermarkstamp = watermarkstamp;
	}

	public static ArrayList<StreamDescriptorForThumbnails> fromAttributeValue(String value) {
		final ArrayList<StreamDescriptorForThumbnails> result = new ArrayList<>();
		if (value == null)
			return result;
		// Trace: format=CGR,file=a.cgr,wms=7;file=b gives one descriptor, because the second
		// stream has no format and is dropped. Unknown keys and pairs without '=' are skipped.
		for (String stream : value.split(";")) {
			// name and wms default to empty strings, so a parsed descriptor never holds null in
			// them.
			String format = null, name = "", wms = "";
			for (String pair : stream.trim().split(",")) {
				final String[] kv = pair.split("=", 2);
				if (kv.length < 2)
					continue;
				switch (kv[0].trim()) {
				case "format": format = kv[1].trim(); break;
				case "file": name = kv[1].trim(); break;
				case "wms": wms = kv[1].trim(); break;
				default: break;
				}
			}
			if (format != null)
				result.add(new StreamDescriptorForThumbnails(format, name, wms));
		}
		return result;
	}

	public static String toAttributeValue(List<StreamDescriptorForThumbnails> streams) {
		final StringBuilder sb = new StringBuilder();
		for (StreamDescriptorForThumbnails sd : streams) {
			if (sb.length() > 0)
				sb.append(';');
			sb.append("format=").append(sd.format);
			// An empty name writes no file pair, and fromAttributeValue reads it back as an empty
			// name, so the round trip keeps it.
			if (!sd.name.isEmpty())
				sb.append(",file=").append(sd.name);
			sb.append(",wms=").append(sd.watermarkstamp);
		}
		return sb.toString();
	}
}
