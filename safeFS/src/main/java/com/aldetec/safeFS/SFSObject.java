/*
 * A node of a safe file system tree, with indexed and named children, a parent, a name and
 * properties. CopyTask walks it with getObjectSize and getObject(int), and SFSToolkit follows
 * getParentObject until it returns null.
 */
package com.aldetec.safeFS;

public interface SFSObject
{
	String PROP_ENCRYPTION_PARAMETERS = "SafeFSEncryptionParameters";
	String PROP_CREATION_DATE = "SafeFS:CreationDate";
	String PROP_LAST_MODIFIED = "SafeFS:LastModified";
	String PROP_SIZE = "SafeFS:Size";

	boolean objectExists(String name);

	SFSObject getObject(String name);

	SFSObject getObject(int index);

	int getObjectSize();

	SFSObject getParentObject();

	SFSObject removeObject(int index);

	boolean removeObject(SFSObject object);

	SafeFileSystem getFileSystem();

	String getName();

	void delete();

	/**
	 * CopyTask calls remove to discard a canceled copy, while MoveTask calls delete on the source
	 * after a finished copy.
	 */
	void remove();

	boolean isVersioned();

	void setVersioned(boolean versioned);

	boolean isDeleted();

	void restore();

	void restore(String name);

	void renameTo(String newName);

	void moveTo(SFSObject destination);

	void moveTo(SFSObject destination, String newName);

	void refresh();

	String getPath();

	SFSProperty getProperty(Object id);

	SFSProperty[] getProperties();

	void setPropertyBulkEnabled(boolean enabled);

	void setProperty(Object id, Object value);

	void removeProperty(Object id);
}
