package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SafeUUID;

/**
 * The content of a directory's lock file: the id of its holder and the time
 * it was taken.
 */
public class DirectoryLock {
	private SafeUUID id;
	private long timestamp;

	/**
	 * Each lock gets a fresh random id. The timestamp stays 0 until set, and the locker never
	 * expires a zero timestamp.
	 */
	public DirectoryLock() {
		this.id = new SafeUUID();
	}

	public SafeUUID getId() {
		return id;
	}

	public void setId(SafeUUID id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
