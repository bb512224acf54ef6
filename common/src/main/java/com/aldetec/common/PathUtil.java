package com.aldetec.common;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * <code>PathUtil</code> contains a static utility method to generate an
 * absolute path based on an absolute or relative path.
 * 
 *
 */
public class PathUtil {

    /**
     * Returns the absolute path for a path that can be an absolute or a relative path.
     * If the path was a relative path, the default directory of the provided
     * file system view is prefixed to the relative path.
     * @param path the absolute or relative path
     * @param fsv a file system view
     * @return the absolute path
     */
    public static String getAbsolutePath(String path, FileSystemView fsv) {
        // An empty path is not absolute, so it resolves to the default directory followed by a
        // trailing separator.
        File file = new File(path);
        if (file.isAbsolute())
            return file.getPath();
        // For example, "docs/a.txt" with a default directory "/home/u" gives "/home/u/docs/a.txt".
        return fsv.getDefaultDirectory().getPath() + File.separator + file.getPath();
    }
}
