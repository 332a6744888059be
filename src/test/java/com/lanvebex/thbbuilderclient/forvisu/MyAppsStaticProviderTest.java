/*
 * Tests MyAppsStaticProvider with the fixed files the test expects it to read under /usr/local: a
 * properties file naming the registry and passport URLs, and a cluster id file. Before the class
 * runs, the test writes a registry document to a temporary folder and creates each fixed file only
 * if it is absent, recording that so that afterwards it deletes only what it created. Tests that
 * depend on the content of a file skip, or leave out their assertions, when that file already
 * existed.
 */
package com.lanvebex.thbbuilderclient.forvisu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvebex.registry.client.RegistryClientException;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyAppsStaticProviderTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final File PROPS = new File("/usr/local/myapps.properties");
	private static final File CLUSTER = new File("/usr/local/clusterid.properties");
	/**
	 * True only when this class created the file, so its content is known and it may be changed or
	 * removed.
	 */
	private static boolean createdProps, createdCluster;
	private static File registry;
	private static final Logger logger = LoggerFactory.getLogger("test");

	@BeforeClass
	public static void writeTheFixedFiles() throws Exception {
		registry = tmp.newFile("registry.properties");
		Files.writeString(registry.toPath(), "T1.3dvisucontentjobmgmt = https://visu.example/api/v1\n");
		if (!PROPS.exists()) {
			// 3dregistry_url is the file: URL of the temporary registry document.
			Files.writeString(PROPS.toPath(), "3dregistry_url=" + registry.toURI() + "\npassport_url=https://passport.example\n");
			createdProps = true;
		}
		if (!CLUSTER.exists()) {
			Files.writeString(CLUSTER.toPath(), "clusterid=c42\n");
			createdCluster = true;
		}
	}

	@AfterClass
	public static void removeWhatWasCreated() {
		if (createdProps)
			PROPS.delete();
		if (createdCluster)
			CLUSTER.delete();
	}

	@Test
	public void serviceUrlComesFromTheRegistryThenFromTheCache() throws Exception {
		Assume.assumeTrue("an existing " + PROPS + " names another registry", createdProps);
		// The URL comes back without the /v1 of the registry entry.
		assertEquals("https://visu.example/api", MyAppsStaticProvider.getServiceUrlFromMyApps(logger, "T1", MyAppsStaticProvider.VISU_URL_SERVICE_NAME));
		Files.writeString(registry.toPath(), "");
		// The registry is now empty, yet tenant T1 still resolves, so the first answer was cached.
		assertEquals("https://visu.example/api", MyAppsStaticProvider.getServiceUrlFromMyApps(logger, "T1", MyAppsStaticProvider.VISU_URL_SERVICE_NAME));
		try {
			// T2 is neither cached nor in the emptied registry, so the lookup must throw
			// RegistryClientException.
			MyAppsStaticProvider.getServiceUrlFromMyApps(logger, "T2", MyAppsStaticProvider.VISU_URL_SERVICE_NAME);
			fail();
		} catch (RegistryClientException expected) {
		}
	}

	@Test
	public void aClusterIdFileWithoutIdLeavesTheProviderUsable() throws Exception {
		Assume.assumeTrue("an existing " + CLUSTER + " is not for a test to change", createdCluster);
		Files.writeString(CLUSTER.toPath(), "");
		// a fresh class loader runs the static initializers again, on the empty file
		try (URLClassLoader fresh = new URLClassLoader(new URL[] { MyAppsStaticProvider.class.getProtectionDomain().getCodeSource().getLocation(),
				Logger.class.getProtectionDomain().getCodeSource().getLocation() }, null)) {
			// With a null parent, the loader sees only the provider's and SLF4J's code locations,
			// so the class is loaded anew and its static initializers run on the empty file; an
			// exception from them fails the test.
			Class.forName(MyAppsStaticProvider.class.getName(), true, fresh);
		} finally {
			// Restores the content that fixedFilesGiveClusterIdAndPassportUrl expects.
			Files.writeString(CLUSTER.toPath(), "clusterid=c42\n");
		}
	}

	@Test
	public void fixedFilesGiveClusterIdAndPassportUrl() {
		if (createdCluster)
			assertEquals("c42", MyAppsStaticProvider.getClusterId(logger));
		if (createdProps)
			assertEquals("https://passport.example", MyAppsStaticProvider.getPassportURL(logger));
		// A missing file gives null rather than an exception.
		assertNull(MyAppsStaticProvider.loadPropsNoThrow(tmp.getRoot() + "/missing"));
		assertTrue(MyAppsStaticProvider.loadPropsNoThrow(registry.getPath()) != null);
	}
}
