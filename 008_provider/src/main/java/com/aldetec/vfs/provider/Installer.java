package com.aldetec.vfs.provider;

import com.aldetec.vfs.provider.webdav.SecuredWebdavFileProvider;
import com.aldetec.vfs.provider.webdav.WebdavFileProvider;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.openide.modules.ModuleInstall;

/**
 * Registers additional VFS providers (WebDAV and Secured WebDAV).
 */
public class Installer extends ModuleInstall {
    /**
     * Called when the module is restored; adds the WebDAV schemes to the shared VFS manager so
     * later resolves of those URLs find a provider.
     */
    @Override
    public void restored() {
        try {
            // The cast assumes the global manager is a DefaultFileSystemManager, since only that
            // class exposes addProvider.
            final DefaultFileSystemManager manager = 
                    (DefaultFileSystemManager) VFS.getManager();
            
            manager.addProvider("webdav", new WebdavFileProvider());
            // Registered after "webdav"; if the first call throws, this one is skipped as well.
            manager.addProvider("webdavs", new SecuredWebdavFileProvider());
        } catch (final FileSystemException exception) {
            // Ignored; the providers are simply not registered.
        }
    }
}
