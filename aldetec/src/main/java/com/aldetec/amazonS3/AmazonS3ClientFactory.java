/*
 * Builds an AmazonS3Client from an access key pair. It copies into the client configuration any
 * proxy host, port and proxy credentials that AmazonS3FileSystemConfigBuilder stored in the given
 * options. After the client is built, a system property can redirect its endpoint.
 */
package com.aldetec.amazonS3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

public class AmazonS3ClientFactory
{
    /**
     * System property naming the endpoint every client talks to instead of Amazon S3.
     */
    public static final String ENDPOINT_PROPERTY = "com.aldetec.amazonS3.endpoint";

    /**
     * fileSystemOptions may be null, in which case the client connects directly with the default
     * configuration.
     */
    public static AmazonS3Client createConnection(String accessKeyID, String secretAccessKey,
        FileSystemOptions fileSystemOptions)
    {
        ClientConfiguration clientConfiguration = new ClientConfiguration();

        if (fileSystemOptions != null)
        {
            String proxyHost = AmazonS3FileSystemConfigBuilder.getInstance().getProxyHost(
                fileSystemOptions);

            int proxyPort = AmazonS3FileSystemConfigBuilder.getInstance().getProxyPort(
                fileSystemOptions);

            // A proxy is used only when there is both a host and a positive port; getProxyPort
            // returns 0 when no port was stored, so a host alone leaves the connection direct.
            if (proxyHost != null && proxyPort > 0)
            {
                clientConfiguration.setProxyHost(proxyHost);
                clientConfiguration.setProxyPort(proxyPort);
            }

            UserAuthenticator proxyAuth = AmazonS3FileSystemConfigBuilder.getInstance().getProxyAuthenticator(
                fileSystemOptions);

            if (proxyAuth != null)
            {
                // The stored authenticator is asked for a username and password; a null result
                // leaves the proxy unauthenticated.
                UserAuthenticationData authData = UserAuthenticatorUtils.authenticate(proxyAuth,
                    new UserAuthenticationData.Type[] { UserAuthenticationData.USERNAME,
                    UserAuthenticationData.PASSWORD });

                if (authData != null)
                {
                    // getData is given a null default, so a missing username or password reaches
                    // the configuration as null.
                    clientConfiguration.setProxyUsername(UserAuthenticatorUtils.toString(
                        UserAuthenticatorUtils.getData(authData, UserAuthenticationData.USERNAME, null)));

                    clientConfiguration.setProxyPassword(UserAuthenticatorUtils.toString(
                        UserAuthenticatorUtils.getData(authData, UserAuthenticationData.PASSWORD, null)));
                }
            }
        }

        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKeyID, secretAccessKey);
        AmazonS3Client client = new AmazonS3Client(credentials, clientConfiguration);

        // Another S3 server, e.g. "http://127.0.0.1:4568", replaces Amazon's when this is set.
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        // The property is read on each call, and a value that is blank after trimming keeps the
        // client's default endpoint.
        if (endpoint != null && endpoint.trim().length() != 0)
            client.setEndpoint(endpoint.trim());

        return client;
    }
}
