/*
 * Base file-system server with no web server; each call returns a new Nautilus launcher.
 */
package com.aldetec.safeFS.server.unix;

import com.aldetec.safeFS.server.SafeFSServer;
import com.aldetec.safeFS.server.ShellCommandLauncher;

public class UnixFSServer extends SafeFSServer {
	
	public ShellCommandLauncher getShellCommandLauncher() {
		return new NautilusCommandLauncher();
	}
}
