/*
 * Writes a properties file beside the test class on the classpath and loads it by dotted name. It
 * then rewrites the file, loads again, and deletes the file in finally.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Test;

public class PropertyLoaderTest {

	private static void write(File file, String text) throws Exception {
		Writer w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	@Test
	public void valuesAreTrimmedAndAnEditedFileIsReadAgain() throws Exception {
		File dir = new File(PropertyLoaderTest.class.getResource("PropertyLoaderTest.class").toURI()).getParentFile();
		File file = new File(dir, "PropertyLoaderSample.properties");
		try {
			write(file, "mode = first  \n");
			// The trailing spaces after the value are trimmed away.
			assertEquals("first", PropertyLoader.getProperties("com.normenix.util.PropertyLoaderSample").getProperty("mode"));
			write(file, "mode=second\n");
			// The second load must return the rewritten value, so the loader cannot keep serving
			// the first read.
			assertEquals("second", PropertyLoader.getProperties("com.normenix.util.PropertyLoaderSample").getProperty("mode"));
		} finally {
			file.delete();
		}
	}
}
