/*
 * Gives the common ASProxy view of the proxy for one URI, taken from NetBeans network settings,
 * and reads the proxy password from the NetBeans keyring.
 */
package com.aldetec.safeMachine;

import com.aldetec.common.ASProxy;

import java.net.URI;

import org.netbeans.api.keyring.Keyring;
import org.openide.util.NetworkSettings;

public class NbASProxy implements ASProxy {

    private URI uri;

    public NbASProxy(URI uri) {
        this.uri = uri;
    }

    @Override
    public String getProxyHost() {
        return NetworkSettings.getProxyHost(uri);
    }

    @Override
    public int getProxyPort() {
        // A missing port gives -1; a port string that is not a number makes Integer.parseInt throw
        // NumberFormatException.
        String proxyPort = NetworkSettings.getProxyPort(uri);
        if (proxyPort == null) {
            return -1;
        }
        return Integer.parseInt(proxyPort);
    }

    @Override
    public String getAuthenticationUsername() {
        return NetworkSettings.getAuthenticationUsername(uri);
    }

    @Override
    public char[] getAuthenticationPassword() {
        String key = NetworkSettings.getKeyForAuthenticationPassword(uri);
        // No keyring key in the settings means no password; otherwise the keyring entry is
        // returned, which may also be null.
        if (key == null) {
            return null;
        }
        return Keyring.read(key);
    }

}
