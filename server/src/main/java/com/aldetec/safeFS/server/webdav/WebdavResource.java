/*
 * Subclasses supply isCollection and the content operations. The path and href they report come
 * from the locator they were built with, and the href asks the subclass whether it is a
 * collection.
 */
package com.aldetec.safeFS.server.webdav;

import org.apache.jackrabbit.webdav.DavCompliance;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.lock.LockManager;

/**
 * Base of the WebDAV resources: holds the locator, factory, session and lock manager of a
 * resource, and answers as a class 1 and 2 (locking) server.
 */
public abstract class WebdavResource implements DavResource {
    private DavResourceLocator locator;
    private DavResourceFactory factory;
    private DavSession session;
    private LockManager lockManager;

    public WebdavResource(DavResourceLocator locator, DavResourceFactory factory, DavSession session, LockManager lockManager) {
        this.locator = locator;
        this.factory = factory;
        this.session = session;
        this.lockManager = lockManager;
    }

    public String getComplianceClass() {
        // Class 2 advertises locking support, which goes with the lock manager held here.
        return DavCompliance.concatComplianceClasses(new String[]{DavCompliance._1_, DavCompliance._2_});
    }

    public String getSupportedMethods() {
        // METHODS is the constant inherited from DavResource.
        return METHODS;
    }

    public DavResourceLocator getLocator() {
        return locator;
    }

    public String getResourcePath() {
        return locator.getResourcePath();
    }

    public String getHref() {
        // The collection flag comes from the subclass; the locator ignores it and builds the same
        // href either way.
        return locator.getHref(isCollection());
    }

    public void addLockManager(LockManager lockManager) {
        // Replaces the manager given to the constructor; later getLockManager calls return this
        // one.
        this.lockManager = lockManager;
    }

    public DavResourceFactory getFactory() {
        return factory;
    }

    public DavSession getSession() {
        return session;
    }

    public LockManager getLockManager() {
        return lockManager;
    }
}
