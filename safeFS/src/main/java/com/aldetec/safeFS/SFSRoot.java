package com.aldetec.safeFS;

/**
 * The top directory of a file system, with its own id.
 */
public interface SFSRoot extends SFSDirectory
{
	Object getId();

	/**
	 * Initializes a new root.
	 */
	void initialize();
}
