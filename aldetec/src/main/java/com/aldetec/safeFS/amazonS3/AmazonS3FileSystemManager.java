/*
 * Builds an AmazonS3FileSystem from an AmazonS3Location whose options are Commons VFS
 * FileSystemOptions carrying an access key ID and a secret access key. The credentials are
 * requested with UserAuthenticatorUtils.authenticate, passed to AmazonS3ClientFactory, and cleaned
 * up whether or not the connection succeeds. The lock serializes validation and client creation.
 * The root is initialized after unlocking, which loads root.info from the bucket or creates it.
 */
package com.aldetec.safeFS.amazonS3;

import com.amazonaws.services.s3.AmazonS3Client;
import com.aldetec.amazonS3.AmazonS3ClientFactory;
import com.aldetec.amazonS3.AmazonS3Location;
import com.aldetec.amazonS3.AmazonS3UserAuthenticator;
import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystemManager;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

public class AmazonS3FileSystemManager implements SafeFileSystemManager {

    private Lock lock = new ReentrantLock();

    /**
     * The two credential kinds requested from the configured authenticator.
     */
    public static final UserAuthenticationData.Type[] AUTHENTICATOR_TYPES = new UserAuthenticationData.Type[]{AmazonS3UserAuthenticator.ACCESS_KEY_ID, AmazonS3UserAuthenticator.SECRET_ACCESS_KEY};

    @Override
    public SafeFileSystem resolveFileSystem(Location location) {
        // With no encryption factory, null is passed on to the file system.
        return resolveFileSystem(location, null);
    }

    @Override
    public SafeFileSystem resolveFileSystem(Location location, SafeEncryptionFactory encryptionFactory) {
        lock.lock();
        AmazonS3FileSystem fs;
        try {
            if (!(location instanceof AmazonS3Location))
                throw new SafeException("Invalid location.");
            AmazonS3Location loc = (AmazonS3Location) location;
            Object options = location.getOptions();
            if (!(options instanceof FileSystemOptions))
                throw new SafeException("Unknown Access Key ID and Secret Access Key.");
            FileSystemOptions fso = (FileSystemOptions) options;
            UserAuthenticationData authData = UserAuthenticatorUtils.authenticate(fso, AUTHENTICATOR_TYPES);
            AmazonS3Client client;
            try {
                client = AmazonS3ClientFactory.createConnection(
                        UserAuthenticatorUtils.toString(authData.getData(AmazonS3UserAuthenticator.ACCESS_KEY_ID)),
                        UserAuthenticatorUtils.toString(authData.getData(AmazonS3UserAuthenticator.SECRET_ACCESS_KEY)),
                        fso);
            } finally {
                // Runs even when creating the connection fails.
                UserAuthenticatorUtils.cleanup(authData);
            }
            fs = new AmazonS3FileSystem(client, loc.getBucketName(), encryptionFactory);
        } finally {
            lock.unlock();
        }
        // Runs outside the lock, so the S3 read or write of root.info does not hold up other
        // callers; its failures surface as SafeException.
        fs.getRoot().initialize();
        return fs;
    }
}
