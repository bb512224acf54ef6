package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;
import com.aldetec.safeFS.SafeUUID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;

/**
 * Generic implementation of {@link SFSDirectory} interface.
 */
public class GenericDirectory extends GenericAbstractObject implements SFSDirectory {

	private static final String NODES_FILE_NAME = "nodes.info";

	private static final String TEMP_FILE_EXTENSION = ".temp";

	private ArrayList<GenericAbstractObject> objects = new ArrayList<GenericAbstractObject>();

	private DirectoryNode node;

	private SubNodes subNodes;

	private boolean initialized;

	private boolean propertyBulkEnabled;

	private boolean propertyUpdated;

	private DirectoryLocker locker = new DirectoryLocker(this);

	protected GenericDirectory(FileObject vfsRoot) {
		super(vfsRoot);
	}

	/**
	 * Initialize the directory with its node (for internal usage).
	 *  
	 * @param node: the directory node
	 */
	public GenericDirectory(FileObject vfsRoot, DirectoryNode node) {
		this(vfsRoot);
		this.node = node;
	}

	/**
	 * Return the directory node (not that the directory nodes and revisions are
	 * share: changes to objects in the directory will be seen by this 
	 * directory node.
	 * @return the directory node
	 */
	public DirectoryNode getNode() {
		return node;
	}

	/**
	 * @param newNode the new node to set
	 */
	public void resetNode(Node newNode) {
		this.node = (DirectoryNode) newNode;
		refreshSubNodes();
	}

	/**
	 * Refresh the subnode of this directory (this function must be called 
	 * by each parent directory if the sub nodes node have been updated).
	 */
	public void refreshSubNodes() {
		// Before initialization there are no cached objects to reconcile; the first initialize()
		// loads everything anyway.
		if (this.initialized) {
			// reset the list of subnodes
			this.subNodes = null;

			// The cache is cleared first so the nodes below are reloaded from disk. Known nodes
			// keep their object, whose node is replaced, and new nodes get a new object.
			for (Node n : getSubNodes().getNodes()) {
				GenericAbstractObject obj = getObject(n);

				if (obj == null) {
					createAndAddObject(n);
					continue;
				}

				obj.resetNode(n);
			}

			// remove all not more existing object
			ArrayList<GenericAbstractObject> objectsToRemove = new ArrayList<GenericAbstractObject>();
			for (GenericAbstractObject obj : this.objects) {
				boolean exists = false;
				for (Node n : getSubNodes().getNodes()) {
					if (obj.getNode().equals(n)) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					objectsToRemove.add(obj);
				}
			}

			// Removal is done after the scan to avoid changing this.objects while iterating it.
			for (GenericAbstractObject obj : objectsToRemove) {
				if (this.objects.remove(obj)) {
					obj.setParentObject(null);
					obj.setFileSystem(null);
				}
			}
		}
	}

	private GenericAbstractObject getObject(Node n) {
		for (GenericAbstractObject obj : this.objects) {
			if (obj.getNode().equals(n)) {
				return obj;
			}
		}

		return null;
	}


	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#saveNode()
	 */
	public void saveNode() {
		if (getParentObject() != null) {
			getParentObject().saveSubNodes();
		}
	}


	/**
	 * This function must be called before writing something to the directory to
	 * make sure that the directory state is up to date. If the state is not
	 * up to date an exception is throw. The purpose of this is to avoid a
	 * concurrence writing on the directory sub elements. Not up to date means 
	 * that another thread as modify the directory since this last refresh.
	 * 
	 * 
	 * (Note that this is called by {@link GenericDirectory#saveSubNodes()})
	 */
	public synchronized void checkSubNodesValidityAndLockDirectory()  {
		// A lock already held by this locker skips both the lock and the freshness check, so
		// nested calls inside one operation don't fail against themselves.
		if (!this.locker.isDirectoryLockedByThisLocker()) {
			if (!this.locker.lockDirectory()) {
				throw new SafeException("The directory is locked.");
			}

			SubNodes csn;

			try {
				csn = loadSubNodes();
			}
			catch (SafeException e) {
				this.locker.unlockDirectory();

				throw e;
			}

			if (csn != null && csn.getId() != null) {
				// The sub-nodes id is replaced on every save, so a different id on disk means
				// another writer saved since this directory last loaded its sub-nodes.
				if (!csn.getId().equals(getSubNodes().getId())) {
					this.locker.unlockDirectory();

					throw new SafeException("The content of this directory has changed. Please refresh it and try again.");
				}
			}
		}
	}

	/**
	 * Save the sub-nodes of this directory into the nodes file.
	 */
	public void saveSubNodes() {
		// Saves the cached sub-nodes with the lock check on, so a stale cache is rejected before
		// anything is written.
		saveSubNodes(getSubNodes(), true);
	}


	/**
	 * Save the sub-nodes of this directory into the nodes file.
	 */
	private synchronized void saveSubNodes(SubNodes sn, boolean checkLockValidity)  {
		// Repair passes false because it has already taken the lock and builds its sub-nodes from
		// disk rather than from the cache.
		if (checkLockValidity) {
			checkSubNodesValidityAndLockDirectory();
		}

		// change the id on each save
		sn.setId(new SafeUUID());

		try {
			save(sn, NODES_FILE_NAME);
		}
		finally {
			// The lock is released even when the write fails; every path through
			// checkSubNodesValidityAndLockDirectory must end here or in an explicit unlock.
			this.locker.unlockDirectory();
		}
	}

	protected String getSafeNodePath() {
		GenericDirectory parent = getParentObject();
		if (parent == null) {
			throw new SafeException("Directory not attached.");
		}

		// The path is read while the parent is checked before and after; if the directory was
		// moved meanwhile, the path may belong to the old location and is rejected.
		try {
			return getNodePath(); 
		}
		finally {
			if (parent != getParentObject()) {
				throw new SafeException("Directory not anymore attached to the same object.");
			}
		}
	}

	protected void save(Object object, String fileName) {
		try {
			// The data is written to a uniquely named temp file and then moved over the nodes
			// file, so readers never see a half-written file.
			String tempPath = getNodePath() + new SafeUUID().getId() + TEMP_FILE_EXTENSION;
			FileObject tempFO = getVFSRoot().resolveFile(tempPath);

			// save to a temp file
			SafeSerializer.saveObject(object, tempFO.getContent().getOutputStream(), getFileSystem(), COMPRESS);

			// overwrite the old one file
			try {
				tempFO.moveTo(getVFSRoot().resolveFile(getNodePath() + fileName));
			}
			catch (Exception e) {
				// On a failed move the temp file is removed on a best-effort basis; any error from
				// that cleanup is swallowed so the original cause is rethrown.
				try  {
					// delete temp file
					tempFO = getVFSRoot().resolveFile(tempPath);
					if (tempFO.exists()) {
						tempFO.delete();
					}
				}
				catch (Throwable t) {}

				throw new SafeException(e);
			}
		} catch (IOException e) {
			throw new SafeException(e);
		}
	}

	protected boolean addObject (GenericAbstractObject object) {
		// make sure the directory is initializated
		initialize();

		// check the directory before modify it
		checkSubNodesValidityAndLockDirectory();

		// The sub-nodes list is changed only when the in-memory list accepted the object, keeping
		// both lists in step; otherwise the lock taken above is released here.
		if (this.objects.add(object)) {
			getSubNodes().getNodes().add(object.getNode());

			object.setParentObject(this);
			object.setFileSystem(getFileSystem());

			// save this subnodes
			saveSubNodes();

			return true;
		}

		this.locker.unlockDirectory();
		return false;
	}

	public boolean objectExists(String name)  {
		initialize();

		for (GenericAbstractObject object : this.objects) {
			if (object.getName() != null
					&& !object.isDeleted()
					&& object.getName().equals(name)) {
				return true;
			}
		}

		return false;
	}

	public SFSObject getObject(String name)  {
		initialize();

		for (GenericAbstractObject object : this.objects) {
			if (object.getName() != null
					&& !object.isDeleted()
					&& object.getName().equals(name)) {
				return object;
			}
		}

		return null;
	}

	public SFSObject getObject(int index) {
		initialize();

		return this.objects.get(index);
	}

	public int getObjectSize() {
		initialize();

		return this.objects.size();
	}

	/**
	 * Locks first; removeObject(SFSObject) below sees the lock already held and does not check
	 * again.
	 */
	public SFSObject removeObject(int index) {
		initialize();
		checkSubNodesValidityAndLockDirectory();

		// keep the object in the list so that detaching it updates the sub nodes
		GenericAbstractObject object = this.objects.get(index);
		removeObject(object);

		return object;
	}

	public boolean removeObject(SFSObject object) {
		initialize();
		checkSubNodesValidityAndLockDirectory();

		try {
			if (object instanceof GenericAbstractObject && this.objects.contains(object)) {
				GenericAbstractObject obj = (GenericAbstractObject) object;

				// delete the object file
				FileObject fo = getVFSRoot().resolveFile(obj.getNodePath());
				if (fo.exists()) {
					fo.delete(new AllFileSelector());
				}

				// detach the object from the directory
				detachObject(obj);

				return true;
			}

			// release the lock when there is a mistake
			this.locker.unlockDirectory();

			return false;
		} catch (Exception e) {
			this.locker.unlockDirectory();
			throw new SafeException (e);
		}
	}

	/**
	 * Detach a GenericAbstractObject that is part of the directory but without 
	 * deleting the physical file of the object: for object to move from
	 * one directory to another.
	 *  
	 * @param object the object to detach
	 * @return true if the object has been detached
	 */
	public boolean detachObject(GenericAbstractObject object) {
		// Reentrant lock check; the lock is released either by saveSubNodes or by the unlock below
		// when the object isn't in this directory.
		checkSubNodesValidityAndLockDirectory();

		if (this.objects.remove(object)) {
			getSubNodes().getNodes().remove(object.getNode());
			object.setParentObject(null);
			object.setFileSystem(null);

			// save this subnodes
			saveSubNodes();

			return true;
		}

		// release the directory lock
		this.locker.unlockDirectory();
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#setVersioned(boolean)
	 */
	public void setVersioned(boolean versioned) {
		super.setVersioned(versioned);

		// change the versioned state of the children
		setVersioned(versioned, this);
	}

	/**
	 * Node flags are changed in place and saved once for this directory before descending into the
	 * subdirectories.
	 */
	protected void setVersioned(boolean versioned, GenericDirectory object) {
		// make sure the directory is not updated on this time
		object.checkSubNodesValidityAndLockDirectory();

		// Java objects are referenced value: change the versioned (if there is any)
		ArrayList<GenericDirectory> directories = new ArrayList<GenericDirectory>();
		ArrayList<SFSObject> deletedObjects = new ArrayList<SFSObject>();
		ArrayList<GenericFile> files = new ArrayList<GenericFile>();
		for (int i = 0; i < object.getObjectSize(); i++) {
			GenericAbstractObject obj = (GenericAbstractObject) object.getObject(i);

			// When versioning is turned off, deleted objects are purged rather than updated, after
			// the recursion has finished.
			if (!versioned && obj.isDeleted()) {
				deletedObjects.add(obj);
			}
			else {
				obj.getNode().setVersioned(versioned);

				if (obj instanceof GenericDirectory) {
					directories.add((GenericDirectory) obj);
				}
				else if (!versioned) {
					files.add((GenericFile) obj);
				}
			}
		}

		object.saveSubNodes();

		// clear the history of the files (in case of set unversioned)
		for (GenericFile file : files) {
			file.clearRevisionHistory();
		}

		// set versioned on the subdirectories
		for (GenericDirectory directory : directories) {
			setVersioned(versioned, directory);
		}

		// delete all the deleted objects (in case of set unversioned)
		for (SFSObject deletedObject : deletedObjects) {
			object.removeObject(deletedObject);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSDirectory#repair()
	 */
	public void repair() {
		// Repair rebuilds the nodes file from the folders on disk and keeps existing entries; an
		// unreadable nodes file is treated as empty.
		if (!this.locker.isDirectoryLockedByThisLocker()) {
			if (!this.locker.lockDirectory()) {
				throw new SafeException("The directory is locked.");
			}
		}

		try {
			SubNodes sn;

			try {
				sn = loadSubNodes();
			}
			catch (Exception e) {
				sn = null;
			}

			if (sn == null) {
				sn = new SubNodes();
			}

			FileObject dir = getVFSRoot().resolveFile(getNodePath());

			FileObject[] children = dir.getChildren();
			for (FileObject child : children) {
				if (child.getType() == FileType.FOLDER) {
					SafeUUID id;

					// Only folders whose name parses as a SafeUUID are node folders; any other
					// name is skipped.
					try {
						id = new SafeUUID(child.getName().getBaseName());
					}
					catch (Exception e) {
						continue;
					}

					if (!nodeExists(sn.getNodes(), id)) {
						Node n = null;

						// A folder that contains its own nodes file is taken as a directory, and
						// any other folder as a file.
						if (getVFSRoot().resolveFile(getNodePath() + id.getId() + "/" + NODES_FILE_NAME).exists()) {
							// a directory
							Long now = Calendar.getInstance().getTimeInMillis();

							DirectoryNode dn = new DirectoryNode();

							dn.getProperties().add(
									new GenericProperty(PROP_CREATION_DATE, now));

							dn.getProperties().add(
									new GenericProperty(PROP_LAST_MODIFIED, now));

							dn.getProperties().add(
									new GenericProperty(PROP_SIZE, 0L));

							n = dn;
						}
						else {
							// a file
							ArrayList<Revision> rs = new ArrayList<Revision>();

							FileObject fi = getVFSRoot().resolveFile(getNodePath() + id.getId());
							FileObject[] cs = fi.getChildren();
							for (FileObject c : cs) {

								if (c.getType() == FileType.FILE) {
									Long ts;

									try {
										// Revision files are named by their millisecond timestamp.
										// Names that don't parse get -1 and are ignored.
										ts = Long.parseLong(c.getName().getBaseName());
									}
									catch (NumberFormatException e) {
										ts = -1L;
									}

									if (ts >= 0) {
										Revision r = new Revision();

										r.setTimestamp(ts);

										r.getProperties().add(
												new GenericProperty(SFSFileRevision.PROP_CREATION_DATE, ts));

										r.getProperties().add(
												new GenericProperty(SFSFileRevision.PROP_LAST_MODIFIED, 
														Calendar.getInstance().getTimeInMillis()));

										r.getProperties().add(
												new GenericProperty(SFSFileRevision.PROP_SIZE, c.getContent().getSize()));

										rs.add(r);
									}
								}
							}

							// A folder with no valid revision files gets no node and stays out of
							// the nodes file. More than one revision marks the file as versioned.
							if (rs.size() > 0) {
								FileNode fn = new FileNode();

								if (rs.size() > 1) {
									fn.setVersioned(true);
								}

								fn.setRevisions(rs);

								n = fn;
							}
						}

						if (n != null) {
							n.setId(id);
							// The original name isn't stored on disk, so the id is used as the
							// recovered name.
							n.setName(id.getId());

							sn.getNodes().add(n);
						}
					}
				}
			}

			// save the subnodes
			saveSubNodes(sn, false);

			// refresh the directory
			refresh();
		} catch (FileSystemException e) {
			try {
				this.locker.unlockDirectory();
			}
			catch (Exception err) {}

			throw new SafeException(e);
		}
	}

	private boolean nodeExists(ArrayList<Node> ns, SafeUUID id) {
		for (Node n : ns) {
			if (n.getId().equals(id)) {
				return true;
			}
		}

		return false;
	}

	public SFSProperty getProperty(Object id) {
		initialize();

		for (GenericProperty property : getNode().getProperties()) {
			if (property.getId().equals(id)) {
				return property;
			}
		}

		return null;
	}

	public SFSProperty[] getProperties() {
		initialize();

		return getNode().getProperties().toArray(new SFSProperty[getNode().getProperties().size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSDirectory#setPropertyBulkEnabled(boolean)
	 */
	public void setPropertyBulkEnabled(boolean enable) {
		initialize();

		// Leaving bulk mode flushes once only if something changed while it was on; in every other
		// case only the flag is updated.
		if (!enable && this.propertyBulkEnabled && this.propertyUpdated) {
			this.propertyBulkEnabled = false;
			saveProperties();
			this.propertyUpdated = false;
		}
		else {
			this.propertyBulkEnabled = enable;
		}
	}

	public void setProperty(Object id, Object value) {
		// Id and value go through serialization and back, giving a separate instance so later
		// changes to the caller's objects don't reach the stored property.
		Object immutableId = SafeSerializer.getDefault().transformToObject(SafeSerializer.getDefault().transformToByteArray(id));
		Object immutableValue = SafeSerializer.getDefault().transformToObject(SafeSerializer.getDefault().transformToByteArray(value));

		initialize();

		// lock the parent directory
		if (getParentObject() != null) {
			// Properties are stored in the parent's nodes file, so the parent is locked and
			// checked before the change.
			getParentObject().checkSubNodesValidityAndLockDirectory();
		}

		boolean propertyFound = false;
		for (GenericProperty property : getNode().getProperties()) {
			if (property.getId().equals(immutableId)) {
				property.setValue(immutableValue);
				propertyFound = true;
				break;
			}
		}

		if (!propertyFound) {
			getNode().getProperties().add(new GenericProperty(immutableId, immutableValue));
		}

		saveProperties();
	}

	public void removeProperty(Object id) {
		initialize();

		// lock the parent directory
		if (getParentObject() != null) {
			getParentObject().checkSubNodesValidityAndLockDirectory();
		}

		for (GenericProperty property : getNode().getProperties()) {
			if (property.getId().equals(id)) {
				// Removing the item and returning at once avoids a
				// ConcurrentModificationException from the loop.
				getNode().getProperties().remove(property);
				saveProperties();
				return;
			}
		}

		// No such property: the parent lock taken above is released, unless a change made in bulk
		// mode still waits for its save.
		if (getParentObject() != null && !this.propertyUpdated) {
			getParentObject().locker.unlockDirectory();
		}
	}

	private void saveProperties() {
		// In bulk mode writes are deferred; setPropertyBulkEnabled(false) saves them all at once.
		if (this.propertyBulkEnabled) {
			this.propertyUpdated = true;
		}
		else {
			saveNode();
		}
	}

	private synchronized void initialize()  {
		if (!this.initialized) {

			for (Node n : getSubNodes().getNodes()) {
				createAndAddObject(n);
			}

			this.initialized = true;
		}
	}

	/**
	 * The sub-nodes are loaded lazily and cached; a missing nodes file gives an empty, unsaved
	 * SubNodes.
	 */
	private SubNodes getSubNodes() {
		if (this.subNodes == null) {
			this.subNodes = loadSubNodes();

			if (this.subNodes == null) {
				this.subNodes = new SubNodes();
			}
		}

		return this.subNodes;
	}

	@SuppressWarnings("unchecked")
	private SubNodes loadSubNodes()  {
		try {
			FileObject nodesInfo = getVFSRoot().resolveFile(getNodePath() + NODES_FILE_NAME);

			if (!nodesInfo.exists()) {
				return null;
			}

			// read the sub nodes from the nodes file
			Object sn = SafeSerializer.loadObject(nodesInfo.getContent().getInputStream(), getFileSystem(), COMPRESS);

			if (sn == null) {
				return null;
			}

			// a plain list is wrapped into sub nodes
			if (sn instanceof ArrayList) {
				return new SubNodes((ArrayList<Node>) sn);
			}
			else if (sn instanceof SubNodes) {
				return (SubNodes) sn;
			}

			throw new SafeException("Unexpected object type.");
		} catch (Exception e) {
			throw new SafeException(e);
		}
	}

	private void createAndAddObject(Node n) {
		GenericAbstractObject object = n.newObject(getVFSRoot());

		if (this.objects.add(object)) {
			object.setParentObject(this);
			object.setFileSystem(getFileSystem());
		}
	}
}
