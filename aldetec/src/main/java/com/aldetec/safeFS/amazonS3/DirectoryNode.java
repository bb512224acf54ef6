/*
 * Node for a directory that keeps a list of AmazonS3Property entries and, through newObject, wraps
 * itself in a new AmazonS3Directory.
 */
package com.aldetec.safeFS.amazonS3;

import java.util.ArrayList;

public class DirectoryNode extends Node {

	private ArrayList<AmazonS3Property> properties = new ArrayList<AmazonS3Property>();

	/**
	 * Returns the stored list itself, so callers' edits change this node's properties.
	 */
	public ArrayList<AmazonS3Property> getProperties() {
		return properties;
	}

	public void setProperties(ArrayList<AmazonS3Property> properties) {
		this.properties = properties;
	}

	@Override
	public AmazonS3AbstractObject newObject() {
		return new AmazonS3Directory(this);
	}

}
