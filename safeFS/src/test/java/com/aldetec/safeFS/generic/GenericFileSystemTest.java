package com.aldetec.safeFS.generic;

import static org.junit.Assert.*;

import com.aldetec.common.LocalLocation;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test opens a safe at the same "safe" path in a fresh temporary folder, so a later open()
 * sees what an earlier instance wrote.
 */
public class GenericFileSystemTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static void write(SFSFile file, String text) throws Exception {
		OutputStream os = file.createRevision().getOutputStream();
		os.write(text.getBytes("UTF-8"));
		os.close();
	}

	static String read(SFSFileRevision revision) throws Exception {
		InputStream is = revision.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads one byte at a time until read() returns -1 at end of stream.
		for (int b; (b = is.read()) != -1;) {
			bytes.write(b);
		}
		is.close();
		return bytes.toString("UTF-8");
	}

	SafeFileSystem open() {
		return new GenericFileSystemManager().resolveFileSystem(new LocalLocation(folder.getRoot().getPath() + "/safe"));
	}

	@Test
	public void createWriteReopenAndRead() throws Exception {
		SafeFileSystem fs = open();
		SFSDirectory docs = fs.createDirectory(fs.getRoot(), "docs");
		write(fs.createFile(docs, "a.txt"), "hello");

		// A second instance on the same location must find the directory and file, so the read
		// checks stored state.
		SafeFileSystem reopened = open();
		SFSFile file = (SFSFile) reopened.resolve("/docs/a.txt");
		assertEquals("hello", read(file.getCurrentRevision()));
		// The root holds one object, the docs directory.
		assertEquals(1, reopened.getRoot().getObjectSize());
	}

	@Test
	public void restoreMakesTheOldContentCurrentWhenTheCurrentRevisionIsNotOlder() throws Exception {
		SafeFileSystem fs = open();
		SFSFile file = fs.createFile(fs.getRoot(), "a.txt", true, false);
		write(file, "old");
		SFSFileRevision old = file.getCurrentRevision();
		// a revision copied from a safe whose clock runs a minute ahead
		OutputStream os = file.createRevision(System.currentTimeMillis() + 60000).getOutputStream();
		os.write("new".getBytes("UTF-8"));
		os.close();

		// The restore adds a third revision holding the old content, and the old revision itself
		// keeps its content.
		file.restoreRevision(old);
		assertEquals(3, file.getRevisions().length);
		assertEquals("old", read(file.getCurrentRevision()));
		assertEquals("old", read(old));
	}

	@Test
	public void removingAMissingPropertyLeavesTheParentUnlocked() {
		SafeFileSystem fs = open();
		fs.createDirectory(fs.getRoot(), "docs").removeProperty("no such property");

		// A second instance must still be able to add to the root, which then holds docs and
		// b.txt.
		SafeFileSystem other = open();
		other.createFile(other.getRoot(), "b.txt");
		assertEquals(2, open().getRoot().getObjectSize());
	}

	@Test
	public void directoryIsNotMovedIntoItself() {
		SafeFileSystem fs = open();
		SFSDirectory docs = fs.createDirectory(fs.getRoot(), "docs");
		try {
			docs.moveTo(docs, "inner");
			fail("moved into itself");
		} catch (SafeException e) {
		}
		// After the rejected move, the directory keeps its parent both in memory and when
		// reopened.
		assertSame(fs.getRoot(), docs.getParentObject());
		assertTrue(open().resolve("/docs") instanceof SFSDirectory);
	}
}
