/*
 * Tests the file bridge's lookup, size and directory calls against the documents folder, which is
 * the activity's files directory. The second argument of isExistFile and getFileSize is a bit mask
 * of places to search. A file found in documents gives 2, and -1 means it was not found anywhere
 * searched. createDir builds nested folders and removeDir deletes a whole tree, and each returns
 * false when there is nothing to do.
 */
package com.dalritra.gof2d.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalritra.funtero.FunteroMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import testsupport.TestApp;

/** The engine's file bridge, as the framework creates it once the GL view is ready. */
@RunWith(RobolectricTestRunner.class)
public class FileBridgeTest {
	GofFileBridge bridge;
	File docs;

	@Before
	public void setUp() {
		TestApp.create();
		FunteroMain.mGofMgr.CreateGLSurface(true);
		FunteroMain.mGofMgr.GetGLRenderer().onSurfaceChanged(null, 480, 800);
		bridge = FunteroMain.mGofMgr.GetFileBridge();
		docs = new File(bridge.getDocumentsPath());
	}

	@Test
	public void documentsFileIsFoundWithItsSizeAndUnknownNameGivesMinusOne() throws Exception {
		assertEquals(FunteroMain.mGofMgr.GetActivity().getFilesDir(), docs);
		try (FileOutputStream out = new FileOutputStream(new File(docs, "save.dat"))) {
			out.write(new byte[1234]);
		}
		// Mask 3 searches both places; the file is found in documents (2) with its 1234-byte size.
		assertEquals(2, bridge.isExistFile("save.dat", 3));
		assertEquals(1234, bridge.getFileSize("save.dat", 3));
		// bit 0x2 alone looks in the documents folder; bit 0x1 alone only in the APK
		assertEquals(2, bridge.isExistFile("save.dat", 2));
		assertEquals(-1, bridge.isExistFile("save.dat", 1));
		assertEquals(-1, bridge.getFileSize("save.dat", 1));

		assertEquals(-1, bridge.isExistFile("nowhere.dat", 3));
		assertEquals(-1, bridge.getFileSize("nowhere.dat", 3));
		// An empty name is also reported as not found.
		assertEquals(-1, bridge.isExistFile("", 3));
	}

	@Test
	public void createDirAndRemoveDirMakeAndRemoveATree() throws Exception {
		assertTrue(bridge.createDir("a/b/c"));
		assertTrue(new File(docs, "a/b/c").isDirectory());
		// createDir returns false when the folder already exists.
		assertFalse(bridge.createDir("a/b/c")); // already there
		Files.write(new File(docs, "a/b/c/f.txt").toPath(), new byte[] { 1, 2 });
		Files.write(new File(docs, "a/g.txt").toPath(), new byte[] { 3 });

		// removeDir deletes the files and subfolders under a but leaves the documents folder
		// itself, and a second call fails.
		assertTrue(bridge.removeDir("a"));
		assertFalse(new File(docs, "a").exists());
		assertTrue(docs.isDirectory());
		assertFalse(bridge.removeDir("a"));
	}
}
