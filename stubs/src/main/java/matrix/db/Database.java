/*
 * Stand-in for the business-object database server. The whole database is one text file, named by
 * the system property matrix.db.file, written by hand to seed it and saved back on every change.
 * Blocks start with a header line, "page NAME", "type NAME" or "object TYPE|NAME|REVISION|VAULT",
 * followed by "key = value" lines: page properties, type policies ("policy = A,B"), and the select
 * values of business objects (physicalid, description, attribute[NAME].value,
 * format2[FORMAT].file[FILE].store / .location / .size). Lines starting with # are comments.
 */
package matrix.db;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;

public final class Database {

	private static final Map<String, Database> OPEN = new HashMap<>();

	final Map<String, Map<String, String>> blocks = Collections.synchronizedMap(new LinkedHashMap<>());
	private final File file;
	private long loaded = -1;

	private Database(File file) {
		this.file = file;
	}

	static synchronized Database open() throws MatrixException {
		final String path = System.getProperty("matrix.db.file");
		if (path == null)
			throw new MatrixException("No database: the system property matrix.db.file names none.");
		final Database db = OPEN.computeIfAbsent(new File(path).getAbsolutePath(), p -> new Database(new File(p)));
		synchronized (db.blocks) {
			if (db.file.lastModified() != db.loaded)
				db.reload();
		}
		return db;
	}

	void reload() throws MatrixException {
		synchronized (blocks) {
			try {
				blocks.clear();
				Map<String, String> current = null;
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					line = line.trim();
					if (line.isEmpty() || line.startsWith("#"))
						continue;
					if (line.startsWith("page ") || line.startsWith("type ") || line.startsWith("object ")) {
						current = Collections.synchronizedMap(new LinkedHashMap<>());
						blocks.put(line, current);
					} else if (current != null && line.indexOf('=') > 0) {
						current.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
					} else {
						throw new MatrixException("Unreadable line in database file " + file + " : " + line);
					}
				}
				loaded = file.lastModified();
			} catch (IOException e) {
				throw new MatrixException("Cannot read database file " + file + " : " + e);
			}
		}
	}

	void save() throws MatrixException {
		synchronized (blocks) {
			final StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Map<String, String>> block : blocks.entrySet()) {
				sb.append(block.getKey()).append('\n');
				for (Map.Entry<String, String> kv : block.getValue().entrySet())
					sb.append(kv.getKey()).append(" = ").append(kv.getValue()).append('\n');
				sb.append('\n');
			}
			try {
				final File tmp = new File(file.getPath() + ".tmp");
				Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				loaded = file.lastModified();
			} catch (IOException e) {
				throw new MatrixException("Cannot save database file " + file + " : " + e);
			}
		}
	}

	Map<String, String> findByPhysicalid(String physicalid) {
		synchronized (blocks) {
			for (Map.Entry<String, Map<String, String>> block : blocks.entrySet())
				if (block.getKey().startsWith("object ") && physicalid.equals(block.getValue().get("physicalid")))
					return block.getValue();
		}
		return null;
	}

	/**
	 * What a checkin does to the database: the file is attached to the object in the store.
	 */
	public static void attachFile(Context ctx, String physicalid, String format, String fileName, String store) throws MatrixException {
		final Map<String, String> values = ctx.db().findByPhysicalid(physicalid);
		if (values == null)
			throw new MatrixException("No object of physicalid " + physicalid);
		values.put("format2[" + format + "].file[" + fileName + "].store", store);
		ctx.changed();
	}
}
