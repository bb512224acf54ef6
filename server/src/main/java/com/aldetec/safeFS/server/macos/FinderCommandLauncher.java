/*
 * Launcher that opens directory nodes in the macOS Finder via /usr/bin/open. Local file objects
 * are opened by their own path, but only when their URL uses the file protocol. Safe file system
 * objects are opened under the WebDAV volume that MacOSFSServer mounts at /Volumes/<host name>,
 * and only while that server reports itself started. It declares support for macOS only and is
 * reached from the context menu through LaunchShellCommandAction in group Shell.
 */
package com.aldetec.safeFS.server.macos;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystems;
import com.aldetec.safeFS.server.LaunchShellCommandAction;
import com.aldetec.safeFS.server.SafeFSServer;
import com.aldetec.safeFS.server.ShellCommandLauncher;
import com.aldetec.safeFS.server.webdav.SafeFSRepository;
import com.aldetec.safeMachine.PlaceDirectoryNode;
import com.aldetec.safeMachine.SafeDirectoryNode;
import com.aldetec.safeMachine.SafeMachineException;
import com.aldetec.safeMachine.SafeMachineNode;

import java.net.InetAddress;
import java.net.URL;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;

public class FinderCommandLauncher extends ShellCommandLauncher {
    /**
     * Root of the mount point; MacOSFSServer mounts and unmounts the volume named after the local
     * host under this directory.
     */
    public static final String OS_X_VOLUMES_PATH = "/Volumes";

    public FinderCommandLauncher() {
        super("Finder");
    }

    @Override
    public boolean isMacSupported() {
        return true;
    }

    @Override
    public boolean isWindowsSupported() {
        return false;
    }

    @Override
    public boolean isUnixSupported() {
        return false;
    }

    @Override
    public boolean areOtherOSSupported() {
        return false;
    }

    @Override
    public Action getAction() {
        return LaunchShellCommandAction.get(LaunchShellCommandAction.class);
    }

    @Override
    public String getContextActionGroup() {
        return "Shell";
    }

    @Override
    public int getContextActionGroupPosition() {
        return 10;
    }

    @Override
    public int getContextActionPosition() {
        return 10;
    }

    /**
     * Only place and safe directory nodes are accepted here; canLaunch separately checks what kind
     * of object the node holds.
     */
    public boolean canBeLaunched(SafeMachineNode node) {
        return node instanceof PlaceDirectoryNode || node instanceof SafeDirectoryNode;
    }

    @Override
    public boolean canLaunch(SafeMachineNode node) {
        // Local file objects are launchable only when their URL protocol is file, so for example
        // an http-based file object is refused.
        if (node.getObject() instanceof FileObject) {
            try {
                URL url = ((FileObject) node.getObject()).getURL();

                return url.getProtocol().equals("file");
            } catch (Exception e) {
                // An error while reading the URL surfaces as SafeMachineException rather than as a
                // false result.
                throw new SafeMachineException(e);
            }
        } else if (node.getObject() instanceof SFSObject) {
            // Safe file system objects are reachable only through the mounted WebDAV volume
            if (SafeFSServer.getDefault() instanceof MacOSFSServer) {
                // The default server must be the macOS one and must be started, which means the
                // volume directory existed after mounting.
                if (((MacOSFSServer) SafeFSServer.getDefault()).isStarted()) {
                    return true;
                }
            }

            return false;
        } else {
            // Nodes that hold any other kind of object cannot be launched.
            return false;
        }
    }

    @Override
    public void launch(SafeMachineNode node) {
        if (node.getObject() instanceof FileObject) {
            try {
                URL url = ((FileObject) node.getObject()).getURL();

                if (url.getProtocol().equals("file")) {
                    // The file's own path: the URL's path keeps percent escapes and loses what
                    // follows a '#' or '?'.
                    runCommand("/usr/bin/open", ((FileObject) node.getObject()).getName().getPathDecoded());
                }
            } catch (Exception e) {
                throw new SafeMachineException(e);
            }
        } else if (node.getObject() instanceof SFSObject) {
            SFSObject object = (SFSObject) node.getObject();
            // The volume subfolder is the name the WebDAV repository gives this object's file
            // system among the file systems currently mounted.
            String name = new SafeFSRepository(SafeFileSystems.getMountedFileSystems()).getName(object.getFileSystem());

            try {
                // For example, host mac1, repository name Docs and path a/b give
                // /Volumes/mac1/Docs/a/b.
                runCommand("/usr/bin/open", OS_X_VOLUMES_PATH + "/" + InetAddress.getLocalHost().getHostName() + "/" + name + "/" + object.getPath());
            } catch (Exception e) {
                throw new SafeException(e);
            }
        }
    }
}
