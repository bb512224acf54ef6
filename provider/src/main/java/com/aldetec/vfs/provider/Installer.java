package com.aldetec.vfs.provider;

import com.aldetec.vfs.provider.webdav.SecuredWebdavFileProvider;
import com.aldetec.vfs.provider.webdav.WebdavFileProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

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
            // VFS picks its built-in providers through the context class loader, which in
            // NetBeans sees this module's Jackrabbit: VFS would then register its own "webdav"
            // first. VFS's own class loader does not see it.
            final Thread thread = Thread.currentThread();
            final ClassLoader contextClassLoader = thread.getContextClassLoader();
            final DefaultFileSystemManager manager;
            thread.setContextClassLoader(VFS.class.getClassLoader());
            try {
                manager = (DefaultFileSystemManager) VFS.getManager();
            } finally {
                thread.setContextClassLoader(contextClassLoader);
            }
            
            manager.addProvider("webdav", new WebdavFileProvider());
            // Registered after "webdav"; if the first call throws, this one is skipped as well.
            manager.addProvider("webdavs", new SecuredWebdavFileProvider());
        } catch (final FileSystemException exception) {
            // The providers are not registered; the cause is logged.
            Logger.getLogger(Installer.class.getName()).log(Level.WARNING, null, exception);
        }
    }
}
