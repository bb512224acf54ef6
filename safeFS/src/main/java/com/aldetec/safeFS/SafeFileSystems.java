/*
 * A static, process-wide registry of mounted file systems, with listeners told of each change.
 */
package com.aldetec.safeFS;

import java.util.ArrayList;

public class SafeFileSystems
{
	private static ArrayList<SafeFileSystemListener> listeners = new ArrayList<SafeFileSystemListener>();
	private static ArrayList<SafeFileSystem> fileSystems = new ArrayList<SafeFileSystem>();

	public static void mount(SafeFileSystem fileSystem)
	{
		// A repeated mount is ignored, with equality judged by equals, so listeners hear of a file
		// system once until it is unmounted.
		if (!fileSystems.contains(fileSystem))
		{
			fileSystems.add(fileSystem);
			for (SafeFileSystemListener listener : listeners)
			{
				listener.fileSystemMounted(fileSystem);
			}
		}
	}

	public static void umount(SafeFileSystem fileSystem)
	{
		// remove reports whether anything was removed, so unmounting a file system that is not
		// mounted notifies no one.
		if (fileSystems.remove(fileSystem))
		{
			for (SafeFileSystemListener listener : listeners)
			{
				listener.fileSystemUmounted(fileSystem);
			}
		}
	}

	public static SafeFileSystem[] getMountedFileSystems()
	{
		// Returns a new array, so later mounts or umounts do not change what the caller holds.
		return fileSystems.toArray(new SafeFileSystem[fileSystems.size()]);
	}

	public static void addFileSystemListener(SafeFileSystemListener listener)
	{
		// There is no duplicate check, so a listener added twice is notified twice for each event.
		listeners.add(listener);
	}

	public static void removeFileSystemListener(SafeFileSystemListener listener)
	{
		listeners.remove(listener);
	}
}
