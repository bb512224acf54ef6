package com.aldetec.vfs.provider.webdav;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticator;

/**
 * Allows proxies to be set for WebDAV.
 */
public class WebdavFileSystemConfigBuilder extends FileSystemConfigBuilder {
    /**
     * A single shared instance; the private constructor blocks others, and state lives in each
     * FileSystemOptions.
     */
    private final static WebdavFileSystemConfigBuilder builder = 
            new WebdavFileSystemConfigBuilder();
    
    /**
     * Returns the WebDAV configuration instance.
     */
    public static WebdavFileSystemConfigBuilder getInstance() {
        return builder;
    }
    
    private WebdavFileSystemConfigBuilder() {
        // Do nothing so that this class cannot be instantiated.
    }
    
    /**
     * Set the proxy host.
     * 
     * @param opts The FileSystemOptions that should be modified.
     * @param proxyHost The proxy host to use.
     */
    public void setProxyHost(final FileSystemOptions opts, 
            final String proxyHost) {
        this.setParam(opts, "proxyHost", proxyHost);
    }
    
    /**
     * Set the proxy port.
     * 
     * @param opts        The FileSystemOptions that should be modified.
     * @param proxyPort   The proxy port to use.
     */ 
    public void setProxyPort(final FileSystemOptions opts, 
            final int proxyPort) {
        // Stored as a boxed Integer, which getProxyPort reads back through Number.
        this.setParam(opts, "proxyPort", Integer.valueOf(proxyPort));
    }

    /**
     * Get the proxy host. 
     * 
     * @param opts The FileSystemOptions that should be queried.
     */
    public String getProxyHost(final FileSystemOptions opts) {
        // Returns null when no proxy host was set.
        return (String) this.getParam(opts, "proxyHost");
    }

    /**
     * Get the proxy port.
     * 
     * @param opts The FileSystemOptions that should be queried.
     */
    public int getProxyPort(final FileSystemOptions opts) {
        // An unset port reads as 0 rather than failing on unboxing null.
        if (!this.hasParam(opts, "proxyPort")) {
            return 0;
        }
        
        return ((Number) this.getParam(opts, "proxyPort")).intValue();
    }
    
    /**
     * Sets the proxy authenticator. 
     * 
     * @param opts          The FileSystemOptions that should be modified.
     * @param authenticator The authenticator to use for the proxy.
     */
    public void setProxyAuthenticator(final FileSystemOptions opts, 
            final UserAuthenticator authenticator) {
        this.setParam(opts, "proxyAuthenticator", authenticator);
    }

    /**
     * Get the proxy authenticator.
     * 
     * @param opts The FileSystemOptions that should be queried.
     */
    public UserAuthenticator getProxyAuthenticator(final FileSystemOptions opts) {
        // Returns null when none was set; the proxy is then used without credentials.
        return (UserAuthenticator) this.getParam(opts, "proxyAuthenticator");
    }

    /**
     * Set the Cookies.
     *
     * @param opts the FileSystemOptions use for Cookies
     * @param cookies the Cookies to add.
     */
    public void setCookies(final FileSystemOptions opts, final Cookie cookies[]) {
        this.setParam(opts, "cookies", cookies);
    }

    /**
     * Get the Cookies.
     *
     * @param opts the FileSystemOptions that should be queried.
     */
    public Cookie[] getCookies(final FileSystemOptions opts) {
        // Returns null when no cookies were set.
        return (Cookie[]) this.getParam(opts, "cookies");
    }

    /**
     * @see FileSystemConfigBuilder#getConfigClass
     */
    protected Class getConfigClass() {
        // Ties these options to WebdavFileSystem, keeping them apart from other providers'
        // settings.
        return WebdavFileSystem.class;
    }
}
