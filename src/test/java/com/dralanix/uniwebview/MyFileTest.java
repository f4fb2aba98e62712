/*
 * Checks the MyFile helpers in a temporary folder: making nested dirs, writing and reading a file,
 * writing and reading line files, and deleting files and folders.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

public class MyFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void helpersWriteReadAndDelete() throws Exception
	{
		String dir = tmp.getRoot() + "/a/b";
		MyFile.MakeSureDir(dir);
		String file = dir + "/f";
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write("one".getBytes());
		MyFile.WriteFile(file, data);
		// Writing the same file twice overwrites it and leaves no _tmp file behind.
		MyFile.WriteFile(file, data);
		assertFalse(MyFile.IsFileExist(file + "_tmp"));
		assertEquals("one", MyFile.getFileStream(file).toString());
		// A Linux-only check that getFileStream leaves none of this process's descriptors open on
		// the file.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertNotEquals(new File(file).getCanonicalPath(), fd.getCanonicalPath());
		}
		// A missing file reads as null here, but as an empty list from ReadAllLines.
		assertNull(MyFile.getFileStream(dir + "/none"));

		String lines = dir + "/lines";
		MyFile.WriteAllLines(lines, Arrays.asList("x", "", "y"));
		MyFile.AddLine(lines, "z");
		// The empty line that was written is dropped on reading.
		assertEquals(Arrays.asList("x", "y", "z"), MyFile.ReadAllLines(lines));
		assertTrue(MyFile.ReadAllLines(dir + "/none").isEmpty());

		assertTrue(MyFile.Del(file));
		// Del returns false once the file is gone.
		assertFalse(MyFile.Del(file));
		MyFile.DelDir(tmp.getRoot() + "/a");
		assertFalse(new File(tmp.getRoot(), "a").exists());
	}
}
