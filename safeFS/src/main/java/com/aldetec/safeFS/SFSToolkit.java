/*
 * Holds tree helpers used by the tasks.
 */
package com.aldetec.safeFS;

public class SFSToolkit
{
	/**
	 * Recurses upward from the object's parent and returns true if any ancestor equals parent; the
	 * object itself is never compared.
	 */
	public static boolean isParent(SFSObject object, SFSObject parent)
	{
		if (object.getParentObject() == null)
		{
			return false;
		}
		else if (object.getParentObject().equals(parent))
		{
			return true;
		}
		else
		{
			return isParent(object.getParentObject(), parent);
		}
	}
}
