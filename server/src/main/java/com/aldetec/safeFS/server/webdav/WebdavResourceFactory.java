/*
 * Turns a WebDAV locator path into a resource. "/" maps to the root resource, a single segment to
 * a mounted file system's root, and a deeper path to an object resource. That object resource
 * wraps the resolved object, or stands in for a missing last segment whose parent exists. File
 * systems are found by name among those currently mounted.
 */
package com.aldetec.safeFS.server.webdav;

import com.aldetec.safeFS.SFSObject;
import com.aldetec.safeFS.SafeFileSystem;
import com.aldetec.safeFS.SafeFileSystems;

import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavMethods;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletRequest;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.lock.LockManager;

public class WebdavResourceFactory implements DavResourceFactory {   
    private final LockManager lockManager;

    public WebdavResourceFactory(LockManager lockManager){
        this.lockManager = lockManager;
    }

    @Override
    public DavResource createResource(DavResourceLocator locator, DavServletRequest request, DavServletResponse response) throws DavException {
        return createResource(locator, request.getDavSession(), request);
    }

    @Override
    public DavResource createResource(DavResourceLocator locator, DavSession session) throws DavException {
        return createResource(locator, session, null);
    }

    /**
     * Leading and trailing slashes are trimmed first, so "/docs/a/b.txt/" becomes "docs/a/b.txt"
     * and splits into "docs", "a" and "b.txt".
     */
    private DavResource createResource(DavResourceLocator locator, DavSession session, DavServletRequest request) throws DavException {
        String resourcePath = locator.getResourcePath();
        String fsName;
        SafeFileSystem fs;
        
        if(resourcePath.equals("/")){
            return new WebdavRootResource(locator, this, session, lockManager);
        }
        
        if(resourcePath.startsWith("/")){
            resourcePath = resourcePath.substring(1);
        }
        if(resourcePath.endsWith("/")){
            resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }
        
        String[] tokens = resourcePath.split("/");

        fsName = tokens[0];
        fs = new SafeFSRepository(SafeFileSystems.getMountedFileSystems()).getFileSystem(fsName);
        
        if(fs == null){
            // An unknown file system name gives 404.
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }

        if(tokens.length > 1){
            // Removing the file system name keeps the leading slash, so "docs/a/b.txt" becomes
            // "/a/b.txt" before it is resolved.
            resourcePath = resourcePath.substring(tokens[0].length());
            
            SFSObject object = fs.resolve(resourcePath);
            
            if(object == null){
                tokens = resourcePath.split("/");
                
                // The parent path is the remainder less its last segment, so "/a/b.txt" resolves
                // "/a/".
                SFSObject parentObject = fs.resolve(resourcePath.substring(0, 
                        resourcePath.length() - tokens[tokens.length - 1].length()));
                
                if(parentObject == null){
                    // A missing parent gives 409, as WebDAV expects for creating under a missing
                    // collection.
                    throw new DavException(DavServletResponse.SC_CONFLICT);
                }
                
                String objectName = tokens[tokens.length - 1];
                
                // without a request the kind of the new resource is unknown
                return new WebdavObjectResource(parentObject, objectName, request != null && DavMethods.isCreateCollectionRequest(request), 
                        locator, this, session, lockManager);
            }else{
                return new WebdavObjectResource(object, locator, this, session, lockManager);
            }
        
        }else{
            return new WebdavFSResource(fsName, fs.getRoot(), locator, this, session, lockManager);
        }
    }
}
