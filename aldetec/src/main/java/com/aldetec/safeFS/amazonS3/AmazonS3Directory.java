/*
 * Directory whose child list (SubNodes) is stored as a serialized "nodes.info" object under the
 * directory's key prefix. On first access the list is loaded lazily and turned into child objects.
 * Every change locks and checks the stored list, updates both the node list and the in-memory
 * objects, then saves. Each save gets a new list id, which lets
 * checkSubNodesValidityAndLockDirectory detect writes by others, and the lock is released after
 * it. A directory's own properties are stored in its node inside the parent's listing, so property
 * changes lock and save the parent. repair rebuilds a lost or partial listing from the keys found
 * in S3.
 */
package com.aldetec.safeFS.amazonS3;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.aldetec.amazonS3.AmazonS3OutputStream;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSProperty;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;
import com.aldetec.safeFS.SafeUUID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class AmazonS3Directory extends AmazonS3AbstractObject implements SFSDirectory {
    
    private static final String NODES_FILE_NAME = "nodes.info";
    
    /**
     * In-memory child objects, kept in step with the nodes in subNodes.
     */
    private ArrayList<AmazonS3AbstractObject> objects = new ArrayList<>();
    private DirectoryNode node;
    /**
     * Cached stored listing. null means getSubNodes loads it again on next use.
     */
    private SubNodes subNodes;
    /**
     * Set once the children have been created from the listing. Before that, refreshSubNodes does
     * nothing.
     */
    private boolean initialized;
    /**
     * While on, property changes only set propertyUpdated, and the write happens when bulk mode is
     * turned off.
     */
    private boolean propertyBulkEnabled;
    private boolean propertyUpdated;
    private DirectoryLocker locker = new DirectoryLocker(this);
 
    protected AmazonS3Directory() {
    }
    
    public AmazonS3Directory(DirectoryNode node) {
        this();
        this.node = node;
    }

    @Override
    public DirectoryNode getNode() {
        return node;
    }
    
    @Override
    public void resetNode(Node node) {
        this.node = (DirectoryNode)node;
        refreshSubNodes();
    }
    
    /**
     * Drops the cached listing and reloads it. Children whose node equals a stored node get
     * resetNode, so directories refresh recursively. New nodes get new objects. Objects whose node
     * is gone are dropped and lose their parent and file system.
     */
    public void refreshSubNodes() {
        if (initialized) {
            subNodes = null;
            for (Node n : getSubNodes().getNodes()) {
                AmazonS3AbstractObject obj = getObject(n);
                if (obj == null)
                    createAndAddObject(n);
                else
                    obj.resetNode(n);
            }
            ArrayList<AmazonS3AbstractObject> objectsToRemove = new ArrayList<>();
            for (AmazonS3AbstractObject obj : objects) {
                boolean exists = false;
                for (Node n : getSubNodes().getNodes()) {
                    if (obj.getNode().equals(n)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists)
                    objectsToRemove.add(obj);
            }
            for (AmazonS3AbstractObject obj : objectsToRemove) {
                if (objects.remove(obj)) {
                    obj.setParentObject(null);
                    obj.setFileSystem(null);
                }
            }
        }
    }
    
    private AmazonS3AbstractObject getObject(Node n) {
        for (AmazonS3AbstractObject obj : objects) {
            if (obj.getNode().equals(n))
                return obj;
        }
        return null;
    }

    /**
     * A directory's node is part of its parent's listing, so saving it means the parent saves its
     * list. The root saves nothing here.
     */
    @Override
    public void saveNode() {
        if (getParentObject() != null)
            getParentObject().saveSubNodes();
    }
    
    /**
     * Optimistic concurrency: after taking the lock, the stored list id must match the cached one.
     * Otherwise someone else has saved in the meantime, and the lock is released before the throw,
     * as it is when the stored list cannot be read.
     * A lock already held by this locker skips the check, so nested calls reuse it.
     */
    public synchronized void checkSubNodesValidityAndLockDirectory() {
        if (!locker.isDirectoryLockedByThisLocker()) {
            if (!locker.lockDirectory())
                throw new SafeException("The directory is locked.");
            SubNodes csn;
            try {
                csn = loadSubNodes();
            } catch (SafeException e) {
                locker.unlockDirectory();
                throw e;
            }
            // A missing stored list, or one without an id, passes the check, as for a directory
            // never saved before.
            if (csn != null && csn.getId() != null && !csn.getId().equals(getSubNodes().getId())) {
                locker.unlockDirectory();
                throw new SafeException("The content of this directory has changed. Please refresh it and try again.");
            }
        }
    }
    
    public void saveSubNodes() {
        saveSubNodes(getSubNodes(), true);
    }
    
    /**
     * The new id makes the cached copies held by others stale, so their next check fails. The
     * unlock sits in finally, so a failed write still releases the lock. repair passes false
     * because it already holds the lock and the list it saves was rebuilt.
     */
    private synchronized void saveSubNodes(SubNodes sn, boolean checkLockValidity) {
        if (checkLockValidity)
            checkSubNodesValidityAndLockDirectory();
        sn.setId(new SafeUUID());
        try {
            save(sn, NODES_FILE_NAME);
        } finally {
            locker.unlockDirectory();
        }
    }
    
    /**
     * Fails for a detached directory. The finally block compares the parent before and after the
     * path is built and throws instead of returning if the directory was re-parented in between.
     */
    protected String getSafeNodePath() {
        AmazonS3Directory parent = getParentObject();
        if (parent == null)
            throw new SafeException("Directory not attached.");
        try {
            return getNodePath();
        } finally {
            if (parent != getParentObject())
                throw new SafeException("Directory not anymore attached to the same object.");
        }
    }
    
    /**
     * The serialized object goes to the key of this directory's prefix plus fileName, through an
     * output stream that uses a temp file.
     */
    protected void save(Object object, String fileName) {
        try {
            File tempFile = File.createTempFile(TMP_FILE_ROOT, null);
            tempFile.deleteOnExit();

            AmazonS3OutputStream os = new AmazonS3OutputStream(getFileSystem().getS3(), getFileSystem().getBucketName(), getSafeNodePath() + fileName, tempFile);
            
            SafeSerializer.saveObject(object, os, getFileSystem(), COMPRESS);
        } catch (IOException e) {
            throw new SafeException(e);
        }
    }
    
    /**
     * initialize runs first, so the appended node joins the full stored listing and not an empty
     * cache. On success saveSubNodes releases the lock, otherwise it is released here.
     */
    protected boolean addObject(AmazonS3AbstractObject object) {
        initialize();
        checkSubNodesValidityAndLockDirectory();
        if (objects.add(object)) {
            getSubNodes().getNodes().add(object.getNode());
            object.setParentObject(this);
            object.setFileSystem(getFileSystem());
            saveSubNodes();
            return true;
        } else {
            locker.unlockDirectory();
            return false;
        }
    }

    /**
     * Soft-deleted entries and unnamed ones are ignored, so a deleted object's name can be reused.
     */
    @Override
    public boolean objectExists(String name) {
        initialize();
        for (AmazonS3AbstractObject object : objects) {
            if (object.getName() != null && !object.isDeleted() && object.getName().equals(name))
                return true;
        }
        return false;
    }
    
    @Override
    public SFSObject getObject(String name) {
        initialize();
        for (AmazonS3AbstractObject object : objects) {
            if (object.getName() != null && !object.isDeleted() && object.getName().equals(name))
                return object;
        }
        return null;
    }

    /**
     * Indexes count soft-deleted children too, unlike the name lookups.
     */
    public SFSObject getObject(int index) {
        initialize();
        return objects.get(index);
    }

    public int getObjectSize() {
        initialize();
        return objects.size();
    }

    /**
     * The lock taken here is already held when removeObject checks again, so it is reused and
     * released by the final save.
     */
    public SFSObject removeObject(int index) {
        initialize();
        checkSubNodesValidityAndLockDirectory();
        AmazonS3AbstractObject object = objects.get(index);
        removeObject(object);
        return object;
    }

    /**
     * Deletes every S3 key under the object's prefix, following truncated listings, and then
     * detaches the object. Any failure releases the lock and is wrapped in SafeException.
     */
    public boolean removeObject(SFSObject object) {
        // A non-S3 object is refused and the lock released. Any failure in listing, deleting or
        // saving releases the lock and is rethrown wrapped.
        try {
            initialize();
            checkSubNodesValidityAndLockDirectory();
            if (object instanceof AmazonS3AbstractObject) {
                AmazonS3AbstractObject obj = (AmazonS3AbstractObject)object;
                ObjectListing ol = getFileSystem().getS3().listObjects(getFileSystem().getBucketName(), obj.getNodePath());
                removeNodes(ol);
                while (ol.isTruncated()) {
                    ol = getFileSystem().getS3().listNextBatchOfObjects(ol);
                    removeNodes(ol);
                }
                detachObject(obj);
                return true;
            } else {
                locker.unlockDirectory();
                return false;
            }
        } catch (Exception e) {
            try {
                locker.unlockDirectory();
            } catch (Exception err) { }
            throw new SafeException(e);
        }
    }

    private void removeNodes(ObjectListing ol) {
        for (S3ObjectSummary o : ol.getObjectSummaries()) {
            getFileSystem().getS3().deleteObject(getFileSystem().getBucketName(), o.getKey());
        }
    }
    
    /**
     * Changes only the listing and the in-memory list. The S3 keys stay, which moveTo needs after
     * copying them.
     */
    public boolean detachObject(AmazonS3AbstractObject object) {
        checkSubNodesValidityAndLockDirectory();
        if (objects.remove(object)) {
            getSubNodes().getNodes().remove(object.getNode());
            object.setParentObject(null);
            object.setFileSystem(null);
            saveSubNodes();
            return true;
        } else {
            locker.unlockDirectory();
            return false;
        }
    }
    
    @Override
    public void setVersioned(boolean versioned) {
        super.setVersioned(versioned);
        setVersioned(versioned, this);
    }
    
    /**
     * Turning versioning off turns soft deletes into real ones: deleted children are collected and
     * hard-removed only after the listing is saved and subdirectories are done. Every other child
     * gets the flag. Subdirectories are handled after this listing is saved and unlocked, each
     * under its own lock.
     */
    protected void setVersioned(boolean versioned, AmazonS3Directory object) {
        object.checkSubNodesValidityAndLockDirectory();
        ArrayList<AmazonS3Directory> directories = new ArrayList<>();
        ArrayList<SFSObject> deletedObjects = new ArrayList<>();
        for (int i = 0; i < object.getObjectSize(); i++) {
            AmazonS3AbstractObject obj = (AmazonS3AbstractObject)object.getObject(i);
            if (!versioned && obj.isDeleted())
                deletedObjects.add(obj);
            else {
                obj.getNode().setVersioned(versioned);
                if (obj instanceof AmazonS3Directory)
                    directories.add((AmazonS3Directory)obj);
            }
        }
        object.saveSubNodes();
        for (AmazonS3Directory directory : directories) {
            setVersioned(versioned, directory);
        }
        for (SFSObject deletedObject : deletedObjects) {
            object.removeObject(deletedObject);
        }
    }
    
    /**
     * Uses the lock if already held, otherwise takes it. An unreadable or missing listing is
     * replaced by an empty one. Nodes already listed are kept and ones found only in S3 are added.
     * On success saveSubNodes releases the lock, and refresh makes the parent rebuild this
     * directory's node and children.
     */
    public void repair() {
        if (!locker.isDirectoryLockedByThisLocker() && !locker.lockDirectory())
            throw new SafeException("The directory is locked.");
        try {
            SubNodes sn = null;
            try {
                sn = loadSubNodes();
            } catch (Exception e) {}
            if (sn == null) {
                sn = new SubNodes();
            }
            String path = getNodePath();
            ObjectListing ol = getFileSystem().getS3().listObjects(getFileSystem().getBucketName(), path);
            repair(path, ol, sn);
            while (ol.isTruncated()) {
                ol = getFileSystem().getS3().listNextBatchOfObjects(ol);
                repair(path, ol, sn);
            }
            saveSubNodes(sn, false);
            refresh();
        } catch (Exception e) {
            try {
                locker.unlockDirectory();
            } catch (Exception err) { }
            throw new SafeException(e);
        }
    }

    /**
     * Keys are made relative to this directory's prefix, and only the two-part form "<id>:<rest>"
     * is used. With path "/A:", key "/A:B:nodes.info" gives "B:nodes.info" and a directory node B.
     * Key "/A:B:C:nodes.info" splits into three parts and is skipped as deeper content. A first
     * part that SafeUUID rejects is skipped.
     */
    private void repair(String path, ObjectListing objectListing, SubNodes sn) {
        for (S3ObjectSummary o : objectListing.getObjectSummaries()) {
            String key;
            if (path.length() == 0)
                key = o.getKey();
            else
                key = o.getKey().substring(path.length());
            String[] tokens = key.split(S3_PATH_SEPARATOR);
            if (tokens.length == 2 && !key.equals(NODES_FILE_NAME)) {
                SafeUUID id;
                try {
                    id = new SafeUUID(tokens[0]);
                } catch (Exception e) {
                    continue;
                }
                // Checking against sn, which grows as nodes are added, keeps both existing nodes
                // and repeated ids from being added twice.
                if (!nodeExists(sn, id)) {
                    Node n = null;
                    if (key.equals(id.getId() + S3_PATH_SEPARATOR + NODES_FILE_NAME)) {
                        long now = Calendar.getInstance().getTimeInMillis();
                        DirectoryNode dn = new DirectoryNode();
                        dn.getProperties().add(new AmazonS3Property("SafeFS:CreationDate", now));
                        dn.getProperties().add(new AmazonS3Property("SafeFS:LastModified", now));
                        dn.getProperties().add(new AmazonS3Property("SafeFS:Size", 0L));
                        n = dn;
                    } else {
                        ArrayList<Revision> rs = new ArrayList<>();
                        ObjectListing ol = getFileSystem().getS3().listObjects(getFileSystem().getBucketName(), path + id.getId());
                        repair(ol, rs, path);
                        while (ol.isTruncated()) {
                            ol = getFileSystem().getS3().listNextBatchOfObjects(ol);
                            repair(ol, rs, path);
                        }
                        // An id with no valid revision keys gets no node. With more than one
                        // revision it becomes a versioned file.
                        if (rs.size() > 0) {
                            FileNode fn = new FileNode();
                            if (rs.size() > 1)
                                fn.setVersioned(true);
                            fn.setRevisions(rs);
                            n = fn;
                        }
                    }
                    if (n != null) {
                        n.setId(id);
                        // The real name is lost, so the id is used as the name.
                        n.setName(id.getId());
                        sn.getNodes().add(n);
                    }
                }
            }
        }
    }

    /**
     * Each "<id>:<number>" key becomes a revision whose timestamp is the number. With "B:123", the
     * timestamp and creation date are 123 and the size is the S3 object's size. Keys whose second
     * part is not a long are skipped.
     */
    private void repair(ObjectListing objectListing, ArrayList<Revision> rs, String path) {
        for (S3ObjectSummary o : objectListing.getObjectSummaries()) {
            String[] tokens;
            
            if (path.length() == 0)
                tokens = o.getKey().split(S3_PATH_SEPARATOR);
            else
                tokens = o.getKey().substring(path.length()).split(S3_PATH_SEPARATOR);
            
            if (tokens.length == 2) {
                long ts;
                try {
                    ts = Long.parseLong(tokens[1]);
                } catch(NumberFormatException e) {
                    continue;
                }
                Revision r = new Revision();
                r.setTimestamp(ts);
                r.getProperties().add(new AmazonS3Property("SafeFS:CreationDate", ts));
                r.getProperties().add(new AmazonS3Property("SafeFS:LastModified", Calendar.getInstance().getTimeInMillis()));
                r.getProperties().add(new AmazonS3Property("SafeFS:Size", o.getSize()));
                rs.add(r);
            }
        }
    }
    
    /**
     * A prefix listing also returns longer keys, so an exact key match is required, and only the
     * first page of results is searched.
     */
    protected boolean s3ObjectExists(String path) {
        ObjectListing objectListing = getFileSystem().getS3().listObjects(getFileSystem().getBucketName(), path);
        for (S3ObjectSummary object : objectListing.getObjectSummaries()) {
            if (object.getKey().equals(path))
                return true;
        }
        return false;
    }

    private boolean nodeExists(SubNodes sn, SafeUUID id) {
        for (Node n : sn.getNodes()) {
            if (n.getId().equals(id))
                return true;
        }
        return false;
    }
    
    public SFSProperty getProperty(Object id) {
        initialize();
        for (AmazonS3Property property : getNode().getProperties()) {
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
    
    /**
     * Turning bulk mode off with pending changes writes once. For example: enable, set three
     * properties, disable, and there is one saveNode. In bulk mode, setProperty still takes the
     * parent's lock, and it stays held until that final save.
     */
    public void setPropertyBulkEnabled(boolean enable) {
        initialize();
        if (!enable && propertyBulkEnabled && propertyUpdated) {
            propertyBulkEnabled = false;
            saveProperties();
            propertyUpdated = false;
        } else {
            propertyBulkEnabled = enable;
        }
    }
    
    public void setProperty(Object id, Object value) {
        // The id and value are turned into bytes and back with the default serializer, and the
        // results are what is compared and stored.
        Object immutableId = SafeSerializer.getDefault().transformToObject(SafeSerializer.getDefault().transformToByteArray(id));
        Object immutableValue = SafeSerializer.getDefault().transformToObject(SafeSerializer.getDefault().transformToByteArray(value));
        initialize();
        // The properties are saved in the parent's listing, so the parent is locked and checked
        // before the change.
        if (getParentObject() != null)
            getParentObject().checkSubNodesValidityAndLockDirectory();
        boolean propertyFound = false;
        for (AmazonS3Property property : getNode().getProperties()) {
            if (property.getId().equals(immutableId)) {
                property.setValue(immutableValue);
                propertyFound = true;
                break;
            }
        }
        if (!propertyFound) {
            getNode().getProperties().add(new AmazonS3Property(immutableId, immutableValue));
        }
        saveProperties();
    }
    
    public void removeProperty(Object id) {
        initialize();
        // Removal breaks right after the first match, which avoids continuing to iterate a list
        // that has just been modified. The parent is locked only when there is something to save.
        for (AmazonS3Property property : getNode().getProperties()) {
            if (property.getId().equals(id)) {
                if (getParentObject() != null)
                    getParentObject().checkSubNodesValidityAndLockDirectory();
                getNode().getProperties().remove(property);
                saveProperties();
                break;
            }
        }
    }
    
    /**
     * saveNode makes the parent save its listing, and that save releases the lock taken by
     * setProperty or removeProperty.
     */
    private void saveProperties() {
        if (propertyBulkEnabled)
            propertyUpdated = true;
        else
            saveNode();
    }
    
    /**
     * Synchronized so the children are created only once, even when several threads make the first
     * access together.
     */
    private synchronized void initialize() {
        if (!initialized) {
            for (Node n : getSubNodes().getNodes()) {
                createAndAddObject(n);
            }
            initialized = true;
        }
    }
    
    /**
     * A directory with no stored listing gets an empty one, which is first written on the next
     * save.
     */
    private SubNodes getSubNodes() {
        if (subNodes == null) {
            subNodes = loadSubNodes();
            if (subNodes == null)
                subNodes = new SubNodes();
        }
        return subNodes;
    }
    
    /**
     * Returns null when there is no "nodes.info" key. A stored bare ArrayList is wrapped as
     * SubNodes. Any failure, including an unexpected type, is thrown as SafeException.
     */
    private SubNodes loadSubNodes() {
        try {    
            String path = getNodePath();
            if (!s3ObjectExists(path + NODES_FILE_NAME))
                return null;
            S3Object object = getFileSystem().getS3().getObject(getFileSystem().getBucketName(), path + NODES_FILE_NAME);
            Object sn = SafeSerializer.loadObject(object.getObjectContent(), getFileSystem(), COMPRESS);
            if (sn == null)
                return null;
            if (sn instanceof ArrayList)
                return new SubNodes((ArrayList)sn);
            else if (sn instanceof SubNodes)
                return (SubNodes)sn;
            else
                throw new SafeException("Unexpected object type.");
        } catch (Exception e) {
            throw new SafeException(e);
        }
    }
    
    /**
     * The node decides which object type is created. The child is attached to this directory and
     * its file system, and nothing is saved.
     */
    private void createAndAddObject(Node n) {
        AmazonS3AbstractObject object = n.newObject();
        if (objects.add(object)) {
            object.setParentObject(this);
            object.setFileSystem(getFileSystem());
        }
    }

}
