package com.aldetec.safeFS.generic;

import java.util.ArrayList;

/**
 * A revision of a file: its timestamp, which also names its content, and its
 * properties.
 */
public class Revision {
	/**
	 * Milliseconds; unique within a file and also the name of the content file under the node
	 * path.
	 */
	private long timestamp;
	private ArrayList<GenericProperty> properties = new ArrayList<GenericProperty>();

	public Revision() {
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public ArrayList<GenericProperty> getProperties() {
		// The live list: callers add properties to it directly.
		return properties;
	}

	public void setProperties(ArrayList<GenericProperty> properties) {
		this.properties = properties;
	}

	/**
	 * Returns a new wrapper on every call.
	 */
	public GenericFileRevision newFileRevision() {
		return new GenericFileRevision(this);
	}
}
