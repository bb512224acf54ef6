/*
 * Keeps a timed lock file named lock.info in a directory's node path so that only one locker at a
 * time owns the directory. lockDirectory compares the in-memory lock with the one stored on disk,
 * and takes over the file when it is absent, unreadable or older than five minutes.
 * unlockDirectory deletes the file only if its id still matches the in-memory lock. Lock files are
 * read and written through SafeSerializer, using the directory's file system encryption and
 * compression.
 */
package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;

import java.util.Calendar;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class DirectoryLocker {
	private final static String LOCK_FILE_NAME = "lock.info";
	
	/**
	 * In milliseconds; a lock whose timestamp is older than this counts as expired.
	 */
	private final static long LOCK_TIMEOUT = 300000; //5 minutes
	
	private DirectoryLock lock;
	
	private GenericDirectory directory;
	
	public DirectoryLocker( GenericDirectory directory ) {
		this.directory = directory;
	}
	
	/**
	 * Checks only the in-memory lock and its age; the file on disk is not read.
	 */
	public boolean isDirectoryLockedByThisLocker() {
		return lock != null && !lockTimeout(lock);
	}
	
	public boolean lockDirectory() {
		// An unexpired in-memory lock is trusted without reading the file; an expired one is
		// dropped and the file is examined again.
		if( lock != null) {
			if( !lockTimeout(lock) ) {
				return true;
			} else {
				lock = null;
			}
		}
		
		try {
			FileObject lockFO = directory.getVFSRoot().resolveFile(directory.getNodePath() + DirectoryLocker.LOCK_FILE_NAME);
			if( lockFO.exists() ) {
				DirectoryLock currentLock = (DirectoryLock)SafeSerializer.loadObject(lockFO.getContent().getInputStream(), directory.getFileSystem(), GenericAbstractObject.COMPRESS);
				
				// A null load result counts as a corrupt lock, which is overwritten with this
				// locker's lock.
				if( currentLock == null ) {
					//Lock corrompido
					saveLock(lockFO);
					
					return true;
				} else {
					if( lock == null ) { // local lock doesn't exist (catalog restart)
						if( lockTimeout(currentLock) ) { //lock tiemout
							saveLock(lockFO);
							
							return true;
						} else {
							return false;
						}						
					} else {
						if( lock.getId().equals(currentLock.getId()) ) { //local lock and remote lock are the same
							return true;
						} else {
							if( lockTimeout(currentLock) ) { //lock tiemout
								saveLock(lockFO);
								
								return true;
							} else {
								// Another locker's live lock wins, so this locker forgets its own
								// lock.
								lock = null;
								
								return false;
							}						
						}						
					}
				}
			} else {
				saveLock(lockFO);
				
				return true;
			}
		} catch(Exception ex) {
			throw new SafeException(ex);
		}
	}
	
	private boolean lockTimeout( DirectoryLock lock ) {
		// A timestamp of zero or less never expires; a lock stamped 400000 ms ago has expired
		// because 400000 > 300000.
		return lock.getTimestamp() > 0 && (Calendar.getInstance().getTimeInMillis() - lock.getTimestamp()) > DirectoryLocker.LOCK_TIMEOUT;
	}
	
	private void saveLock(FileObject lockFO) throws FileSystemException {
		// Every save creates a new lock stamped with the current time and writes it over the file.
		this.lock = new DirectoryLock();
		this.lock.setTimestamp(Calendar.getInstance().getTimeInMillis());
		
		SafeSerializer.saveObject(this.lock, lockFO.getContent().getOutputStream(), directory.getFileSystem(), GenericAbstractObject.COMPRESS);
	}
	
	public void unlockDirectory() {
		try {
			if( lock != null ) {
				FileObject lockFO = directory.getVFSRoot().resolveFile(directory.getNodePath() + DirectoryLocker.LOCK_FILE_NAME);
				if( lockFO.exists() ) {
					DirectoryLock currentLock = (DirectoryLock)SafeSerializer.loadObject(lockFO.getContent().getInputStream(), directory.getFileSystem(), GenericAbstractObject.COMPRESS);
					
					if( currentLock != null ) {
						// Deletes the file only while it still holds this locker's id, so a lock
						// that another locker has taken over is kept; the in-memory lock is
						// cleared in every case.
						if( lock.getId().equals(currentLock.getId()) ) {
							lockFO.delete();
						}
					}
				}
				
				lock = null;
			}
		} catch(Exception ex) {
			throw new SafeException(ex);
		}
	}
}
