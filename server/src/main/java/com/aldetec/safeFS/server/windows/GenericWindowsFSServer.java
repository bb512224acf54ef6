/*
 * Windows server for versions older than 7 that maps each mounted file system to its own drive
 * letter. It serves WebDAV on port 80 and maps each file system's share with "net use" when the
 * mount event arrives. The map from file system to letter drives lookups, unmapping and the choice
 * of free letters. On terminate it deletes every mapping, clears the map and then stops the
 * server.
 */
package com.aldetec.safeFS.server.windows;

import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.server.DigestSafeFSAuth;
import com.aldetec.safeFS.server.SafeFSLoginService;
import com.aldetec.safeFS.server.ShellCommandLauncher;
import com.aldetec.safeFS.server.WebServerFactory;
import com.aldetec.safeFS.server.webdav.WebdavServlet;

import java.net.InetAddress;
import java.util.HashMap;

import org.apache.commons.httpclient.URI;
import org.eclipse.jetty.server.Server;

public class GenericWindowsFSServer extends WindowsFSServer {

	/**
	 * The letters held here are passed to findFreeDevicename so two mounts never pick the same
	 * letter.
	 */
	private HashMap<SafeFileSystem, String> mountedFileSystems = new HashMap<SafeFileSystem, String>();

	protected Server newServerInstance() {
		// Fixed port 80, so share URLs need no port.
		return WebServerFactory.create(80, new SafeFSLoginService(), new DigestSafeFSAuth(), SafeFSLoginService.ROLES, new WebdavServlet());
	}

	public ShellCommandLauncher getShellCommandLauncher() {
		return new GenericExplorerCommandLauncher();
	}

	public String getDevicename(SafeFileSystem fileSystem) {
		return mountedFileSystems.get(fileSystem);
	}

	@Override
	protected void doInitialize() {
		startServer();
	}

	@Override
	protected void doTerminate() {
		for (SafeFileSystem fs:mountedFileSystems.keySet()) {
			// Deletes each mapping; the map is cleared only after the loop and the server stopped
			// last.
			ShellCommandLauncher.runCommand("net", "use", mountedFileSystems.get(fs), "/delete");
		}
		mountedFileSystems.clear();
		stopServer();
	}

	@Override
	public void fileSystemMounted(SafeFileSystem fs) {
		// A repeated mount event for a file system that is already mapped does nothing.
		if (! mountedFileSystems.containsKey(fs)) {
			String devicename = findFreeDevicename(mountedFileSystems.values());
			String shareName;
			try {
				URI uri = new URI("http", InetAddress.getLocalHost().getHostName(), "/"+fs.getRoot().getName(), null);
				shareName = uri.toString();
			} catch (Exception e) {
				throw new SafeException(e);
			}
			// Does not wait for "net use"; the letter is recorded at once, which is why recorded
			// letters count as taken.
			ShellCommandLauncher.runCommand("net", "use", devicename, shareName, SafeFSLoginService.getCredential(), "/user:" + SafeFSLoginService.USERNAME);
			mountedFileSystems.put(fs, devicename);
		}
	}

	@Override
	public void fileSystemUmounted(SafeFileSystem fs) {
		// Unmount events for unmapped file systems are ignored.
		if (mountedFileSystems.containsKey(fs)) {
			String devicename = mountedFileSystems.get(fs);
			ShellCommandLauncher.runCommand("net", "use", devicename, "/delete");
			mountedFileSystems.remove(fs);
		}
	}


}
