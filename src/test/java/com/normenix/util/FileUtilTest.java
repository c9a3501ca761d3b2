/*
 * Exercises FileUtil's copy, reading a resource from an archive, and move, using a JUnit temporary
 * folder removed after each test.
 */
package com.normenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void copiesToADestinationNamedAfterTheSource() throws Exception {
		File source = folder.newFile("driver.jar");
		Files.write(source.toPath(), "classes".getBytes());
		File backup = new File(folder.getRoot(), "driver.jar.bak");
		// The destination sits in the same folder under a name that extends the source's name.
		FileUtil.cp(source.getPath(), backup.getPath());
		assertEquals("classes", new String(Files.readAllBytes(backup.toPath())));
	}

	@Test
	public void readsAWholeResourceFromAnArchive() throws Exception {
		// 100000 random bytes from a fixed seed are enough that reading only part of the resource
		// would show as a mismatch.
		byte[] content = new byte[100000];
		new Random(7).nextBytes(content);
		File jar = folder.newFile("templates.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("template.bin"));
			out.write(content);
		}
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// With a null parent the loader sees only the jar, so read can only find the resource
		// through the thread's context class loader.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
			thread.setContextClassLoader(loader);
			assertArrayEquals(content, FileUtil.read("template.bin"));
		} finally {
			// The previous loader is restored so later code on this thread sees the original
			// context loader.
			thread.setContextClassLoader(previous);
		}
	}

	@Test
	public void moveThatCannotRenameFails() throws Exception {
		File dir = folder.newFolder("attachments");
		File inside = new File(dir, "old");
		try {
			// A directory cannot be renamed into its own child, so mv has to throw IOException
			// rather than return normally.
			FileUtil.mv(dir.getPath(), inside.getPath());
			fail("move into itself reported as done");
		} catch (IOException expected) {
		}
		// The failed move must leave the source directory in place.
		assertTrue(dir.isDirectory());
	}
}
