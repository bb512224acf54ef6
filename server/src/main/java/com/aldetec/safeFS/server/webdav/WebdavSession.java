package com.aldetec.safeFS.server.webdav;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.jackrabbit.webdav.DavSession;

/**
 * Session of one request: keeps the lock tokens the client sent (If and Lock-Token headers), so a
 * resource locked with one of them may be changed.
 */
public class WebdavSession implements DavSession {
    /**
     * A LinkedHashSet drops a token sent twice and keeps the order the tokens were added in.
     */
    private Set<String> lockTokens = new LinkedHashSet<String>();

    /**
     * Nothing is bound to the session, so references need no tracking.
     */
    public void addReference(Object reference) {
    }

    public void removeReference(Object reference) {
    }

    public void addLockToken(String token) {
        lockTokens.add(token);
    }

    /**
     * Returns a new array, so changing it leaves the session's tokens unchanged.
     */
    public String[] getLockTokens() {
        return lockTokens.toArray(new String[lockTokens.size()]);
    }

    public void removeLockToken(String token) {
        lockTokens.remove(token);
    }
}
