/*
 * Base for the S3-backed objects of the safe file system, where each object's key prefix is its
 * parent's prefix plus its node id and ":". Changes to an object's metadata all go through the
 * parent directory. The parent locks and checks its stored child list with
 * checkSubNodesValidityAndLockDirectory, the node is changed, and saveSubNodes writes the list and
 * releases the lock. Under a versioned parent, delete only flags the node. A move between
 * directories copies every key under the object's prefix, deletes each original, and then
 * re-parents the object.
 */
package com.aldetec.safeFS.amazonS3;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SafeException;

import java.util.ArrayList;
import java.util.List;

public abstract class AmazonS3AbstractObject implements SFSObject {
    
    public static final String METADATA_TYPE = "Safe File System";
    public static final String METADATA_OBJECT = "object";
    public static final String TMP_FILE_ROOT = "amazonS3";
    /**
     * Passed to the serializer when directory listings are written and read.
     */
    public static final boolean COMPRESS = true;
    public static final String S3_KEY_PREFIX = "/";
    /**
     * Ends every path segment, so keys read like "/X:Y:nodes.info".
     */
    public static final String S3_PATH_SEPARATOR = ":";
    
    private AmazonS3FileSystem fileSystem;
    private AmazonS3Directory parentDirectory;
    
    /**
     * Built recursively from node ids, not names. The root gives "/", a child with id X gives
     * "/X:", and its child with id Y gives "/X:Y:".
     */
    public String getNodePath() {
        if (getParentObject() == null)
            return S3_KEY_PREFIX;
        return getParentObject().getNodePath() + getNode().getId().getId() + S3_PATH_SEPARATOR;
    }
    
    public abstract Node getNode();
    public abstract void saveNode();
    public abstract void resetNode(Node node);
    public abstract void refreshSubNodes();
    
    /**
     * An object's node lives in its parent's stored listing, so refreshing means the parent
     * reloads its children. A parentless object does nothing.
     */
    public void refresh() {
        if (getParentObject() != null)
            getParentObject().refreshSubNodes();
    }
    
    public AmazonS3FileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(AmazonS3FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public AmazonS3Directory getParentObject() {
        return parentDirectory;
    }

    public void setParentObject(AmazonS3Directory parentObject) {
        this.parentDirectory = parentObject;
    }
    
    public String getName() {
        return getNode().getName();
    }
    
    /**
     * Under a versioned parent this is a soft delete: the node is flagged and the parent's listing
     * saved, and a node already flagged is left alone. Otherwise removeObject deletes the S3 keys
     * at once. With no parent nothing happens.
     */
    public void delete() {
        if (parentDirectory != null) {
            if (parentDirectory.isVersioned()) {
                if (!getNode().isDeleted()) {
                    parentDirectory.checkSubNodesValidityAndLockDirectory();
                    getNode().setDeleted(true);
                    parentDirectory.saveSubNodes();
                }
            } else {
                parentDirectory.removeObject(this);
            }
        }
    }
    
    /**
     * Always a hard removal, whatever the versioning.
     */
    public void remove() {
        if (parentDirectory != null)
            parentDirectory.removeObject(this);
    }
    
    public boolean isVersioned() {
        return getNode().isVersioned();
    }

    /**
     * A parentless object only changes its node in memory, because there is no listing to save it
     * into.
     */
    public void setVersioned(boolean versioned) {
        if (parentDirectory == null) {
            getNode().setVersioned(versioned);
        } else {
            parentDirectory.checkSubNodesValidityAndLockDirectory();
            getNode().setVersioned(versioned);
            parentDirectory.saveSubNodes();
        }
    }
    
    public boolean isDeleted() {
        return getNode().isDeleted();
    }
    
    public void restore() {
        restore(null);
    }
    
    /**
     * Acts only on a soft-deleted object that has a parent. The name clash is checked before
     * locking, so that throw leaves no lock behind. objectExists skips deleted entries, so the
     * object never clashes with itself.
     */
    public void restore(String newName) {
        if (getNode().isDeleted() && parentDirectory != null) {
            if (newName == null) {
                newName = getNode().getName();
            }
            if (parentDirectory.objectExists(newName))
                throw new SafeException("An object already exists with the name " + newName);
            parentDirectory.checkSubNodesValidityAndLockDirectory();
            if (!newName.equals(getNode().getName()))
                getNode().setName(newName);
            getNode().setDeleted(false);
            parentDirectory.saveSubNodes();
        }
    }
    
    /**
     * A deleted object skips the clash check, so it can take a name already in use.
     */
    public void renameTo(String name) {
        if (parentDirectory != null) {
            if (!getNode().isDeleted() && parentDirectory.objectExists(name)) {
                throw new SafeException("An object already exists with the name " + name);
            }
            
            parentDirectory.checkSubNodesValidityAndLockDirectory();
            getNode().setName(name);
            parentDirectory.saveSubNodes();
        }
    }
    
    public void moveTo(SFSObject object) {
        moveTo(object, null);
    }
    
    /**
     * When the destination is the current parent this is only a rename. Otherwise the object's S3
     * keys are moved and the object is re-parented.
     */
    public void moveTo(SFSObject object, String newName) {
        if (!getFileSystem().equals(object.getFileSystem()) || !(object instanceof AmazonS3AbstractObject))
            throw new SafeException("Incompatible file system.");
        if (!(object instanceof AmazonS3Directory))
            throw new SafeException("The destination object is not a directory.");
        if (parentDirectory != null) {
        	AmazonS3Directory pd = parentDirectory;
            String name = newName == null ? getNode().getName() : newName;
            AmazonS3Directory destination = (AmazonS3Directory)object;
            if (!getNode().isDeleted() && destination.objectExists(name))
                throw new SafeException("An object already exists with the name " + name);
            if (pd.equals(destination)) {
                pd.checkSubNodesValidityAndLockDirectory();
                getNode().setName(name);
                pd.saveSubNodes();
            } else {
                // Walks up from the destination to the root, which rejects moving a directory into
                // itself or into any of its descendants.
                for (AmazonS3Directory p = destination; p != null; p = p.getParentObject())
                    if (p.equals(this))
                        throw new SafeException("A directory cannot be moved into itself.");
                // Every page of a truncated listing is gathered first, so no key is left under the
                // old prefix.
                ObjectListing objectListing = fileSystem.getS3().listObjects(fileSystem.getBucketName(), getNodePath());
                List<S3ObjectSummary> summaries = new ArrayList<>(objectListing.getObjectSummaries());
                while (objectListing.isTruncated()) {
                    objectListing = fileSystem.getS3().listNextBatchOfObjects(objectListing);
                    summaries.addAll(objectListing.getObjectSummaries());
                }
                for (S3ObjectSummary o : summaries) {
                    // Under the root the leading "/" of the key gives way to the destination's
                    // path. Otherwise the parent's path segment inside the key is swapped for it.
                    if (pd instanceof AmazonS3Root)
                        fileSystem.getS3().copyObject(fileSystem.getBucketName(), o.getKey(), fileSystem.getBucketName(), destination.getNodePath() + o.getKey().substring(S3_KEY_PREFIX.length()));
                    else
                        fileSystem.getS3().copyObject(fileSystem.getBucketName(), o.getKey(), fileSystem.getBucketName(), o.getKey().replace(pd.getNodePath(), destination.getNodePath()));
                    // Each original key is deleted right after its copy is made.
                    fileSystem.getS3().deleteObject(fileSystem.getBucketName(), o.getKey());
                }
                // detachObject saves the old parent's listing and clears the object's file system.
                // The name is set before addObject, so the new parent's saved listing holds the
                // new name, and addObject sets the file system again.
                pd.detachObject(this);
                getNode().setName(name);
                destination.addObject(this);
            }
        }
    }
    
    public String getPath() {
        return getPath(this, null);
    }

    /**
     * Builds the display path from names, going up to the root. For b in a under the root:
     * getPath(b, null) gives "b", then getPath(a, "b") gives "a/b", then the root returns "/a/b".
     * The root alone gives "/".
     */
    private String getPath(SFSObject object, String path) {
        if (object.getParentObject() == null)
        {
            if (path == null)
                return "/";
            else
                return "/" + path;
        }
        if (path == null)
            path = object.getName();
        else
            path = object.getName() + "/" + path;
        return getPath(object.getParentObject(), path);
    }


}
