package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SafeException;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
 * Implementation of File nodes.
 */
public class GenericFile extends GenericAbstractObject implements SFSFile {

	private ArrayList<GenericFileRevision> revisions = new ArrayList<GenericFileRevision>();

	private GenericFileRevision currentRevision;

	private FileNode node;

	private boolean initialized;

	/**
	 * Initialize the file with its node (for internal usage).
	 * 
	 * @param vfsRoot: The parent virtual file system
	 * @param node: the node of this object
	 */
	public GenericFile(FileObject vfsRoot, FileNode node) {
		super(vfsRoot);

		this.node = node;
	}

	/**
	 * Return the file node.
	 * @return the file node
	 */
	public FileNode getNode() {
		return this.node;
	}

	/**
	 * @param newNode the new node to set
	 */
	public void resetNode(Node newNode) {
		this.node = (FileNode) newNode;
		refreshSubNodes();
	}

	/**
	 * Refresh the revisions of this file from its node.
	 */
	public void refreshSubNodes() {
		if (this.initialized) {
			// add new revisions
			for (Revision nr : getNode().getRevisions()) {
				GenericFileRevision r = getRevision(nr);

				if (r == null) {
					addRevision(nr.newFileRevision());
					continue;
				}

				r.resetRevision(nr);
			}

			// remove all not more existing object
			ArrayList<GenericFileRevision> revisionsToRemove = new ArrayList<GenericFileRevision>();
			for (GenericFileRevision r : this.revisions) {
				boolean exists = false;
				for (Revision nr : getNode().getRevisions()) {
					// Revisions are matched by timestamp, which is unique within a file because
					// createRevision rejects duplicates.
					if (r.getTimestamp() == nr.getTimestamp()) {
						exists = true;
						break;
					}
				}

				if (!exists) {
					revisionsToRemove.add(r);
				}
			}

			// remove the revisions
			for (GenericFileRevision r : revisionsToRemove) {
				this.revisions.remove(r);

				// If the current revision was removed, the newest remaining revision becomes
				// current, or null when none remain.
				if (r.equals(this.currentRevision)) {
					setCurrentRevision();
				}
			}
		}
	}

	private GenericFileRevision getRevision(Revision nr) {
		for (GenericFileRevision r : this.revisions) {
			if (r.getTimestamp() == nr.getTimestamp()) {
				return r;
			}
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#saveNode()
	 */
	public void saveNode()  {
		if (getParentObject() != null) {
			getParentObject().saveSubNodes();
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#objectExists(java.lang.String)
	 */
	public boolean objectExists(String name) {
		// a file don't have sub object
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#getObject(java.lang.String)
	 */
	public SFSObject getObject(String name) {
		// a file don't have sub object
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#getObject(int)
	 */
	public SFSObject getObject(int index) {
		// a file don't have sub object
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#getObjectSize()
	 */
	public int getObjectSize() {
		// a file don't have sub object
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#removeObject(int)
	 */
	public SFSObject removeObject(int index) {
		// a file don't have sub object
		throw new UnsupportedOperationException();
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#removeObject(com.aldetec.safeFS.SFSObject)
	 */
	public boolean removeObject(SFSObject object) {
		// a file don't have sub object
		throw new UnsupportedOperationException();
	}	

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.generic.GenericAbstractObject#setVersioned(boolean)
	 */
	public void setVersioned(boolean versioned) {
		super.setVersioned(versioned);

		if (!versioned) {
			// clear only in the non versioned case
			clearRevisionHistory();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#createRevision()
	 */
	public SFSFileRevision createRevision()  {
		// wait a millisecond so that two revisions never get the same timestamp
		try {Thread.sleep(1);} catch (Exception e) {}
		
		return createRevision(Calendar.getInstance().getTimeInMillis());
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#createRevision(long)
	 */
	public SFSFileRevision createRevision(long timestamp)  {
		initialize();

		// Timestamps must only increase. For example, with the current revision at 1000, both 1000
		// and 999 are refused.
		if (this.currentRevision != null
				&& this.currentRevision.getTimestamp() >= timestamp) {
			throw new SafeException("Timestamp prior current.");
		}

		for (int i = 0; i < this.revisions.size(); i++) {
			if (this.revisions.get(i).getTimestamp() == timestamp) {
				throw new SafeException("Timestamp already defined.");
			}
		}

		// An unversioned file keeps only one revision, so all older revisions and their content
		// files are deleted before the new one is added.
		if (!isVersioned()) {
			// delete all revisions in the unversioned case
			for (GenericFileRevision r : this.revisions.toArray(new GenericFileRevision[this.revisions.size()])) {
				removeRevisionWithoutSaving(r);
			}
		}

		// create a new revision
		Revision revision = new Revision();

		revision.setTimestamp(timestamp);

		revision.getProperties().add(new GenericProperty(SFSFileRevision.PROP_CREATION_DATE, timestamp));
		revision.getProperties().add(new GenericProperty(SFSFileRevision.PROP_LAST_MODIFIED, Calendar.getInstance().getTimeInMillis()));
		// The new revision starts at size 0 and has no content file until data is written under
		// its timestamp name.
		revision.getProperties().add(new GenericProperty(SFSFileRevision.PROP_SIZE, 0L));

		getNode().getRevisions().add(revision);
		GenericFileRevision fileRevision = new GenericFileRevision(revision);
		addRevision(fileRevision);

		saveNode();

		return fileRevision;
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#getCurrentRevision()
	 */
	public SFSFileRevision getCurrentRevision() {
		initialize();

		return this.currentRevision;
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#getRevisions()
	 */
	public SFSFileRevision[] getRevisions() {
		initialize();

		return this.revisions.toArray(new SFSFileRevision[this.revisions.size()]);
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#restoreRevision(com.aldetec.safeFS.SFSFileRevision)
	 */
	public void restoreRevision(SFSFileRevision revision) {
		try {
			initialize();

			if (revision.equals(this.currentRevision)) {
				// already the good revision
				return;
			}

			// check if revision exist
			if (!(revision instanceof GenericFileRevision) ||
					!this.revisions.contains(revision)) {
				throw new SafeException("Unknow revision.");
			}

			// A restore never rewrites history: the old content is copied under a new timestamp
			// and becomes the newest, current revision, later than the current one even within its
			// millisecond.
			Long ts = Math.max(Calendar.getInstance().getTimeInMillis(), this.currentRevision.getTimestamp() + 1);

			// copy the content
			FileObject ofo = getVFSRoot().resolveFile(getNodePath() + revision.getTimestamp());
			FileObject nfo = getVFSRoot().resolveFile(getNodePath() + ts);
			nfo.copyFrom(ofo, new AllFileSelector());

			// create a new revision
			Revision rev = new Revision();

			rev.setTimestamp(ts);

			// duplicate property from restore revision for generic property
			// and change creation and last modified date
			for (GenericProperty prop : ((GenericFileRevision) revision).getRevision().getProperties()) {
				prop = prop.duplicate();

				// All other properties are copied as they are; only the two date properties take
				// the time of the restore.
				if (prop.getId().equals(SFSFileRevision.PROP_CREATION_DATE) || prop.getId().equals(SFSFileRevision.PROP_LAST_MODIFIED)) {
					prop.setValue(ts);
				}

				rev.getProperties().add(prop);
			}

			getNode().getRevisions().add(rev);
			addRevision(new GenericFileRevision(rev));

			// save the node
			saveNode();
		} catch (FileSystemException e) {
			throw new SafeException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#removeRevision(com.aldetec.safeFS.SFSFileRevision)
	 */
	public void removeRevision(SFSFileRevision revision) {
		initialize();

		if (!(revision instanceof GenericFileRevision) ||
				!this.revisions.contains(revision)) {
			throw new SafeException("Unknow revision.");
		}

		removeRevisionWithoutSaving((GenericFileRevision) revision);

		// save the node
		saveNode();

		// The current revision is recomputed after the save, and only when it was the one removed.
		if (revision.equals(this.currentRevision)) {
			setCurrentRevision();
		}
	}	

	private void removeRevisionWithoutSaving(GenericFileRevision revision) {
		// remove file
		try {
			// The content file is deleted first; if that fails, an exception is thrown and the
			// node and list stay unchanged.
			getVFSRoot().resolveFile(getNodePath() + revision.getTimestamp()).delete(new AllFileSelector());
		} catch (FileSystemException e) {
			throw new SafeException(e);
		}

		getNode().getRevisions().remove(revision.getRevision());
		this.revisions.remove(revision);
	}

	private void setCurrentRevision() {
		this.currentRevision = null;
		for (int i = 0; i < this.revisions.size(); i++) {
			GenericFileRevision revision = this.revisions.get(i);

			if (this.currentRevision == null ) {
				this.currentRevision = revision;
			}
			else if (this.currentRevision.getTimestamp() < revision.getTimestamp()) {
				this.currentRevision = revision;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#clearRevisionHistory()
	 */
	public void clearRevisionHistory()  {
		initialize();

		boolean save = false;
		for (GenericFileRevision rev :  this.revisions.toArray(new GenericFileRevision[this.revisions.size()]) ) {
			// The current revision is kept, so the history is never emptied completely; nothing is
			// saved if there was only one revision.
			if (rev != this.currentRevision) {
				removeRevisionWithoutSaving(rev);
				save = true;
			}
		}

		// save the node
		if (save) {
			saveNode();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#getProperty(java.lang.Object)
	 */
	public SFSProperty getProperty(Object id)  {
		initialize();

		// The property methods act on the current revision, so a file that has no revision yet has
		// no properties.
		if (this.currentRevision == null) {
			throw new SafeException("No revision defined.");
		}

		return this.currentRevision.getProperty(id);		
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#getProperties()
	 */
	public SFSProperty[] getProperties()  {
		initialize();

		if (this.currentRevision == null) {
			throw new SafeException("No revision defined.");
		}

		return this.currentRevision.getProperties();			
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#setPropertyBulkEnabled(boolean)
	 */
	public void setPropertyBulkEnabled(boolean enable) {
		initialize();

		if (this.currentRevision == null) {
			throw new SafeException("No revision defined.");
		}

		this.currentRevision.setPropertyBulkEnabled(enable);
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#setProperty(java.lang.Object, java.lang.Object)
	 */
	public void setProperty(Object id, Object value)  {
		initialize();

		if (this.currentRevision == null) {
			throw new SafeException("No revision defined.");
		}

		this.currentRevision.setProperty(id, value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.aldetec.safeFS.SFSFile#removeProperty(java.lang.Object)
	 */
	public void removeProperty(Object id)  {
		initialize();

		if (this.currentRevision == null) {
			throw new SafeException("No revision defined.");
		}

		this.currentRevision.removeProperty(id);		
	}

	private synchronized void initialize() {
		if (!this.initialized) {

			for (Revision r : getNode().getRevisions()) {
				addRevision(r.newFileRevision());
			}

			this.initialized = true;
		}
	}

	private void addRevision(GenericFileRevision revision) {
		if (this.revisions.add(revision)) {
			revision.setFile(this);

			// The current revision is always the one with the highest timestamp added so far,
			// whatever the order of addition.
			if (this.currentRevision == null) {
				this.currentRevision = revision;
			}
			else if (this.currentRevision.getTimestamp() < revision.getTimestamp()) {
				this.currentRevision = revision;
			}
		}
	}
}
