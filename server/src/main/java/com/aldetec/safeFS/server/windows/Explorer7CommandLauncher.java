/*
 * Opens safe file system objects in Explorer under one mapped drive, used on Windows 7 or later.
 * The path is the drive, then the file system's repository name, then the object's path in Windows
 * form. It can launch only while the default server is a started Windows7FSServer.
 */
package com.aldetec.safeFS.server.windows;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSRoot;
import com.aldetec.safeFS.SafeFileSystems;
import com.aldetec.safeFS.server.SafeFSServer;
import com.aldetec.safeFS.server.ShellCommandLauncher;
import com.aldetec.safeFS.server.webdav.SafeFSRepository;

/**
 * Opens Safe File System objects in Windows Explorer through the single
 * drive mapped by the {@link Windows7FSServer}.
 */
public class Explorer7CommandLauncher extends ExplorerCommandLauncher {

	public boolean isWindowsSupported() {
		return WindowsFSServer.isAtLeastWindows7();
	}

	@Override
	protected void launch(SFSObject object) {
		SafeFSRepository repository = new SafeFSRepository(SafeFileSystems.getMountedFileSystems());
		String name = repository.getName(object.getFileSystem());
		// A root opens the file system's top folder; any other object appends its path, so drive
		// "H:", name "docs" and path "/a/b" give "H:\docs\a\b".
		if (object instanceof SFSRoot) {
			ShellCommandLauncher.runCommand("explorer", getDevicename(object.getFileSystem())+"\\"+name);
		}
		else ShellCommandLauncher.runCommand("explorer", getDevicename(object.getFileSystem())+"\\"+name+transformPathToWindowsPath(object.getPath()));
	}
		
	@Override
	protected boolean canLaunch(SFSObject object) {
		// Requires that the drive mapping was confirmed at startup.
		if (SafeFSServer.getDefault() instanceof Windows7FSServer) {
			if (((Windows7FSServer)SafeFSServer.getDefault()).isStarted()) return true;
		}
		return false;
	}

}
