package com.aldetec.safeFS;

/**
 * MoveTask moves an object directly only into a directory.
 */
public interface SFSDirectory extends SFSObject
{
	/**
	 * Repairs this directory.
	 */
	void repair();
}
