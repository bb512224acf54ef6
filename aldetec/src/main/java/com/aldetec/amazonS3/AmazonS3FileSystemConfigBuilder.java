/*
 * Stores the S3 proxy host, port and authenticator as named parameters in FileSystemOptions
 * through one shared builder. AbstractAmazonS3Location writes these parameters and
 * AmazonS3ClientFactory reads them back.
 */
package com.aldetec.amazonS3;

import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;

public class AmazonS3FileSystemConfigBuilder extends FileSystemConfigBuilder
{
    //
    // Fields
    //

    private static final AmazonS3FileSystemConfigBuilder builder = new AmazonS3FileSystemConfigBuilder();


    //
    // Properties
    //

    public static AmazonS3FileSystemConfigBuilder getInstance()
    {
        return builder;
    }


    //
    // Public methods / properties
    //

    public String getProxyHost(FileSystemOptions opts)
    {
        // Returns null when no host was set.
        return (String)getParam(opts, "proxyHost");
    }


    public void setProxyHost(FileSystemOptions opts, String proxyHost)
    {
        setParam(opts, "proxyHost", proxyHost);
    }


    public int getProxyPort(FileSystemOptions opts)
    {
        // An unset port reads as 0, which the client factory treats as no proxy.
        if (! hasParam(opts, "proxyPort"))
            return 0;
        else
            return ((Number)getParam(opts, "proxyPort")).intValue();
    }


    public void setProxyPort(FileSystemOptions opts, int proxyPort)
    {
        // The int is boxed when stored, which is why getProxyPort reads it back through Number.
        setParam(opts, "proxyPort", proxyPort);
    }


    public UserAuthenticator getProxyAuthenticator(FileSystemOptions opts)
    {
        return (UserAuthenticator)getParam(opts, "proxyAuthenticator");
    }


    public void setProxyAuthenticator(FileSystemOptions opts, UserAuthenticator authenticator)
    {
        setParam(opts, "proxyAuthenticator", authenticator);
    }


    protected Class getConfigClass()
    {
        // Parameters are kept per config class, so returning this class keeps these keys apart
        // from those of other builders.
        return AmazonS3FileSystemConfigBuilder.class;
    }
}
