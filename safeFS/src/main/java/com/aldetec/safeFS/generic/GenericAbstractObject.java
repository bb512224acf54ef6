/*
 * Shared behaviour of file-system objects stored through Apache Commons VFS, where each object
 * wraps a Node that holds its name, id and deleted and versioned flags. Every metadata change
 * follows one order: the parent directory checks its sub-node list and takes the directory lock,
 * the node is changed, and then the parent saves its sub-nodes. In a versioned parent, delete only
 * marks the node as deleted so that restore can undo it; in other cases objects are removed
 * through the parent. getNodePath builds the storage path from node ids, while getPath builds the
 * display path from names.
 */
package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SafeException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public abstract class GenericAbstractObject implements SFSObject {
	/**
	 * Passed as the compress flag when DirectoryLocker serializes lock files.
	 */
	public final static boolean COMPRESS = true;
	
	public static final String VFS_PATH_SEPARATOR    = "/";
	
	private FileObject vfsRoot;
	
	private GenericFileSystem fileSystem;
	
	private GenericDirectory parentDirectory;
	
	public GenericAbstractObject(FileObject root) {
		this.vfsRoot = root;
	}
	
	public FileObject getVFSRoot() {
		return this.vfsRoot;
	}
	
	/**
	 * The root gives an empty string, and each level below it appends its node id and a slash; ids
	 * a then b under the root give "a/b/".
	 */
	public String getNodePath() {
		if (this.getParentObject() == null) {
			return "";
		}
		
		String parentPath = this.getParentObject().getNodePath();
		
		if( parentPath.length() == 0 ) {
			return this.getNode().getId().getId() + VFS_PATH_SEPARATOR;
		} else {
			return parentPath + this.getNode().getId().getId() + VFS_PATH_SEPARATOR;
		}
	}
	
	public abstract Node getNode();
	
	public abstract void saveNode();
	
	public abstract void resetNode( Node newNode );
	
	public abstract void refreshSubNodes();
	
	public void refresh() {
		if( getParentObject() != null ) {
			getParentObject().refreshSubNodes();
		}
	}
	
	public GenericFileSystem getFileSystem() {
		return fileSystem;
	}

	public void setFileSystem(GenericFileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	public GenericDirectory getParentObject() {
		return parentDirectory;
	}

	public void setParentObject(GenericDirectory parentDirectory) {
		this.parentDirectory = parentDirectory;
	}
	
	public String getName() {
		return this.getNode().getName();
	}

	/**
	 * Does nothing without a parent; in a versioned parent it marks the node deleted only once,
	 * otherwise the parent removes it.
	 */
	public void delete() {
		if( parentDirectory != null) {
			if( parentDirectory.isVersioned() ) {
				if( !this.getNode().isDeleted() ) {
					parentDirectory.checkSubNodesValidityAndLockDirectory();
					
					this.getNode().setDeleted(true);
					
					parentDirectory.saveSubNodes();
				}
			} else {
				parentDirectory.removeObject(this);
			}
		}
	}
	
	/**
	 * Unlike delete, this always goes through removeObject, even in a versioned parent.
	 */
	public void remove() {
		if( parentDirectory != null) {
			parentDirectory.removeObject(this);
		}
	}
	
	public boolean isVersioned() {
		return this.getNode().isVersioned();
	}
	
	public void setVersioned(boolean versioned) {
		// With no parent there is no sub-node list to save, so only the in-memory node changes.
		if (parentDirectory == null) {
			this.getNode().setVersioned(versioned);
		} else {
			parentDirectory.checkSubNodesValidityAndLockDirectory();
			
			this.getNode().setVersioned(versioned);
			
			parentDirectory.saveSubNodes();
		}
	}

	public boolean isDeleted() {
		return this.getNode().isDeleted();
	}

	public void restore() {
		this.restore(null);
	}

	public void restore(String newName) {
		if( this.getNode().isDeleted() ) {
			if( parentDirectory != null) {
				if( newName == null) {
					newName = this.getNode().getName();
				}
				
				// A name taken by another object throws before the lock is taken, and the node
				// stays deleted.
				if( parentDirectory.objectExists(newName) ) {
					throw new SafeException("An object already exists with the name " + newName );
				}
				
				parentDirectory.checkSubNodesValidityAndLockDirectory();
				
				if( !newName.equals(this.getNode().getName()) ) {
					this.getNode().setName(newName);
				}
				
				this.getNode().setDeleted(false);
				
				parentDirectory.saveSubNodes();
			}
		}
	}

	public void renameTo(String name) {
		if( parentDirectory != null) {
			// A deleted node can be renamed without a name clash check.
			if( !this.getNode().isDeleted() && parentDirectory.objectExists(name) ) {
				throw new SafeException("An object already exists with the name " + name );
			}
			
			parentDirectory.checkSubNodesValidityAndLockDirectory();
			
			this.getNode().setName(name);
			
			parentDirectory.saveSubNodes();
		}
	}

	public void moveTo(SFSObject object) {
		this.moveTo(object, null);
	}

	public void moveTo(SFSObject object, String newName) {
		try {
			if( !this.getFileSystem().equals(object.getFileSystem()) || !(object instanceof GenericAbstractObject) ) {
				throw new SafeException("Incompatible file system.");
			}
			
			if( !(object instanceof GenericDirectory) ) {
				throw new SafeException("The destination object is not a directory.");
			}
			
			if( parentDirectory != null) {
				GenericDirectory pd = parentDirectory;
				String name = newName == null ? this.getNode().getName() :  newName;
				GenericDirectory destination = (GenericDirectory)object;
				
				if( !this.getNode().isDeleted() && destination.objectExists(name) ) {
					throw new SafeException("An object already exists with the name " + name );
				}
				
				// Moving within the same directory is only a rename; no stored content moves.
				if( pd.equals(destination)) {
					pd.checkSubNodesValidityAndLockDirectory();
					
					this.getNode().setName(name);
					
					pd.saveSubNodes();
				} else {
					// Walks from the destination up to the root; meeting this object means a
					// directory would move beneath itself.
					for (GenericDirectory p = destination; p != null; p = p.getParentObject()) {
						if( p.equals(this) ) {
							throw new SafeException("A directory cannot be moved into itself.");
						}
					}
					
					// Stored content follows node ids: moving id x from "a/" into "b/" moves
					// "a/x/" to "b/x".
					FileObject s = this.getVFSRoot().resolveFile(this.getNodePath());
					
					if( s.exists() ) {
						FileObject d = destination.getVFSRoot().resolveFile(destination.getNodePath() + this.getNode().getId().getId());

						if( d.equals(s) ) {
							throw new SafeException("Source and destination are the same.");
						}
						
						// Creates the destination directory's folder when it does not exist yet.
						if( !d.getParent().exists() ) {
							d.getParent().createFolder();
						}
						
						s.moveTo(d);
					}
					
					// Metadata changes only after the stored content has moved: the object is
					// detached from the old parent, renamed, then added to the destination.
					pd.detachObject(this);
					this.getNode().setName(name);
					destination.addObject(this);
				}
			}
		} catch (FileSystemException e) {
			throw new SafeException(e);
		}
	}
	
	public String getPath() {
		return this.getPath(this, null);
	}
	
	/**
	 * Recurses toward the root, prepending each name; the root adds only the leading slash, so
	 * file f in directory d gives "/d/f" and the root alone gives "/".
	 */
	private String getPath(SFSObject object, String path) {
		if( object.getParentObject() == null ) {
			if( path == null ) {
				return "/";
			} else {
				return "/" + path;
			}
		}
		
		if( path == null ) {
			path = object.getName();
		} else {
			path = object.getName() + "/" + path; 
		}
		
		return getPath(object.getParentObject(), path);
	}
}
