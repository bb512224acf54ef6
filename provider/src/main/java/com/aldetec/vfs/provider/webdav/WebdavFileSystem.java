/*
 * Holds the single HttpClient and the HTTPS flag that every WebdavFileObject it creates reads
 * through getClient and useSecuredConnection. Each name becomes a WebdavFileObject bound to this
 * system. Capabilities are copied from WebdavFileProvider's shared set. Closing the communication
 * link shuts down the client's connection manager, which ends the connections of all file objects
 * at once.
 */
package com.aldetec.vfs.provider.webdav;

import java.util.Collection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

/**
 * A WebDAV file system that uses the Jakarta Commons HttpClient APIs.
 */
public class WebdavFileSystem extends AbstractFileSystem implements FileSystem {
    /**
     * Shared by every file object of this system; it may be null, which closeCommunicationLink
     * checks for.
     */
    private HttpClient client;
    private boolean useSecuredConnection;
    
    /**
     * Constructor for subclasses.
     */
    protected WebdavFileSystem(final GenericFileName rootName, 
            final HttpClient client, final boolean useSecuredConnection, 
            final FileSystemOptions fileSystemOptions) {
        // No parent layer is passed, so this file system is not layered over another file.
        super(rootName, null, fileSystemOptions);
        
        this.client = client;
        this.useSecuredConnection = useSecuredConnection;
    }
    
    /**
     * Returns the client.
     */
    protected HttpClient getClient() {
        return this.client;
    }
    
    /**
     * True if HTTPS should be used.
     */
    protected boolean useSecuredConnection() {
        return this.useSecuredConnection;
    }
    
    /**
     * @see AbstractFileSystem#addCapabilities
     */
    protected void addCapabilities(Collection caps) {
        caps.addAll(WebdavFileProvider.capabilities);
    }
    
    @Override
    public void closeCommunicationLink() {
        // Close the connection to reclaim resources.
        if (this.client != null) {
            ((MultiThreadedHttpConnectionManager) 
                this.client.getHttpConnectionManager()).shutdown();
        }
    }
    
    @Override
    protected FileObject createFile(final AbstractFileName name) 
            throws FileSystemException {
        // Each object shares this system's client and HTTPS flag.
        return new WebdavFileObject(name, this);
    }
}
