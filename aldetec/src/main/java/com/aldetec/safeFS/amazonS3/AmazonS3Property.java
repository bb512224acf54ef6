package com.aldetec.safeFS.amazonS3;

import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SafeSerializer;

/**
 * A property of a directory or of a file revision.
 */
public class AmazonS3Property implements SFSProperty {
	private Object id;
	private Object value;

	public AmazonS3Property() {
	}

	/**
	 * Id and value are untyped; directories use string ids such as "SafeFS:Size" with a long
	 * value.
	 */
	public AmazonS3Property(Object id, Object value) {
		this.id = id;
		this.value = value;
	}

	public Object getId() {
		return id;
	}

	public void setId(Object id) {
		this.id = id;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Returns a copy whose id and value are copies too.
	 */
	public AmazonS3Property duplicate() {
		// Round-tripping through the serializer gives a deep copy, so later changes to the copy
		// leave this property alone; both id and value must be serializable by it.
		SafeSerializer serializer = SafeSerializer.getDefault();
		return new AmazonS3Property(serializer.transformToObject(serializer.transformToByteArray(id)),
				serializer.transformToObject(serializer.transformToByteArray(value)));
	}
}
