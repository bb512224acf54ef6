/*
 * Opens a GenericFileSystem for a Location through the shared Commons VFS manager. Under a lock,
 * it resolves the location path into a root folder, creating the folder if absent, and wraps it
 * with the given encryption factory. The root node is then loaded or created after the lock is
 * released.
 */
package com.aldetec.safeFS.generic;

import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystemManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.VFS;

public class GenericFileSystemManager implements SafeFileSystemManager {

    private Lock lock = new ReentrantLock();

    public SafeFileSystem resolveFileSystem(Location location) {
        // Uses no encryption factory.
        return resolveFileSystem(location, null);
    }

    public SafeFileSystem resolveFileSystem(Location location, SafeEncryptionFactory encryptionFactory) {
        lock.lock();
        GenericFileSystem fs;
        try {
            FileSystemManager manager = VFS.getManager();
            FileObject root;

            Object options = location.getOptions();
            // Location options are only used when they are VFS FileSystemOptions. Any other value
            // is ignored.
            if (options instanceof FileSystemOptions) {
                root = manager.resolveFile(location.getPath(), (FileSystemOptions) options);
            } else {
                root = manager.resolveFile(location.getPath());
            }
            // A missing root folder is created so the root info file has somewhere to live.
            if (!root.exists()) {
                root.createFolder();
            }
            fs = new GenericFileSystem(root, encryptionFactory);

        } catch (FileSystemException e) {
            // fs is set on every path that leaves the try normally, since VFS failures are
            // rethrown here.
            throw new SafeException(e);
        } finally {
            lock.unlock();
        }
        // Forces the root node to be read from root.info, or created and saved if none exists.
        fs.getRoot().initialize();
        return fs;
    }
}
