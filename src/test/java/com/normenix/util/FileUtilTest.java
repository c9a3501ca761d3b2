package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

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
		FileUtil.cp(source.getPath(), backup.getPath());
		assertEquals("classes", new String(Files.readAllBytes(backup.toPath())));
	}
}
