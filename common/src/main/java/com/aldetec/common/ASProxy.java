package com.aldetec.common;

/**
 * An <code>ASProxy</code> is designed to contain the settings for a proxy host and proxy authentication
 * credentials.
 *
 */
public interface ASProxy {

    /**
     * Returns the proxy host.
     * @return the proxy host
     */
    public String getProxyHost();

    /**
     * Returns the proxy port.
     * @return the proxy port
     */
    public int getProxyPort();

    /**
     * Returns the authentication username.
     * @return the authentication username
     */
    public String getAuthenticationUsername();

    /**
     * Returns the authentication password.
     * @return the authentication password
     */
    public char[] getAuthenticationPassword();
}
