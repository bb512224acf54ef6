/*
 * Pairs an authentication scheme name with a factory for the Jetty authenticator that implements
 * that scheme.
 */
package com.aldetec.safeFS.server;

import org.eclipse.jetty.security.Authenticator;

public interface SafeFSAuth {
    public String getAuthenticationName();

    public Authenticator newAuthenticatorInstance();
}
