/*
 * Stand-in for the database server's program objects (matrix.db): packs the arguments of a remote
 * exec into two strings, the serialized arguments and their checksum, and unpacks them.
 */
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.CRC32;

import matrix.util.MatrixException;

/**
 * packArgsRemote Java-serializes the array, Base64-encodes it and adds its CRC32 in decimal;
 * unpackArgs checks that sum before deserializing and wraps any failure in MatrixException.
 */
public class JPO {

	public static String[] packArgsRemote(Object[] args) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(args);
		}
		final CRC32 crc = new CRC32();
		crc.update(bytes.toByteArray());
		return new String[] { Base64.getEncoder().encodeToString(bytes.toByteArray()), Long.toString(crc.getValue()) };
	}

	public static Object[] unpackArgs(String[] packed) throws MatrixException {
		try {
			final byte[] bytes = Base64.getDecoder().decode(packed[0]);
			final CRC32 crc = new CRC32();
			crc.update(bytes);
			if (!Long.toString(crc.getValue()).equals(packed[1]))
				throw new MatrixException("Packed arguments are damaged.");
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				return (Object[]) in.readObject();
			}
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			throw new MatrixException("Cannot unpack arguments : " + e);
		}
	}
}
