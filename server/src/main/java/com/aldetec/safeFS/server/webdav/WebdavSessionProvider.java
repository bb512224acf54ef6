/*
 * Gives every request a new WebdavSession without checking anything and returns true so handling
 * goes on; release clears the session from the request.
 */
package com.aldetec.safeFS.server.webdav;

import org.apache.jackrabbit.webdav.DavSessionProvider;
import org.apache.jackrabbit.webdav.WebdavRequest;

/**
 * Provides the session object.
 * 
 */
public class WebdavSessionProvider implements DavSessionProvider {

	public boolean attachSession(WebdavRequest request) {
		request.setDavSession(new WebdavSession());
		return true;
	}

	public void releaseSession(WebdavRequest request) {
		request.setDavSession(null);

	}

}
