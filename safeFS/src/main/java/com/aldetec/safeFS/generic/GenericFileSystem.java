/*
 * Implements a SafeFileSystem on top of a Commons VFS folder, holding the encryption factory and a
 * GenericRoot that is created in the constructor. resolve walks a slash-separated path from the
 * root one name at a time. The two creation methods check the parent directory first: same file
 * system, deletion allowed only under versioning, and name clashes. They then build a node with a
 * fresh SafeUUID, wrap it in a GenericFile or GenericDirectory over the same VFS root, and attach
 * it through the parent's addObject.
 */
package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeUUID;

import java.util.Calendar;

import org.apache.commons.vfs2.FileObject;

public class GenericFileSystem implements SafeFileSystem {

    public final static String PATH_SEPARATOR = "/";
    private SafeEncryptionFactory encryptionFactory;
    private GenericRoot root;

    public GenericFileSystem(FileObject vfsRoot, SafeEncryptionFactory encryptionFactory) {
	this.encryptionFactory = encryptionFactory;
	root = new GenericRoot(vfsRoot, this);
    }

    public SafeEncryptionFactory getEncryptionFactory() {
	return encryptionFactory;
    }

    public GenericRoot getRoot() {
	return root;
    }

    public GenericAbstractObject resolve(String path) {

	// One leading and one trailing slash are stripped, e.g. "/a/b/" becomes "a/b" and is split
	// into "a" then "b", each looked up in the previous object.
	if (path.equals("/")) {
	    return root;
	}
	if (path.startsWith("/")) {
	    path = path.substring(1);
	}
	if (path.endsWith("/")) {
	    path = path.substring(0, path.length() - 1);
	}
	GenericAbstractObject object = root;

	String[] tokens = path.split("/");
	for (String token : tokens) {
	    object = (GenericAbstractObject) object.getObject(token);
	    // A missing segment stops the walk, and null is returned for the whole path.
	    if (object == null) {
		break;
	    }
	}
	return object;
    }

    public GenericFile createFile(SFSDirectory currentDirectory, String name) {
	return createFile(currentDirectory, name, false, false);
    }

    public GenericFile createFile(SFSDirectory currentDirectory, String name, boolean versioned, boolean deleted) {

	// Identity comparison: the parent must belong to this exact instance.
	if (currentDirectory.getFileSystem() != this) {
	    throw new SafeException("Incompatible file systems.");
	}
	// A deleted object may only be created inside a versioned directory.
	if (!currentDirectory.isVersioned() && deleted) {
	    throw new SafeException("Versioning of current directory not enabled.");
	}
	// A duplicate name is rejected unless the parent is versioned and the new object is deleted,
	// e.g. versioned parent with deleted=true lets an entry with an existing name through.
	if ((!currentDirectory.isVersioned() || !deleted) && currentDirectory.objectExists(name)) {
	    throw new SafeException("An object already exists with the name " + name);
	}

	FileNode node = new FileNode();
	node.setId(new SafeUUID());
	node.setName(name);
	// A versioned parent forces the child to be versioned. The versioned argument only applies
	// under an unversioned parent.
	if (currentDirectory.isVersioned()) {
	    node.setVersioned(true);
	} else {
	    node.setVersioned(versioned);
	}
	node.setDeleted(deleted);

	GenericFile file = new GenericFile(root.getVFSRoot(), node);
	// The parent is cast to GenericDirectory, and a false result from addObject becomes a
	// SafeException.
	if (!((GenericDirectory) currentDirectory).addObject(file)) {
	    throw new SafeException("Cannot add the file to the file system.");
	}
	return file;
    }

    public GenericDirectory createDirectory(SFSDirectory currentDirectory, String name) {
	return createDirectory(currentDirectory, name, false, false);
    }

    public GenericDirectory createDirectory(SFSDirectory currentDirectory, String name, boolean versioned, boolean deleted) {

	if (currentDirectory.getFileSystem() != this) {
	    throw new SafeException("Incompatible file systems.");
	}
	if (!currentDirectory.isVersioned() && deleted) {
	    throw new SafeException("Versioning of current directory not enabled.");
	}
	if ((!currentDirectory.isVersioned() || !deleted) && currentDirectory.objectExists(name)) {
	    throw new SafeException("An object already exists with the name " + name);
	}

	// One timestamp is used for both creation and last-modified, so a new directory starts with
	// equal values.
	long now = Calendar.getInstance().getTimeInMillis();

	DirectoryNode node = new DirectoryNode();
	node.setId(new SafeUUID());
	node.setName(name);
	if (currentDirectory.isVersioned()) {
	    node.setVersioned(true);
	} else {
	    node.setVersioned(versioned);
	}
	node.setDeleted(deleted);
	node.getProperties().add(new GenericProperty(SFSObject.PROP_CREATION_DATE, now));
	node.getProperties().add(new GenericProperty(SFSObject.PROP_LAST_MODIFIED, now));
	// Size is stored as a long zero.
	node.getProperties().add(new GenericProperty(SFSObject.PROP_SIZE, 0L));

	GenericDirectory directory = new GenericDirectory(root.getVFSRoot(), node);
	if (!((GenericDirectory) currentDirectory).addObject(directory)) {
	    throw new SafeException("Cannot add the directory to the file system.");
	}
	return directory;
    }
}
