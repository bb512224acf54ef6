/*
 * A mounted store offering its root, path lookup, object creation and an encryption factory; a
 * null factory makes CopyFileContentTask copy that side without a cipher.
 */
package com.aldetec.safeFS;

public interface SafeFileSystem
{
	SafeEncryptionFactory getEncryptionFactory();

	SFSRoot getRoot();

	SFSObject resolve(String path);

	SFSFile createFile(SFSDirectory directory, String name);

	/**
	 * CopyTask uses this form to carry the source's versioned and deleted flags over to the copy.
	 */
	SFSFile createFile(SFSDirectory directory, String name, boolean versioned,
			boolean deleted);

	SFSDirectory createDirectory(SFSDirectory directory, String name);

	SFSDirectory createDirectory(SFSDirectory directory, String name,
			boolean versioned, boolean deleted);
}
