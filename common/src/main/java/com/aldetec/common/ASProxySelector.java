package com.aldetec.common;

import java.net.URI;

/**
 * An <code>ASProxySelector</code> is designed to contain a select method that accepts a URI and
 * returns the proxy settings to use with the URI's location.
 *
 */
public abstract class ASProxySelector {

    /**
     * Shared by every caller in the process; getDefault and setDefault do not synchronize access
     * to it.
     */
    private static ASProxySelector proxySelector;

    /**
     * Returns an <code>ASProxy</code> that contains the settings of the proxy to utilise with the
     * URI's location.
     * @param uri the URI
     * @return an <code>ASProxy</code>
     */
    public abstract ASProxy select(URI uri);

    /**
     * Returns an <code>ASProxySelector</code> that the application can use to compute the proxy
     * information.  If no <code>ASProxySelector</code> has been set, a default implementation is
     * returned and is configured so that no settings are selected.
     * @return the default <code>ASProxySelector</code>
     */
    public static ASProxySelector getDefault() {
        // Lazily creates the fallback on first use, and again after setDefault(null), so
        // getDefault never returns null.
        if (proxySelector == null) {
            proxySelector = new NoProxySelector();
        }
        return proxySelector;
    }

    /**
     * Sets the default <code>ASProxySelector</code> that the application will consult to ask which
     * network settings to use.
     * @param selector the <code>ASProxySelector</code>
     */
    public static void setDefault(ASProxySelector selector) {
        proxySelector = selector;
    }

    private static class NoProxySelector extends ASProxySelector {
        @Override
        public ASProxy select(URI uri) {
            // A null result means no proxy settings apply, so callers of select must handle null.
            return null;
        }
    }
}
