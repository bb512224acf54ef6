/*
 * Jackrabbit WebDAV servlet that plugs in the server's own session provider, locator factory,
 * resource factory and lock manager. Each of these is created on its first get unless a setter
 * supplied one beforehand. The resource factory takes the lock manager at creation, so a lock
 * manager set after getResourceFactory has run never reaches that factory. init reads the
 * authentication challenge from the "authenticate-header" init parameter and falls back to a Basic
 * realm.
 */
package com.aldetec.safeFS.server.webdav;

import javax.servlet.ServletException;

import org.apache.jackrabbit.webdav.DavLocatorFactory;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavSessionProvider;
import org.apache.jackrabbit.webdav.WebdavRequest;
import org.apache.jackrabbit.webdav.lock.LockManager;
import org.apache.jackrabbit.webdav.lock.SimpleLockManager;
import org.apache.jackrabbit.webdav.server.AbstractWebdavServlet;

public class WebdavServlet extends AbstractWebdavServlet {

    /**
     * Challenge value returned by getAuthenticateHeaderValue; null until init has run.
     */
    private String authenticate_header;

    private DavSessionProvider davSessionProvider;
    private DavLocatorFactory davLocatorFactory;
    private DavResourceFactory davResourceFactory;

    /**
     * Shared by every resource the default resource factory creates; a SimpleLockManager by
     * default.
     */
    private LockManager lockManager;
	
	@Override
	public void init() throws ServletException {
		// Lets the base servlet initialise before this servlet reads its own parameter.
		super.init();

		authenticate_header = getInitParameter("authenticate-header");
        if (authenticate_header == null) {
            authenticate_header = "Basic realm=\"Jackrabbit Webdav Server\"";
        }

	}
	
    /**
     * A resource that does not exist always passes; an existing one passes only if the request's
     * If header matches it.
     */
    protected boolean isPreconditionValid(WebdavRequest request, DavResource resource) {
        return !resource.exists() || request.matchesIfHeader(resource);
    }
	 
    /**
     * Returns the WebdavSessionProvider.
     * @return WebdavSessionProvider
     */
    public DavSessionProvider getDavSessionProvider() {
        if (davSessionProvider == null) {
            davSessionProvider = new WebdavSessionProvider();
        }
        return davSessionProvider;
    }
 
    /**
     * Sets the <code>DavSessionProvider</code>.
     * @param davSessionProvider
     */
    public void setDavSessionProvider(DavSessionProvider davSessionProvider) {
        this.davSessionProvider = davSessionProvider;
    }
 
    /**
     * Returns the <code>DavLocatorFactory</code>.
     * @return DavLocatorFactory
     */
    public DavLocatorFactory getLocatorFactory() {
        if (davLocatorFactory == null) {
            davLocatorFactory = new WebdavLocatorFactory();
        }
        return davLocatorFactory;
    }
 
    /**
     * Sets the <code>DavLocatorFactory</code>.
     * @param davLocatorFactory
     */
    public void setLocatorFactory(DavLocatorFactory davLocatorFactory) {
        this.davLocatorFactory = davLocatorFactory;
    }
 
    /**
     * Returns the <code>WebdavResourceFactory</code>.
     * @return WebdavResourceFactory
     */
    public DavResourceFactory getResourceFactory() {
        if (davResourceFactory == null) {
            // Calls getLockManager here, which may create the default lock manager as a side
            // effect.
            davResourceFactory = new WebdavResourceFactory(getLockManager());
        }
        return davResourceFactory;
    }
 
    /**
     * Sets the <code>DavResourceFactory</code>.
     * @param davResourceFactory
     */
    public void setResourceFactory(DavResourceFactory davResourceFactory) {
        this.davResourceFactory = davResourceFactory;
    }
 
    /**
     * Returns the value of the http authenticate header.
     * @return authenticate header value
     */
    public String getAuthenticateHeaderValue() {
        return authenticate_header;
    }
 
    /**
     * Returns the lock manager.
     * @return lockManager
     */
    public LockManager getLockManager() {
        if (lockManager == null)  {
            lockManager = new SimpleLockManager();
        }
        return lockManager;
    }
 
    /**
     * Sets the <code>LockManager</code>.
     * @param lockManager
     */
    public void setLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }

}
