/*
 * Serves the file systems over WebDAV through an embedded Jetty server with digest login on a
 * fixed port, and uses Nautilus as its shell launcher. The web server is started before the base
 * server initializes and stopped after it terminates; the isInitialized checks make repeated calls
 * do nothing.
 */
package com.aldetec.safeFS.server.unix;

import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.server.DigestSafeFSAuth;
import com.aldetec.safeFS.server.SafeFSLoginService;
import com.aldetec.safeFS.server.SafeFSServer;
import com.aldetec.safeFS.server.ShellCommandLauncher;
import com.aldetec.safeFS.server.WebServerFactory;
import com.aldetec.safeFS.server.webdav.WebdavServlet;

import org.eclipse.jetty.server.Server;

public class AdvancedUnixFSServer extends SafeFSServer {
	private Server server;
	/**
	 * Field initializers run before the constructor body, so the port is set when the server is
	 * created.
	 */
	private int port = 48050;
	
	public AdvancedUnixFSServer() {
		server = WebServerFactory.create(port, new SafeFSLoginService(), new DigestSafeFSAuth(), SafeFSLoginService.ROLES,
				new WebdavServlet());
	}
	
	public ShellCommandLauncher getShellCommandLauncher() {
		return new NautilusCommandLauncher();
	}
	
	public void initialize() {
		if (!isInitialized()) {
			try {
				// If start fails, the base stays uninitialized, so a later initialize call tries
				// again.
				server.start();
			} catch(Exception e) {
				throw new SafeException(e);
			}
			super.initialize();
		}
	}

	public void terminate() {
		if (isInitialized()) {
			super.terminate();
			try {
				server.stop();
			} catch(Exception e) {
				throw new SafeException(e);
			}
		}
	}

}
