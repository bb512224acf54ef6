package com.aldetec.safeFS.server.windows;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.server.ShellCommandLauncher;

/**
 * Opens Safe File System objects in Windows Explorer on Windows versions
 * older than Windows 7, where each file system has its own mapped drive.
 */
public class GenericExplorerCommandLauncher extends ExplorerCommandLauncher {

	public boolean isWindowsSupported() {
		return ! WindowsFSServer.isAtLeastWindows7();
	}

	protected void launch(final SFSObject object) {
		// Runs on its own thread so waiting for the cd command does not block the caller.
		new Thread() {
			public void run() {
				String path = getDevicename(object.getFileSystem())+ transformPathToWindowsPath(object.getPath());
				try {
					// changing into the directory first makes the mapped drive available
					Process process = ShellCommandLauncher.runCommand("cmd", "/c", "cd", path);
					process.waitFor();
				} catch (InterruptedException e) {}
				ShellCommandLauncher.runCommand("explorer", path);
			}
		}.start();
	}
}
