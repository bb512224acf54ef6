/*
 * Acts as the top directory of a GenericFileSystem, keeping its node in a "root.info" file inside
 * the VFS root folder. The node is loaded lazily on first use. If the file is absent or yields
 * null, a new node named "root" with a fresh SafeUUID is created and saved. refresh drops the
 * cached node so the next access reloads it. Resetting, moving, deleting and restoring the root
 * all throw SafeException.
 */
package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSRoot;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;
import com.aldetec.safeFS.SafeUUID;

import org.apache.commons.vfs2.FileObject;

public class GenericRoot extends GenericDirectory implements SFSRoot {

    private final static String ROOT_INFO_FILE_NAME = "root.info";
    private DirectoryNode node;

    public GenericRoot(FileObject vfsRoot, GenericFileSystem fs) {
	// Passes no node to the superclass, because the overridden getNode supplies it.
	super(vfsRoot, null);
	setFileSystem(fs);
    }

    @Override
    public DirectoryNode getNode() {

	try {
	    if (node == null) {
		FileObject nodeInfo = getVFSRoot().resolveFile(ROOT_INFO_FILE_NAME);
		if (nodeInfo.exists()) {
		    // The file is deserialized with the COMPRESS setting and this root's file system.
		    node = (DirectoryNode) SafeSerializer.loadObject(nodeInfo.getContent().getInputStream(), getFileSystem(), COMPRESS);
		}
		if (node == null) {
		    node = new DirectoryNode();
		    node.setId(new SafeUUID());
		    node.setName("root");
		    // The new node is written at once, so later loads find it.
		    saveNode();
		}
	    }
	    return node;
	} catch (Exception e) {
	    throw new SafeException(e);
	}
    }

    @Override
    public void saveNode() {
	save(getNode(), ROOT_INFO_FILE_NAME);
    }

    @Override
    protected String getSafeNodePath() {
	return getNodePath();
    }

    @Override
    public void resetNode(Node node) {
	throw new SafeException("Root node cannot be reset.");
    }

    @Override
    public void refresh() {
	// Clearing the cache makes the next getNode read root.info again.
	node = null;
	refreshSubNodes();
    }

    public void initialize() {
	getNode();
    }

    public Object getId() {
	return getNode().getId();
    }

    public void renameTo(String name) {
	getNode().setName(name);
	saveNode();
    }

    public void moveTo(SFSObject object, String newName) {
	throw new SafeException("Root cannot be moved.");
    }

    public void setVersioned(boolean versioned) {
	getNode().setVersioned(versioned);
	saveNode();
	// After saving its own flag, the root passes itself to the inherited two-argument
	// setVersioned.
	setVersioned(versioned, this);
    }

    public boolean isDeleted() {
	return false;
    }

    public void delete() {
	throw new SafeException("Root cannot be deleted.");
    }

    public void restore(String newName) {
	throw new SafeException("Root cannot be restored.");
    }
}
