package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SafeSerializer;

/**
 * A property of a directory or of a file revision.
 */
public class GenericProperty implements SFSProperty {
	/**
	 * Any object may be used. duplicate needs both id and value to go through SafeSerializer.
	 */
	private Object id;
	private Object value;

	public GenericProperty() {
	}

	public GenericProperty(Object id, Object value) {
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
	public GenericProperty duplicate() {
		SafeSerializer serializer = SafeSerializer.getDefault();
		// Round-trips through the serializer so that no mutable value is shared between the
		// original and the copy.
		return new GenericProperty(serializer.transformToObject(serializer.transformToByteArray(id)),
				serializer.transformToObject(serializer.transformToByteArray(value)));
	}
}
