package com.aldetec.safeFS.amazonS3;

import com.amazonaws.services.s3.model.S3Object;
import com.aldetec.amazonS3.AmazonS3OutputStream;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class DirectoryLocker {

	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
	 */
	private static final long LOCK_TIMEOUT = 1000 * 60 * 5;
	private static final String LOCK_FILE_NAME = "lock.info";

	private AmazonS3Directory directory;
	private DirectoryLock lock;

	public DirectoryLocker(AmazonS3Directory dir) {
		this.directory = dir;
	}

	/**
	 * True only while this locker holds a lock whose timestamp is within the timeout. The stored
	 * object is not read.
	 */
	public boolean isDirectoryLockedByThisLocker() {
		return lock != null && !lockTimeout(lock);
	}

	/**
	 * Returns true when this locker holds or takes the lock, and false when another unexpired lock
	 * is stored. Every failure is rethrown as SafeException.
	 */
	public boolean lockDirectory() {
		if (lock != null) {
			if (!lockTimeout(lock)) {
				// This locker still holds a lock that has not timed out
				return true;
			} else {
				lock = null;
			// proceed with normal checking
			}
		}
		try {
			// The lock key is the node path joined directly to the file name, so it sits inside
			// this directory's key space.
			String keyName = directory.getNodePath() + LOCK_FILE_NAME;
			if (directory.s3ObjectExists(keyName)) {
				// A lock is already on the directory.
				S3Object obj = directory.getFileSystem().getS3()
						.getObject(directory.getFileSystem().getBucketName(),
								keyName);
				// An empty or unreadable stored lock is treated as absent and overwritten.
				DirectoryLock currentLock = (DirectoryLock) SafeSerializer.loadObject(obj.getObjectContent(), directory.getFileSystem(), AmazonS3AbstractObject.COMPRESS);
					if (currentLock == null) {
						saveLock(keyName);
						return true;
					} else {
					// If we have no lock
					if(lock == null)
					{
						if(lockTimeout(currentLock))
						{
							// The lock timed out, so renew this lock
							saveLock(keyName);
							return true;
						}
						else
						{
							// Someone else has a lock and it is valid
							return false;
						}
					}
					else
					{
						// Ownership is decided by id alone; the stored timestamp is not compared.
						if(lock.getId().equals(currentLock.getId()))
						{
							// This lock instance owns the lock
							return true;
						}
						else
						{
							if(lockTimeout(currentLock))
							{
								// The lock timed out, so renew this lock
								saveLock(keyName);
								return true;
							}
							else
							{
								// Someone else has a lock and it is valid
								lock = null;
								return false;
							}
						}
					}
				}
			} else {
				saveLock(keyName);
				return true;
			}
		} catch (Exception e) {
			throw new SafeException(e);
		}
	}

	private boolean lockTimeout(DirectoryLock dl) {
		// A zero or negative timestamp never expires.
		return dl.getTimestamp() > 0 && Calendar.getInstance().getTimeInMillis() - dl.getTimestamp() > LOCK_TIMEOUT;
	}

	private void saveLock(String keyName) {
		// The new lock replaces the local field before the upload, so it is set even if the upload
		// throws.
		lock = new DirectoryLock();
		lock.setTimestamp(Calendar.getInstance().getTimeInMillis());
		try {
			File temp = File.createTempFile(AmazonS3AbstractObject.TMP_FILE_ROOT, null);
			// The temp file only buffers the upload and is removed when the JVM exits.
			temp.deleteOnExit();
			AmazonS3OutputStream os = new AmazonS3OutputStream(directory.getFileSystem().getS3(), directory.getFileSystem().getBucketName(), keyName, temp);
			SafeSerializer.saveObject(lock, os, directory.getFileSystem(), AmazonS3AbstractObject.COMPRESS);
		} catch (IOException e) {
			throw new SafeException(e);
		}
	}

	public void unlockDirectory() {
		try {
			if (lock != null) {
				String keyName = directory.getNodePath() + LOCK_FILE_NAME;
				if (directory.s3ObjectExists(keyName)) {
					S3Object obj = directory.getFileSystem().getS3()
							.getObject(directory.getFileSystem().getBucketName(),
									keyName);
					DirectoryLock currentLock = (DirectoryLock) SafeSerializer.loadObject(obj.getObjectContent(), directory.getFileSystem(), AmazonS3AbstractObject.COMPRESS);
					// The stored object is deleted only when its id matches ours, so another
					// holder's lock is left alone.
					if(currentLock != null && lock.getId().equals(currentLock.getId()))
					{
						// This we can delete we have lock
						directory.getFileSystem().getS3().deleteObject(directory.getFileSystem().getBucketName(), keyName);
					}
				}
				// The local lock is cleared whether or not anything was deleted.
				lock = null;
			} 
		} catch (Exception e) {
			throw new SafeException(e);
		}
	}

}
