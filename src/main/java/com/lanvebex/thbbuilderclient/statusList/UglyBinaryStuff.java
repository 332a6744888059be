package com.lanvebex.thbbuilderclient.statusList;

import com.lanvebex.derived_object.messaging.AnswerMessageWrapper.ThumbnailRepStatus;

import java.nio.ByteBuffer;
import java.util.HexFormat;

/**
 * An entry on disk is 26 bytes: the phyid as 16 bytes (from its 32 hex digits), the time in epoch
 * seconds as 8 bytes, the status as 1 byte (its ordinal) and the number of tries as 1 byte.
 */
public class UglyBinaryStuff {

	public static final int ENTRY_SIZE = 26;
	/**
	 * Upper case, so decoded phyids match the upper-cased keys used by write and by lookups.
	 */
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	public static byte[] encode(StatusListOnDisk.StatusListLowLevelEntry entry) throws StatusListException {
		final byte[] phyid;
		try {
			phyid = HEX.parseHex(entry.phyid);
		} catch (IllegalArgumentException e) {
			throw new StatusListException("Phyid " + entry.phyid + " is not 32 hex digits.", e);
		}
		// parseHex accepts any even number of digits, so the length is checked too; 30 digits
		// would give 15 bytes.
		if (phyid.length != 16)
			throw new StatusListException("Phyid " + entry.phyid + " is not 32 hex digits.", null);
		// The status is stored as its ordinal, so reordering the enum changes the meaning of
		// existing files. Tries above 255 are stored as 255.
		return ByteBuffer.allocate(ENTRY_SIZE).put(phyid).putLong(entry.timestamp).put((byte) entry.status.ordinal())
				.put((byte) Math.min(entry.getNtssAsInt(), 255)).array();
	}

	public static StatusListOnDisk.StatusListLowLevelEntry decodeInternal(byte[] buffer, int offset) {
		// Reads ENTRY_SIZE bytes starting at offset, big endian as ByteBuffer uses by default.
		final ByteBuffer bb = ByteBuffer.wrap(buffer, offset, ENTRY_SIZE);
		final byte[] phyid = new byte[16];
		bb.get(phyid);
		final long timestamp = bb.getLong();
		// The mask reads the byte as unsigned, 0 to 255; an ordinal past the enum's size throws.
		final ThumbnailRepStatus status = ThumbnailRepStatus.values()[bb.get() & 0xFF];
		return new StatusListOnDisk.StatusListLowLevelEntry(HEX.formatHex(phyid), timestamp, status, bb.get() & 0xFF);
	}
}
