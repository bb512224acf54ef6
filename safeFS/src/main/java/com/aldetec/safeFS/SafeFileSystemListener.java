/*
 * Receives callbacks from SafeFileSystems, fired only when a mount or umount actually changes the
 * registry.
 */
package com.aldetec.safeFS;

public interface SafeFileSystemListener
{
	void fileSystemMounted(SafeFileSystem fileSystem);

	void fileSystemUmounted(SafeFileSystem fileSystem);
}
