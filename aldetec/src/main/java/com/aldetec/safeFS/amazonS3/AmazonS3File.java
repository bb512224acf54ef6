/*
 * Wraps the revision records of a FileNode as AmazonS3FileRevision objects, and stores each
 * revision's content in the bucket under the node path followed by its timestamp. The wrapper list
 * is built lazily by initialize on first use, and refreshSubNodes reconciles it with a replaced
 * node. currentRevision is kept as the revision with the largest timestamp: addRevision updates it
 * and setCurrentRevision recomputes it after removals. Revision changes are persisted through
 * saveNode, which asks the parent object to save its sub-nodes. Property calls go to the current
 * revision and throw when there is none.
 */
package com.aldetec.safeFS.amazonS3;

import com.aldetec.safeFS.SFSFile;
import com.aldetec.safeFS.SFSFileRevision;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SafeException;

import java.util.ArrayList;
import java.util.Calendar;

public class AmazonS3File extends AmazonS3AbstractObject implements SFSFile {

    /**
     * Mirrors getNode().getRevisions() one wrapper per record, but is only filled once initialize
     * has run.
     */
    private ArrayList<AmazonS3FileRevision> revisions = new ArrayList<AmazonS3FileRevision>();
    private AmazonS3FileRevision currentRevision;
    private FileNode node;
    /**
     * Guards the lazy load; before it is set, refreshSubNodes does nothing because initialize will
     * read the node afresh anyway.
     */
    private boolean initialized;

    public AmazonS3File(FileNode node) {
        this.node = node;
    }

    public FileNode getNode() {
        return node;
    }

    @Override
    public void resetNode(Node node) {
        this.node = (FileNode) node;
        // Rebinds existing wrappers to the records of the new node instead of discarding them.
        refreshSubNodes();
    }

    @Override
    public void refreshSubNodes() {
        if (initialized) {
            // Records are matched to wrappers by timestamp. A matched wrapper gets the new record,
            // and an unmatched record gets a new wrapper through addRevision, which may make it
            // current.
            for (Revision nr : getNode().getRevisions()) {
                AmazonS3FileRevision r = getRevision(nr);
                if (r == null)
                    addRevision(nr.newFileRevision());
                else
                    r.resetRevision(nr);
            }
            // Stale wrappers are collected first and removed afterwards, because removing from
            // revisions while iterating over it would throw ConcurrentModificationException.
            ArrayList<AmazonS3FileRevision> revisionsToRemove = new ArrayList<AmazonS3FileRevision>();
            for (AmazonS3FileRevision r : revisions) {
                boolean exists = false;
                for (Revision nr : getNode().getRevisions()) {
                    if (r.getTimestamp() == nr.getTimestamp()) {
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                    revisionsToRemove.add(r);
            }
            for (AmazonS3FileRevision r : revisionsToRemove) {
                revisions.remove(r);
                // If the current revision vanished from the node, the latest remaining one becomes
                // current, or null if none remain.
                if (r.equals(currentRevision))
                    setCurrentRevision();
            }
        }
    }

    /**
     * Linear search by timestamp; returns null when no wrapper matches.
     */
    private AmazonS3FileRevision getRevision(Revision nr) {
        for (AmazonS3FileRevision r : revisions)
            if (r.getTimestamp() == nr.getTimestamp())
                return r;
        return null;
    }

    @Override
    public void saveNode() {
        // A file with no parent has nowhere to persist its node, so nothing is saved.
        if (getParentObject() != null)
            getParentObject().saveSubNodes();
    }

    @Override
    public boolean objectExists(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SFSObject getObject(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SFSObject getObject(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getObjectSize() {
        // A file has no children: the count is 0, while every lookup or removal by name or index
        // throws.
        return 0;
    }

    @Override
    public SFSObject removeObject(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeObject(SFSObject object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setVersioned(boolean versioned) {
        super.setVersioned(versioned);
        // Turning versioning off keeps only the current revision.
        if (!versioned)
            clearRevisionHistory();
    }

    @Override
    public SFSFileRevision createRevision() {
        // short pause so consecutive revisions get distinct timestamps
        try {
            Thread.sleep(1);
        } catch (Exception e) {
        }
        return createRevision(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public SFSFileRevision createRevision(long timestamp) {
        // The list must be loaded before the ordering and duplicate checks below.
        initialize();
        // Timestamps must strictly increase: with a current revision at 1000, both 1000 and 999
        // are rejected.
        if (currentRevision != null && currentRevision.getTimestamp() >= timestamp)
            throw new SafeException("Timestamp prior current.");
        for (int i = 0; i < revisions.size(); i++) {
            if (revisions.get(i).getTimestamp() == timestamp)
                throw new SafeException("Timestamp already defined.");
        }
        // An unversioned file keeps no history, so every earlier revision is deleted from S3 and
        // from the node first. A copied array is iterated because the removal edits the list.
        if (!isVersioned()) {
            for (AmazonS3FileRevision r : revisions.toArray(new AmazonS3FileRevision[revisions.size()]))
                removeRevisionWithoutSaving(r);
        }
        Revision revision = new Revision();
        revision.setTimestamp(timestamp);
        // The creation date equals the revision key timestamp, LastModified is the wall clock, and
        // Size starts at 0 until content is written.
        revision.getProperties().add(new AmazonS3Property("SafeFS:CreationDate", timestamp));
        revision.getProperties().add(new AmazonS3Property("SafeFS:LastModified", Calendar.getInstance().getTimeInMillis()));
        revision.getProperties().add(new AmazonS3Property("SafeFS:Size", 0L));
        // The record goes into the node before the wrapper is added. The wrapper becomes current
        // because its timestamp is the largest, and one saveNode then persists the node together
        // with any removals above.
        getNode().getRevisions().add(revision);
        AmazonS3FileRevision fileRevision = new AmazonS3FileRevision(revision);
        addRevision(fileRevision);
        saveNode();
        return fileRevision;
    }

    @Override
    public SFSFileRevision getCurrentRevision() {
        initialize();
        return currentRevision;
    }

    @Override
    public SFSFileRevision[] getRevisions() {
        initialize();
        return revisions.toArray(new SFSFileRevision[revisions.size()]);
    }

    @Override
    public void restoreRevision(SFSFileRevision rev) {
        initialize();
        if (rev.equals(currentRevision))
            return;
        // contains relies on AmazonS3FileRevision.equals, which compares the wrapped Revision
        // records.
        if (rev instanceof AmazonS3FileRevision && revisions.contains(rev)) {
            // Later than the current revision even within its millisecond, so its key is not overwritten.
            long ts = Math.max(Calendar.getInstance().getTimeInMillis(), currentRevision.getTimestamp() + 1);
            String path = getNodePath();
            // Server-side copy of the stored content to the new key; the restored revision's own
            // object stays in place.
            getFileSystem().getS3().copyObject(getFileSystem().getBucketName(), path + rev.getTimestamp(),
                getFileSystem().getBucketName(), path + ts);
            Revision r = new Revision();
            r.setTimestamp(ts);
            // Properties are duplicated so the old revision keeps its values. Only the two date
            // properties are set to ts, and Size and the others are copied as they are.
            for (AmazonS3Property p : ((AmazonS3FileRevision) rev).getRevision().getProperties()) {
                p = p.duplicate();
                if (p.getId().equals("SafeFS:CreationDate") || p.getId().equals("SafeFS:LastModified"))
                    p.setValue(ts);
                r.getProperties().add(p);
            }
            getNode().getRevisions().add(r);
            // The copy has the largest timestamp, so it becomes the current revision.
            addRevision(new AmazonS3FileRevision(r));
            saveNode();
        } else
            throw new SafeException("Unknow revision.");
    }

    @Override
    public void removeRevision(SFSFileRevision rev) {
        initialize();
        if (rev instanceof AmazonS3FileRevision && revisions.contains(rev)) {
            removeRevisionWithoutSaving((AmazonS3FileRevision) rev);
            saveNode();
            // Current is recomputed only after the node was saved; removing the last revision
            // leaves it null.
            if (rev.equals(currentRevision))
                setCurrentRevision();
        } else
            throw new SafeException("Unknow revision.");
    }

    /**
     * Deletes the S3 object and drops both the record and the wrapper, but persists nothing, so
     * callers can save once after a batch.
     */
    private void removeRevisionWithoutSaving(AmazonS3FileRevision rev) {
        getFileSystem().getS3().deleteObject(getFileSystem().getBucketName(), getNodePath() + rev.getTimestamp());
        getNode().getRevisions().remove(rev.getRevision());
        revisions.remove(rev);
    }


    /**
     * Picks the largest timestamp and returns null for an empty list; on a tie the earlier list
     * entry wins.
     */
    private void setCurrentRevision() {
        currentRevision = null;
        for (int i = 0; i < revisions.size(); i++) {
            AmazonS3FileRevision revision = revisions.get(i);
            if (currentRevision == null)
                currentRevision = revision;
            else if (currentRevision.getTimestamp() < revision.getTimestamp())
                currentRevision = revision;
        }
    }

    @Override
    public void clearRevisionHistory() {
        initialize();
        boolean save = false;
        for (AmazonS3FileRevision rev : revisions.toArray(new AmazonS3FileRevision[revisions.size()])) {
            // Identity comparison: everything except the current revision is deleted, and the node
            // is saved only if something was removed.
            if (rev != currentRevision) {
                removeRevisionWithoutSaving(rev);
                save = true;
            }
        }
        if (save)
            saveNode();
    }

    @Override
    public SFSProperty getProperty(Object key) {
        initialize();
        // Property access needs a current revision, so a file created without any revision throws
        // here.
        if (currentRevision == null)
            throw new SafeException("No revision defined.");
        return currentRevision.getProperty(key);
    }

    @Override
    public SFSProperty[] getProperties() {
        initialize();
        if (currentRevision == null)
            throw new SafeException("No revision defined.");
        return currentRevision.getProperties();
    }

    @Override
    public void setPropertyBulkEnabled(boolean enabled) {
        initialize();
        if (currentRevision == null)
            throw new SafeException("No revision defined.");
        currentRevision.setPropertyBulkEnabled(enabled);
    }

    @Override
    public void setProperty(Object key, Object value) {
        initialize();
        if (currentRevision == null)
            throw new SafeException("No revision defined.");
        currentRevision.setProperty(key, value);
    }

    @Override
    public void removeProperty(Object key) {
        initialize();
        if (currentRevision == null)
            throw new SafeException("No revision defined.");
        currentRevision.removeProperty(key);
    }

    /**
     * Synchronized so that two concurrent first calls cannot both wrap the node's records.
     */
    private synchronized void initialize() {
        if (!initialized) {
            for (Revision r : getNode().getRevisions())
                addRevision(r.newFileRevision());
            initialized = true;
        }
    }

    private void addRevision(AmazonS3FileRevision r) {
        // setFile gives the revision the file system and path it needs for streams and saves.
        if (revisions.add(r)) {
            r.setFile(this);
            if (currentRevision == null)
                currentRevision = r;
            else if (currentRevision.getTimestamp() < r.getTimestamp())
                currentRevision = r;
        }
    }
}
