/*
 * Supplies digest authentication for the web server: the name given to the security constraint,
 * and a new Jetty digest authenticator on each call.
 */
package com.aldetec.safeFS.server;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;

public class DigestSafeFSAuth implements SafeFSAuth {
    public String getAuthenticationName() {
        return "DIGEST";
    }

    public Authenticator newAuthenticatorInstance() {
        return new DigestAuthenticator();
    }
}
