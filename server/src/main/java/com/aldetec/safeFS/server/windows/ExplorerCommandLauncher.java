/*
 * Base shell launcher that opens directories in Windows Explorer, and on no other platform. It
 * handles two kinds of node object: local VFS file objects reached through a "file" URL, and safe
 * file system objects reached through the drive letter the current Windows server reports.
 * Subclasses decide how a safe file system object becomes an Explorer path and whether it may
 * launch. Any exception raised while reading a file object is wrapped in a SafeMachineException.
 */
package com.aldetec.safeFS.server.windows;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.server.LaunchShellCommandAction;
import com.aldetec.safeFS.server.SafeFSServer;
import com.aldetec.safeFS.server.ShellCommandLauncher;
import com.aldetec.safeMachine.PlaceDirectoryNode;
import com.aldetec.safeMachine.SafeDirectoryNode;
import com.aldetec.safeMachine.SafeMachineException;
import com.aldetec.safeMachine.SafeMachineNode;

import java.net.URL;

import javax.swing.Action;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.local.LocalFileName;

/**
 * Base launcher that opens local directories and Safe File System objects
 * in Windows Explorer.
 */
public abstract class ExplorerCommandLauncher extends ShellCommandLauncher {
	
	public ExplorerCommandLauncher() {
		super("Explorer");
	}

	public boolean isMacSupported() {
		return false;
	}

	public boolean isUnixSupported() {
		return false;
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

	/**
	 * Only place and safe directory nodes are offered this launcher.
	 */
	public boolean canBeLaunched(SafeMachineNode node) {
		return node instanceof PlaceDirectoryNode || node instanceof SafeDirectoryNode;
	}

	/**
	 * A file object qualifies only when its URL protocol is "file"; a safe file system object
	 * needs a drive letter first and then the subclass check; anything else is refused.
	 */
	public boolean canLaunch(SafeMachineNode node) {
		if (node.getObject() instanceof FileObject) {
			try {
				URL url = ((FileObject)node.getObject()).getURL();
				return url.getProtocol().equals("file");
			}
			catch (Exception e) {
				throw new SafeMachineException(e);
			}
		}
		else if (node.getObject() instanceof SFSObject) {
			SFSObject object = (SFSObject)node.getObject();
			// A missing drive letter covers both a non-Windows server and a file system with no
			// mapping.
			if (getDevicename(object.getFileSystem()) == null) return false;
			return canLaunch(object);
		}
		else return false;
	}

	/**
	 * Default subclass hook that accepts every object once a drive letter is known.
	 */
	protected boolean canLaunch(SFSObject object) {
		return true;
	}

	public void launch(SafeMachineNode node) {
		if (node.getObject() instanceof FileObject) {
			try {
				URL url = ((FileObject)node.getObject()).getURL();
				if (url.getProtocol().equals("file")) {
					// The file's own path, root included: the URL's path keeps percent escapes and
					// loses what follows a '#'.
					FileName name = ((FileObject)node.getObject()).getName();
					// Builds the decoded path from the root file plus the name's path, then
					// normalises it, so escapes are undone and "#" is kept.
					StringBuilder path = new StringBuilder(((LocalFileName)name).getRootFile() + name.getPathDecoded());
					UriParser.normalisePath(path);
					// Drops the leading slash of a path such as "/C:/dir" so it becomes
					// "C:/dir" and then "C:\dir".
					if (path.length() > 0 && path.charAt(0) == '/') path.deleteCharAt(0);
					// Non-file URLs fall through without running anything.
					runCommand("explorer", transformPathToWindowsPath(path.toString()));
				}
			}
			catch (Exception e) {
				throw new SafeMachineException(e);
			}

		}
		else if (node.getObject() instanceof SFSObject) launch((SFSObject)node.getObject());
	}

	protected abstract void launch(SFSObject object);

	/**
	 * Only swaps separators, for example "C:/dir/x" becomes "C:\dir\x".
	 */
	protected String transformPathToWindowsPath(String path) {
		return path.replace('/','\\');
	}

	/**
	 * Asks the default server for the drive letter; the result is null when that server is not a
	 * WindowsFSServer.
	 */
	protected String getDevicename(SafeFileSystem fileSystem) {
		if (SafeFSServer.getDefault() instanceof WindowsFSServer) return ((WindowsFSServer)SafeFSServer.getDefault()).getDevicename(fileSystem);
		return null;
	}

}
