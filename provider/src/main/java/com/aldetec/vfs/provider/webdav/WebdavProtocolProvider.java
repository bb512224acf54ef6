/*
 * Describes WebDAV to the application's URL protocol registry: its name, default port 80, rank and
 * the display name "Web Folder". It also builds Commons VFS options for a root URI. The proxy is
 * chosen for an http form of that URI, and its host, port and optional credentials are stored
 * through WebdavFileSystemConfigBuilder. When no proxy or proxy host applies, no options are
 * returned.
 */
package com.aldetec.vfs.provider.webdav;

import com.aldetec.common.ASException;
import com.aldetec.common.ASProxy;
import com.aldetec.common.ASProxySelector;
import com.aldetec.safeMachine.URLProtocolProvider;

import java.net.URI;

import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

/**
 * The &quot;webdav&quot; WebDAV protocol provider.
 */
public class WebdavProtocolProvider implements URLProtocolProvider {
    @Override
    public String getProtocol() {
        return "WEBDAV";
    }
    
    @Override
    public int getDefaultPort() {
        return 80;
    }
    
    @Override
    public int getRank() {
        // Ranked ahead of FTP and SFTP.
        return RANK_HIGH;
    }
    
    @Override
    public String toString() {
        return "Web Folder";
    }
    
    /**
     * Transforms the URI to a WebDAV URI.
     * 
     * @param uri the URI to transform.
     */
    protected URI transformToWebdavURI(final URI uri) {
        try {
            return new URI("http", null, uri.getHost(), uri.getPort(), 
                    uri.getPath(), null, null);
        } catch (Exception e) {
            // Any failure building the URI is rethrown wrapped in an ASException.
            throw new ASException(e);    
        }
    }
    
    @Override
    public Object getProtocolOptions(final URI rootURI) {
        // The selector sees the http form of the URI rather than the webdav one.
        ASProxy proxy = ASProxySelector.getDefault().select(
                this.transformToWebdavURI(rootURI));
        if (proxy == null) {
            // Null means a direct connection, with no options at all.
            return null;
        }
        
        String proxyHost = proxy.getProxyHost();
        if (proxyHost == null) {
            return null;
        }
        
        FileSystemOptions options = new FileSystemOptions();
        WebdavFileSystemConfigBuilder.getInstance().setProxyHost(options, 
                proxyHost);
        WebdavFileSystemConfigBuilder.getInstance().setProxyPort(options, 
                proxy.getProxyPort());
        
        // Check if we need to set up authentication.
        String proxyUsername = proxy.getAuthenticationUsername();
        // Credentials are added only when a username is present; the domain is null, and the
        // password is converted to a String for the authenticator.
        if (proxyUsername != null) {
            StaticUserAuthenticator authenticator = 
                    new StaticUserAuthenticator(null, 
                    proxy.getAuthenticationUsername(),
                    UserAuthenticatorUtils.toString(
                    proxy.getAuthenticationPassword()));

            WebdavFileSystemConfigBuilder.getInstance().
                    setProxyAuthenticator(options, authenticator);
        }
        
        // These are the options read by the config builder's getProxyHost, getProxyPort and
        // getProxyAuthenticator.
        return options;
    }
}
