/*
 * WebDAV collection for one file system's root, shown under a display name from the caller rather
 * than from the root itself. It always reports that it exists and is a collection. Its parent is
 * the WebDAV root at "/", so each file system appears as a top-level folder.
 */
package com.aldetec.safeFS.server.webdav;

import com.aldetec.safeFS.SFSRoot;

import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.lock.LockManager;

public class WebdavFSResource extends WebdavObjectResource {
	private String name;
	
    public WebdavFSResource(String name, SFSRoot root, DavResourceLocator locator, DavResourceFactory factory, DavSession session, LockManager lockManager) {
    	super(root, locator, factory, session, lockManager);
    	this.name = name;
    }

    public String getDisplayName() {
    	return name;
    }
    
    public boolean exists() {
    	return true;
    }
    
    public boolean isCollection() {
    	return true;
    }
    
    public DavResource getCollection() {
    	// A fresh locator for "/" with the same prefix and factory makes the parent the server
    	// root, whatever this resource's own path is.
    	return new WebdavRootResource(new WebdavLocator(getLocator().getPrefix(), "/", getLocator().getFactory()), getFactory(),
    			getSession(), getLockManager());
    }
}
