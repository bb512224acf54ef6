/*
 * Builds the VFS file systems for WebDAV URLs, each with its own HttpClient on a multi-threaded
 * connection manager. That client carries the credentials from the URL and, when the options name
 * a proxy, the proxy host, port and credentials. The host parser set in the constructor supplies
 * the root name with user, password and port. The config builder singleton reads the proxy
 * settings from the options. The finished client, the secured-connection flag and the options then
 * go to WebdavFileSystem. The capability list is one unmodifiable collection shared by every
 * caller.
 */
package com.aldetec.vfs.provider.webdav;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.HostFileNameParser;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;

/**
 * Provider for WebDAV URLs, built on the Jakarta Commons HttpClient.
 */
public class WebdavFileProvider extends AbstractOriginatingFileProvider {
    /**
     * The capabilities of every WebDAV file system.
     */
    public final static Collection<Capability> capabilities = 
            Collections.unmodifiableCollection(Arrays.asList(new Capability[] {
                Capability.CREATE, Capability.DELETE, Capability.RENAME, 
                Capability.GET_TYPE, Capability.LIST_CHILDREN, 
                Capability.READ_CONTENT, Capability.WRITE_CONTENT, 
                Capability.URI, Capability.GET_LAST_MODIFIED, 
                Capability.ATTRIBUTES}));
    
    /**
     * The two kinds of data asked of a proxy authenticator; the user name and password are read
     * back from its answer by these same types.
     */
    private final static UserAuthenticationData.Type[] AUTHENTICATOR_TYPES = 
            new UserAuthenticationData.Type[] {
                UserAuthenticationData.USERNAME, UserAuthenticationData.PASSWORD};
    
    /**
     * Class constructor.
     */
    public WebdavFileProvider() {
        // A URL without a port gets the HTTP or HTTPS default.
        this.setFileNameParser(new HostFileNameParser(
                this.useSecuredConnection() ? 443 : 80));
    }
    
    /**
     * True if HTTPS should be used.
     */
    public boolean useSecuredConnection() {
        // The constructor reads this for the default port (443 when true, 80 when false), and
        // doCreateFileSystem passes it to the file system, so an overriding subclass changes both.
        return false;
    }
    
    @Override
    protected FileSystem doCreateFileSystem(final FileName name, 
            final FileSystemOptions fileSystemOptions) throws FileSystemException {
        // The cast holds because the constructor installs a HostFileNameParser, which yields
        // GenericFileName roots.
        final GenericFileName rootName = (GenericFileName) name;
        final WebdavFileSystemConfigBuilder builder = 
                WebdavFileSystemConfigBuilder.getInstance();
        
        // The multi-threaded manager lets the one client serve several requests of the same file
        // system at once.
        final HttpClient client = new HttpClient(
                new MultiThreadedHttpConnectionManager());
        
        // The user name and password come from the URL.
        if (rootName.getUserName() != null) {
            // AuthScope.ANY offers these credentials to whatever host, port and realm challenges
            // the client.
            client.getState().setCredentials(AuthScope.ANY, 
                    new UsernamePasswordCredentials(rootName.getUserName(), 
                    rootName.getPassword()));
        }
        
        // With null options no proxy is looked up and the client connects directly.
        if (fileSystemOptions != null) {
            final String proxyHost = builder.getProxyHost(fileSystemOptions);
            if (proxyHost != null) {
                client.getHostConfiguration().setProxy(proxyHost, 
                        builder.getProxyPort(fileSystemOptions));
                
                final UserAuthenticator proxyAuthenticator = 
                        builder.getProxyAuthenticator(fileSystemOptions);
                // Without an authenticator the proxy is still set, but no proxy credentials are
                // given.
                if (proxyAuthenticator != null) {
                    UserAuthenticationData proxyAuthData = null;
                    try {
                        // Both entries are read from the answer with a null default, so an entry
                        // the authenticator leaves out gives a null part of the credentials.
                        proxyAuthData = UserAuthenticatorUtils.authenticate(
                                proxyAuthenticator, AUTHENTICATOR_TYPES);
                        client.getState().setProxyCredentials(AuthScope.ANY, 
                                new UsernamePasswordCredentials(
                                UserAuthenticatorUtils.toString(
                                UserAuthenticatorUtils.getData(proxyAuthData, 
                                UserAuthenticationData.USERNAME, null)), 
                                UserAuthenticatorUtils.toString(
                                UserAuthenticatorUtils.getData(proxyAuthData, 
                                UserAuthenticationData.PASSWORD, null))));
                    } finally {
                        // Runs even when building the credentials throws; proxyAuthData is still
                        // null if authenticate itself failed.
                        UserAuthenticatorUtils.cleanup(proxyAuthData);
                    }
                }
            }
        }
        
        // The options go on as given, so they may be null here.
        return new WebdavFileSystem(rootName, client, 
                this.useSecuredConnection(), fileSystemOptions);
    }
    
    @Override
    public FileSystemConfigBuilder getConfigBuilder() {
        // The same singleton doCreateFileSystem reads, so options set through it are the ones
        // applied to the client.
        return WebdavFileSystemConfigBuilder.getInstance();
    }
    
    @Override
    public Collection<Capability> getCapabilities() {
        // The same shared instance on every call; it cannot be modified because it is wrapped as
        // unmodifiable.
        return capabilities;
    }
}
