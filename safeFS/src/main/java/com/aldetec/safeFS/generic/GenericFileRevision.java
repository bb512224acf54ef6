/*
 * Represents one stored revision of a GenericFile, combining a Revision (timestamp plus property
 * list) with the file that owns it. Content is read and written as a VFS file whose name is the
 * file's node path followed by the revision timestamp, so setFile must be called before any stream
 * or property save is used. Property changes edit the revision's list in place and are persisted
 * by saving the whole file node, unless bulk mode is on, in which case saving is deferred until
 * bulk mode is switched off.
 */
package com.aldetec.safeFS.generic;

import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;

import java.io.InputStream;
import java.io.OutputStream;

public class GenericFileRevision implements SFSFileRevision {

    private Revision revision;
    private GenericFile file;
    private boolean propertyBulkEnabled;
    private boolean propertyUpdated;

    public GenericFileRevision(Revision revision) {
	this.revision = revision;
    }

    public Revision getRevision() {
	return revision;
    }

    public void resetRevision(Revision revision) {
	this.revision = revision;
    }

    public GenericFile getFile() {
	return file;
    }

    public void setFile(GenericFile file) {
	this.file = file;
    }

    @Override
    public long getTimestamp() {
	return revision.getTimestamp();
    }

    public InputStream getInputStream() {

	try {
	    // The content path is the node path with the timestamp appended directly, e.g. node path P
	    // and timestamp 1500 give P1500. Any error is rethrown as an unchecked SafeException.
	    return file.getVFSRoot().resolveFile(file.getNodePath() + revision.getTimestamp()).getContent().getInputStream();
	} catch (Exception e) {
	    throw new SafeException(e);
	}
    }

    public OutputStream getOutputStream() {

	try {
	    return file.getVFSRoot().resolveFile(file.getNodePath() + revision.getTimestamp()).getContent().getOutputStream();
	} catch (Exception e) {
	    throw new SafeException(e);
	}
    }

    public SFSProperty getProperty(Object id) {

	// Returns the first property whose id equals the argument, or null when none matches.
	for (GenericProperty property : revision.getProperties()) {
	    if (property.getId().equals(id)) {
		return property;
	    }
	}
	return null;
    }

    public SFSProperty[] getProperties() {
	return revision.getProperties().toArray(new SFSProperty[revision.getProperties().size()]);
    }

    public void setPropertyBulkEnabled(boolean enable) {

	// A pending save is written only when bulk mode goes from on to off with at least one update
	// recorded. Every other call just stores the flag.
	if (!enable && propertyBulkEnabled && propertyUpdated) {
	    // The flag is cleared before saving so that saveProperties writes through to the file
	    // instead of recording the update again.
	    propertyBulkEnabled = false;
	    saveProperties();
	    propertyUpdated = false;
	} else {
	    propertyBulkEnabled = enable;
	}
    }

    public void setProperty(Object id, Object value) {

	// Id and value are passed through the default SafeSerializer, and the objects rebuilt from
	// those bytes are what get stored and compared.
	Object immutableId = SafeSerializer.getDefault().transformToObject(SafeSerializer.getDefault().transformToByteArray(id));
	Object immutableValue = SafeSerializer.getDefault().transformToObject(SafeSerializer.getDefault().transformToByteArray(value));

	boolean propertyFound = false;
	for (GenericProperty property : revision.getProperties()) {
	    if (property.getId().equals(immutableId)) {
		property.setValue(immutableValue);
		propertyFound = true;
		break;
	    }
	}
	if (!propertyFound) { // Adding brand new property
	    revision.getProperties().add(new GenericProperty(immutableId, immutableValue));
	}
	// Runs for both an updated and an added property.
	saveProperties();
    }

    public void removeProperty(Object id) {

	for (GenericProperty property : revision.getProperties()) {
	    if (property.getId().equals(id)) {
		// Only the first match is removed, and the loop breaks at once so the for-each iterator
		// does not move on over the changed list.
		revision.getProperties().remove(property);
		saveProperties();
		break;
	    }
	}
    }

    /**
     * In bulk mode this only records that a save is pending. Otherwise the owning file's whole
     * node is saved.
     */
    private void saveProperties() {
	if (propertyBulkEnabled) {
	    propertyUpdated = true;
	} else {
	    file.saveNode();
	}
    }

    @Override
    public boolean equals(Object obj) {
	if (obj == null) {
	    return false;
	}
	if (getClass() != obj.getClass()) {
	    return false;
	}
	// Equality and hashCode depend only on the revision, so the owning file is ignored.
	return this.equals((GenericFileRevision) obj);
    }

    private boolean equals(GenericFileRevision other) {
	if (revision != other.revision && (revision == null || !revision.equals(other.revision))) {
	    return false;
	}
	return true;
    }

    @Override
    public int hashCode() {
	int hash = 7;
	hash = 83 * hash + (revision != null ? revision.hashCode() : 0);
	return hash;
    }
}
