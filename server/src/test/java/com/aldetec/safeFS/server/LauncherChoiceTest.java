/*
 * Checks which nodes offer the shell-command launch action and, on Linux, that the default
 * server's launcher opens only local place folders. Each test builds real folders and a generic
 * safe file system under a temporary folder. It wraps them in place and safe nodes, then inspects
 * the nodes' actions or their canLaunchCommand answer.
 */
package com.aldetec.safeFS.server;

import com.aldetec.common.LocalLocation;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.generic.GenericFileSystemManager;
import com.aldetec.safeFS.server.unix.NautilusCommandLauncher;
import com.aldetec.safeMachine.PlaceDirectoryNode;
import com.aldetec.safeMachine.PlaceFileNode;
import com.aldetec.safeMachine.SafeDirectoryNode;
import com.aldetec.safeMachine.SafeMachineNode;
import com.aldetec.safeMachine.persistence.Place;
import com.aldetec.safeMachine.persistence.Safe;

import java.io.File;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.util.Utilities;

import static org.junit.Assert.*;

/**
 * The launchers registered by this module, as the context menus of place and safe nodes offer
 * them.
 */
public class LauncherChoiceTest {
    /**
     * A fresh temporary folder for each test, deleted afterwards, so folder names like place and
     * safe can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts the launch actions among a node's context actions, so a node offering one launcher
     * yields 1.
     */
    private static int launchActions(SafeMachineNode node) {
        int count = 0;
        for (Action action : node.getActions(true)) {
            if (action instanceof LaunchShellCommandAction) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void folderMenusOfferOneLauncherForThisOsAndFileMenusNone() throws Exception {
        FileObject folder = VFS.getManager().resolveFile(tmp.newFolder("place").getAbsolutePath());
        File file = tmp.newFile("file.txt");
        SafeFileSystem fs = new GenericFileSystemManager().resolveFileSystem(new LocalLocation(tmp.newFolder("safe").getAbsolutePath()));

        assertEquals(1, launchActions(new PlaceDirectoryNode(folder, new Place())));
        assertEquals(1, launchActions(new SafeDirectoryNode(fs.createDirectory(fs.getRoot(), "d"), new Safe())));
        // A plain file, wrapped as a place file node, offers no launch action, unlike the two
        // folder nodes above.
        assertEquals(0, launchActions(new PlaceFileNode(VFS.getManager().resolveFile(file.getAbsolutePath()), new Place())));
    }

    @Test
    public void onLinuxNautilusOpensLocalPlaceFoldersOnly() throws Exception {
        // Skips the test rather than failing it on any system other than a non-Mac Unix.
        Assume.assumeTrue(Utilities.isUnix() && !Utilities.isMac());
        // Clearing the default before getDefault means the launcher checked is the one getDefault
        // yields with nothing preset.
        SafeFSServer.setDefault(null);
        ShellCommandLauncher launcher = SafeFSServer.getDefault().getShellCommandLauncher();
        assertTrue(launcher instanceof NautilusCommandLauncher);
        assertEquals("Open in Nautilus...", LaunchShellCommandAction.get(LaunchShellCommandAction.class).getName());

        PlaceDirectoryNode local = new PlaceDirectoryNode(VFS.getManager().resolveFile(tmp.newFolder("local").getAbsolutePath()), new Place());
        // A Commons VFS ram: URL names an in-memory folder that exists on no disk.
        PlaceDirectoryNode memory = new PlaceDirectoryNode(VFS.getManager().resolveFile("ram:///place"), new Place());
        SafeFileSystem fs = new GenericFileSystemManager().resolveFileSystem(new LocalLocation(tmp.newFolder("safe").getAbsolutePath()));
        SafeDirectoryNode safeFolder = new SafeDirectoryNode(fs.createDirectory(fs.getRoot(), "d"), new Safe());

        // Only the disk-backed place folder qualifies; the in-memory place folder and the safe
        // folder are refused.
        assertTrue(local.canLaunchCommand(launcher));
        assertFalse(memory.canLaunchCommand(launcher));
        assertFalse(safeFolder.canLaunchCommand(launcher));
    }
}
