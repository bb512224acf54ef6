/*
 * Resolves the SafeFileSystem for a Location, optionally with the encryption factory it should
 * use.
 */
package com.aldetec.safeFS;

import com.aldetec.common.Location;

public interface SafeFileSystemManager
{
	SafeFileSystem resolveFileSystem(Location location);

	SafeFileSystem resolveFileSystem(Location location,
			SafeEncryptionFactory encryptionFactory);
}
