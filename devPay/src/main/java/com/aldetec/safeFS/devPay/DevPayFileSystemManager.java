/*
 * Builds an Amazon S3 backed safe file system for a DevPay location. It checks the location and
 * its options, then reads the access key ID and secret access key from the VFS authentication
 * data. With those it opens an S3 client and attaches a handler that adds the product and user
 * tokens to each request. It then makes sure the bucket exists and wraps the client in an
 * AmazonS3FileSystem. The lock serializes this setup, and the root is initialized only after the
 * lock is released.
 */
package com.aldetec.safeFS.devPay;

import com.amazonaws.Request;
import com.amazonaws.handlers.RequestHandler;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.util.TimingInfo;
import com.aldetec.amazonS3.AmazonS3ClientFactory;
import com.aldetec.amazonS3.AmazonS3UserAuthenticator;
import com.aldetec.common.Location;
import com.aldetec.safeFS.SafeEncryptionFactory;
import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystemManager;
import com.aldetec.safeFS.amazonS3.AmazonS3FileSystem;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

/**
 * Manager of AmazonS3FileSystems using Amazon DevPay.
 */
public class DevPayFileSystemManager implements SafeFileSystemManager {
/**
 * One lock per manager, so concurrent resolves on the same manager run validation, client setup
 * and bucket creation one at a time.
 */
private Lock lock = new ReentrantLock();
/*****************************************************************************/
public SafeFileSystem resolveFileSystem(Location location) {
 // Delegates with a null encryption factory, which is passed unchanged to the AmazonS3FileSystem
 // constructor.
 return resolveFileSystem(location, null);
}
/*****************************************************************************/
public SafeFileSystem resolveFileSystem(
    Location location, SafeEncryptionFactory keyStore) {
 // Taken before the try, so the finally below unlocks only a lock that was actually acquired.
 lock.lock();
 AmazonS3FileSystem fs;
 try {
  if (!(location instanceof DevPayLocation))
   throw new SafeException("Invalid location.");
  final DevPayLocation loc = (DevPayLocation) location;
  Object options = location.getOptions();
  if (!(options instanceof FileSystemOptions))
   throw new SafeException("Unknown Access Key ID and Secret Access Key.");
  FileSystemOptions fso = (FileSystemOptions) options;
  // The requested types are exactly the two key fields listed in AUTHENTICATOR_TYPES.
  UserAuthenticationData authData =
      UserAuthenticatorUtils.authenticate(fso, AUTHENTICATOR_TYPES);
  AmazonS3Client s3;
  try {
   s3 = AmazonS3ClientFactory.createConnection(
       UserAuthenticatorUtils.toString(
         authData.getData(AmazonS3UserAuthenticator.ACCESS_KEY_ID)),
       UserAuthenticatorUtils.toString(
         authData.getData(AmazonS3UserAuthenticator.SECRET_ACCESS_KEY)),
       fso);
  } finally {
   // Runs even if client creation throws, so the authentication data is cleaned up once both keys
   // have been read.
   UserAuthenticatorUtils.cleanup(authData);
  }
  s3.addRequestHandler(new RequestHandler() {
    public void beforeRequest(Request<?> request) {
     // The value is the product token, a comma, then the user token; it is sent on every request
     // from this client, including the bucket check and creation below.
     request.addHeader(
         "x-amz-security-token",
         loc.getProductToken() + "," + loc.getUserToken());
    }
    public void afterResponse(Request<?> request, Object o, TimingInfo info) {
    }
    public void afterError(Request<?> request, Exception e) {
    }
  });
  // An existing bucket is reused; otherwise it is created, so a freshly generated bucket name
  // comes into being here.
  if (! s3.doesBucketExist(loc.getBucketName()))
   s3.createBucket(loc.getBucketName());
  fs = new AmazonS3FileSystem(
      s3, loc.getBucketName(), keyStore);
 } finally {
  lock.unlock();
 }
 // Runs outside the lock; if initialization throws, the caller gets the exception instead of the
 // file system.
 fs.getRoot().initialize();
 return fs;
}
/*****************************************************************************/
public static final UserAuthenticationData.Type[] AUTHENTICATOR_TYPES =
 new UserAuthenticationData.Type[] {
 AmazonS3UserAuthenticator.ACCESS_KEY_ID,
 AmazonS3UserAuthenticator.SECRET_ACCESS_KEY
};
/*****************************************************************************/
}
