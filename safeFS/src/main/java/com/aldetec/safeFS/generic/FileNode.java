/*
 * A node for a file: it holds a list of revisions and gives a GenericFile as its object.
 */
package com.aldetec.safeFS.generic;

import java.util.ArrayList;

import org.apache.commons.vfs2.FileObject;

/**
 * A file entry with its list of revisions.
 */
public class FileNode extends Node {
	private ArrayList<Revision> revisions = new ArrayList<Revision>();

	public FileNode() {
	}

	public ArrayList<Revision> getRevisions() {
		return revisions;
	}

	public void setRevisions(ArrayList<Revision> revisions) {
		this.revisions = revisions;
	}

	@Override
	public GenericAbstractObject newObject(FileObject root) {
		// The new object gets the root and this node itself, not a copy.
		return new GenericFile(root, this);
	}
}
