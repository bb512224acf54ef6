/*
 * Base for the per-platform file-system server, which is chosen once by operating system and held
 * as a process-wide default. initialize registers the server as a SafeFileSystems listener and
 * terminate removes it. An initialized flag guards both, so repeated calls do nothing. Subclasses
 * override both methods to start and stop their own services around these base calls; the mount
 * and unmount callbacks are empty here.
 */
package com.aldetec.safeFS.server;

import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystemListener;
import com.aldetec.safeFS.SafeFileSystems;
import com.aldetec.safeFS.server.macos.MacOSFSServer;
import com.aldetec.safeFS.server.unix.UnixFSServer;
import com.aldetec.safeFS.server.windows.GenericWindowsFSServer;
import com.aldetec.safeFS.server.windows.Windows7FSServer;
import com.aldetec.safeFS.server.windows.WindowsFSServer;

import org.openide.util.Utilities;

public abstract class SafeFSServer implements SafeFileSystemListener {
    private boolean initialized;
    private static SafeFSServer defaultServer;

    public boolean isInitialized() {
        return initialized;
    }

    public abstract ShellCommandLauncher getShellCommandLauncher();

    public void initialize() {
        // The flag turns a second call into a no-op, so the listener is added only once.
        if (!initialized) {
            SafeFileSystems.addFileSystemListener(this);

            initialized = true;
        }
    }

    public void terminate() {
        if (initialized) {
            SafeFileSystems.removeFileSystemListener(this);

            initialized = false;
        }
    }

    public void fileSystemMounted(SafeFileSystem fs) {
    }

    public void fileSystemUmounted(SafeFileSystem fs) {
    }

    public static SafeFSServer getDefault() {
        if (defaultServer == null) {
            // Checks run in order: Windows 7 or later gets its own server, older Windows gets a
            // generic one, then macOS, then other Unix. Any other platform gets a server with no
            // shell launcher.
            if (Utilities.isWindows()) {
                if (WindowsFSServer.isAtLeastWindows7()) {
                    defaultServer = new Windows7FSServer();
                } else {
                    defaultServer = new GenericWindowsFSServer();
                }
            } else if (Utilities.isMac()) {
                defaultServer = new MacOSFSServer();
            } else if (Utilities.isUnix()) {
                defaultServer = new UnixFSServer();
            } else {
                defaultServer = new UnknownFSServer();
            }
        }

        return defaultServer;
    }

    /**
     * The previous default is replaced without being terminated.
     */
    public static void setDefault(SafeFSServer server) {
        defaultServer = server;
    }
}
