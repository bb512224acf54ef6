/*
 * Supplies a fixed S3 access key pair to VFS as authentication data under two custom data types.
 */
package com.aldetec.amazonS3;

import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

public class AmazonS3UserAuthenticator implements UserAuthenticator
{
    //
    // Constructors
    //

    public AmazonS3UserAuthenticator(String accessKeyID, String secretAccessKey)
    {
        this.accessKeyID = accessKeyID;
        this.secretAccessKey = secretAccessKey;
    }


    //
    // Fields
    //

    public static final UserAuthenticationData.Type ACCESS_KEY_ID =
        new UserAuthenticationData.Type("access_key_id");
    /**
     * Custom data types, public so that code reading the returned data can find the access key ID
     * and the secret key.
     */
    public static final UserAuthenticationData.Type SECRET_ACCESS_KEY =
        new UserAuthenticationData.Type("secret_access_key");
    private String accessKeyID;
    private String secretAccessKey;


    //
    // Public methods
    //

    public UserAuthenticationData requestAuthentication(UserAuthenticationData.Type[] types)
    {
        // The requested types are ignored; every call returns a new data object that holds both
        // keys as char arrays.
        UserAuthenticationData data = new UserAuthenticationData();
        data.setData(ACCESS_KEY_ID, UserAuthenticatorUtils.toChar(accessKeyID));
        data.setData(SECRET_ACCESS_KEY, UserAuthenticatorUtils.toChar(secretAccessKey));
        return data;
    }
}
