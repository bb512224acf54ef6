/*
 * An id-value pair; CopyTask copies each property by passing its id and value to setProperty.
 */
package com.aldetec.safeFS;

import java.io.Serializable;

public interface SFSProperty extends Serializable
{
	Object getId();

	Object getValue();
}
