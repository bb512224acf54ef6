package com.aldetec.vfs.provider.webdav;

/**
 * Provider for Secured WebDAV URLs.
 */
public class SecuredWebdavFileProvider extends WebdavFileProvider {
    /**
     * Makes file objects build "https" request URIs instead of "http".
     */
    @Override
    public boolean useSecuredConnection() {
        return true;
    }
}
