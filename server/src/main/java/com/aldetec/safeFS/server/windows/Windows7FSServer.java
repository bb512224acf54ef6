/*
 * Windows 7 and later server that maps a single drive letter to the WebDAV root on port 48050. The
 * root resource lists every mounted file system, so mount events need no work here. Initialisation
 * starts the server, maps the drive with "net use", waits for that command to finish and records
 * success. Success means the drive letter exists afterwards.
 */
package com.aldetec.safeFS.server.windows;

import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.server.DigestSafeFSAuth;
import com.aldetec.safeFS.server.SafeFSLoginService;
import com.aldetec.safeFS.server.ShellCommandLauncher;
import com.aldetec.safeFS.server.WebServerFactory;
import com.aldetec.safeFS.server.webdav.WebdavServlet;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

import org.apache.commons.httpclient.URI;
import org.eclipse.jetty.server.Server;

public class Windows7FSServer extends WindowsFSServer {

	private String devicename;
	/**
	 * Port used both to create the server and in the mapped share URL.
	 */
	private int port = 48050;
	/**
	 * True only after a mapping that produced an existing drive; Explorer7CommandLauncher checks
	 * it.
	 */
	private boolean started;

	protected Server newServerInstance() {
		return WebServerFactory.create(port, new SafeFSLoginService(), new DigestSafeFSAuth(), SafeFSLoginService.ROLES, new WebdavServlet());
	}

	public String getDevicename(SafeFileSystem fileSystem) {
		return devicename;
	}

	public ShellCommandLauncher getShellCommandLauncher() {
		return new Explorer7CommandLauncher();
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	protected void doInitialize() {
		startServer();
		// An empty set suffices because this server maps only one letter.
		devicename = findFreeDevicename(Collections.<String>emptySet());
		String shareName;
		try {
			shareName = new URI("http" , null, InetAddress.getLocalHost().getHostName(), port, "/", null, null).toString();
		} catch (Exception e) {
			throw new SafeException(e);
		}
		Process process = ShellCommandLauncher.runCommand("net", "use", devicename, shareName, SafeFSLoginService.getCredential(), "/user:" + SafeFSLoginService.USERNAME);
		try {
			// Waiting lets the existence check below see the result of the mapping.
			process.waitFor();
		} catch (Exception e) {
			throw new SafeException(e);
		}
		started = new File(devicename).exists();
	}

	@Override
	protected void doTerminate() {
		ShellCommandLauncher.runCommand("net", "use", devicename, "/delete");
		// Cleared before the server stops, so getDevicename returns null afterwards.
		devicename = null;
		stopServer();
	}

	@Override
	public void fileSystemMounted(SafeFileSystem fs) {
		//do nothing
	}

	@Override
	public void fileSystemUmounted(SafeFileSystem fs) {
		//do nothing
	}

}
