/*
 * Acts as the root directory of an AmazonS3FileSystem. Its node is stored as a serialized
 * root.info object at the root's node path rather than inside a parent. getNode loads and caches
 * it on first use, or creates and writes a new node named "root" when none can be loaded. Renaming
 * and versioning changes rewrite root.info. Reset, move, delete and restore are refused, and
 * refresh drops the cache.
 */
package com.aldetec.safeFS.amazonS3;

import com.amazonaws.services.s3.model.S3Object;
import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SFSRoot;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeSerializer;
import com.aldetec.safeFS.SafeUUID;

public class AmazonS3Root extends AmazonS3Directory implements SFSRoot {

    private static final String ROOT_INFO_FILE_NAME = "root.info";

    private DirectoryNode node;

    public AmazonS3Root(AmazonS3FileSystem fs) {
        // No node is passed because this class supplies its own through the getNode override.
        super(null);
        setFileSystem(fs);
    }

    @Override
    public DirectoryNode getNode() {
        try {
            if (node == null) {
                String path = getSafeNodePath() + ROOT_INFO_FILE_NAME;
                if (s3ObjectExists(path)) {
                    S3Object object = getFileSystem().getS3().getObject(getFileSystem().getBucketName(), path);
                    node = (DirectoryNode) SafeSerializer.loadObject(object.getObjectContent(), getFileSystem(), COMPRESS);
                }
                // Covers both a missing root.info and a load that returned null.
                if (node == null) {
                    node = new DirectoryNode();
                    node.setId(new SafeUUID());
                    node.setName("root");
                    // The node is already assigned, so the getNode call inside saveNode returns it
                    // instead of recursing.
                    saveNode();
                }
            }
            return node;
        } catch (Exception e) {
            throw new SafeException(e);
        }
    }

    @Override
    public void saveNode() {
        save(getNode(), ROOT_INFO_FILE_NAME);
    }

    @Override
    protected String getSafeNodePath() {
        return getNodePath();
    }

    @Override
    public void resetNode(Node node) {
        throw new SafeException("Root node cannot be reset.");
    }

    @Override
    public void refresh() {
        // Dropping the cache makes the next getNode reload root.info from the bucket before the
        // children are refreshed.
        node = null;
        refreshSubNodes();
    }

    public void initialize() {
        getNode();
    }

    @Override
    public Object getId() {
        return getNode().getId();
    }

    @Override
    public void renameTo(String name) {
        getNode().setName(name);
        saveNode();
    }

    @Override
    public void moveTo(SFSObject object, String newName) {
        throw new SafeException("Root cannot be moved.");
    }

    @Override
    public void setVersioned(boolean versioned) {
        getNode().setVersioned(versioned);
        saveNode();
        // The flag is saved on the root first, and then the two-argument overload is called with
        // this root.
        setVersioned(versioned, this);
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public void delete() {
        throw new SafeException("Root cannot be deleted.");
    }

    @Override
    public void restore(String newName) {
        throw new SafeException("Root cannot be restored.");
    }
}
