/*
 * Directory entry for a file: it keeps the file's revisions in an ArrayList handed out by
 * reference, and newObject wraps this node in an AmazonS3File.
 */
package com.aldetec.safeFS.amazonS3;

import java.util.ArrayList;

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
	public AmazonS3AbstractObject newObject() {
		return new AmazonS3File(this);
	}
}
