/*
 * Directory kind of Node that holds a list of GenericProperty entries and, given a VFS root,
 * creates the GenericDirectory that represents it.
 */
package com.aldetec.safeFS.generic;

import java.util.ArrayList;

import org.apache.commons.vfs2.FileObject;

public class DirectoryNode extends Node {
	private ArrayList<GenericProperty> properties = new ArrayList<GenericProperty>();
	
	public DirectoryNode() {
	}
	
	public ArrayList<GenericProperty> getProperties() {
		return properties;
	}

	public void setProperties(ArrayList<GenericProperty> properties) {
		this.properties = properties;
	}

	@Override
	public GenericAbstractObject newObject(FileObject root) {
		return new GenericDirectory(root, this);
	}
}
