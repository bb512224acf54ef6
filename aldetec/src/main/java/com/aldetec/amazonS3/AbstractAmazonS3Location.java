/*
 * Describes an S3 bucket location with its access key pair, and turns it into a VFS path and
 * FileSystemOptions. getPath gives the as3 URI of the bucket root. getOptions first collects proxy
 * settings from the default ASProxySelector through getProxyOptions, then adds an authenticator
 * that carries the key pair. An options object is created only when a proxy or a non-blank access
 * key calls for one, so callers may receive null.
 */
package com.aldetec.amazonS3;

import com.aldetec.common.ASException;
import com.aldetec.common.ASProxy;
import com.aldetec.common.ASProxySelector;
import com.aldetec.common.Location;

import java.net.URI;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

public class AbstractAmazonS3Location implements Location
{
    //
    // Fields
    //

    private String accessKeyID;
    private String secretAccessKey;
    private String bucketName;


    //
    // Public methods
    //

   /**
    * Retrieves the Amazon AWS Access Key ID.
    */
    public String getAccessKeyID()
    {
        return accessKeyID;
    }


   /**
    * Sets the Amazon AWS Access Key ID.
    */
    public void setAccessKeyID(String accessKeyID)
    {
        this.accessKeyID = accessKeyID;
    }


   /**
    * Retrieves the Amazon AWS bucket name.
    */
    public String getBucketName()
    {
        return bucketName;
    }


   /**
    * Sets the Amazon AWS bucket name.
    */
    public void setBucketName(String bucketName)
    {
        this.bucketName = bucketName;
    }


   /**
    * Retrieves the Amazon AWS Secret Access Key.
    */
    public String getSecretAccessKey()
    {
        return secretAccessKey;
    }


   /**
    * Sets the Amazon AWS Secret Access Key.
    */
    public void setSecretAccessKey(String secretAccessKey)
    {
        this.secretAccessKey = secretAccessKey;
    }


    public String getPath()
    {
        return "as3://" + bucketName;
    }


    public Object getOptions()
    {
        FileSystemOptions options = getProxyOptions();

        // A null or all-whitespace key ID skips authentication entirely, even when a secret key is
        // set.
        if (accessKeyID != null && accessKeyID.trim().length() != 0)
        {
            // Without a proxy, getProxyOptions returned null, so a fresh options object is needed
            // to hold the authenticator.
            if (options == null)
                options = new FileSystemOptions();

            UserAuthenticator auth = new AmazonS3UserAuthenticator(accessKeyID, secretAccessKey);

            try
            {
                DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options, auth);
            }
            catch(Exception ex)
            {
                // Configuration failures are rethrown unchecked as ASException, so getOptions
                // declares no checked exception.
                throw new ASException(ex);
            }
        }

        return options;
    }


    private FileSystemOptions getProxyOptions()
    {
        URI uri;

        // The proxy is chosen for a fixed HTTPS address on port 443 rather than for the bucket's
        // own host, so one proxy decision covers every bucket.
        try { uri = new URI("https", null, "aws.amazon.com", 443, "/", null, null); }
        catch(Exception ex) { throw new ASException(ex); }

        ASProxy proxy = ASProxySelector.getDefault().select(uri);

        if (proxy == null)
            return null;

        String proxyHost = proxy.getProxyHost();

        // A proxy with no host is treated as a direct connection, and no options are built.
        if (proxyHost == null)
            return null;

        FileSystemOptions options = new FileSystemOptions();

        // set proxy host and port
        AmazonS3FileSystemConfigBuilder.getInstance().setProxyHost(options, proxyHost);
        AmazonS3FileSystemConfigBuilder.getInstance().setProxyPort(options, proxy.getProxyPort());

        String proxyUsername = proxy.getAuthenticationUsername();

        // Proxy credentials are attached only when a username exists; the char array password is
        // turned into a String for the static authenticator.
        if (proxyUsername != null)
        {
            StaticUserAuthenticator authenticator =
                new StaticUserAuthenticator(null, proxyUsername,
                    UserAuthenticatorUtils.toString(proxy.getAuthenticationPassword()));

            AmazonS3FileSystemConfigBuilder.getInstance().setProxyAuthenticator(options, authenticator);
        }

        return options;
    }
}
