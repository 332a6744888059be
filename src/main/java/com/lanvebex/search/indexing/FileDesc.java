package com.lanvebex.search.indexing;

/**
 * One file stream of a representation: its format, its file name and its watermark stamp.
 */
public class FileDesc {
	/**
	 * All fields are final and set only by the constructor.
	 */
	private final String format;
	private final String name;
	private final String wms;

	public FileDesc(String format, String name, String wms) {
		this.format = format;
		this.name = name;
		this.wms = wms;
	}

	public String getFormat() {
		return format;
	}

	public String getName() {
		return name;
	}

	/**
	 * The watermark stamp of the stream, as given at construction.
	 */
	public String getWMS() {
		return wms;
	}
}
