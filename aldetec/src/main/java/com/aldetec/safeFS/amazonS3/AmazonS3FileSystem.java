/*
 * Represents one bucket as a safe file system, holding the S3 client, bucket name, encryption
 * factory and a root created in the constructor. resolve walks a slash-separated path from the
 * root, one name at a time, through getObject. Both create methods check the target directory,
 * build a node with a fresh SafeUUID, name and flags, wrap it, and attach it with addObject,
 * throwing SafeException on any refusal.
 */
package com.aldetec.safeFS.amazonS3;

import com.amazonaws.services.s3.AmazonS3;
import com.aldetec.safeFS.SFSDirectory;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeUUID;

import java.util.Calendar;

public class AmazonS3FileSystem implements SafeFileSystem {

    public static final String PATH_SEPARATOR = "/";

    private SafeEncryptionFactory encryptionFactory;
    private AmazonS3 s3;
    private String bucketName;
    private AmazonS3Root root;

    public AmazonS3FileSystem(AmazonS3 s3, String bucketName, SafeEncryptionFactory encryptionFactory) {
        this.s3 = s3;
        this.bucketName = bucketName;
        this.encryptionFactory = encryptionFactory;
        this.root = new AmazonS3Root(this);
    }

    public AmazonS3 getS3() {
        return s3;
    }

    public String getBucketName() {
        return bucketName;
    }

    public SafeEncryptionFactory getEncryptionFactory() {
        return encryptionFactory;
    }

    @Override
    public AmazonS3Root getRoot() {
        return root;
    }

    @Override
    public AmazonS3AbstractObject resolve(String path) {
        // "/" alone is the root. Otherwise one leading and one trailing slash are stripped:
        // "/a/b/" becomes "a/b", then the tokens "a" and "b".
        if (path.equals("/"))
            return root;
        if (path.startsWith("/"))
            path = path.substring(1);
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        AmazonS3AbstractObject object = root;
        String[] tokens = path.split("/");
        for (String token : tokens) {
            object = (AmazonS3AbstractObject) object.getObject(token);
            // The walk stops at the first missing name, and null is returned.
            if (object == null)
                break;
        }
        return object;
    }

    @Override
    public AmazonS3File createFile(SFSDirectory currentDirectory, String name) {
        return createFile(currentDirectory, name, false, false);
    }

    @Override
    public AmazonS3File createFile(SFSDirectory currentDirectory, String name, boolean versioned, boolean deleted) {
        // The directory must belong to this very instance (reference comparison).
        if (currentDirectory.getFileSystem() != this)
            throw new SafeException("Incompatible file systems.");
        // Deleted entries exist only in versioned directories, where they may share a name with a
        // live entry, so the name clash check is skipped only in that case.
        if (!currentDirectory.isVersioned() && deleted)
            throw new SafeException("Versioning of current directory not enabled.");
        if (!currentDirectory.isVersioned() || !deleted) {
            if (currentDirectory.objectExists(name)) {
                throw new SafeException("An object already exists with the name " + name);
            }
        }
        FileNode node = new FileNode();
        node.setId(new SafeUUID());
        node.setName(name);
        // A versioned directory forces versioning on new children, ignoring the argument.
        if (currentDirectory.isVersioned())
            node.setVersioned(true);
        else
            node.setVersioned(versioned);
        node.setDeleted(deleted);
        // The new file has no revision yet, so its property calls throw until createRevision is
        // called.
        AmazonS3File file = new AmazonS3File(node);
        if (!((AmazonS3Directory) currentDirectory).addObject(file))
            throw new SafeException("Cannot add the file to the file system.");
        return file;
    }

    @Override
    public AmazonS3Directory createDirectory(SFSDirectory currentDirectory, String name) {
        return createDirectory(currentDirectory, name, false, false);
    }

    @Override
    public AmazonS3Directory createDirectory(SFSDirectory currentDirectory, String name, boolean versioned, boolean deleted) {
        if (currentDirectory.getFileSystem() != this)
            throw new SafeException("Incompatible file systems.");
        if (!currentDirectory.isVersioned() && deleted)
            throw new SafeException("Versioning of current directory not enabled.");
        if (!currentDirectory.isVersioned() || !deleted) {
            if (currentDirectory.objectExists(name))
                throw new SafeException("An object already exists with the name " + name);
        }
        // One timestamp is used so CreationDate and LastModified match. Unlike files, directories
        // keep these properties on the node itself.
        long now = Calendar.getInstance().getTimeInMillis();
        DirectoryNode node = new DirectoryNode();
        node.setId(new SafeUUID());
        node.setName(name);
        if (currentDirectory.isVersioned())
            node.setVersioned(true);
        else
            node.setVersioned(versioned);
        node.setDeleted(deleted);
        node.getProperties().add(new AmazonS3Property("SafeFS:CreationDate", now));
        node.getProperties().add(new AmazonS3Property("SafeFS:LastModified", now));
        node.getProperties().add(new AmazonS3Property("SafeFS:Size", 0L));
        AmazonS3Directory directory = new AmazonS3Directory(node);
        if (!((AmazonS3Directory) currentDirectory).addObject(directory))
            throw new SafeException("Cannot add the directory to the file system.");
        return directory;
    }
}
