package com.lanvebex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The database stand-in seeded from the sample file, its broker being the embedded one.
 */
public class TestSeed {

	public static final String BROKER = "vm://thb?broker.persistent=false&broker.useJmx=false";

	/**
	 * Each seed has queues of its own, so that the readers of an earlier test do not take its messages.
	 */
	public static File seed(File dir) throws IOException {
		final File db = new File(dir, "db.txt");
		// Points the sample database at the embedded broker. The nanoTime suffix gives every queue
		// name prefix a value of its own for each seed.
		Files.writeString(db.toPath(), Files.readString(Paths.get("stubs/sampledb.txt")).replace("tcp://127.0.0.1:61616", BROKER)
				.replace("= thb.", "= thb" + System.nanoTime() + "."));
		// Code in this JVM that reads the property opens this seeded file.
		System.setProperty("matrix.db.file", db.getPath());
		return db;
	}
}
