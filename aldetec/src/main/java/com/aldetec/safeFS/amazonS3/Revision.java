package com.aldetec.safeFS.amazonS3;

import java.util.ArrayList;

/**
 * A revision of a file: its timestamp, which also names its S3 object, and its
 * properties.
 */
public class Revision {
	private long timestamp;
	/**
	 * Each revision keeps its own properties, so one file's revisions can differ in size or dates.
	 */
	private ArrayList<AmazonS3Property> properties = new ArrayList<AmazonS3Property>();

	public Revision() {
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public ArrayList<AmazonS3Property> getProperties() {
		return properties;
	}

	public void setProperties(ArrayList<AmazonS3Property> properties) {
		this.properties = properties;
	}

	/**
	 * Each call returns a new wrapper over this same revision.
	 */
	public AmazonS3FileRevision newFileRevision() {
		return new AmazonS3FileRevision(this);
	}
}
