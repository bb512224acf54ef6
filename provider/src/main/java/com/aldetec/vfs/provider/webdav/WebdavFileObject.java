/*
 * Represents one WebDAV resource for Commons VFS by turning each VFS operation into a Jackrabbit
 * DAV request sent through the owning file system's HttpClient. Attaching runs a depth-0 PROPFIND
 * in readProperties, which caches the type, size, last-modified time and a new attributes map; the
 * getters return these cached values, and detaching clears them. Listing, setting an attribute,
 * creating a folder, deleting and renaming each build the target with getEncodedURI, execute the
 * request, check its status and release the connection. Reads stream the GET body and release the
 * connection when the stream closes. Writes fill a temporary file that is sent by PUT on close,
 * after which the properties are read again.
 */
package com.aldetec.vfs.provider.webdav;

import com.aldetec.common.ProgressListener;
import com.aldetec.common.ProgressMonitorOutputStream;
import com.aldetec.vfs.util.ProgressFileRequestEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.util.MonitorInputStream;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PropPatchMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.xml.DomUtil;
import org.w3c.dom.Element;

/**
 * WebDAV file object.
 */
public class WebdavFileObject extends AbstractFileObject implements FileObject {
    /**
     * The file system.
     */
    private WebdavFileSystem fileSystem;
    
    /**
     * Map of properties.
     */
    private Map attributes;
    
    /**
     * The type.
     */
    private FileType fileType;
    
    /**
     * Size in bytes.
     */
    private long contentSize;

    /**
     * Last modified time in milliseconds.
     */
    private long lastModified;
    /**
     * Set after readProperties returns normally and cleared by doDetach; while it is true,
     * doAttach sends no PROPFIND.
     */
    private boolean attached;
    
    /**
     * Class constructor.
     */
    protected WebdavFileObject(final AbstractFileName name, 
            final WebdavFileSystem fileSystem) throws FileSystemException {
        super(name, fileSystem);
        // Keeps the typed file system so getClient and useSecuredConnection can be called without
        // a cast.
        this.fileSystem = fileSystem;
    }
    
    /**
     * @see AbstractFileObject#doAttach
     */
    protected void doAttach() throws Exception {
        // Avoid this whole business with attachment.
        if (!attached) {
            // If readProperties throws, attached stays false and the next attach tries again. A
            // 404 returns normally, so the object is marked attached with fileType still null.
            this.readProperties();
            this.attached = true;
        }
    }
    
    /**
     * @see AbstractFileObject#doDetach
     */
    protected void doDetach() throws Exception {
        // Clear everything.
        this.fileType = null;
        this.attributes = null;
        this.contentSize = 0;
        this.lastModified = 0;
        
        // With every cached value reset, the next doAttach sends a new PROPFIND; size and time
        // read 0, as they do when the server omits them.
        this.attached = false;
    }
    
    /**
     * @see AbstractFileObject#doGetType
     */
    protected FileType doGetType() throws Exception {
	// A null type means nothing was read, or the PROPFIND answered 404, so the resource is
	// reported as IMAGINARY (not existing).
	if (this.fileType == null) {
	    this.fileType = FileType.IMAGINARY;
	}
	
        return this.fileType;
    }
    
    /**
     * Lists the children of the file.
     */
    protected String[] doListChildren() throws Exception {
        final ArrayList<String> children = new ArrayList<String>();
        // Depth 1 returns the folder itself plus its direct members in a single multistatus
        // response.
        final DavMethod method = new PropFindMethod(
                this.getEncodedURI(this.getName()), 
                DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
        
        this.fileSystem.getClient().executeMethod(method);
        try {
            // checkSuccess throws on a failed status; the finally block still releases the
            // connection.
            method.checkSuccess();
            
            final MultiStatusResponse[] responses = 
                    method.getResponseBodyAsMultiStatus().getResponses();
            for (int i = 0; i < responses.length; i++) {
                // Only the path of each href is kept, so absolute and relative hrefs compare
                // alike.
                String path = new URI(responses[i].getHref()).getPath();
                // Collection hrefs end in "/" but VFS paths do not, so the slash is trimmed; the
                // root "/" is kept. For example, "/dav/docs/" becomes "/dav/docs".
                if (!path.equals("/") && path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                // The folder's own entry is skipped. Listing "/dav" with a member "/dav/a.txt"
                // adds the last segment, "a.txt".
                if (!path.equals(this.getName().getPath())) {
                    final String[] tokens = path.split("/");
                    children.add(tokens[tokens.length - 1]);                    
                }
            }
            return children.toArray(new String[children.size()]);
        } finally {
            method.releaseConnection();
        }
    }
    
    /**
     * @see AbstractFileObject#doGetAttributes
     */
    protected Map doGetAttributes() throws Exception {
        // These three getters return what readProperties cached; before an attach, attributes is
        // null and size and time are 0.
        return this.attributes;
    }
    
    /**
     * @see AbstractFileObject#doGetLastModifiedTime
     */
    protected long doGetLastModifiedTime() throws Exception {
        return this.lastModified;
    }
    
    /**
     * @see AbstractFileObject#doGetContentSize
     */
    protected long doGetContentSize() throws Exception {
        return this.contentSize;
    }
    
    /**
     * Set an attribute for this FileObject.
     */
    protected void doSetAttribute(final String name, final Object value) 
            throws Exception {
        // Builds a PROPPATCH that sets a single property in the DAV namespace; the empty name set
        // removes nothing.
        final DavPropertySet properties = new DavPropertySet();
        final DavProperty property = new DefaultDavProperty(name, value, 
                DavConstants.NAMESPACE);
        properties.add(property);
        
        final DavMethod method = new PropPatchMethod(
                this.getEncodedURI(this.getName()), properties, 
                new DavPropertyNameSet());
        
        this.fileSystem.getClient().executeMethod(method);
        try {
            method.checkSuccess();
        } finally {
            method.releaseConnection();
        }    
    }
    
    /**
     * Creates a folder.
     */
    protected void doCreateFolder() throws Exception {
        // MKCOL asks the server to create a collection at this object's URI.
        final MkColMethod method = new MkColMethod(
                this.getEncodedURI(this.getName()));
        
        this.fileSystem.getClient().executeMethod(method);
        try {
            method.checkSuccess();
        } finally {
            method.releaseConnection();
        }
    }
    
    /**
     * Deletes the object.
     */
    protected void doDelete() throws Exception {
        // DELETE removes the resource at this object's URI; any failed status surfaces from
        // checkSuccess.
        final DeleteMethod method = new DeleteMethod(
                this.getEncodedURI(this.getName()));
        
        this.fileSystem.getClient().executeMethod(method);
        try {
            method.checkSuccess();
        } finally {
            method.releaseConnection();
        }
    }
    
    /**
     * Renames the object.
     */
    protected void doRename(final FileObject newfile) throws Exception {
        // The false argument forbids overwriting, so an existing target makes the server refuse
        // the move, and checkSuccess then throws.
        final MoveMethod method = new MoveMethod(
                this.getEncodedURI(this.getName()), 
                this.getEncodedURI(newfile.getName()), false);
     
        this.fileSystem.getClient().executeMethod(method);
        try {
            method.checkSuccess();
        } finally {
            method.releaseConnection();
        }
    }
    
    @Override
    protected InputStream doGetInputStream() throws Exception {
        final GetMethod method = new GetMethod(this.getEncodedURI(this.getName()));
        // Any other status brings the server's error page, not the file content.
        if (this.fileSystem.getClient().executeMethod(method) != HttpStatus.SC_OK) {
            // No stream takes over the connection on this path, so it is released before throwing.
            method.releaseConnection();
            throw new FileSystemException("vfs.provider.http/get.error", this.getName());
        }
        
        // From here the returned stream owns the connection; MonitorInputStream calls onClose when
        // the caller closes it.
        return new MonitorInputStream(method.getResponseBodyAsStream()) {
            @Override
            protected void onClose() {
                method.releaseConnection();
            }
        };
    }
    
    @Override
    protected OutputStream doGetOutputStream(final boolean bAppend) 
            throws Exception {
        if (bAppend) {
            // The upload replaces the whole resource by PUT, so there is no way to append to it.
            throw new IOException("Append not supported");
        }
        
        // Writes are buffered in this file until close. onClose deletes it explicitly;
        // deleteOnExit covers a stream that is never closed.
        final File tempFile = File.createTempFile("webdav", null);
        tempFile.deleteOnExit();
        
        return new WebdavOutputStream(tempFile);
    }
    
    /**
     * Returns the URI with correct encoding.
     * 
     * @param fileName the FileName for which the encoded URI should be returned.
     */
    private String getEncodedURI(final FileName fileName) 
            throws Exception {
        // The cast requires names carrying a host and port. The scheme follows the file system's
        // HTTPS flag; userinfo, query and fragment are null, so only the host, port and path reach
        // the request.
        final GenericFileName genericFileName = (GenericFileName) fileName;
        
        if (this.fileSystem.useSecuredConnection()) {
            return new org.apache.commons.httpclient.URI("https", null, 
                    genericFileName.getHostName(), genericFileName.getPort(), 
                    getPath(fileName), null, null).toString();
        }
        
        return new org.apache.commons.httpclient.URI("http", null, 
                genericFileName.getHostName(), genericFileName.getPort(), 
                getPath(fileName), null, null).toString();
    }
    
    /**
     * Recursively builds the path from the filename.
     * 
     * @param fileName the FileName for which the path should be returned.
     */
    private String getPath(final FileName fileName) throws Exception {
        // The root name has no parent and supplies its own path, such as "/". Each deeper level
        // appends its base name, adding "/" only if needed: "/" then "dav" then "a.txt" gives
        // "/dav/a.txt".
        if (fileName.getParent() == null) {
            return fileName.getPath();
        } else {
            final String path = this.getPath(fileName.getParent());
            if (path.endsWith("/")) {
                return path + fileName.getBaseName();
            }
            
            return path + "/" + fileName.getBaseName();
        }
    }
    
    /**
     * Read Properties.
     */
    private void readProperties() throws Exception {
	// Depth 0 returns only this resource's own properties, not those of its members.
	final DavMethod method = new PropFindMethod(
                this.getEncodedURI(this.getName()), DavConstants.PROPFIND_ALL_PROP, 
                DavConstants.DEPTH_0);
        this.fileSystem.getClient().executeMethod(method);
        
        try {
            // A missing resource leaves every field untouched, so the type stays null and reads as
            // IMAGINARY. This check must come before checkSuccess, which would throw on 404.
            if (method.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return;
            }
            
            method.checkSuccess();
            final MultiStatusResponse[] responses = 
                    method.getResponseBodyAsMultiStatus().getResponses();
            
            // The resource counts as a file unless a collection resource type is found below.
            this.fileType = FileType.FILE;
            this.attributes = new HashMap();

            // Depth 0 normally yields one response. If there are more, the last one sets size and
            // time, and any collection among them makes the type FOLDER.
            for (int i = 0; i < responses.length; i++) {
                final DavPropertySet properties = 
                        responses[i].getProperties(DavServletResponse.SC_OK);
                
                final Object resourceType = properties.get(
                        DavPropertyName.RESOURCETYPE).getValue();
                // The collection element comes alone, or among white-space text nodes when the
                // server indents its XML; a plain file has none, so it stays FILE.
                final Collection<?> nodes = resourceType instanceof Collection 
                        ? (Collection<?>) resourceType : Collections.singleton(resourceType);
                for (Object node : nodes) {
                    if (node instanceof Element && DomUtil.matches((Element) node, 
                            "collection", DavConstants.NAMESPACE)) {
                        this.fileType = FileType.FOLDER;    
                    }
                }
                
                try {
                    // A collection commonly has no content length: its size is 0.
                    this.contentSize = Long.parseLong((String) properties.get(
                            DavPropertyName.GETCONTENTLENGTH).getValue());
                } catch (NumberFormatException | NullPointerException e) {
                    // Both a missing property, which throws on the null returned by get, and
                    // non-numeric text end here.
                    this.contentSize = 0;    
                }
                
                try {
                    // This is the RFC 1123 date format; Locale.US keeps the day and month names
                    // parsing in English. A collection may have no last-modified time: it is 0.
                    final SimpleDateFormat dateFormatter = new SimpleDateFormat(
                            "E, dd MMM yyyy HH:mm:ss Z", Locale.US);
                    this.lastModified = dateFormatter.parse((String) properties.get(
                            DavPropertyName.GETLASTMODIFIED).getValue()).getTime();
                } catch (ParseException | NullPointerException e) {
                    // A missing property or a value that does not match the pattern leaves the
                    // time at 0.
                    this.lastModified = 0;    
                }
            }
        } finally {
            method.releaseConnection();
        }
    }
    
    /**
     * Output stream for WebDAV.
     */
    private class WebdavOutputStream extends ProgressMonitorOutputStream {
        /**
         * Non-null only while onClose is uploading. It is volatile so cancel, called from another
         * thread, can reach the upload in progress.
         */
        private volatile ProgressFileRequestEntity requestEntity;
        private File tempFile;
        /**
         * Set by cancel and checked both before the PUT and when the PUT fails.
         */
        private volatile boolean canceled;
        
        /**
         * Class constructor.
         */
        public WebdavOutputStream(final File tempFile) throws Exception {
            // Every byte written goes to the temporary file; nothing reaches the server before
            // close.
            super(new FileOutputStream(tempFile), 2);
            
            this.tempFile = tempFile;
        }
        
        @Override
        public void cancel() {
            super.cancel();
            // The flag is set before the upload is aborted, so the exception caused by aborting is
            // seen as a cancellation in onClose.
            this.canceled = true;
            
            // Local copy, as the field may be cleared concurrently.
            final ProgressFileRequestEntity requestEntity = this.requestEntity;
            if (requestEntity != null) {
                requestEntity.cancel();
            }
        }
        
        @Override
        protected void onClose() throws IOException {
            try {
                if (this.canceled) {
                    // When the stream was canceled before close, no PUT is sent; the finally block
                    // still deletes the file, and the properties are not re-read.
                    return;
                }
                
                final PutMethod method = new PutMethod(
                        getEncodedURI(getName()));
                
                // Use a filename entity so we avoid storing the entire
                // file in the memory of the machine.
                this.requestEntity = 
                        new ProgressFileRequestEntity(this.tempFile, null);
                
                // The first half of the progress covers writing the temporary file. An upload
                // fraction p is reported as 0.5 + p/2: 0 gives 0.5, 0.5 gives 0.75, and 1 gives
                // 1.0.
                this.requestEntity.addProgressListener(
                        new ProgressListener() {
                            @Override
                            public void setProgress(final double progress) {
                                // We're half-way done after receiving the file.
                                WebdavOutputStream.this.setProgress(0.5 + (progress / 2));
                            }
                        });
                method.setRequestEntity(this.requestEntity);
                
                fileSystem.getClient().executeMethod(method);
                
                try {
                    // A failed status is thrown here and wrapped as an IOException by the outer
                    // catch, unless the stream was canceled.
                    method.checkSuccess();
                } finally {
                    method.releaseConnection();    
                }
            } catch (Exception e) {
                // Return if it was just cancelled.
                if (this.canceled) {
                    // An error caused by aborting a canceled upload is swallowed, so close returns
                    // normally.
                    return;
                }
                
                throw new IOException(e);
            } finally {
                // Cleared so a later cancel does not touch a finished entity.
                this.requestEntity = null;
                
                // Always delete it.
                this.tempFile.delete();
            }
            
            // Read the properties so that the attachment will work.
            try {            
                // Refreshes the cached type, size and time so they describe the uploaded content
                // rather than the state before the write.
                readProperties();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
