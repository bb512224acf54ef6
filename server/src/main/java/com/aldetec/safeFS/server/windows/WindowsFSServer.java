package com.aldetec.safeFS.server.windows;

import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.server.SafeFSServer;

import java.io.File;
import java.util.Collection;

import org.eclipse.jetty.server.Server;

public abstract class WindowsFSServer extends SafeFSServer {

	private Server server;

	protected Server getServer() {
		if (server == null) server = newServerInstance();
		return server;
	}

	protected abstract Server newServerInstance();

	public abstract String getDevicename(SafeFileSystem fileSystem);

	@Override
	public void initialize() {
		if (! isInitialized()) {
			// Subclass setup runs before the base state is marked initialized; terminate runs the
			// reverse order. terminate() does nothing while uninitialized, so a failed setup stops
			// the server here.
			try {
				doInitialize();
			} catch (RuntimeException e) {
				stopServer();
				throw e;
			}
			super.initialize();
		}
	}

	@Override
	public void terminate() {
		if (isInitialized()) {
			super.terminate();
			doTerminate();
		}
	}

	protected abstract void doInitialize();

	protected abstract void doTerminate();

	protected void startServer() {
		try {
			getServer().start();
		} catch (Exception e) {
			throw new SafeException(e);
		}
	}

	protected void stopServer() {
		try {
			getServer().stop();
		} catch (Exception e) {
			throw new SafeException(e);
		}
	}

	/**
	 * Skips the recorded letters too, as their mapping may not have made the drive exist yet.
	 */
	protected String findFreeDevicename(Collection<String> recorded) {
		// drive letters G: to Z:
		for (int i=0;i<20;i++) {
			int letter = 'G'+i;
			String devicename = ((char)letter)+":";
			if (!new File(devicename).exists() && !recorded.contains(devicename)) return devicename;
		}
		// Null when every letter from G: to Z: is in use.
		return null;
	}

	public static boolean isAtLeastWindows7() {
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			double osVersion = Double.parseDouble(System.getProperty("os.version"));
			// Windows 7 reports version 6.1; a version string that is not a plain number makes
			// parseDouble throw.
			return osVersion >= 6.1;
		}	
		else return false;
	}


}
