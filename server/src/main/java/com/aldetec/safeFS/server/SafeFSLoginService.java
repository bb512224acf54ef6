/*
 * Login service that knows a single user, safefs, in role user. Its password is a random UUID
 * created on first request and kept Base64-encoded in a static field that all instances share. The
 * macOS mount script reads the same password, so the mounted volume can log in to the server.
 */
package com.aldetec.safeFS.server;

import com.aldetec.safeFS.SafeException;
import com.aldetec.safeFS.SafeUUID;
import com.aldetec.util.Base64;

import org.eclipse.jetty.http.security.Credential;
import org.eclipse.jetty.security.MappedLoginService;
import org.eclipse.jetty.server.UserIdentity;

public class SafeFSLoginService extends MappedLoginService {
    public static final String[] ROLES = new String[]{"user"};
    public static final String USERNAME = "safefs";
    private static String credential;
    private UserIdentity userIdentity;

    @Override
    protected UserIdentity loadUser(String username) {
        // Any other user name yields null, which the login service treats as an unknown user.
        if (username.equals(USERNAME)) {
            // The identity is registered once per instance, so a credential changed later through
            // setCredential does not replace it.
            if (userIdentity == null) {
                userIdentity = putUser(username, Credential.getCredential(getCredential()), ROLES);
            }

            return userIdentity;
        }

        return null;
    }

    /**
     * Left empty because users are loaded one at a time by name in loadUser.
     */
    @Override
    protected void loadUsers() {
    }

    public static String getCredential() {
        try {
            if (credential == null) {
                // The stored form is the Base64 of the UUID id's bytes, while the getter returns
                // the decoded plain string; setCredential must therefore be given Base64 text.
                credential = Base64.encodeBytes(new SafeUUID().getId().getBytes());
            }

            return new String(Base64.decode(credential));
        } catch (Exception e) {
            throw new SafeException(e);
        }
    }

    public static void setCredential(String credential) {
        SafeFSLoginService.credential = credential;
    }
}
