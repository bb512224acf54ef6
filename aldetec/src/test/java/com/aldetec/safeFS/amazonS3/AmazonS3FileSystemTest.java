/*
 * Tests the S3-backed safe file system end to end against a local s3rver process, which is started
 * once for the whole class. Each test gets a new bucket. It opens file systems either through the
 * location provider, as the program does, or through a paging client that can be made to fail.
 * Results are checked from a newly opened file system, so only what was stored in the bucket
 * counts. The raw client s3 reads and tampers with the bucket directly, and the write and read
 * helpers move revision contents with CopyFileContentTask.
 */
package com.aldetec.safeFS.amazonS3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldetec.amazonS3.AmazonS3ClientFactory;
import com.aldetec.amazonS3.AmazonS3Location;
import com.aldetec.amazonS3.AmazonS3LocationProvider;
import com.aldetec.amazonS3.AmazonS3OutputStream;
import com.aldetec.common.LocalLocation;
import com.aldetec.safeFS.CopyFileContentTask;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SafeEncryption;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The jobs of a safe kept in an S3 bucket, against s3rver, each checked from a new file system
 * manager as a later run of the program would see it.
 */
public class AmazonS3FileSystemTest {
	/**
	 * One server serves every test in the class, and buckets keep the tests apart.
	 */
	@ClassRule
	public static final S3rver SERVER = new S3rver();

	/**
	 * Pre-incremented, so the first test uses bucket safe1, the second safe2, and so on, and no
	 * test sees another's objects.
	 */
	private static int buckets;

	/** AES with a fixed key, as a safe's key would give. */
	private static final SafeEncryptionFactory AES = new SafeEncryptionFactory() {
		// Each call builds its own SafeEncryption with a new Cipher, because Cipher instances hold
		// state between operations.
		public SafeEncryption newInstance() {
			SafeEncryption e = new SafeEncryption();
			try {
				e.setCipher(Cipher.getInstance("AES/CBC/PKCS5Padding"));
			} catch (Exception ex) {
				// Checked JCE exceptions are wrapped so newInstance needs no throws clause.
				throw new SafeException(ex);
			}
			// Key and IV are the same for every instance, so any file system opened in a test can
			// decrypt what another one wrote.
			e.setSecretKey(new SecretKeySpec(new byte[16], "AES"));
			e.setParameters(new IvParameterSpec(new byte[16]));
			return e;
		}
	};

	private AmazonS3Location location;
	private AmazonS3 s3;

	@Before
	public void createBucket() {
		location = new AmazonS3Location();
		location.setAccessKeyID(S3rver.KEY);
		location.setSecretAccessKey(S3rver.KEY);
		location.setBucketName("safe" + ++buckets);
		// The bucket must exist before open() resolves a file system on it.
		s3 = AmazonS3ClientFactory.createConnection(S3rver.KEY, S3rver.KEY, null);
		s3.createBucket(location.getBucketName());
	}

	/** Opens the safe as the program does, through the registered location provider. */
	private AmazonS3FileSystem open() {
		// Each call builds a new file system over the same bucket, standing in for a later run
		// that knows only what was stored.
		return (AmazonS3FileSystem) new AmazonS3LocationProvider().getSafeFileSystemManager(location)
				.resolveFileSystem(location, AES);
	}

	/** A listing of this prefix fails, as on a dropped connection. */
	private String failing;

	/** Opens the safe through a client that is given two keys a listing page, as S3 may page them. */
	private AmazonS3FileSystem openPaged() {
		// Overriding the two-argument listObjects changes only the listings that this overload
		// makes.
		AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(S3rver.KEY, S3rver.KEY)) {
			@Override
			public ObjectListing listObjects(String bucketName, String prefix) {
				// JUnit makes a new instance for each test, so failing is null, and nothing fails,
				// unless a test sets it.
				if (prefix.equals(failing))
					throw new AmazonClientException("Connection reset");
				// A page size of 2 means that any prefix with three or more keys comes back
				// truncated, so the code under test has to follow every page.
				return listObjects(new ListObjectsRequest(bucketName, prefix, null, null, 2));
			}
		};
		// Uses the s3rver endpoint that the class rule set.
		client.setEndpoint(System.getProperty(AmazonS3ClientFactory.ENDPOINT_PROPERTY));
		// Built directly, bypassing the provider, so that the altered client is the one the file
		// system uses.
		return new AmazonS3FileSystem(client, location.getBucketName(), AES);
	}

	/**
	 * The byte count is passed along with the stream; for example "hello S3" gives 8, which shows
	 * up as the file's size property.
	 */
	private static void write(AmazonS3FileSystem fs, SFSFileRevision revision, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		new CopyFileContentTask(new ByteArrayInputStream(data), revision.getOutputStream(), null, fs, data.length,
				revision).execute();
	}

	/**
	 * Decodes as UTF-8 to match write.
	 */
	private static String read(AmazonS3FileSystem fs, SFSFileRevision revision) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CopyFileContentTask(revision.getInputStream(), out, fs, null, null).execute();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String read(AmazonS3FileSystem fs, String path) {
		return read(fs, ((SFSFile) fs.resolve(path)).getCurrentRevision());
	}

	@Test
	public void createWriteReopenRead() {
		AmazonS3FileSystem fs = open();
		SFSDirectory docs = fs.createDirectory(fs.getRoot(), "docs");
		SFSFile file = fs.createFile(docs, "a.txt");
		write(fs, file.createRevision(), "hello S3");

		AmazonS3FileSystem again = open();
		// Root ids match, so the root's identity is stored in the bucket and not made anew on each
		// open.
		assertEquals(fs.getRoot().getId(), again.getRoot().getId());
		assertEquals("hello S3", read(again, "/docs/a.txt"));
		// "hello S3" is 8 UTF-8 bytes. The literal is 8L because the property value is compared as
		// a boxed Long.
		assertEquals(8L, ((SFSFile) again.resolve("/docs/a.txt")).getProperty(SFSFileRevision.PROP_SIZE).getValue());
	}

	@Test
	public void locationComponentGivesALocationOnlyWithEveryField() {
		AmazonS3LocationProvider provider = new AmazonS3LocationProvider();
		Component component = provider.newComponent();
		List<JTextComponent> fields = new ArrayList<JTextComponent>();
		for (Component c : ((Container) component).getComponents())
			if (c instanceof JTextComponent)
				fields.add((JTextComponent) c);
		// Text fields are collected in the order they were added: access key ID, secret key, then
		// bucket name.
		fields.get(0).setText(S3rver.KEY);
		fields.get(1).setText(S3rver.KEY);
		// With the first two fields filled, the bucket name is the first check that fails.
		assertEquals("Provide Bucket Name", provider.getInvalidLocationMessage(component));
		fields.get(2).setText(location.getBucketName());
		assertNull(provider.getInvalidLocationMessage(component));

		// The location built by the component replaces the fixture's, so open() now uses what was
		// typed, and the new bucket's root is empty.
		location = (AmazonS3Location) provider.getLocation(component);
		assertEquals(0, open().getRoot().getObjectSize());
		// A location of another kind is not claimed by this provider.
		assertNull(provider.getSafeFileSystemManager(new LocalLocation("/tmp")));
	}

	@Test
	public void renameRefusesATakenName() {
		AmazonS3FileSystem fs = open();
		SFSFile file = fs.createFile(fs.getRoot(), "a.txt");
		write(fs, file.createRevision(), "renamed");
		fs.createFile(fs.getRoot(), "b.txt");
		try {
			// b.txt is taken, so the rename must throw and leave a.txt unchanged.
			file.renameTo("b.txt");
			fail();
		} catch (SafeException e) {
		}
		// The failed rename left the file renamable, so this one succeeds.
		file.renameTo("c.txt");

		AmazonS3FileSystem again = open();
		assertNull(again.resolve("/a.txt"));
		assertEquals("renamed", read(again, "/c.txt"));
	}

	@Test
	public void moveOutOfTheRootAndOnWithNewNames() {
		AmazonS3FileSystem fs = open();
		SFSFile file = fs.createFile(fs.getRoot(), "a.txt");
		write(fs, file.createRevision(), "moved");
		SFSDirectory d = fs.createDirectory(fs.getRoot(), "d");
		fs.createDirectory(fs.getRoot(), "e");
		file.moveTo(d, "b.txt");

		AmazonS3FileSystem again = open();
		assertNull(again.resolve("/a.txt"));
		assertEquals("moved", read(again, "/d/b.txt"));
		// The second move starts from a reopened file system, so it works on state loaded from the
		// bucket.
		again.resolve("/d/b.txt").moveTo(again.resolve("/e"), "c.txt");

		AmazonS3FileSystem third = open();
		assertNull(third.resolve("/d/b.txt"));
		assertEquals("moved", read(third, "/e/c.txt"));
	}

	@Test
	public void versionedDeleteAndRestore() {
		AmazonS3FileSystem fs = open();
		SFSDirectory v = fs.createDirectory(fs.getRoot(), "v", true, false);
		write(fs, fs.createFile(v, "a.txt").createRevision(), "kept");
		fs.resolve("/v/a.txt").delete();
		fs.createFile(v, "a.txt");

		AmazonS3FileSystem again = open();
		SFSDirectory v2 = (SFSDirectory) again.resolve("/v");
		// The deleted a.txt stays listed next to the new a.txt.
		assertEquals(2, v2.getObjectSize());
		// Index 0 is the entry made first, the deleted one.
		AmazonS3File deleted = (AmazonS3File) v2.getObject(0);
		assertTrue(deleted.isDeleted());
		try {
			// Restoring under its own name clashes with the new a.txt, so it must fail.
			deleted.restore();
			fail();
		} catch (SafeException e) {
		}
		// A free name lets the restore succeed.
		deleted.restore("b.txt");
		assertEquals("kept", read(open(), "/v/b.txt"));
	}

	@Test
	public void deleteOutsideVersioningRemovesTheObjects() {
		AmazonS3FileSystem fs = open();
		AmazonS3File file = fs.createFile(fs.getRoot(), "a.txt");
		write(fs, file.createRevision(), "gone");
		String path = file.getNodePath();
		file.delete();

		// Outside a versioned directory, delete leaves no key under the file's node path.
		assertTrue(s3.listObjects(location.getBucketName(), path).getObjectSummaries().isEmpty());
		assertNull(open().resolve("/a.txt"));
	}

	@Test
	public void revisionRestoreMakesACopyTheCurrentRevision() {
		AmazonS3FileSystem fs = open();
		SFSFile file = fs.createFile(fs.getRoot(), "a.txt", true, false);
		SFSFileRevision first = file.createRevision();
		write(fs, first, "one");
		write(fs, file.createRevision(), "two");
		// Restoring adds a copy of the first revision instead of reordering, so the revision count
		// becomes 3.
		file.restoreRevision(first);

		AmazonS3FileSystem again = open();
		SFSFile file2 = (SFSFile) again.resolve("/a.txt");
		assertEquals(3, file2.getRevisions().length);
		assertEquals("one", read(again, file2.getCurrentRevision()));
	}

	@Test
	public void restoreIsNewestWhenTheCurrentRevisionIsNotOlder() {
		AmazonS3FileSystem fs = open();
		SFSFile file = fs.createFile(fs.getRoot(), "a.txt", true, false);
		SFSFileRevision first = file.createRevision();
		write(fs, first, "one");
		// a revision copied from a safe whose clock runs a minute ahead
		write(fs, file.createRevision(System.currentTimeMillis() + 60000), "two");
		// The second revision is timestamped a minute ahead of now, yet the restored copy must
		// still become current.
		file.restoreRevision(first);

		SFSFile file2 = (SFSFile) open().resolve("/a.txt");
		assertEquals(3, file2.getRevisions().length);
		// Read through fs, which shares the bucket with the reopened file system.
		assertEquals("one", read(fs, file2.getCurrentRevision()));
	}

	@Test
	public void directoryIsNotMovedIntoItself() {
		AmazonS3FileSystem fs = open();
		SFSDirectory d = fs.createDirectory(fs.getRoot(), "d");
		SFSDirectory inner = fs.createDirectory(d, "inner");
		try {
			d.moveTo(inner, "d");
			fail("moved into its own subdirectory");
		} catch (SafeException e) {
		}
		// The refused move left d and its child in place.
		assertTrue(open().resolve("/d/inner") instanceof SFSDirectory);
	}

	@Test
	public void lockedDirectoryRefusesOthersThenAsksForARefresh() {
		AmazonS3FileSystem one = open();
		AmazonS3FileSystem two = open();
		// Loads two's copy of the root list before one changes it.
		two.getRoot().getObjectSize();
		one.getRoot().checkSubNodesValidityAndLockDirectory();
		try {
			two.createDirectory(two.getRoot(), "x");
			fail();
		} catch (SafeException e) {
			// While one holds the root's lock, two is refused outright.
			assertEquals("The directory is locked.", e.getMessage());
		}
		one.createDirectory(one.getRoot(), "d");
		try {
			two.createDirectory(two.getRoot(), "x");
			fail();
		} catch (SafeException e) {
			// one's change released the lock but made two's list stale, so two is refused for a
			// different reason.
			assertTrue(e.getMessage().contains("has changed"));
		}
		// Reloading the list lets two's next change through.
		two.getRoot().refresh();
		two.createDirectory(two.getRoot(), "x");
		// The root ends with d from one and x from two.
		assertEquals(2, open().getRoot().getObjectSize());
	}

	@Test
	public void timedOutLockIsTakenOverAndItsFormerHolderRefused() throws Exception {
		AmazonS3FileSystem one = open();
		AmazonS3FileSystem two = open();
		one.getRoot().checkSubNodesValidityAndLockDirectory();
		// six minutes pass: one's lock, held and stored, is out of time
		DirectoryLock lock = (DirectoryLock) field(DirectoryLocker.class, field(AmazonS3Directory.class, one.getRoot(), "locker"), "lock");
		// Six minutes before now, read with the file system's timeout as past.
		lock.setTimestamp(System.currentTimeMillis() - 6 * 60 * 1000);
		// Stores the aged lock at the root's lock key, so two reads it from the bucket as expired.
		SafeSerializer.saveObject(lock, new AmazonS3OutputStream(s3, location.getBucketName(), "/lock.info",
				File.createTempFile("lock", null)), one, true);

		// two takes over the expired lock.
		two.getRoot().checkSubNodesValidityAndLockDirectory();
		try {
			// one's held lock is no longer the stored one, so one is refused.
			one.getRoot().checkSubNodesValidityAndLockDirectory();
			fail();
		} catch (SafeException e) {
			assertEquals("The directory is locked.", e.getMessage());
		}
	}

	@Test
	public void repairFindsTheObjectsOfALostList() {
		AmazonS3FileSystem fs = open();
		AmazonS3Directory d = fs.createDirectory(fs.getRoot(), "d");
		fs.createFile(d, "inner");
		AmazonS3File f = fs.createFile(fs.getRoot(), "f");
		write(fs, f.createRevision(), "found");
		// Removing the root's list loses every name in it.
		s3.deleteObject(location.getBucketName(), "/nodes.info");
		// A stray key that does not name a node, which repair must pass over.
		s3.putObject(location.getBucketName(), "/not-an-id:1", new ByteArrayInputStream(new byte[1]), new ObjectMetadata());

		AmazonS3FileSystem again = open();
		// Without its list the root looks empty.
		assertEquals(0, again.getRoot().getObjectSize());
		// Repair rebuilds the root's list from the keys found in the bucket.
		again.getRoot().repair();

		AmazonS3FileSystem third = open();
		// Repair finds d and f, and the stray key adds nothing.
		assertEquals(2, third.getRoot().getObjectSize());
		// Recovered entries are named by their ids, since their names were kept only in the lost
		// list.
		assertEquals("found", read(third, "/" + f.getNode().getId()));
		// d's own list survived, so inner keeps its name.
		assertTrue(third.resolve("/" + d.getNode().getId() + "/inner") instanceof AmazonS3File);
	}

	@Test
	public void moveTakesEveryListingPage() {
		AmazonS3FileSystem fs = openPaged();
		AmazonS3Directory d = fs.createDirectory(fs.getRoot(), "d");
		// Three files under d, with their revisions, exceed one two-key page.
		for (int i = 0; i < 3; i++)
			write(fs, fs.createFile(d, i + ".txt").createRevision(), "file " + i);
		String path = d.getNodePath();
		// The move has to copy and remove every page of d's objects.
		d.moveTo(fs.createDirectory(fs.getRoot(), "e"));

		AmazonS3FileSystem again = open();
		for (int i = 0; i < 3; i++)
			assertEquals("file " + i, read(again, "/e/d/" + i + ".txt"));
		// No object is left under d's old node path.
		assertTrue(s3.listObjects(location.getBucketName(), path).getObjectSummaries().isEmpty());
	}

	@Test
	public void failedRemovalReleasesTheLock() {
		AmazonS3FileSystem fs = openPaged();
		AmazonS3File file = fs.createFile(fs.getRoot(), "a.txt");
		// Deleting the file lists this prefix, so the delete fails partway.
		failing = file.getNodePath();
		try {
			file.delete();
			fail();
		} catch (SafeException e) {
		}
		AmazonS3FileSystem other = open();
		// A second file system can still change the root, so the failed delete released the root's
		// lock.
		other.createFile(other.getRoot(), "b.txt");
	}

	@Test
	public void unreadableListReleasesTheLock() {
		AmazonS3FileSystem fs = openPaged();
		fs.createDirectory(fs.getRoot(), "d");
		// Set only after d is created, so that first change succeeds and the next one fails while
		// reading the root's list.
		failing = "/nodes.info";
		try {
			fs.createDirectory(fs.getRoot(), "x");
			fail();
		} catch (SafeException e) {
		}
		AmazonS3FileSystem other = open();
		// The lock taken for the failed change was released.
		other.createDirectory(other.getRoot(), "x");
	}

	@Test
	public void removingAnAbsentPropertyLeavesTheParentUnlocked() {
		AmazonS3FileSystem fs = open();
		// Removing a property that does not exist must still leave d's parent unlocked.
		fs.createDirectory(fs.getRoot(), "d").removeProperty("none");
		AmazonS3FileSystem other = open();
		other.createDirectory(other.getRoot(), "x");
	}

	@Test
	public void interruptedCloseFailsAndKeepsTheInterrupt() throws Exception {
		// A temp file buffers the data until close uploads it.
		AmazonS3OutputStream os = new AmazonS3OutputStream(s3, location.getBucketName(), "/x", File.createTempFile("upload", null));
		os.write(new byte[1000]);
		// The interrupt is set before close, so the upload is interrupted.
		Thread.currentThread().interrupt();
		try {
			os.close();
			fail();
		} catch (IOException e) {
		}
		// Thread.interrupted both checks and clears the flag, which keeps the interrupt from
		// reaching later tests on this thread.
		assertTrue(Thread.interrupted());
	}

	/**
	 * Reads a private field declared on type, for state that has no getter.
	 */
	private static Object field(Class<?> type, Object object, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
