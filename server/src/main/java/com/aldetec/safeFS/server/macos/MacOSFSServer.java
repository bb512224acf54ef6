/*
 * macOS server that serves mounted safe file systems through a Jetty WebDAV servlet on port 48050
 * with digest login, and mounts that server as a Finder volume. The Jetty server is built in the
 * constructor but started only by initialize. initialize then mounts the volume with an
 * AppleScript and records whether the mount point appeared. terminate unmounts the volume and then
 * stops Jetty, and FinderCommandLauncher checks the started flag before opening safe objects.
 */
package com.aldetec.safeFS.server.macos;

import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystemListener;
import com.aldetec.safeFS.server.DigestSafeFSAuth;
import com.aldetec.safeFS.server.SafeFSLoginService;
import com.aldetec.safeFS.server.SafeFSServer;
import com.aldetec.safeFS.server.ShellCommandLauncher;
import com.aldetec.safeFS.server.WebServerFactory;
import com.aldetec.safeFS.server.webdav.WebdavServlet;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;

import org.eclipse.jetty.server.Server;

public class MacOSFSServer extends SafeFSServer implements SafeFileSystemListener {
    private Server server;
    /**
     * The same port is used for the Jetty server and in the mount URL.
     */
    private int port = 48050;
    private boolean started;

    public MacOSFSServer() {
        // Every path requires user safefs with the generated password in role user, checked by
        // digest authentication.
        this.server = WebServerFactory.create(port, new SafeFSLoginService(), new DigestSafeFSAuth(), SafeFSLoginService.ROLES, new WebdavServlet());
    }

    @Override
    public ShellCommandLauncher getShellCommandLauncher() {
        // A new launcher is created on each call; LaunchShellCommandAction keeps the one it
        // receives.
        return new FinderCommandLauncher();
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void initialize() {
        if (!isInitialized()) {
            try {
                // Jetty has to be listening before the mount is attempted, or the volume has
                // nothing to connect to.
                server.start();
            } catch (Exception e) {
                throw new SafeException(e);
            }

            try {
                // Mount the local WebDAV server as a Finder volume
                // The script is given on standard input, so the credential in the URL does not show
                // in the process argument list.
                Process process = ShellCommandLauncher.runCommand("/usr/bin/osascript");
                Writer script = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
                script.write("try\nmount volume \"http://" + SafeFSLoginService.USERNAME + ":" + SafeFSLoginService.getCredential() + "@" + InetAddress.getLocalHost().getHostName() + ":" + port + "\"\nend try\n");
                script.close();
                // Waiting for the script to finish lets the mount point check below see its
                // result.
                process.waitFor();

                File mountedVolume = new File(FinderCommandLauncher.OS_X_VOLUMES_PATH + "/" + InetAddress.getLocalHost().getHostName());

                // started stays false when the volume did not appear, yet the server is still
                // marked initialized below.
                started = mountedVolume.exists();
            } catch (Exception e) {
                // terminate() does nothing while uninitialized, so the started server stops here.
                try {
                    server.stop();
                } catch (Exception stopFailure) {
                    e.addSuppressed(stopFailure);
                }
                throw new SafeException(e);
            }

            // The listener is registered only after start-up succeeds. An exception above leaves
            // the server uninitialized and stopped.
            super.initialize();
        }
    }

    @Override
    public void terminate() {
        if (isInitialized()) {
            // The listener is removed first, then the volume is unmounted before the server it
            // reads from is stopped.
            super.terminate();

            try {
                ShellCommandLauncher.runCommand("/sbin/umount", FinderCommandLauncher.OS_X_VOLUMES_PATH + "/" + InetAddress.getLocalHost().getHostName());
                server.stop();
            } catch (Exception e) {
                throw new SafeException(e);
            }
        }
    }
}
