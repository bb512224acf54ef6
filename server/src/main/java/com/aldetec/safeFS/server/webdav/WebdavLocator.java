package com.aldetec.safeFS.server.webdav;

import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.webdav.DavLocatorFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;

/**
 * Locates a resource by its unescaped path under the server prefix. There is a single workspace.
 * The path keeps no trailing "/" but for the root, so "/fs/a/" and "/fs/a" are the same resource
 * (the lock manager keys locks by this path).
 */
public class WebdavLocator implements DavResourceLocator {
    private String prefix;
    private String resourcePath;
    private DavLocatorFactory factory;

    public WebdavLocator(String prefix, String resourcePath, DavLocatorFactory factory) {
        // A null or empty path stands for the root "/".
        if (resourcePath == null || resourcePath.length() == 0) {
            resourcePath = "/";
        }
        // Only one trailing slash is removed, so "/a//" becomes "/a/".
        if (resourcePath.length() > 1 && resourcePath.endsWith("/")) {
            resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
        }
        this.prefix = prefix;
        this.resourcePath = resourcePath;
        this.factory = factory;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getWorkspacePath() {
        // With an empty workspace name, every locator of this class is in the same workspace.
        return "";
    }

    public String getWorkspaceName() {
        return "";
    }

    public boolean isSameWorkspace(DavResourceLocator locator) {
        return isSameWorkspace(locator.getWorkspaceName());
    }

    public boolean isSameWorkspace(String workspaceName) {
        return getWorkspaceName().equals(workspaceName);
    }

    /**
     * The href is the prefix followed by the URL-encoded path, with no trailing "/" for
     * collections.
     */
    public String getHref(boolean isCollection) {
        // isCollection is ignored, so a collection href also has no trailing slash.
        return prefix + Text.escapePath(resourcePath);
    }

    public boolean isRootLocation() {
        return "/".equals(resourcePath);
    }

    public DavLocatorFactory getFactory() {
        return factory;
    }

    public String getRepositoryPath() {
        return resourcePath;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DavResourceLocator) {
            DavResourceLocator other = (DavResourceLocator) obj;
            // String.valueOf lets two null prefixes compare equal without a null check.
            return resourcePath.equals(other.getResourcePath()) && String.valueOf(prefix).equals(String.valueOf(other.getPrefix()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only the path is hashed, which stays consistent with equals because equal locators have
        // equal paths.
        return resourcePath.hashCode();
    }
}
