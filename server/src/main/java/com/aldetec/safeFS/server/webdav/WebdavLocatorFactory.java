package com.aldetec.safeFS.server.webdav;

import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.webdav.DavLocatorFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;

/**
 * Makes WebdavLocators from the escaped hrefs of requests (request URI and Destination header).
 */
public class WebdavLocatorFactory implements DavLocatorFactory {

    /**
     * The href is an absolute path, or a full URL starting with the prefix; its path is unescaped.
     */
    public DavResourceLocator createResourceLocator(String prefix, String href) {
        // A null href stands for the root.
        String path = href == null ? "/" : href;

        if (prefix != null && prefix.length() > 0 && path.startsWith(prefix)) {
            // The prefix is stripped only when the href starts with it. Otherwise the whole href
            // is taken as the path.
            path = path.substring(prefix.length());
        }

        return new WebdavLocator(prefix, Text.unescape(path), this);
    }

    public DavResourceLocator createResourceLocator(String prefix, String workspacePath, String resourcePath) {
        // The workspace is ignored, and this path is used as given, without unescaping.
        return new WebdavLocator(prefix, resourcePath, this);
    }

    public DavResourceLocator createResourceLocator(String prefix, String workspacePath, String path, boolean isResourcePath) {
        // The workspace and the isResourcePath flag are ignored.
        return new WebdavLocator(prefix, path, this);
    }
}
