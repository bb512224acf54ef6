package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SafeUUID;

import org.apache.commons.vfs2.FileObject;

/**
 * An entry of a directory's sub-nodes: stored by id, shown by name.  Two nodes
 * are equal when their ids are equal.
 */
public abstract class Node {
	/**
	 * The id is the node's identity; renaming does not affect equality.
	 */
	private SafeUUID id;
	private String name;
	private boolean versioned;
	private boolean deleted;

	public SafeUUID getId() {
		return id;
	}

	public void setId(SafeUUID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVersioned() {
		return versioned;
	}

	public void setVersioned(boolean versioned) {
		this.versioned = versioned;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Creates the object this node stands for.
	 */
	public abstract GenericAbstractObject newObject(FileObject root);

	@Override
	public boolean equals(Object obj) {
		// Exact class comparison: a FileNode and a DirectoryNode with the same id are not equal.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		SafeUUID otherId = ((Node) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Consistent with equals; nodes without an id all hash to 0 and are equal to each other.
		return id == null ? 0 : id.hashCode();
	}
}
