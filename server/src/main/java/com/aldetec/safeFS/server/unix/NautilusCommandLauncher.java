/*
 * Opens a directory node in the Nautilus file manager, offered only on Unix under the "Shell"
 * context group. canBeLaunched accepts place and safe directory nodes by type. canLaunch and
 * launch also require the node's object to be a VFS FileObject whose URL uses the file scheme,
 * because Nautilus is given a local path. Errors while reading the URL are wrapped in
 * SafeMachineException.
 */
package com.aldetec.safeFS.server.unix;

import com.aldetec.safeFS.server.LaunchShellCommandAction;
import com.aldetec.safeFS.server.ShellCommandLauncher;
import com.aldetec.safeMachine.PlaceDirectoryNode;
import com.aldetec.safeMachine.SafeDirectoryNode;
import com.aldetec.safeMachine.SafeMachineException;
import com.aldetec.safeMachine.SafeMachineNode;

import java.net.URL;

import javax.swing.Action;

import org.apache.commons.vfs2.FileObject;

public class NautilusCommandLauncher extends ShellCommandLauncher {

	public NautilusCommandLauncher() {
		super("Nautilus");
	}

	public boolean isMacSupported() {
		return false;
	}

	public boolean isWindowsSupported() {
		return false;
	}

	public boolean isUnixSupported() {
		return true;
	}

	public boolean areOtherOSSupported() {
		return false;
	}
	
	public Action getAction() {
		return LaunchShellCommandAction.get(LaunchShellCommandAction.class);
	}
	
	public String getContextActionGroup() {
		return "Shell";
	}
	
	public int getContextActionGroupPosition() {
		return 10;
	}
	
	public int getContextActionPosition() {
		return 10;
	}
	
	public boolean canBeLaunched(SafeMachineNode node) {
		return node instanceof PlaceDirectoryNode || node instanceof SafeDirectoryNode;
	}
	
	public boolean canLaunch(SafeMachineNode node) {
		// Nodes holding anything other than a FileObject cannot be launched.
		if (node.getObject() instanceof FileObject) {
			try {
				URL url = ((FileObject)node.getObject()).getURL();
				// Any other scheme, such as a file inside an archive or on a remote host, gives
				// false.
				return url.getProtocol().equals("file");
			}
			catch(Exception e) {
				throw new SafeMachineException(e);
			}
		}
		else
			return false;
	}
	
	public void launch(SafeMachineNode node) {
		if (node.getObject() instanceof FileObject) {
			try {
				URL url = ((FileObject)node.getObject()).getURL();
				// A non-local file is skipped without error, so calling launch without checking
				// canLaunch first does nothing.
				if (!url.getProtocol().equals("file"))
					return;
				else
					// The file's own path: the URL's path keeps percent escapes and loses what
					// follows a '#' or '?'.
    				runCommand("nautilus", ((FileObject)node.getObject()).getName().getPathDecoded());
			}
			catch(Exception e) {
				throw new SafeMachineException(e);
			}
		}
	}
}
